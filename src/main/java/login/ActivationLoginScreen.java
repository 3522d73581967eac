/*
 * Holds the screen behaviour shared by activation and login screens. Before the base binding runs,
 * it removes the "scanHealthCardButton" field on devices below API 17. It handles two actions and
 * passes every other action to BaseScreen. "toggleLoginActivate" loads the other one of
 * "ActivationCallType" and "AuthorizationLogin" by name and pushes it.
 * "didPressScanHealthIDCardButton" pushes "ActivationScanHealthCard" when that screen loads.
 */
package login;

import app.base.BaseScreen;

import android.os.Build;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

/**
 * Activation and Login screens base class
 */
public class ActivationLoginScreen extends BaseScreen {

    @Override
    public void bindScreen(Screen screen) {
        // Drop the health card scan button below API 17
        if (Build.VERSION.SDK_INT < 17) {
            Field2 field = Field2.getFieldByName(screen.fields, "scanHealthCardButton");
            if (field != null) {
                // The field is removed before super.bindScreen, so the base binding works on the
                // reduced field list.
                screen.fields.remove(field);
            }
        }
        super.bindScreen(screen);
    }

    private void toggleLoginActivation() {
        // If the current screen is neither of the two names, the toggle does nothing.
        if (this.screen.name.equals("ActivationCallType")) {
            BaseScreen loginScreen = Screen.loadScreenByName(this.hostActivity, "AuthorizationLogin");
            this.navigator.pushScreen(loginScreen, true);
        } else if (this.screen.name.equals("AuthorizationLogin")) {
            BaseScreen activationScreen = Screen.loadScreenByName(this.hostActivity, "ActivationCallType");
            this.navigator.pushScreen(activationScreen, true);
        }
    }

    private void showScanHealthCardScreen() {
        BaseScreen scanHealthCardScreen = Screen.loadScreenByName(this.hostActivity, "ActivationScanHealthCard");
        // When the scan screen can't be loaded by name, no screen is pushed.
        if (scanHealthCardScreen != null) {
            this.navigator.pushScreen(scanHealthCardScreen, true);
        }
    }

    @Override
    public void onActionPressed(String action) {
        switch (action) {
            case "didPressScanHealthIDCardButton":
                showScanHealthCardScreen();
                break;
            case "toggleLoginActivate":
                toggleLoginActivation();
                break;
            // Any action not listed above falls through to the base handler.
            default:
                super.onActionPressed(action);
        }
    }
}
