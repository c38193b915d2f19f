package app.chat

import android.view.View
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatInputView
import app.format2.localize
import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet
import app.palette.ThemeManager
import app.palette.model.Palette
import app.ui.AppUtils

open class ChatFragment : BaseScreen() {

    var session: Field2? = null
        private set

    var bubbleType = "chatBubble"

    protected lateinit var chatPrompt: ChatInputView

    protected open fun setupPrompt() {
        //setup the chat input / prompt box
        val hintStr = AppUtils.getStringResource(context,
                "chat_prompt_hint")?.toString() ?: "Type something".localize()

        // The prompt is built on every call and added to the footer, under the messages, and the
        // field is replaced each time.
        chatPrompt = ChatInputView(activity, hintStr, this)
        footerLayout.addView(chatPrompt)
        footerLayout.visibility = View.VISIBLE

        chatPrompt.setOnSubmitListener { message -> handlePromptSubmit(message) }
    }

    protected open fun handlePromptSubmit(message: String?) {

        //clear out the value and drop the keyboard
        AppUtils.hideKeyboard(activity)

        // Subclasses see the message before the input is reset.
        onMessageSent(message)

        sendMessage()
        resetInput()
    }

    /**
     * Sends the request that onMessageSent filled, through the screen's action.
     */
    protected open fun sendMessage() {
        screen?.action?.let { onAction(it, null) }
    }

    /**
     * Readies the prompt for the next message once the keyboard is down: the prompt gives up the
     * focus (it empties its own text field after a submit).
     */
    protected open fun resetInput() {
        chatPrompt.clearFocus()
    }

    /**
     * Hook for subclasses; the message may be null.
     */
    protected open fun onMessageSent(message: String?) {
        //do nothing
    }

    /**
     * The prompt is set up only after the base class has applied the screen.
     */
    override fun onScreenSet(screen: Screen) {

        super.onScreenSet(screen)

        //make sure to setup the message prompt *after* setting the screen
        setupPrompt()
    }

    /**
     * Told by the send button when a tap finds input disabled (no network connection); does
     * nothing by default.
     */
    open fun onInputDisabled() {
    }

    /**
     * The header's colours: the screen's "header" palette, through [getHeaderPalette].
     */
    protected val headerColorMap: ColorManager
        get() = getHeaderPalette(ThemeManager.getHeaderPalette(screen))

    /**
     * The colours of the screen by role (active, disabled, background...): the screen's "footer"
     * palette, through [getFooterPalette].
     */
    protected val semanticColorMap: ColorManager
        get() = getFooterPalette(ThemeManager.getFooterPalette(screen))

    /**
     * The prompt's colours: the screen's "footer" palette, through [getInputPalette].
     */
    protected val inputColorMap: ColorManager
        get() = getInputPalette(ThemeManager.getFooterPalette(screen))

    protected open fun getHeaderPalette(palette: Palette): ColorManager =
        BaseColorManager(ColorSet.create(activity, palette = palette), activity)

    protected open fun getFooterPalette(palette: Palette): ColorManager =
        BaseColorManager(ColorSet.create(activity, palette = palette), activity)

    protected open fun getInputPalette(palette: Palette): ColorManager =
        BaseColorManager(ColorSet.create(activity, palette = palette), activity)

    open fun scheduleScrollToBottom() {
        // Posting to the root view delays the scroll until after pending layout, so it reaches the
        // new bottom.
        activity.rootView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
