/*
 * Ties the sign-up button to the username field's asynchronous validation. bindFields looks up
 * both views and, only when the username field has async validation, disables the button and
 * installs a listener. The listener enables the button on a null result message and shows an error
 * for any other message. It disables the button on error or flush, and an error also ends sign-up
 * through the activity.
 */
package app.screens;

import android.view.View;

import app.chat.BaseScreen;
import app.ui.FieldExtensionsKt;
import app.ui.TrackingListener;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CtaButton;
import com.gardafen.members.sdk.views.FormFieldView;

public final class SignUpScreen extends BaseScreen {
    
    // MARK: Fields and Properties
    
    private FormFieldView usernameField;

    private CtaButton signUpButton;
    
    // MARK: Buttons and Actions
    private void bindAsyncValidation() {
        // The button starts disabled, and only a passing validation enables it.
        signUpButton.setEnabled(false);
        
        usernameField.setOnAsyncValidationListener(new TrackingListener() {
            @Override
            public void logEvent(long timeMs, String message) {
                // A null message means validation passed; a non-null message is shown as an error
                // and leaves the button as it is.
                if (message == null)
                    signUpButton.setEnabled(true);
                else
                    activity.showError(message);
            }

            @Override
            public void logError(long timeMs, String message) {
                // A validation error disables the button and calls activity.finishSignUp.
                signUpButton.setEnabled(false);
                activity.finishSignUp();
            }

            @Override
            public void flush() {
                signUpButton.setEnabled(false);
            }
        });
    }
    
    // MARK: Lifecycle
    
    @Override
    public void bindFields(Screen screen) {
        super.bindFields(screen);

        // important fields
        View usernameFieldView = fieldViews.get("username");
        if (usernameFieldView != null && usernameFieldView instanceof FormFieldView)
            usernameField = (FormFieldView)usernameFieldView;
        
        // buttons
        View signUpButtonView = fieldViews.get("signUpButton");
        if (signUpButtonView != null && signUpButtonView instanceof CtaButton)
            signUpButton = (CtaButton)signUpButtonView;

        // Without async validation, or without either view, the button keeps its default state.
        if (usernameField != null && FieldExtensionsKt.hasAsyncValidation(usernameField.getField()) && signUpButton != null)
            bindAsyncValidation();
    }
}
