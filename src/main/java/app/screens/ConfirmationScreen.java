/*
 * Sends the base request with its phone number formatted by AppUtils.formatPhoneNumber (null
 * prefix), and dismisses the screen through the callback given to handleResponse.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.ui.AppUtils;

public final class ConfirmationScreen extends BaseScreen
{
	@Override
	public ServerRequest buildRequest()
	{
		return AppUtils.formatPhoneNumber(super.buildRequest(), null, true);
	}

	@Override
	public void onResponse(ServerResponse result)
	{
		super.handleResponse(result, new Callback()
		{
			@Override
			public void execute()
			{
				navigator.dismiss(true, false, null);
			}
		});
	}
}
