/*
 * Edits an authorized consenter: when a non-empty phone_number was entered, the request built by
 * BaseScreen is passed through phone-number formatting, and a handled response pops this screen.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.ui.AppUtils;

public final class ConsenterEditScreen extends BaseScreen {
	@Override
	public ServerRequest buildRequest() {
		ServerRequest r = super.buildRequest();

		// reformat the request when a phone number was entered
		if (r.params.get("phone_number") != null && !((String) r.params.get("phone_number")).isEmpty()) {
			r = AppUtils.formatPhoneNumber(r, null, true);
		}

		return r;
	}

	@Override
	public void onResponse(ServerResponse response) {
		super.handleResponse(response, new Callback() {
			@Override
			public void execute() {
				activity.navigator.popScreen();
			}
		});
	}
}
