/*
 * Runs a chat room screen: it turns the screen's fields and server JSON into message bubbles in
 * contentLayout, keeps them unique by message id in bubbles, and drives the input prompt, the
 * header subtitle and a floating scroll-down button. onScreenSet reads participants, room id and
 * configuration, restarts the websocket refresh and hooks the scroll listener; the first onEvent
 * then registers the bubbles already laid out, adds the scroll button and starts reverse
 * pagination, while later onEvent calls reattach the listeners that onPause and onScreenHidden
 * removed. New messages arrive through onResponse (after a send or a fetched page) and through
 * RefreshCallback from the socket, and both paths end in insertUniqueMessages, which adds or
 * updates bubbles, reinserts date delimiters and may add the auto-response disclaimer and scroll.
 * paginationPending allows one page request at a time: onPageLoaded sets it, and
 * handleInitialMessages or onError clears it.
 */
package app.screens

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.iterator
import com.gardafen.members.sdk.SdkCore as MembersSdk
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.PhotoFile
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.data.setFont
import com.gardafen.members.sdk.views.ChatInputView
import com.gardafen.members.sdk.views.SpacerTextView
import com.gardafen.members.sdk.views.TDImageButton
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.UnreadMessageView
import com.gardafen.members.sdk.views.chat.AvatarMessageView2
import com.gardafen.members.sdk.views.chat.ChatTextLabelView as DateDelimiterView
import com.gardafen.members.sdk.views.chat.ChatItemView2 as MessagingBubble
import com.gardafen.members.sdk.views.chat.ActionButtonsView as MessagingBubbleText
import com.gardafen.members.sdk.views.chat.SendButton
import app.chat.BaseScreen
import app.chat.ChatFragment
import app.events.ControllerEvent
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import androidx.core.content.res.ResourcesCompat
import app.db.ColorIds
import app.db.Dimens
import app.db.DrawableIds
import app.db.ViewIds
import app.events.AppEvent
import app.events.EventSource
import app.ui.DimensionUtils
import app.format2.ViewAccessibility
import app.format2.detachDeleteOnBackPressedViews
import app.format2.hasDeleteOnBackPressedView
import app.format2.localize
import app.format2.JsonArrayUtils
import app.format2.show
import app.json.toJsonOrNullOrSelf
import app.messaging.ChatAction
import app.messaging.ChatConfiguration
import app.messaging.ChatMessage
import app.messaging.ChatParticipant
import app.network.ResponseError
import app.network.ServerRequest
import app.network.ServerResponse
import app.chat2.DateDelimiters
import app.chat2.PageListener
import app.chat2.ReversePagination
import app.presenter.ScreenPresenter
import app.presenter.ViewsPresenter
import app.palette.model.Palette
import app.palette.ColorName
import app.ui.AppUtils
import app.ui.AttachmentHelper
import app.ui.ColorUtils
import app.ui.DebugLog
import app.ui.FilePicker
import app.ui.FontFactory
import app.ui.JsonConverter
import app.ui.isKeyboardOpen
import app.ui.ScreenParser
import app.ui.flattenViews
import app.ui.getFieldData
import app.websocket.DecryptingSocketCallback
import app.websocket.SocketCallback
import app.websocket.SocketManager
import app.websocket.SocketRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Stack

/**
 * Serves as the attachment callback through onJson and as the pagination listener through
 * onPageLoaded.
 */
open class MessageRoomScreen : ChatFragment(), AttachmentHelper.JsonCallback, PageListener<JSONObject> {
	/**
	 * Null until a configuration object parses; createConfiguration then falls back to options
	 * with camera, library and the third flag on and no file-type list.
	 */
	private var configuration: ChatConfiguration? = null
	private var scrollDownButton: TDImageButton? = null
	/**
	 * Non-null exactly while the disclaimer field is in contentLayout; ensureAutoResponseField and
	 * removeAutoResponseField keep at most one.
	 */
	private var autoResponseField: Field2? = null
	private var autoResponseDisclaimer: String? = null
	/**
	 * When true, both the header back button and onBackNavigation pop the parent navigator to its
	 * root instead of going back normally.
	 */
	private var isFollowUp = false
	/**
	 * Set once the unread marker is inserted and never reset here, so each instance inserts the
	 * marker at most once.
	 */
	private var unreadIndicatorShown = false
	private var subtitleView: TDTextView? = null
	/**
	 * Kept across onPause so onResume can subscribe the same callback again; only
	 * restartWebsocketRefresh sets it back to null.
	 */
	private var websocketRefresh: SocketCallback? = null
	/**
	 * Created by addScrollDownButton but attached to footerLayout only in onEvent, so the button
	 * margin follows the footer height while the screen is shown.
	 */
	private var scrollButtonLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
	/**
	 * Assigned in onScreenSet; onEvent, onPause and onScreenHidden read it, so onScreenSet must
	 * run before any of them.
	 */
	private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
	protected var roomId: Int? = null
	private var initialized = false
	/**
	 * Set by setCategory and consumed by the next onMessageSent, which sends it with exactly one
	 * message.
	 */
	private var messageTypeCode: String? = null
	private var paginator: ReversePagination? = null
	/**
	 * True from the moment a page request is sent until that page is inserted or the request
	 * fails.
	 */
	private var paginationPending = false

	/**
	 * Matched by id for avatars and by type for the member and the system user; addMessageField
	 * adds participants met in later messages.
	 */
	private var participants: MutableList<ChatParticipant> = ArrayList()
	private val refreshEnabled: Boolean = true
	/**
	 * Tracked bubbles, one per message id; pages of older messages are inserted at the front, and
	 * last() is taken as the newest bubble.
	 */
	protected val bubbles: MutableList<MessagingBubble> = ArrayList()

	/**
	 * Only registered on MessagingBubbleText bubbles in configureMessagingBubble, so the cast
	 * holds; buttons without an action do nothing.
	 */
	private fun onBubbleActionClicked(bubble: MessagingBubble, actionButton: ChatAction) {
		val action = actionButton.action ?: return
		onBubbleActionTriggered(action, bubble as MessagingBubbleText)
		showAction(ControllerEvent.ON_CLICK_EVENT, actionButton.actionEventStates)
	}

	/**
	 * Without a pagination object in the screen data paginator stays null and every paginator call
	 * in this class does nothing.
	 */
	private fun loadPagination() {
		val pagination = AppUtils.getScreenValue(screenData, "pagination")
		if (pagination is JSONObject) {
			paginator = ReversePagination(scrollView, this, contentLayout, activity).apply {
				beginPage(pagination)
			}
		}
	}

	/**
	 * A missing or unparseable configuration leaves configuration null and the prompt state
	 * untouched.
	 */
	private fun loadConfiguration() {
		val dataObj = AppUtils.getScreenValue(screenData, "configuration").toJsonOrNullOrSelf<JSONObject>()
		configuration = dataObj?.let { dObj ->
			ChatConfiguration.fromJsonOrNull(dObj)?.also { applyInputState(it) }
		}
	}

