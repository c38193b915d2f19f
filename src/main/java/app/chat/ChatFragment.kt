package app.chat

import android.view.View
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ChatInputView
import app.format2.localize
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

        // The prompt is built on every call and added to the contentLayout, and the field is replaced
        // each time.
        chatPrompt = ChatInputView(activity, hintStr, this)
        contentLayout.addView(chatPrompt)

        chatPrompt.setOnSubmitListener { message -> handlePromptSubmit(message) }
    }

    protected open fun handlePromptSubmit(message: String?) {

        //clear out the value and drop the keyboard
        AppUtils.hideKeyboard(activity)

        // Subclasses see the message before the input is reset.
        onMessageSent(message)

        resetInput()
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

    open fun scheduleScrollToBottom() {
        // Posting to the root view delays the scroll until after pending layout, so it reaches the
        // new bottom.
        activity.rootView.post { scrollView.fullScroll(View.FOCUS_DOWN) }
    }
}
