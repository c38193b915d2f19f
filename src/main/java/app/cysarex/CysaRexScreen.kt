package app.cysarex

import app.network.ServerResponse
import app.screens.ChatScreen
import app.ui.DebugLog
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener

/**
 * The CysaRex chat ("CysaRexViewController"): the chat of ChatScreen, with a live agent. The live
 * agent's state and its close dialog come from the screen data and from the field data of each
 * response's fields (LiveAgentDialogController). While a live agent is requested and the close
 * dialog is given, going back asks first; its OK button leaves the chat.
 */
class CysaRexScreen : ChatScreen() {

	private val liveAgent = LiveAgentDialogController(activity, ::onLiveAgentStatusChanged)

	private fun onLiveAgentStatusChanged() {
		DebugLog.info(this, "live agent status: " + liveAgent.status)
	}

	override fun onScreenSet(screen: Screen) {
		super.onScreenSet(screen)
		liveAgent.updateFromScreen(screen)
	}

	override fun onResponse(response: ServerResponse) {
		super.onResponse(response)
		// A failed response leaves the live agent state as it was; its fields are not read.
		if (!response.success) return
		response.fields.forEach { liveAgent.updateFromFieldData(it.data) }
	}

	/**
	 * Going back runs the normal handling only through the dialog's listener while the dialog is
	 * due; otherwise it runs at once.
	 */
	override fun onBackPressed(action: Runnable) {
		if (liveAgent.shouldShowDialog) {
			liveAgent.showDialog(screen?.barColor, ClickActionListener { super.onBackPressed(action) })
		} else {
			super.onBackPressed(action)
		}
	}
}