	/**
	 * The old callback must be unsubscribed and the field cleared first, because
	 * startWebsocketRefresh returns early while websocketRefresh is set.
	 */
	private fun restartWebsocketRefresh() {
		SocketManager.findSocket(screenData)?.let { SocketManager.closeSocket(it) }
		stopWebsocketRefresh()
		websocketRefresh = null
		startWebsocketRefresh()
	}

	/**
	 * Reads from screen; each key is optional and values of other types are skipped by the as?
	 * casts, but participants must be a JSONArray of objects or absent, as the plain cast and
	 * getJSONObject throw otherwise.
	 */
	private fun loadParticipantsAndRoom() {
		(AppUtils.getScreenValue(screen, "auto_response_disclaimer") as? String)?.let {
			autoResponseDisclaimer = it
		}
		(AppUtils.getScreenValue(screen, "is_follow_up") as? Boolean)?.let {
			isFollowUp = it
		}
		val participantsArray = AppUtils.getScreenValue(screen, "participants") as JSONArray?
		participantsArray?.let {
			for (index in 0 until it.length()) {
				val participantObj = it.getJSONObject(index)
				participants.add(ChatParticipant.fromJson(participantObj))
			}
		}
		(AppUtils.getScreenValue(screen, "room_id") as? Int)?.let {
			roomId = it
		}
	}

	/**
	 * Messages stack from the top below a fixed top padding, and the footer padding is removed so
	 * the input sits flush.
	 */
	private fun configureItemsContainer() {
		contentLayout.setGravity(Gravity.TOP)
		contentLayout.setPadding(0, activity.resources.getDimensionPixelSize(Dimens.messageListTopPadding), 0, 0)
		contentLayout.setBackgroundColor(semanticColorMap.getColor(ColorName.BACKGROUND))
		footerLayout.setPadding(0, 0, 0, 0)
	}

	/**
	 * Runs once per instance; the button goes into rootView only when that is a ViewGroup, and its
	 * RelativeLayout params are set after addView.
	 */
	private fun addScrollDownButton() {
		if (scrollDownButton != null) return

		scrollDownButton = TDImageButton(activity).apply {
			setImageResource(DrawableIds.scrollDownArrow)
			setOnClickListener { scheduleScrollToBottom() }

			(this@MessageRoomScreen.rootView as? ViewGroup)?.addView(this)

			layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, activity.getDimen(Dimens.scrollButtonSize)).apply {
				addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
				bottomMargin = getScrollButtonBottomMargin()
				setMarginEnd(activity.getDimen(Dimens.scrollButtonMargin))
			}

			// Starts pushed below its resting place by twice the bottom margin, e.g. margin 16 +
			// footer 48 = 64 px gives 128 px, until animateScrollButton moves it.
			translationY = getScrollButtonBottomMargin() * 2f
			background = ContextCompat.getDrawable(this@MessageRoomScreen.activity, DrawableIds.scrollButtonBackground)
			backgroundTintList = ColorStateList.valueOf(semanticColorMap.getColor(ColorName.FAST_SCROLL))
			contentDescription = ("Scroll down").localize()
			// Kept out of accessibility; its content description is still set for tools that read
			// it directly.
			importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
		}

