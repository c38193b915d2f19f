package app.screens;

import app.chat.BaseScreen;
import app.ui.DebugLog;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

/**
 * After handling an action, checks the screen action data for
 * "start_onDemand_consult_id" and, if present, starts that on-demand consult.
 */
public final class OnDemandConsultScreen extends BaseScreen
{
    @Override
    public void onAction(Action action1, Field2 sender)
    {
        super.onAction(action1, sender);

        Action action2 = screen.action;
        String cid = null;
        // cid stays null only if there is no action or data; optString may still return an empty
        // string, which also stops the consult from starting.
        if (action2 != null && action2.data != null)
            cid = action2.data.optString("start_onDemand_consult_id");
        DebugLog.info(this, "handleAction, cid: " + cid);
        if (cid == null || cid.isEmpty())
            return;
        activity.startOnDemandConsult(cid);
    }
}
