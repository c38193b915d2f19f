/*
 * Renders a chat message as a bordered card holding the message text, one separator-and-button row
 * per action, and at most the first attachment, on top of AvatarMessageView2's bind step.
 * onBindContent resets the button list, lets the parent bind, styles the card and text, and then
 * adds the action rows before the attachment. Every created button is kept in actionButtonsList,
 * which the enable and disable methods and updateActions walk later to change button states. A
 * click travels from a ChatActionView to handleActionClick, which calls the optional listener and
 * then the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import app.events.ControllerEvent
import app.messaging.ChatAction
import app.messaging.ChatMessage
import app.palette.ColorName
import app.db.ColorIds
import app.db.Dimens
import app.db.ViewIds
import app.chat.BaseScreen
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import app.ui.ColorUtils
import app.ui.FontFactory
import app.ui.DimensionUtils
import app.format2.getResourceIdOrNull
import app.format2.FieldKey

/**
 * ViewConstructor is suppressed because this view takes arguments besides Context, so it is built
 * in code rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ActionButtonsView(
    context: Context,
    field: Field2,
    colorManager: ColorManager,
    controller: BaseScreen
) : AvatarMessageView2(context, field, colorManager, controller) {

    /**
     * Filled in order by createActionButton, so list order matches actionsData order. It is
     * replaced on every bind, and reading it before the first onBindContent throws because it is
     * lateinit.
     */
    lateinit var actionButtonsList: MutableList<ChatActionView>
        private set
    /**
     * Optional outside listener. While it is null, clicks still reach the controller.
     */
    private var actionClick: ChatActionView.ActionListener? = null
    /**
     * Its parent is the column that action rows and the attachment are added to.
     */
    private var messageTextView: TextView? = null

    /**
     * The list is recreated before super.onBindContent, so the buttons of a previous bind are
     * dropped from the list before anything else runs.
     */
    override fun onBindContent() {
        actionButtonsList = mutableListOf()

        super.onBindContent()

        val containerLayout = findViewById<ViewGroup>(ViewIds.actionButtonsContainer)
        // Only a message with actions (or an attachment, which the card holds) shows the card.
        containerLayout.visibility =
            if (chatMessage.data.actionsData.isNullOrEmpty() && chatMessage.attachmentData.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Create the background using a GradientDrawable
        val background = GradientDrawable().apply {
            cornerRadius = DimensionUtils.dpToPx(8).toFloat() // 8dp rounded corners
            setStroke(
                DimensionUtils.dpToPx(1), // 1dp stroke width
                colorManager.getColor(ColorName.BORDER) // Border color
            )
            // The fill follows the same isUserMessage split that picks the text color below.
            setColor(bubbleColor(isUserMessage())) // The bubble's background color
        }

        containerLayout.background = background
        messageTextView = findViewById<TextView>(ViewIds.actionsMessageText)?.apply {
            // If our field is flagged to treat the uber text as HTML then do so.
            text = if (field.params.contains("TDFieldOptionHTML")) {
                // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY.
                HtmlCompat.fromHtml(field.text, 0)
            } else {
                field.text
            }
            setTextColor(textColor(isUserMessage()))
        }
        TextStyle.setFont(
            messageTextView,
            FontFactory.regularFont()
        )

        // if the "auto response" parameter is passed with this field,
        // the bubble will not display the timestamp or the extra padding
        // at the bottom of the bubble.
        if (field.params.contains("TDFieldOptionMessagingAutoResponse")) {
            // The timestamp is hidden and the avatar's bottom margin is zeroed together, so the
            // bubble ends flush. Reassigning layoutParams is what makes the margin change take
            // effect.
            tvTimestamp?.visibility = View.GONE
            val avatar: View = findViewById<FrameLayout>(ViewIds.messagingBubbleAvatarRoot)
            val params: ViewGroup.MarginLayoutParams = avatar.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = 0
            avatar.layoutParams = params
        }

        // Rows are appended first. The attachment is then inserted at index 0, which places it
        // above the text and all rows.
        addActionButtons()

        addAttachmentView()
    }

    private fun addActionButtons() {
        // Add Action buttons
        chatMessage.data.actionsData?.forEach { action ->
            addActionRow(action)
        }
        // Set from the list size once every row exists. For example, 3 actionsData entries give 3,
        // and a null actionsData gives 0.
        numberOfActions = actionButtonsList.size
    }

    private fun addAttachmentView() {
        chatMessage.attachmentData?.let { attachments ->
            if (attachments.isNotEmpty()) {
                // Only the first attachment is shown, even when more are present.
                val attachment = attachments[0]

                // Any type other than "document" or "preview" produces no view, so nothing is
                // added.
                val view = when(attachment.type) {
                    "document" -> AttachmentDocumentView(context, null)
                    "preview" -> AttachmentImageView(context, null)
                    else -> null
                }

                // The is-check also filters out the null branch of the when.
                if (view is ChatItemView) {
                    view.bind(
                        field = field,
                        chatMessage = chatMessage,
                        outgoing = isUserMessage(),
                        controller = controller,
                        colorManager = colorManager
                    )
                    (messageTextView?.parent as? ViewGroup)?.addView(view, 0)
                }
            }
        }
    }

    /**
     * Each action appends a separator and then its button after whatever the text's parent already
     * holds. Two actions therefore add separator, button, separator, button.
     */
    private fun addActionRow(action: ChatAction) {
        val separator = createSeparatorView()
        val button = createActionButton(action)
        (messageTextView?.parent as ViewGroup).apply  {
            addView(separator)
            addView(button)
        }
    }

    /**
     * The separator spans the full width, takes its height from the separatorHeight dimension, and
     * uses the card's SEPARATOR color.
     */
    private fun createSeparatorView(): View {
        return View(context, null).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(Dimens.separatorHeight)
            )
            setBackgroundColor(colorManager.getColor(ColorName.SEPARATOR))
        }
    }

    /**
     * The border comes from actionTextColor when getResourceIdOrNull gives a value, and otherwise
     * from the primary color. The text comes from textColor, and otherwise is black. The
     * background is always the defaultActionText color.
     */
    private fun createActionButton(action: ChatAction): ChatActionView {
        val colorSet = ColorSet.create(context, field)
        val buttonBorderColor = action.actionTextColor?.let { color ->
            color.getResourceIdOrNull(context)
        } ?: ColorUtils.getPrimaryColor(context)
        val backgroundColor = ContextCompat.getColor(context, ColorIds.defaultActionText)
        val textColor = action.textColor?.let { color ->
            color.getResourceIdOrNull(context)
        } ?: Color.BLACK

        val actionColorSet = ActionColorSet(
            context,
            colorSet,
            buttonBorderColor,
            backgroundColor,
            textColor
        )
        val button = ChatActionView(
            context,
            actionIndex = actionButtonsList.size + 1,
            chatActionData = action,
            colorManager = actionColorSet
        ) { this.handleActionClick(it) }
        actionButtonsList.add(button)
        return button
    }

    /**
     * Colors one action button. A ColorManager.overrideColor result for the field's ColorSet
     * always wins. Otherwise the border and separator use borderColor, the background uses
     * backgroundColor and the text uses textColor, and a null value falls back to the base
     * manager.
     */
    class ActionColorSet(
        context: Context,
        colorSet: ColorSet,
        private val borderColor: Int?,
        private val backgroundColor: Int,
        private val textColor: Int?
    ) : BaseColorManager(colorSet, context) {

        override fun getColor(colorName: ColorName) : Int {
            return ColorManager.overrideColor(
                context,
                colorName,
                colorSet
            )
                ?: when (colorName) {
                    ColorName.BORDER -> borderColor ?: super.getColor(colorName)
                    ColorName.BACKGROUND -> backgroundColor
                    ColorName.TEXT -> textColor ?: super.getColor(colorName)
                    ColorName.SEPARATOR -> borderColor ?: super.getColor(colorName)
                    else -> super.getColor(colorName)
                }
        }
    }

    /**
     * Disables only buttons whose action data has shouldDisableAction set to true. A missing
     * action or missing data counts as false, and those buttons keep their current state, since
     * nothing is re-enabled here.
     */
    fun disableFlaggedActions() {
        actionButtonsList.filter { button ->
            (button.getChatActionData().action?.data?.optBoolean("shouldDisableAction") ?: false)
        }.forEach {
            it.setActionEnabled(false)
        }
    }

    fun disableAllActions() {
        setAllActionsEnabled(false)
    }

    fun enableAllActions() {
        setAllActionsEnabled(true)
    }

    /**
     * Matching buttons keep their current state. A button whose action type is null is always
     * disabled, because an Array<String> cannot contain null.
     */
    fun disableActionsExcept(safeActionTypes: Array<String>) {
        actionButtonsList.filter { button ->
            val actionType = button.getChatActionData().action?.type
            !safeActionTypes.contains(actionType)
        }.forEach {
            it.setActionEnabled(false)
        }
    }

    fun setActionClick(actionClick: ChatActionView.ActionListener) {
        this.actionClick = actionClick
    }

    /**
     * Applies the state to every button in list order.
     */
    private fun setAllActionsEnabled(isEnabled: Boolean) {
        actionButtonsList.map {
            it.setActionEnabled(isEnabled)
        }
    }

    /**
     * The listener runs first, then the controller receives ON_CLICK_EVENT with this field's key,
     * whether or not a listener is set.
     */
    private fun handleActionClick(action: ChatAction) {
        actionClick?.onActionClicked(action)
        controller.dispatchEvent(ControllerEvent.ON_CLICK_EVENT, FieldKey.of(field))
    }

    /**
     * After the parent's update, the regular font is reapplied to the message text and to both
     * text views of every button.
     */
    override fun update() {
        super.update()

        messageTextView?.let {
            TextStyle.setFont(it, FontFactory.regularFont())
        }

        for (action in actionButtonsList) {
            TextStyle.setFont(action.titleTextView, FontFactory.regularFont())
            TextStyle.setFont(action.actionTextView, FontFactory.regularFont())
        }
    }

    // Compare the text and action of individual buttons to the action preset
    // of the triggering button action, find a match, and set its state.
    private fun updateActionStates(buttonActions: List<ChatAction>?) {
        buttonActions?.let { actions ->
            actions.forEach { buttonAction ->

                val triggeringActionText = buttonAction.actionText

                // There is no way we can determine matching actions if there is
                // not text and an action string to compare.
                if (!triggeringActionText.isNullOrBlank()) {

                    // Formatted action value used for comparison.
                    val triggeringActionValue = buttonAction.action?.value.stripLeadingSlash()

                    // Every button is checked against each triggering action, so a later action in
                    // the list overrides an earlier one for the same button.
                    actionButtonsList.forEach { button ->

                        // Obtain a formatted action value used for comparison.
                        val buttonActionValue =
                            ((button.tag as? Pair<*, *>)?.second as Action?)?.value
                                .stripLeadingSlash()

                        // Get the action text used for comparison.
                        val actionText = button.actionTextView.text

                        // Example: triggering text "Pay" with value "/pay" matches a button whose
                        // text is "Pay now" and whose tag action value is "pay", since both values
                        // reduce to "pay". A button whose tag is not a Pair with an Action yields
                        // null, which matches only a triggering value that is null or blank.
                        if (!actionText.isNullOrBlank()
                            && actionText.startsWith(triggeringActionText)
                            && buttonActionValue == triggeringActionValue
                        ) {

                            // Set our button to the action's state;
                            // a missing state enables the button.
                            button.setActionEnabled(buttonAction.isEnabled ?: true)
                        }
                    }
                }
            }
        }
    }

    // Null for blank values, otherwise the text without one leading slash.
    private fun CharSequence?.stripLeadingSlash(): CharSequence? {
        // Examples: "/home" gives "home", "//x" gives "/x", and " " gives null.
        return this.takeUnless { isNullOrBlank() }
            ?.toString()
            ?.let { if (it.startsWith("/")) it.substring(1) else it }
    }

    /**
     * Only the states of existing buttons change. No rows are added or removed, so a new action
     * with no matching button is ignored.
     */
    fun updateActions(newMessage: ChatMessage) {
        // Refresh our buttons
        updateActionStates(newMessage.data.actionsData)
    }

    companion object
}