		// Only built here; onEvent attaches it and onPause and onScreenHidden detach it.
		scrollButtonLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updateScrollButtonMargin() }
	}

	/**
	 * Only unsupported file types produce a message; every other failure is dropped silently.
	 */
	private fun showFileTypeError(error: FilePicker.FailureListener.FailureType) {
		when (error) {
			FilePicker.FailureListener.FailureType.UNSUPPORTED_FILE_TYPE -> activity?.showToast("Unsupported file type".localize())
			else -> {}
		}
	}

	/**
	 * Bottom margin is scrollButtonMargin plus the footer height, so a footer that grows from 56
	 * to 120 px lifts the button by 64 px.
	 */
	private fun updateScrollButtonMargin() {
		val button = scrollDownButton ?: return
		(button.layoutParams as ViewGroup.MarginLayoutParams).apply {
			// Set again only on a change: setting the layout params lays out again, and this runs
			// on every layout.
			val margin = getScrollButtonBottomMargin()
			if (bottomMargin == margin) return
			bottomMargin = margin
			button.layoutParams = this
		}
	}

	/**
	 * On a push-screen event the room closes itself unless the screen just below it is also a
	 * room; the header is restyled in every case.
	 */
	private fun handleActivityType(activityType: AppEvent) {
		if (isPushScreenActivity(activityType) && !isPreviousMessageRoom()) {
			navigator.popOrDismiss()
		}
		resetFooter()
		tintNavigationArrows()
	}

	/**
	 * Looks at the entry one below the top, e.g. index 1 for a stack of three; with fewer than two
	 * entries it returns false.
	 */
	private fun isPreviousMessageRoom(): Boolean {
		val stack = navigator.screenStack
		val previousIndex = stack.lastIndex - 1
		return if (previousIndex >= 0) stack[previousIndex] is MessageRoomScreen else false
	}

	/**
	 * ARROW comes from the header palette, which ArrowPalette maps to resolveTintColor unless the
	 * palette overrides it.
	 */
	private fun tintNavigationArrows() {
		val tint = headerColorMap.getColor(ColorName.ARROW)
		navigator.header.backButton.setColorFilter(tint)
		navigator.header.closeButton.setColorFilter(tint)
	}

	private fun runFetchAction() {
		getFetchAction()?.let { handleAction(it) }
	}

	/**
	 * getFetchAction parses a new action on each call; a missing message_id is put as 0 and a
	 * missing requested_dates array as null, which org.json treats as removing the key.
	 */
	private fun buildFetchAction(responseJSON: JSONObject): Action? {
		return getFetchAction()?.apply {
			this.data.put("requested_dates", responseJSON.optJSONArray("requested_dates"))
			this.data.put("message_id", responseJSON.optInt("message_id"))
		}
	}

	/**
	 * Idempotent, so several callers may ask for the disclaimer without adding it twice; the
	 * avatar resolves to the system user because the field carries the auto-response option.
	 */
	private fun ensureAutoResponseField() {
		if (autoResponseField != null) return

		autoResponseField = createAutoResponseField().also {
			addField(contentLayout, -1, it)
			(it.view as? MessagingBubble)?.let { bubble ->
				bubble.setAvatarImage(findSystemUserFor(bubble))
			}
		}
	}

	/**
	 * Returns silently when no modal template of that name exists; the photo and this screen go
	 * into the template's data before it is deep-copied, so the template keeps the last values.
	 */
	private fun showPhotoModal(photo: PhotoFile?) {
		// The modal is shown on the current screen's navigator when it has one, otherwise on the
		// activity navigator.
		val photoModalScreen = MembersSdk.eventSink.findScreenByName("MessageRoomPhotoModal") ?: return
		photoModalScreen.data.put("photo_data", photo)
		photoModalScreen.data.put("photo_modal_action_data", this)
		val photoScreen = PhotoUploadController()
		photoScreen.screen = photoModalScreen.deepCopy(null)
		photoScreen.pendingUuid = photo?.uuid
		photoScreen.parentScreen = this
		val navigatorInstance = activity.navigator
		(navigatorInstance.currentScreen?.navigator ?: navigatorInstance).showModalScreen(photoScreen, null)
	}

	/**
	 * The third option is always true; camera and photo-library permission come from configuration
	 * when it is set.
	 */
	private fun createConfiguration(): FilePicker.Options {
		DebugLog.debug(this, "Create configuration ")
		return configuration?.let {
			FilePicker.Options(
				it.isCameraAllowed,
				it.isPhotoLibraryAllowed,
				true,
				it.allowedFileTypes
			)
		} ?: FilePicker.Options(true, true, true, null)
	}

	private fun removeAutoResponseField() {
		autoResponseField?.let {
			removeField(it.name)
			autoResponseField = null
		}
	}

	/**
	 * The URL params are passed as a function reference, so participant ids are read when the
	 * socket request asks for them, not when the callback is built.
	 */
	private fun createWebsocketRefreshJob(action: Action): RefreshCallback {
		return RefreshCallback(SocketRequest(action, request, ::getMessagingRefreshUrlParams))
	}

	/**
	 * Reuses a view already carrying the subtitle id in layout before creating one below the
	 * title; the text is read from the screen again on every call.
	 */
	private fun updateSubtitleView(layout: RelativeLayout) {
		if (subtitleView == null) {
			val viewId = ViewIds.navigationSubtitle
			var view = layout.findViewById<TDTextView>(viewId)
			if (view == null) {
				view = TDTextView(activity, null).apply {
					id = viewId
					layoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
						addRule(RelativeLayout.BELOW, ViewIds.navigationTitle)
						bottomMargin = activity.resources.getDimensionPixelSize(Dimens.subtitleBottomMargin)
						addRule(RelativeLayout.CENTER_HORIZONTAL)
					}
				}
				layout.addView(view)
			}
			subtitleView = view
		}

		subtitleView?.apply {
			text = AppUtils.getScreenValue(screen, "subtitle") as String?
			setTextColor(headerColorMap.getColor(ColorName.TEXT))
		}
	}

	/**
	 * Drops the subtitleView reference as well as the view, so the next updateSubtitleView finds
	 * or creates it again.
	 */
	private fun resetProgressBar() {
		navigator.apply {
			clearState()
			setTitleVisible(true)
			setNavBarVisibility(View.VISIBLE)
			progressBar.also { layout ->
				subtitleView?.text = ""
				layout.removeView(layout.findViewById<View>(ViewIds.navigationSubtitle))
				subtitleView = null
			}
		}
	}

	/**
	 * Acts on the first bubble with that id and goes through the overridable disableBubbleActions,
	 * whereas enableMessageActions calls the bubble directly.
	 */
	private fun disableMessageActions(messageId: Int) {
		bubbles.find { it.chatMessage.messageId == messageId }?.let {
			if (it is MessagingBubbleText) {
				disableBubbleActions(it)
			}
		}
	}

	private fun notifyControllers(stack: Stack<BaseScreen>) {
		stack.forEach { if (it is PhotoListController) it.refreshRows() }
	}

	/**
	 * Disables actions on every bubble carrying the option except the one with messageId; with
	 * messageId null all of them are disabled, e.g. a new link message disables every earlier link
	 * bubble.
	 */
	private fun refreshLinkBubbles(option: String, messageId: Int?) {
		bubbles.forEach {
			if (it is MessagingBubbleText && option in it.viewField.params) {
				if (messageId == null || it.chatMessage.messageId != messageId) {
					it.disableAllActions()
				}
			}
		}
	}

	/**
	 * attachment_id is put before onMessageSent so it travels in the same request as the
	 * description, which becomes the body.
	 */
	private fun sendAttachmentMessage(attachmentId: String?, description: String?) {
		request.params.put("attachment_id", attachmentId)
		onMessageSent(description)
		sendMessage()
	}

	private fun enableMessageActions(messageId: Int) {
		bubbles.find { it.chatMessage.messageId == messageId }?.let {
			if (it is MessagingBubbleText) {
				it.enableAllActions()
			}
		}
	}

	/**
	 * Compares titles before setting the new one, so showTitle learns whether the title actually
	 * changed.
	 */
	private fun updateProgressBar() = navigator.apply {
		if (this != null) {
			val isNewTitle = titleView.text != this@MessageRoomScreen.screen.title
			setTitle(this@MessageRoomScreen.screen.title, headerColorMap.getText(ColorName.TEXT))
			showTitle(isNewTitle)
			progressBar.also {
				updateSubtitleView(it)
			}
		}
	}

	/**
	 * The type follows bubbleType, which configureBubbleAvatar sets to the type of the member
	 * bubble it last configured.
	 */
	private fun createAutoResponseField(): Field2 {
		return Field2().also {
			it.name = "autoResponseField"
			it.text = autoResponseDisclaimer
			it.title = autoResponseDisclaimer
			it.type = bubbleType
			it.params.add("TDFieldOptionMessagingAutoResponse")

			// field_data is created and stored when the field has none, so paletteId always lands
			// inside the field's data.
			val fieldData = it.getFieldData() ?: JSONObject().also { fieldData ->
				it.data.put("field_data", fieldData)
			}
			fieldData.put("paletteId", "systemMessage")
			// Falls back to a fixed participant when the room has no system user.
			it.data.put("participant", findSystemUser() ?: ChatParticipant.AUTO_RESPONSE_PARTICIPANT)
		}
	}

	/**
	 * Hides the modal scrim and collapses the navigator's back button to zero height; for
	 * follow-up rooms that button pops to the previous screen.
	 */
	private fun resetFooter() {
		navigator.modalScrim?.visibility = View.GONE
		navigator.apply {
			backButton.layoutParams.height = 0
			setHeaderBackground(semanticColorMap.getColor(ColorName.BACKGROUND), null)
			if (isFollowUp) {
				backButton.setOnClickListener {
					popToPreviousScreen()
				}
			}
		}
		styleInputIcons()
		updateProgressBar()
	}

	/**
	 * Sizes the header back and close buttons to 21 dp squares with a shared top margin, editing
	 * their layout params in place.
	 */
	private fun styleInputIcons() {
		val size = DimensionUtils.dpToPx(21)
		val buttonTopMargin = MembersSdk.getContext().resources.getDimensionPixelSize(Dimens.navigationButtonTopMargin)
		val navigator = navigator
		val headerBack = navigator.header.backButton
		headerBack.setImageResource(DrawableIds.navigationBack)
		(headerBack.layoutParams as ViewGroup.MarginLayoutParams).apply {
			width = size
			height = size
			topMargin = buttonTopMargin
		}
		(navigator.closeButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
			width = size
			height = size
			topMargin = buttonTopMargin
		}
	}

	/**
	 * Null when the screen data has no fetch_action object.
	 */
	private fun getFetchAction(): Action? {
		return (AppUtils.getScreenValue(screenData, "fetch_action") as? JSONObject)?.let { ScreenParser.parseAction(it) }
	}

	private fun findParticipantForBubble(bubble: MessagingBubble): ChatParticipant? {
		return participants.find { it.id == bubble.chatMessage.participantId }
	}

	private fun findSystemUser(): ChatParticipant? {
		return participants.find { it.type == "SystemUser" }
	}

	/**
	 * A bubble counts as the member's if its participant id matches the first Member participant
	 * or it carries the right-aligned option.
	 */
	private fun isMemberMessage(bubble: MessagingBubble): Boolean {
		val memberId = participants.find { it.type == "Member" }?.id
		val isRightAligned = bubble.viewField.params.contains("TDFieldOptionRight")
		return (bubble.chatMessage.participantId == memberId) or isRightAligned
	}

	/**
	 * The disclaimer follows only a member bubble that is not a system message.
	 */
	private fun shouldShowLastActive(bubble: MessagingBubble): Boolean {
		return isMemberMessage(bubble) && "TDFieldOptionMessagingSystem" !in bubble.viewField.params
	}

	/**
	 * Acts only on a new text: the old field is removed and, if the newest bubble qualifies, a
	 * field with the new text is added without scrolling.
	 */
	private fun setAutoResponseDisclaimer(disclaimer: String) {
		if (autoResponseDisclaimer != disclaimer) {
			removeAutoResponseField()
			autoResponseDisclaimer = disclaimer
			if (bubbles.isNotEmpty() && shouldShowLastActive(bubbles.last())) {
				configureAutoResponseMessage(false)
			}
		}
	}

	/**
	 * Only auto-response bubbles get the system user; any other bubble gets null.
	 */
	private fun findSystemUserFor(bubble: MessagingBubble): ChatParticipant? {
		return participants.find { it.type == "SystemUser" }?.takeIf {
			"TDFieldOptionMessagingAutoResponse" in bubble.viewField.params
		}
	}

	private fun updateBubbleStatus(bubble: MessagingBubble, message: ChatMessage) {
		(bubble as? MessagingBubbleText)?.updateActions(message)
	}

	/**
	 * colorFromName decides what an unknown name yields; only a missing tint_color uses the fixed
	 * ARGB constant.
	 */
	private fun resolveTintColor(): Int {
		return AppUtils.getScreenValue(screenData, "tint_color").toJsonOrNullOrSelf<String>()?.let {
			ColorUtils.colorFromName(activity, it)
		} ?: 0xFF005C95.toInt()
	}

	/**
	 * ChatInputView children stay while every other footer child is removed, then fields not
	 * marked ignore are added; fields with null params are kept.
	 */
	private fun setFooterFields(fields: List<Field2>) {
		val iterator = footerLayout.iterator()
		while (iterator.hasNext()) {
			if (iterator.next() !is ChatInputView) {
				iterator.remove()
			}
		}

		val filteredList = fields.filter {
			it.params?.contains("TDFieldOptionIgnore") != true
		}
		filteredList.forEach {
			addField(footerLayout, null, it)
		}
	}

	/**
	 * A missing or empty disclaimer is skipped, so the current disclaimer stays in place.
	 */
	private fun handleAutoResponseDisclaimer(response: JSONObject) {
		getDataObject(response)?.optString("auto_response_disclaimer")
			?.takeIf { it.isNotEmpty() }
			?.let { disclaimer ->
				setAutoResponseDisclaimer(disclaimer)
			}
	}

	/**
	 * Only an empty layout gets the spacer at index 0, sized to the list header height.
	 */
	private fun ensureEmptyPlaceholder() {
		if (contentLayout.childCount != 0) return
		contentLayout.addView(
			SpacerTextView(activity).apply {
				layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.resources.getDimensionPixelSize(Dimens.messageListHeaderHeight))
			},
			0,
		)
	}

	/**
	 * Hiding slides the button down by its height plus the bottom margin, e.g. 48 + 64 = 112 px,
	 * and fades it out; focusability changes only when the animation ends.
	 */
	private fun animateScrollButton(hide: Boolean) {
		val integer = activity.resources.getInteger(android.R.integer.config_shortAnimTime)
		scrollDownButton?.let { button ->
			val f2 = if (hide) button.height.toFloat() + getScrollButtonBottomMargin() else 0f
			val animator: ViewPropertyAnimator? = button.animate()
			animator?.translationY(f2)?.alpha(if (!hide) 1.0f else 0.0f)?.setDuration(integer.toLong())?.setStartDelay(100L)?.withEndAction {
				button.isFocusable = !hide
			}
		}
	}

	/**
	 * Reads data.configuration; when it is missing or invalid the prompt keeps its state but
	 * configuration becomes null, which resets createConfiguration to its defaults.
	 */
	private fun applyConfiguration(response: JSONObject) {
		val dataObj = getDataObject(response)
		val configObj = dataObj?.optJSONObject("configuration")
		val config = configObj?.let { ChatConfiguration.fromJsonOrNull(it) }
		config?.let { applyInputState(it) }
		configuration = config
	}

	private fun applyInputState(config: ChatConfiguration) {
		chatPrompt.isEnabled = config.isWritingAllowed
		chatPrompt.visibility = if (config.isInputHidden) View.GONE else View.VISIBLE
	}

	/**
	 * Callers that already parsed the message pass it to avoid parsing again; with no matching
	 * participant the field is left unchanged.
	 */
	private fun augmentFieldWithParticipant(field: Field2, message: ChatMessage = ChatMessage.fromField(field)) {
		participants.find { it.id == message.participantId }?.let { field.data.put("participant", it) }
	}

	private fun augmentFieldsWithParticipants(fields: List<Field2>) {
		fields.forEach { augmentFieldWithParticipant(it) }
	}

	/**
	 * Merges only when the response carries data.pagination and a paginator exists.
	 */
	private fun updatePagination(response: JSONObject) {
		val dataObj = getDataObject(response)
		val paginationObj = dataObj?.optJSONObject("pagination")
		paginationObj?.let {
			paginator?.mergeLastResponse(it)
		}
	}

	/**
	 * Handles a page of older messages: the paginator is told first, then every message is parsed
	 * and inserted at the front.
	 */
	private fun handleInitialMessages(response: JSONObject) {
		paginator?.onPageLoaded(response.optJSONObject("pagination"))

		val jsonArray = response.getJSONArray("messages")
		val fields = mutableListOf<Field2>()
		for (index in 0 until jsonArray.length()) {
			fields.add(ScreenParser.parseField(jsonArray.getJSONObject(index), null, false, screenData, null))
		}

		// Distance from the scroll position to the content bottom, e.g. height 2000 and scrollY
		// 1400 give 600; once the page makes the height 3000 the listener scrolls to 2400.
		val scrollBottom = contentLayout.height - scrollView.scrollY
		insertUniqueMessages(fields, true)
		// Keeps the previously visible messages in place after older ones are prepended
		contentLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
			override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
				view.removeOnLayoutChangeListener(this)
				scrollView.scrollTo(0, view.height - scrollBottom)
			}
		})
		// Cleared only after the page has been inserted, so onPageLoaded ignores further page
		// requests until this one is handled.
		paginationPending = false
	}

	/**
	 * skipFilter true inserts each field at its position in the list, so a page lands above
	 * existing messages, and suppresses scrolling; delimiters are recomputed over the whole layout
	 * on each call.
	 */
	private fun insertUniqueMessages(fields: List<Field2>, skipFilter: Boolean = false) {
		if (!skipFilter) {
			fields.forEach { insertUniqueMessage(it) }
		} else {
			fields.forEachIndexed { index, field -> insertUniqueMessage(field, index) }
		}
		DateDelimiters.insertDelimiters(this, contentLayout)
		messageShowFinalTasks(!skipFilter)
	}

	/**
	 * Bubbles whose message id is already tracked are skipped, so the click handler is never
	 * registered twice; index -1 appends.
	 */
	private fun configureMessagingBubble(bubble: MessagingBubble, index: Int = -1) {
		val existing = bubbles.find { bubble.chatMessage.messageId == it.chatMessage.messageId }
		if (existing == null) {
			// Posted, so the update runs after the current call returns.
			activity.handler.post { focusBubble(bubble) }
			if (bubble is MessagingBubbleText) {
				bubble.setActionClick {
					onBubbleActionClicked(bubble, it)
				}
			}
			if (index != -1) {
				bubbles.add(index, bubble)
			} else {
				bubbles.add(bubble)
			}
		}
	}

	private fun focusBubble(bubble: MessagingBubble) {
		(bubble as? AvatarMessageView2)?.update()
	}

	/**
	 * scroll false is used for pages of older messages so the reader's position is not moved.
	 */
	private fun messageShowFinalTasks(scroll: Boolean = true) {
		if (bubbles.isNotEmpty() && shouldShowLastActive(bubbles.last())) {
			configureAutoResponseMessage(scroll)
		}
		scrollToFirstUnread(scroll)
	}

	/**
	 * Uses the first bubble flagged first-unread; once the marker is in, later calls fall through
	 * to the scroll branch.
	 */
	private fun scrollToFirstUnread(scroll: Boolean) {
		val firstUnread = bubbles.find { it.chatMessage.data.isFirstUnread }
		if (firstUnread is View && !unreadIndicatorShown) {
			var indexForUnreadMessageView = contentLayout.indexOfChild(firstUnread)
			// The unread marker goes above the date delimiter that precedes the message
			if (contentLayout.getChildAt(indexForUnreadMessageView - 1) is DateDelimiterView) {
				indexForUnreadMessageView--
			}
			addField(contentLayout, indexForUnreadMessageView, UnreadMessageView.createField())
			unreadIndicatorShown = true
			// Posted so the marker is laid out before its bottom is read; the view then scrolls to
			// that offset and moves accessibility focus to the message.
			activity.handler.post {
				val childAt = contentLayout.getChildAt(indexForUnreadMessageView)
				scrollView.smoothScrollTo(0, childAt.bottom)
				scrollToViewDelayed(firstUnread)
			}
		} else if (scroll) {
			scheduleScrollToBottom()
			showLastMessage()
		}
	}

	/**
	 * Dismisses any modal, pops the parent to its root, then refreshes every PhotoListController
	 * left in the parent stack.
	 */
	private fun popToPreviousScreen() {
		navigator.parentNavigator.dismissModal()
		navigator.parentNavigator.popToRoot(true, true, null)
		notifyControllers(navigator.parentNavigator.screenStack)
	}

	/**
	 * In pixels; also sets the starting and hidden offsets of the button.
	 */
	private fun getScrollButtonBottomMargin(): Int {
		return activity.getDimen(Dimens.scrollButtonMargin) + footerLayout.height
	}

	private fun getDataObject(response: JSONObject): JSONObject? {
		return response.optJSONObject("data")
	}

	/**
	 * Only moves accessibility focus, 300 ms later.
	 */
	private fun scrollToViewDelayed(messageView: View) {
		contentLayout.postDelayed({ ViewAccessibility.requestAccessibilityFocus(messageView) }, 300L)
	}

	/**
	 * The keyboard state is captured when the listener is made, so only a later change triggers a
	 * scroll.
	 */
	private fun createGlobalLayoutListener() {
		// Scrolls to the bottom whenever the keyboard is shown or hidden
		globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
			private var keyboardVisible = activity.isKeyboardOpen

			override fun onGlobalLayout() {
				val visible = activity.isKeyboardOpen
				if (visible != keyboardVisible) {
					scheduleScrollToBottom()
					keyboardVisible = visible
				}
			}
		}
	}

	/**
	 * Enabling runs before disabling, so an id named in both ends disabled; missing keys give -1.
	 */
	fun onRoomPayload(responseJSON: JSONObject) {
		enableMessageActions(responseJSON.optInt("enable_message_id", -1))
		disableMessageActions(responseJSON.optInt("disable_message_id", -1))
		getFetchAction()?.let { handleAction(it) }
	}

	fun onDatesRequested(responseJSON: JSONObject) {
		buildFetchAction(responseJSON)?.let { handleAction(it) }
	}

	/**
	 * initialized makes the first-time setup run once; setInitialized(false) makes the next event
	 * repeat it.
	 */
	override fun onEvent(activityType: AppEvent, map: HashMap<EventSource, Any>?) {
		super.onEvent(activityType, map)
		handleActivityType(activityType)
		if (!initialized) {
			addRowFor()
			addScrollDownButton()
			if (isRefreshEnabled()) {
				loadPagination()
			}
			initialized = true
		} else {
			paginator?.attachScrollListener()
		}

		// Removing before adding keeps one registration however many times onEvent runs.
		rootView.viewTreeObserver.apply {
			removeOnGlobalLayoutListener(globalLayoutListener)
		}
		rootView.viewTreeObserver.apply {
			addOnGlobalLayoutListener(globalLayoutListener)
		}
		scrollButtonLayoutListener?.let {
			footerLayout.viewTreeObserver.removeOnGlobalLayoutListener(it)
			footerLayout.viewTreeObserver.addOnGlobalLayoutListener(it)
		}

		// Returning from ConfirmCategoryController runs the fetch action again.
		if (map?.get(EventSource.FROM_CONTROLLER) is ConfirmCategoryController) {
			runFetchAction()
		}
	}

	/**
	 * The category is stored for the next send; showing the prompt and hiding the ask_question
	 * field switch the screen to writing.
	 */
	fun setCategory(categoryName: String) {
		messageTypeCode = categoryName
		chatPrompt.visibility = View.VISIBLE
		(fieldViews.entries.find { it.key == "ask_question" }?.value as View?)?.visibility = View.GONE
	}

	/**
	 * The lambda is evaluated by the presenter, so bubbles and fields added later are included;
	 * the set drops duplicate views.
	 */
	override fun createPresenter(): ScreenPresenter = ViewsPresenter({
		val actionButtonsViews = bubbles.filterIsInstance<MessagingBubbleText>().flatMap { it.actionButtonsList }
		val fieldViews = screenData.fields.flatMap { it.flattenViews() }
		(actionButtonsViews + fieldViews + rootView + navigator.progressBar).toSet()
	})

	/**
	 * Detaches both listeners so they do not fire while another screen is in front.
	 */
	override fun onScreenHidden() {
		super.onScreenHidden()
		rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
		scrollButtonLayoutListener?.let {
			footerLayout.viewTreeObserver.removeOnGlobalLayoutListener(it)
		}
		navigator.progressBar.show()
		// The screen shown next has its own bar, without the room's subtitle; onEvent sets the room's again.
		resetProgressBar()
	}

	override fun getInputPalette(palette: Palette): ColorManager {
		return InputPalette(ColorSet.create(activity, palette = palette), activity)
	}

	/**
	 * The header is cleared only when the screen below is not a room; listeners and the paginator
	 * stop in every case.
	 */
	override fun onPause() {
		if (!isPreviousMessageRoom()) {
			navigator.modalScrim?.visibility = View.VISIBLE
			clearNavigationStack()
			resetProgressBar()
		}

		rootView.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
		scrollButtonLayoutListener?.let {
			footerLayout.viewTreeObserver.removeOnGlobalLayoutListener(it)
		}
		paginator?.stop()
		navigator.progressBar.show()
		// Only unsubscribes; onResume subscribes websocketRefresh again.
		stopWebsocketRefresh()
		super.onPause()
	}

	/**
	 * A body key inside create_message_params overwrites the typed body, because putAll runs after
	 * it.
	 */
	override fun onMessageSent(body: String?) {
		// Parameters build up on request until resetUrlRequest. The message type is sent only
		// once and then cleared.
		super.onMessageSent(body)
		request.params.put("body", body)
		(AppUtils.getScreenValue(screen, "create_message_params") as? JSONObject)?.let {
			request.params.putAll(JsonConverter.toMap(it))
		}
		messageTypeCode?.let {
			request.params.put("message_type_cd", it)
			messageTypeCode = null
		}
	}

	/**
	 * Returns while a page is pending; without fetch_pagination_action nothing is sent and the
	 * flag stays false. The cache is kept for page requests.
	 */
	override fun onPageLoaded(paginationParams: JSONObject?) {
		if (paginationPending) {
			return
		}
		(AppUtils.getScreenValue(screenData, "fetch_pagination_action") as? JSONObject)?.let { ScreenParser.parseAction(it) }?.also {
			JsonArrayUtils.merge(it.data, paginationParams)
			handleAction(it, false)
			paginationPending = true
		}
	}

	/**
	 * Header palette: ARROW uses the room's tint color.
	 */
	override fun getHeaderPalette(palette: Palette): ColorManager {
		return ArrowPalette(ColorSet.create(activity, palette = palette), activity, resolveTintColor())
	}

	/**
	 * Footer palette: ACTIVE and FAST_SCROLL share the room's tint color.
	 */
	override fun getFooterPalette(palette: Palette): ColorManager {
		return ScrollButtonPalette(ColorSet.create(activity, palette = palette), activity, resolveTintColor())
	}

	/**
	 * is_input_hidden wins when present; otherwise the prompt keeps whatever visibility it had.
	 */
	override fun setupPrompt() {
		super.setupPrompt()
		chatPrompt.run {
			val isInputHidden = AppUtils.getScreenValue(screenData, "is_input_hidden").toJsonOrNullOrSelf<Boolean>()
			val isDisabled = isInputHidden ?: (visibility == View.GONE)
			visibility =
				if (isDisabled) View.GONE else View.VISIBLE

			setEditTextTextColor(inputColorMap.getColor(ColorName.TEXT_INPUT))
			setEditTextStrokeColor(inputColorMap.getColor(ColorName.TEXT_INPUT_OUTLINE))
			setEditTextBackgroundColor(inputColorMap.getColor(ColorName.BACKGROUND))
			setSeparatorBackgroundColor(inputColorMap.getColor(ColorName.SEPARATOR))
			setEditTextStrokeFocusedColor(semanticColorMap.getColor(ColorName.ACTIVE))

			val drawable = ResourcesCompat.getDrawable(resources, DrawableIds.attachmentIcon, null)
			// Enabled and disabled states map to ACTIVE and DISABLED, so the attachment icon greys
			// out with the prompt.
			val colorStateList = ColorStateList(arrayOf(
				intArrayOf(android.R.attr.state_enabled),
				intArrayOf(-android.R.attr.state_enabled)), intArrayOf(semanticColorMap.getColor(ColorName.ACTIVE), semanticColorMap.getColor(
				ColorName.DISABLED)))
			drawable?.setTintList(colorStateList)

			addAttachmentButton(
				::showPhotoModal,
				::showFileTypeError,
				drawable,
				::createConfiguration
			)

			setCustomSubmitButton(SendButton(
				activity,
				semanticColorMap.getColor(ColorName.ACTIVE),
				semanticColorMap.getColor(ColorName.DISABLED)
			))
		}
	}

	/**
	 * Null and whitespace-only input, such as three spaces, are not sent or announced.
	 */
	override fun handlePromptSubmit(message: String?) {
		if (message == null || message.isBlank()) {
			return
		}
		chatPrompt.announceForAccessibility("Sending message".localize())
		super.handlePromptSubmit(message)
	}

	/**
	 * Moves accessibility focus to contentLayout's first child, which is the topmost view in the
	 * list.
	 */
	protected fun showLastMessage() {
		contentLayout.children.firstOrNull()?.let {
			scrollToViewDelayed(it)
		}
	}

	/**
	 * Overrides the screen's subtitle with the given one after making sure the subtitle view
	 * exists.
	 */
	protected fun setHeader(title: String, subtitle: String) {
		navigator.apply {
			this@MessageRoomScreen.updateSubtitleView(progressBar)
			titleView.text = title

			subtitleView?.text = subtitle
		}
	}

	protected open fun getMessagingRefreshUrlParams(): Map<String, Any> {
		return mapOf("participants_ids" to participants.map { it.id })
	}

	/**
	 * Does nothing while a callback is held or when the screen data has no
	 * websocket_refresh_action.
	 */
	protected open fun startWebsocketRefresh() {
		if (websocketRefresh != null) return
		val action = SocketManager.getRefreshAction(screenData, "websocket_refresh_action") ?: return
		val callback = createWebsocketRefreshJob(action)
		SocketManager.subscribe(callback)
		websocketRefresh = callback
	}

	/**
	 * Keeps the reference so onResume can subscribe the same callback again.
	 */
	protected fun stopWebsocketRefresh() {
		websocketRefresh?.let { SocketManager.unsubscribe(it) }
	}

	/**
	 * Clearing the cache is the default; only page requests skip it.
	 */
	fun handleAction(action: Action, clearCache: Boolean = true) {
		if (clearCache) {
			AppUtils.clearCache(activity)
		}
		super.onAction(action, null)
	}

	/**
	 * A failed page request stops the paginator and clears the flag so a later page can be
	 * requested.
	 */
	override fun onError(error: ResponseError) {
		super.onError(error)
		if (paginationPending) {
			paginator?.stop()
			paginationPending = false
		}
	}

	/**
	 * request is reset before processing; a messages array counts as a page only while one is
	 * pending, otherwise the single message is taken from message or from the root object.
	 */
	override fun onResponse(response: ServerResponse?) {
		super.onResponse(response)
		val json = response?.json ?: return
		DebugLog.debug(this@MessageRoomScreen, "Action success ")
		resetUrlRequest()
		if (paginationPending && json.optJSONArray("messages") != null) {
			handleInitialMessages(json)
		} else {
			val message = json.optJSONObject("message") ?: json
			if (message.optString("type") == "messageRoomBubble") {
				val field = ScreenParser.parseField(message, null, false, null, null)
				insertUniqueMessages(listOf(field))
				field.getFieldData()?.let {
					// Disabling runs before enabling here, the reverse of onRoomPayload, so an id
					// named in both ends enabled.
					disableMessageActions(it.optInt("disable_message_id", -1))
					enableMessageActions(it.optInt("enable_message_id", -1))
				}
			}
			// Runs for every non-page response, so one without data.configuration sets
			// configuration to null.
			applyConfiguration(json)
			handleAutoResponseDisclaimer(json)
		}
	}

	/**
	 * Delimiters are stripped from the screen and participants attached before super builds the
	 * views; placeholder, delimiters and listeners follow once the views exist.
	 */
	override fun onScreenSet(screen: Screen) {
		if (screen.barColor.isNullOrEmpty()) {
			screen.barColor = "black"
		}

		DateDelimiters.removeDelimiters(screen)
		loadParticipantsAndRoom()
		augmentFieldsWithParticipants(screen.fields)
		super.onScreenSet(screen)
		ensureEmptyPlaceholder()
		configureItemsContainer()
		restartWebsocketRefresh()
		loadConfiguration()
		DateDelimiters.insertDelimiters(this, contentLayout)
		bubbleType = "messageRoomBubble"
		scrollView.overScrollMode = View.OVER_SCROLL_NEVER
		scrollView.viewTreeObserver.addOnScrollChangedListener {
			val scrollY = scrollView.scrollY
			// Hides the button within 150 px of the bottom, e.g. child bottom 3000, height 1200
			// and scrollY 1700 leave 100.
			animateScrollButton(scrollView.getChildAt(0).bottom - scrollView.height - scrollY <= 150)
		}
		createGlobalLayoutListener()
	}

	/**
	 * While views marked delete-on-back exist, back detaches them and shows progress instead of
	 * leaving.
	 */
	override fun onBackPressed(onBackPressed: Runnable?) {
		if (screenData.hasDeleteOnBackPressedView()) {
			showProgress()
		} else {
			super.onBackPressed(onBackPressed)
		}
	}

	/**
	 * The uuid becomes attachment_id and the description the message body.
	 */
	override fun onJson(photoData: JSONObject) {
		navigator.dismissModal()
		sendAttachmentMessage(photoData?.optString("uuid"), photoData?.optString("description"))
	}

	/**
	 * Returns false after detaching the marked views, so leaving is refused this time.
	 */
	override fun canLeave(): Boolean {
		return if (screenData.hasDeleteOnBackPressedView()) {
			showProgress()
			false
		} else {
			true
		}
	}

	override fun onBackNavigation(): Boolean {
		if (isFollowUp) {
			popToPreviousScreen()
			return true
		}
		return super.onBackNavigation()
	}

	fun isMessagingScreen(): Boolean {
		return true
	}

	/**
	 * A participant unseen so far is added from the field's data before the avatar is set, so this
	 * bubble and later ones find it.
	 */
	protected open fun addMessageField(message: Field2, index: Int) {
		addField(contentLayout, index, message)
		val participantObj = AppUtils.getFieldValue(message, "participant").toJsonOrNullOrSelf<JSONObject>()
		if (participantObj != null) {
			val participant = ChatParticipant.fromJsonOrNull(participantObj)
			if (participant != null) {
				val newParticipant = if (participants.none { it.id == participant.id }) participant else null
				newParticipant?.let { participants.add(it) }
			}
		}

		(message.view as? MessagingBubble)?.apply {
			configureBubbleAvatar(this)
			configureMessagingBubble(this, index)
		}
		// Only room bubbles not aligned right are announced, so the member's own messages stay
		// silent.
		if (message.type == "messageRoomBubble" && !message.params.contains("TDFieldOptionRight")) {
			contentLayout.announceForAccessibility("Response message".localize())
		}
	}

	/**
	 * Focus goes to rootView first and then to the progress bar.
	 */
	protected fun showProgress() {
		screenData.detachDeleteOnBackPressedViews()
		ViewAccessibility.requestAccessibilityFocus(rootView)
		ViewAccessibility.requestAccessibilityFocus(navigator.progressBar)
	}

	/**
	 * Link handling runs before the duplicate check; a new message removes the disclaimer, and
	 * messageShowFinalTasks may add it back after the new bubble.
	 */
	protected fun insertUniqueMessage(message: Field2, index: Int = -1) {
		val chatMessage = ChatMessage.fromField(message)
		val existing = bubbles.find { it.chatMessage.messageId == chatMessage.messageId }

		if ("TDFieldOptionMessagingLastActiveLink" in message.params) {
			refreshLinkBubbles("TDFieldOptionMessagingLastActiveLink", existing?.chatMessage?.messageId)
		}

		if (existing == null) {
			removeAutoResponseField()
			augmentFieldWithParticipant(message, chatMessage)
			addMessageField(message, index)
		} else {
			updateBubbleStatus(existing, chatMessage)
		}
	}

	/**
	 * Clears only the lists; views already in contentLayout stay.
	 */
	protected fun clearMessages() {
		bubbles.clear()
		participants.clear()
	}

	override fun onScreenSetup() {
		super.onScreenSetup()
		subtitleView?.setFont(FontFactory.regularFont())
	}

	protected open fun configureAutoResponseMessage(scroll: Boolean = true) {
		ensureAutoResponseField()
		if (scroll) {
			scheduleScrollToBottom()
		}
	}

	/**
	 * Registers bubbles built by super.onScreenSet in layout order; configureAutoResponseMessage
	 * may run here and again in messageShowFinalTasks, but ensureAutoResponseField adds one field.
	 */
	protected fun addRowFor() {
		(contentLayout.childCount - 1).let {
			for (i in 0..it) {
				if (contentLayout.getChildAt(i) is MessagingBubble) {
					(contentLayout.getChildAt(i) as MessagingBubble).let { b ->
						configureBubbleAvatar(b)
						configureMessagingBubble(b)
					}
				}
			}
		}

		if (bubbles.isNotEmpty() && shouldShowLastActive(bubbles.last())) {
			configureAutoResponseMessage()
		}
		messageShowFinalTasks()
	}

	/**
	 * Member bubbles get no avatar and set bubbleType; others get the participant with their id,
	 * or null when unknown.
	 */
	protected open fun configureBubbleAvatar(bubble: MessagingBubble) {
		if (isMemberMessage(bubble)) {
			bubbleType = bubble.viewField.type
		} else {
			bubble.setAvatarImage(findParticipantForBubble(bubble))
		}
	}

	/**
	 * Resubscribes the callback held since onPause; the paginator is stopped as in onPause.
	 */
	override fun onResume() {
		if (navigator.screenStack.peek() !is MessageRoomScreen) {
			resetProgressBar()
			clearNavigationStack()
		} else {
			// Back in front: the title and subtitle that onPause cleared show again.
			updateProgressBar()
		}
		paginator?.stop()
		websocketRefresh?.let { SocketManager.subscribe(it) }
		super.onResume()
	}

	/**
	 * Removes the subtitle view from the bar but keeps the subtitleView reference.
	 */
	protected fun clearNavigationStack() {
		navigator.progressBar.removeView(subtitleView)
	}

	protected open fun disableBubbleActions(bubble: MessagingBubbleText) {
		bubble.disableAllActions()
	}

	protected fun setInitialized(value: Boolean) {
		initialized = value
	}

	protected open fun onBubbleActionTriggered(action: Action, messagingBubbleText: MessagingBubbleText) {
		handleAction(action)
	}

	/**
	 * Drops every parameter that onMessageSent put on the old request.
	 */
	protected fun resetUrlRequest() {
		request = ServerRequest()
	}

	protected open fun isPushScreenActivity(activityType: AppEvent): Boolean {
		return activityType == AppEvent.PUSH_SCREEN
	}

	protected open fun isRefreshEnabled(): Boolean {
		return refreshEnabled
	}

	/**
	 * Applies socket updates only for this room, in the order pagination, messages, configuration,
	 * footer, disclaimer.
	 */
	private inner class RefreshCallback(decryptManager: SocketRequest) : DecryptingSocketCallback(decryptManager) {
		private fun updateFooterFields(response: JSONObject) {
			// Footer fields are replaced only when data.footer_fields is present.
			val footerFields = getDataObject(response)?.optJSONArray("footer_fields") ?: return
			mutableListOf<Field2>().also { ScreenParser.parseFields(it, footerFields, true, screenData, null) }.let { setFooterFields(it) }
		}

		/**
		 * Each message goes through insertUniqueMessages on its own, so delimiters and the scroll
		 * run once per message, and new ones append at the end.
		 */
		private fun insertMessages(response: JSONObject) {
			val jsonArray = response.getJSONArray("messages")
			for (index in 0 until jsonArray.length()) {
				val field = ScreenParser.parseField(jsonArray.getJSONObject(index), null, false, screenData, null)
				insertUniqueMessages(listOf(field))
			}
		}

		/**
		 * A missing message_room_id or a null roomId never matches.
		 */
		private fun isCurrentRoom(response: JSONObject): Boolean {
			val messageRoomId = response.optInt("message_room_id", -1).takeIf { it != -1 } ?: return false
			return roomId == messageRoomId
		}

		override fun onMessage(response: JSONObject) {
			resetUrlRequest()
			if (isCurrentRoom(response)) {
				updatePagination(response)
				insertMessages(response)
				applyConfiguration(response)
				updateFooterFields(response)
				handleAutoResponseDisclaimer(response)
			}
		}

		/**
		 * The request is reset before the screen's own error handling, which may clear a pending
		 * page.
		 */
		override fun onError(error: ResponseError) {
			resetUrlRequest()
			this@MessageRoomScreen.onError(error)
		}
	}

	/**
	 * Palette overrides win; otherwise TEXT comes from a color resource and ARROW from the tint.
	 */
	private class ArrowPalette(colorSet: ColorSet, context: Context, private val tintColor: Int) : BaseColorManager(colorSet, context) {
		override fun getColor(colorName: ColorName): Int {
			return ColorManager.overrideColor(context, colorName, colorSet) ?: when (colorName) {
				ColorName.TEXT -> ContextCompat.getColor(context, ColorIds.headerText)
				ColorName.ARROW -> tintColor
				else -> super.getColor(colorName)
			}
		}

		/**
		 * The color name passed with the title falls back to black for TEXT.
		 */
		override fun getText(colorName: ColorName): String {
			return ColorManager.overrideColorName(colorName, colorSet) ?: when (colorName) {
				ColorName.TEXT -> "black"
				else -> super.getText(colorName)
			}
		}
	}

	private class ScrollButtonPalette(colorSet: ColorSet, context: Context, private val tintColor: Int) : BaseColorManager(colorSet, context) {
		override fun getColor(colorName: ColorName): Int {
			return ColorManager.overrideColor(context, colorName, colorSet) ?: when (colorName) {
				ColorName.ACTIVE -> tintColor
				ColorName.DISABLED -> ContextCompat.getColor(context, ColorIds.disabledButton)
				ColorName.BACKGROUND -> Color.WHITE
				ColorName.FAST_SCROLL -> tintColor
				else -> super.getColor(colorName)
			}
		}
	}

	/**
	 * Outline and separator share one fixed color value; the background is transparent.
	 */
	private class InputPalette(colorSet: ColorSet, context: Context) : BaseColorManager(colorSet, context) {
		override fun getColor(colorName: ColorName): Int {
			return ColorManager.overrideColor(context, colorName, colorSet) ?: when (colorName) {
				ColorName.TEXT_INPUT -> Color.BLACK
				ColorName.TEXT_INPUT_OUTLINE, ColorName.SEPARATOR -> -6842473
				ColorName.BACKGROUND -> Color.TRANSPARENT
				else -> super.getColor(colorName)
			}
		}
	}

	companion object {
		@JvmStatic
		fun isFromMessageRoom(responseJSON: JSONObject) = responseJSON.optInt("from_message_room") == 1
	}
}
