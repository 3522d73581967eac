/*
 * A screen that looks up the username field and the sign-up button by key. When the username
 * validates asynchronously, it keeps the button disabled until a validation pass returns no
 * message.
 */
package app.screens;

import android.view.View;

import app.base.BaseScreen;
import app.ui.AsyncValidationListener;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.FormFieldView2;

public final class SignUpScreen extends BaseScreen {
    private CallToActionView signUpButton;
    private FormFieldView2 usernameField;

    private void bindAsyncValidation() {
        // Disabled up front, so signing up cannot proceed before the first validation result.
        signUpButton.setEnabled(false);

        usernameField.setOnAsyncValidationListener(new AsyncValidationListener() {
            @Override
            public void onStart() {
                signUpButton.setEnabled(false);
            }

            @Override
            public void onResult(long timestamp, String invalidMessage) {
                // A null message means the name is valid. Otherwise an alert is shown, and the
                // button stays disabled from onStart.
                if (invalidMessage == null) {
                    signUpButton.setEnabled(true);
                } else {
                    activity.showAlert(invalidMessage);
                }
            }

            @Override
            public void onError(long timestamp, String invalidReason) {
                // A validation error disables the button and clears the activity's busy state.
                signUpButton.setEnabled(false);
                activity.setBusy(false);
            }
        });
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        View view = views.get("username");
        if (view != null && view instanceof FormFieldView2) {
            usernameField = (FormFieldView2) view;
        }

        view = views.get("signUpButton");
        if (view != null && view instanceof CallToActionView) {
            signUpButton = (CallToActionView) view;
        }

        // Wiring happens only when both views are found and the field validates asynchronously;
        // otherwise the button keeps its default state.
        if (usernameField != null && usernameField.isAsyncValidation() && signUpButton != null) {
            bindAsyncValidation();
        }
    }
}
