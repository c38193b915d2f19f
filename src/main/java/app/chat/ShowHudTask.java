/*
 * Carries out one screen action on the activity's handler after ShowRequestTask posts it. It first
 * drops a single leading slash from the action value. It then either shows a HUD built for the
 * action's target screen, or rebuilds the screen's request and starts a RequestTask with the
 * action value as its argument.
 */
package app.chat;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.CtaButton;

import app.ui.DebugLog;
import app.ui.AppUtils;

import app.network.ApiClient;

import org.json.JSONObject;

@Instrumented
class ShowHudTask implements Runnable {
    final ShowRequestTask requestTask;

    ShowHudTask(ShowRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    @Override
    public void run() {

            // Edits the shared Action in place, so "/pay" becomes "pay" for every later user of
            // that action; only the first slash is removed.
            if (requestTask.action.value.startsWith("/"))
                requestTask.action.value = requestTask.action.value.replaceFirst("\\/", "");

            if (requestTask.showHud) {


                // The message defaults to a localized wait text and the title to null; the
                // action's data can override either through its "message" and "title" keys.
                String msg = SdkCore.listener.getLocalizedString("One moment please...");
                String title = null;
                if (requestTask.action.data != null) {

                    if (requestTask.action.data.has("message")) {
                        msg = requestTask.action.data.optString("message");
                    }

                    if (requestTask.action.data.has("title")) {
                        title = requestTask.action.data.optString("title");
                    }
                }

                DebugLog.info(this, " showing HUD view : " + msg);
                requestTask.screen.activity.showHud(requestTask.screen.createController(requestTask.screen.resolveTargetScreen(requestTask.action)), title, msg, requestTask.screen.request.params, requestTask.action, requestTask.field);

                // A CTA button that started the action is dismissed once the HUD is shown.
                if (requestTask.field != null && requestTask.field.view != null && requestTask.field.view instanceof CtaButton) {
                    CtaButton ctaButton = (CtaButton) requestTask.field.view;
                    ctaButton.onDismiss();
                }

            } else {

                BaseScreen p = requestTask.screen;
                // The request is rebuilt first so the member id below goes into fresh params.
                p.request = p.buildRequest();

                if (SdkCore.session != null && !requestTask.screen.isPublicScreen()) {
                    // The member id is added only on non-public screens with a session, and only
                    // when parsing does not give -1.
                    final int memberId = AppUtils.parseIntOrMinusOne(SdkCore.session.getMemberID());
                    if (memberId != -1)
                        requestTask.screen.request.params.put("logged_in_member_id", memberId);
                }

                // POST is the default; only a method of exactly "GET" switches the request to GET.
                ApiClient.HttpMethod httpMethod = ApiClient.HttpMethod.POST;
                if(requestTask.action.method != null && requestTask.action.method.equals("GET")){
                    httpMethod = ApiClient.HttpMethod.GET;
                }
                AsyncTaskInstrumentation.execute(requestTask.screen.new RequestTask(requestTask.field,httpMethod), new String[]{requestTask.action.value});
            }

    }
}
