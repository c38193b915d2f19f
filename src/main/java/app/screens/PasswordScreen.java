/*
 * Handles a password form that can be submitted two ways: with old and new passwords, or with a
 * verification code. validateField marks the fields the pressed button does not use as bypassed,
 * and buildRequest drops the password params when that happened. onError clears every bypass for
 * the next try, and a successful response pops the screen.
 */
package app.screens;

import app.chat.BaseScreen;
import app.network.ResponseError;
import app.network.ServerRequest;
import app.network.ServerResponse;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormFieldView;

public final class PasswordScreen extends BaseScreen
{
    /**
     * Looked up by name in onScreenSet; the other methods use them without null checks, so the
     * form needs all four as FormFieldViews.
     */
    private FormFieldView verificationCodeField, oldPasswordField, passwordField, confirmationField;

    @Override
    public boolean validateField(Field2 field)
    {
        if (field != null && field.name != null)
        {
            //skip validation of the fields that the pressed button does not use
            if (field.name.equals("passwordButton"))
                verificationCodeField.setBypassIsValid(true);
            else if (field.name.equals("questionButton"))
            {
                // The question path keeps only the verification code, so all three password fields
                // skip validation.
                oldPasswordField.setBypassIsValid(true);
                passwordField.setBypassIsValid(true);
                confirmationField.setBypassIsValid(true);
            }
        }
        //run normal validation
        return super.validateField(field);
    }

    @Override
    public void onError(ResponseError error)
    {
        super.onError(error);
        // Resetting all four means the next submit, from either button, starts with no field
        // bypassed.
        oldPasswordField.setBypassIsValid(false);
        passwordField.setBypassIsValid(false);
        confirmationField.setBypassIsValid(false);
        verificationCodeField.setBypassIsValid(false);
    }

    @Override
    public void onResponse(ServerResponse response)
    {
        super.onResponse(response);
        activity.navigator.popScreen(true, false, null);
    }

    @Override
    public void onScreenSet(Screen screen)
    {
        // Runs before super.onScreenSet so the views built from the fields see the changed
        // padding.
        if (screen.fields != null && !screen.fields.isEmpty())
        {
            // Add the default bottom padding when the first field has padding with no bottom set.
            if (screen.fields.get(0).padding != null && screen.fields.get(0).padding.bottom == 0)
                screen.fields.get(0).padding.bottom += defaultPadding;
        }

        super.onScreenSet(screen);

        oldPasswordField = (FormFieldView) fieldViews.get("old_password");
        passwordField = (FormFieldView) fieldViews.get("password");
        confirmationField = (FormFieldView) fieldViews.get("password_confirmation");
        verificationCodeField = (FormFieldView) fieldViews.get("verification_response");
    }

    @Override
    public ServerRequest buildRequest()
    {
        ServerRequest request = super.buildRequest();
        //if the password fields are bypassed, remove them from request params
        if (passwordField.getBypassIsValid())
        {
            // passwordField is bypassed only on the question path, so this request carries the
            // username instead of the password params.
            User user = SdkCore.session;
            if (user != null)
                request.params.put("user_nm", user.getUsername());
            request.params.remove("old_password");
            request.params.remove("password");
            request.params.remove("password_confirmation");
        }
        return request;
    }
}
