/*
 * Holds the screen, action, HUD flag and clicked field for one action. When run, it posts a
 * ShowHudTask with them to the activity's handler, where the work is done.
 */
package app.chat;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

class ShowRequestTask implements Runnable {
    final BaseScreen screen;
    final Action action;
    final boolean showHud;
    final Field2 field;

    ShowRequestTask(BaseScreen screen, Action action, boolean showHud, Field2 field) {
        this.screen = screen;
        this.action = action;
        this.showHud = showHud;
        this.field = field;
    }

    @Override
    public void run() {
        screen.activity.getHandler().post(new ShowHudTask(this));
    }
}
