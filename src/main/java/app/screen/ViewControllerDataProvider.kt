/*
 * Supplies the shared screen state that the action, validation and request-building helpers read
 * at each access; request is the only mutable property, and buildRequest sets it when it is
 * absent.
 */
package app.screen

import android.view.View
import app.chat.BaseScreen
import app.chat.ScreenNavigator
import app.network.ServerRequest
import app.network.ServerResponse
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Screen

interface ViewControllerDataProvider {
    val screenData: Screen
    val selectedData: HashMap<String, Any>
    val navigator: ScreenNavigator
    var request: ServerRequest?
    val queue: BaseScreen
    val response: ServerResponse?
    val activity: MainActivity
    val fieldViews: LinkedHashMap<String, View>
    val context: MainActivity2
}
