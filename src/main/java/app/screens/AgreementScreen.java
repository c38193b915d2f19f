/*
 * Shows an agreement document in a web view with a title and an accept button, and decides when
 * that button may be used. Callers hand in the agreement map through setAgreement, onScreenSet
 * binds the views from rootView, and updateView applies the rules. The button is hidden, enabled
 * at once, or, for read-required agreements, enabled only after setScrolledToEnd(true) and the end
 * of the document has been reached. A missing file URL also enables the button after a message.
 */
package app.screens;

import android.view.View;
import android.widget.TextView;

import app.chat.BaseScreen;
import app.db.ColorIds;
import app.db.ViewIds;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ObservableWebView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.HashMap;

public final class AgreementScreen extends BaseScreen {
    public HashMap agreementData;
    public BaseScreen parentScreen;
    public String agreementKey;
    public String agreementMessage;

    public boolean hideOnAccept;

    private boolean scrolledToEnd;
    /**
     * When set, this runs after every base onResume, so a caller can act each time the screen
     * returns.
     */
    public Runnable onResumeAction = null;

    public View rootView;
    View actionView;
    TDTextView acceptButton;
    private ObservableWebView webView;
    private TextView titleView;

    private void enableAccept() {
        acceptButton.setTextColor(activity.getResources().getColor(ColorIds.enabledText));
        acceptButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onResumeAction != null)
            onResumeAction.run();
    }

    /**
     * True only when action_code holds both "Read" and "Required", so "Read Required" is true but
     * "Read" alone is false; no data or no key gives false.
     */
    public boolean isReadRequired() {
        if (agreementData != null && agreementData.containsKey("action_code")) {
            String action = (String)agreementData.get("action_code");
            if (action.contains("Read") && action.contains("Required"))
                return true;
        }

        return false;
    }

    public String getAgreementMessage() {
        if (agreementMessage != null && !agreementMessage.isEmpty()) {
            return agreementMessage;

        } else {
            return SdkCore.listener.getLocalizedString("Please review the agreement completely before accepting");
        }
    }

    /**
     * Resets the scrolled flag first, so a new agreement must be scrolled again; this does not
     * refresh the view itself.
     */
    public void setAgreement(HashMap data, boolean hideOnAccept) {
        setScrolledToEnd(false);
        agreementData = data;
        this.hideOnAccept = hideOnAccept;
    }

    /**
     * Only a true value refreshes the view, because that is the moment a read-required agreement
     * may unlock.
     */
    public void setScrolledToEnd(boolean scrolledToEnd) {
        this.scrolledToEnd = scrolledToEnd;

        if (scrolledToEnd) {
            updateView();
        }
    }

    public void updateView() {
        if (agreementData == null)
            return;

        if (rootView != null && webView != null) {
            if (hideOnAccept) {
                hideAcceptButton();

            } else {
                // Starts in the disabled colour; only enableAccept restores both colour and
                // enabled state.
                acceptButton.setTextColor(activity.getResources().getColor(ColorIds.disabledText));

                if (isReadRequired()) {
                    if (isScrolledToEnd()) {
                        activity.hideProgress();
                        // If the web view is shorter than its parent, the button is enabled now;
                        // otherwise the scroll callback enables it when the user reaches the end.
                        if (((View)webView.getParent()).getHeight() > webView.getHeight()) {
                            enableAccept();
                        } else {
                            webView.setScrollCallback(new ObservableWebView.ScrollCallback() {
                                @Override
                                public void onScrollEnd() {
                                    enableAccept();
                                }
                            });
                        }
                        activity.showMessage(getAgreementMessage());
                    }
                } else {
                    enableAccept();
                }
            }
        }

        String url = null;
        if (agreementData.containsKey("file_url")) {
            url = (String)agreementData.get("file_url");
        }

        // With no usable file URL the user is told and the button is enabled anyway, and this runs
        // whatever branch was taken above.
        if (url == null || url.isEmpty()) {
            activity.showMessage(SdkCore.listener.getLocalizedString("File not found"));
            if (acceptButton != null)
                enableAccept();
        }

        if (agreementData.containsKey("agreement_name")) {
            String title = (String)agreementData.get("agreement_name");
            if (title != null && !title.isEmpty() && titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public void onScreenSet(Screen screen) {
        super.onScreenSet(screen);

        // Views are looked up only when rootView was set before this call; the accept button
        // starts disabled until updateView enables it.
        if (rootView != null) {
            actionView = rootView.findViewById(ViewIds.agreementAction);
            acceptButton = (TDTextView)rootView.findViewById(ViewIds.agreementAccept);
            acceptButton.setEnabled(false);

            webView = (ObservableWebView) rootView.findViewById(ViewIds.agreementWebView);
            titleView = (TextView) rootView.findViewById(ViewIds.agreementTitle);
        }

        updateView();
    }

    public void hideAcceptButton() {
        acceptButton.setVisibility(View.GONE);
    }

    public boolean isScrolledToEnd() {
        return scrolledToEnd;
    }
}
