package app.screens;

import app.chat.BaseScreen;
import app.network.ServerRequest;
import app.network.ServerResponse;
import app.ui.AppUtils;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.CheckboxGroupFieldView;

/**
 * Strips the "phone_faxes" prefixes from the request params and records the
 * original hearing impaired value.
 */
public final class PhoneNumbersScreen extends BaseScreen
{
    @Override
    public void onServerResponse(ServerResponse response)
    {
        super.onServerResponse(response);
        // Any successful response closes this screen.
        activity.navigator.popScreen(true, false, null);
    }

    @Override
    public ServerRequest buildRequest()
    {
        ServerRequest request = super.buildRequest();
        // Each call strips one indexed prefix, for phone entry 0 and entry 1.
        request = AppUtils.stripPrefix(request, "phone_faxes.0.");
        request = AppUtils.stripPrefix(request, "phone_faxes.1.");

        Field2 field = Field2.getFieldByName(screen.fields, "hearing_impaired");
        if (field != null && field.view != null)
        {
            // The cast fails with ClassCastException if the hearing_impaired view is not a
            // checkbox group.
            CheckboxGroupFieldView checkbox = (CheckboxGroupFieldView) field.view;
            Object value = checkbox.getFieldValue();
            if (value != null)
                this.request.params.put("hearing_impaired_orig", value);
        }

        return request;
    }
}
