/*
 * Login screen that prefills and remembers the username, adjusts the form views and reports login
 * results. bindScreen copies a saved "login_username" from screen data into the username or email
 * fields, lets the base class build the views, then picks the username or email, password, next
 * button, logo and remember-me views out of the views map. On API 18 and above the remember-me
 * checkbox controls persistence. Unchecking it deletes the saved name, and after a login (a user
 * present in onFieldsUpdated) a checked box stores the username in screen data and saves the
 * screen. buildFormData adds a two-factor token taken from the last stored HttpCredentials row.
 * refreshFonts sets four form views to a 300 dp width when this screen is on top.
 */
package login;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.events.AppEvent;
import app.events.EventSource;
import app.res.BoolRes;
import app.screens.KinsaDataScreen;

import com.activeandroid.query.Select;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.HttpCredentials;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.CheckboxGroupView;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.HashMap;
import java.util.List;

public final class LoginScreen extends ActivationLoginScreen {

    /**
     * Set only when "remember_user" exists and is a CheckboxGroupView; otherwise null, and each
     * use checks for that.
     */
    private CheckboxGroupView rememberUserView;
    /**
     * Holds the "username" view when it is a FormFieldView2, otherwise the "email" view.
     */
    private FormFieldView2 usernameView;
    private FormFieldView2 passwordView;
    private CallToActionView nextButtonView;
    private ImageView logoView;

    private void setViewWidth(View view, int w) {
        if (view == null) {
            return;
        }
        // The cast assumes the view sits in a LinearLayout; other layout params would throw
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.width = w;
        view.setLayoutParams(lp);
    }

    /**
     * Forces software rendering on the next button; it is reapplied on bind, on resume and on
     * every app event.
     */
    private void useSoftwareLayer() {
        if (nextButtonView == null) {
            return;
        }
        nextButtonView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Works only on API 18 and above, with a non-empty field value and an EditText that already
     * holds text, which in practice means a username prefilled from "login_username". The watcher
     * removes itself on the first text change, so it acts once. If the text then has more than one
     * character and grew, only the last typed character is kept. Example: prefilled "alice" plus
     * typed "x" gives "x". If it shrank, the text is cleared: deleting from "alice" leaves "". A
     * same-length change keeps the text. In every branch the input type is then restored.
     */
    private void applyAutoCorrectFilter() {
        if (usernameView == null || Build.VERSION.SDK_INT < 18) {
            return;
        }

        // A final local copy lets the anonymous watcher capture the view.
        final FormFieldView2 usernameView = this.usernameView;
        String valueStr = usernameView.getFieldValue();
        if (valueStr.isEmpty()) {
            return;
        }
        final EditText editText = usernameView.editText;
        if (editText == null) {
            return;
        }
        if (editText.getText().length() > 0) {
            editText.addTextChangedListener(new TextWatcher() {
                // Records the text before each change so onTextChanged can tell growth from
                // shrinkage.
                String previousText = "";
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    previousText = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //remove watcher so doesn't cause infinite loops
                    if (s.length() > 1) {
                        editText.removeTextChangedListener(this);

                        //If user adding new character
                        if (s.length() > previousText.length()) {
                            String newCharStr = s.toString().substring(s.length() - 1);
                            editText.setText(newCharStr);
                        }
                        //If user deleting character
                        else if (s.length() != previousText.length()) {
                            editText.setText("");
                        }
                        // Reset the input type before applying the final one
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Fields whose params contain "TDFieldOptionAutoCorrectNone" get
                        // TYPE_TEXT_FLAG_NO_SUGGESTIONS; all others get plain text input.
                        if (usernameView.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // Set cursor to the end of text
                        try {
                            // Moving the cursor to the end can throw IndexOutOfBoundsException; it
                            // is swallowed so the edit still completes.
                            Selection.setSelection(editText.getText(), editText.length());
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                    } else {
                        // With zero or one character the text is left as it is; only the watcher
                        // is removed and the input type is set.
                        editText.removeTextChangedListener(this);
                        if (usernameView.getField().params.contains("TDFieldOptionAutoCorrectNone")) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // The screen is assigned before the prefill loop because the loop reads this.screen ahead
        // of the base binding.
        this.screen = screen;

        if (this.screen.data.containsKey("login_username")) {
            for (Field2 field : this.screen.fields) {
                if (field.name.equals("username") || field.name.equals("email")) {
                    // Example: data {"login_username": "bob"} sets the text of every field named
                    // "username" or "email" to "bob" and adds "TDFieldOptionPassword" to its
                    // params.
                    field.text = (String) this.screen.data.get("login_username");
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        // views is read only after super.bindScreen, and the field edits above come first so the
        // base binding sees the prefilled text.
        super.bindScreen(screen);

        // "username" takes precedence over "email"; if neither is a FormFieldView2, usernameView
        // keeps its previous value.
        View usernameView = views.get("username");
        View emailView = views.get("email");
        if (usernameView instanceof FormFieldView2) {
            this.usernameView = (FormFieldView2)usernameView;
        } else if (emailView instanceof FormFieldView2) {
            this.usernameView = (FormFieldView2)emailView;
        }

        View passwordView = views.get("password");
        if (passwordView != null && passwordView instanceof FormFieldView2) {
            this.passwordView = (FormFieldView2)passwordView;
        }

        View nextButtonView = views.get("nextButton");
        if (nextButtonView instanceof CallToActionView) {
            this.nextButtonView = (CallToActionView)nextButtonView;
            useSoftwareLayer();
        }

        View logoView = views.get("gardafenLogo");
        if (logoView != null && logoView instanceof ImageView) {
            this.logoView = (ImageView)logoView;

            // The logo touch handler is installed only when the logoTouchDisabled resource is
            // false and the package name doesn't end in ".inhouse.wcag".
            boolean isInHouseApp = hostActivity.getPackageName().endsWith(".inhouse.wcag");
            if (!hostActivity.getResources().getBoolean(BoolRes.logoTouchDisabled) && !isInHouseApp) {
                this.logoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        handleTouchEvent(event);
                        // Returning true consumes every touch on the logo.
                        return true;
                    }
                });
            }
        }

        View rememberUserView = views.get("remember_user");
        if (rememberUserView != null && rememberUserView instanceof CheckboxGroupView) {
            this.rememberUserView = (CheckboxGroupView)rememberUserView;

            if (Build.VERSION.SDK_INT >= 18) {
                // The checkbox listener exists only on API 18 and above, which matches the version
                // check that hides the view below 18.
                this.rememberUserView.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only unchecking acts here: the saved name is removed, dbData is cleared
                        // and the screen is saved. Checking the box stores nothing until a login
                        // succeeds in onFieldsUpdated.
                        if (!isChecked && LoginScreen.this.screen.data.containsKey("login_username")) {
                            LoginScreen.this.screen.data.remove("login_username");
                            LoginScreen.this.screen.dbData = null;
                            SdkCore.sdkHelper.saveScreen(LoginScreen.this.screen);
                        }
                    }
                });
            }
        }

        // This runs after usernameView is assigned, because the filter reads it.
        applyAutoCorrectFilter();

        // Below API 18 the remember-me view is hidden. Otherwise a saved name pre-checks the box,
        // which the listener above ignores because isChecked is true.
        if ((Build.VERSION.SDK_INT < 18 && this.rememberUserView != null))
        {
            this.rememberUserView.setVisibility(View.GONE);
        } else if (this.rememberUserView != null && this.screen.data.containsKey("login_username")) {
            this.rememberUserView.getCheckbox().setChecked(true);
        }
    }

    @Override
    public void onResume() {
        // Reapplies the software layer each time the screen resumes.
        useSoftwareLayer();
    }

    @Override
    public void onApiError(ApiError error) {
        super.onApiError(error);

        // After the base handling, the login failure is reported to the session listener as an
        // Exception that carries the error text.
        SdkCore.sessionListener.onException(new Exception("Login Error: " + error.toString()));
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        super.onFieldsUpdated(event);

        // A non-null user is taken as a completed login.
        User user = SdkCore.sdkHelper.getUser();
        if (user != null) {
            // Records that a login has happened, and calls onUserLoggedIn only when the
            // loginCallbackEnabled resource is true.
            SdkCore.putPrefBoolean("pref_did_log_in", true);

            if (MainActivity.instance.getResources().getBoolean(BoolRes.loginCallbackEnabled)) {
                SdkCore.sessionListener.onUserLoggedIn();
            }

            // Clears the static data held by KinsaDataScreen after each login.
            KinsaDataScreen.kinsaData = null;

            boolean shouldRememberUserData = false;
            // Remembering needs API 18 or above, a remember-me view and a checked box; any other
            // case saves nothing.
            if (Build.VERSION.SDK_INT >= 18 && this.rememberUserView != null && this.rememberUserView.getCheckbox().isChecked()) {
                shouldRememberUserData = true;
            }

            if (shouldRememberUserData) {
                this.screen.data.put("login_username", user.getUsername());
                // dbData is repacked from the updated data before saving, the counterpart of the
                // unchecking path, which sets dbData to null.
                this.screen.dbData = SdkCore.sdkHelper.packBundle(this.screen.data);
                SdkCore.sdkHelper.saveScreen(this.screen);
            }
        }
    }

    @Override
    public FlowData buildFormData() {
        FlowData flowData = super.buildFormData();

        // Outside the SDK runtime, all HttpCredentials rows are queried and only the last one is
        // used.
        if (!SdkUtils.isSdkRuntime()) {
            List<HttpCredentials> httpCredentialsList = new Select()
                    .from(HttpCredentials.class)
                    .execute();
            if (httpCredentialsList != null && httpCredentialsList.size() > 0 && httpCredentialsList.get(httpCredentialsList.size() - 1) != null) {
                HttpCredentials httpCredentials = httpCredentialsList.get(httpCredentialsList.size() - 1);
                // Example: rows [A with token "", B with token "t"] add "two_factor_token" = "t".
                // If the last row's token is empty or null, nothing is added, even when an earlier
                // row has a token.
                if (httpCredentials != null && httpCredentials.twoFactorToken != null && !httpCredentials.twoFactorToken.isEmpty()) {
                    flowData.values.put("two_factor_token", httpCredentials.twoFactorToken);
                }
            }
        }

        return flowData;
    }

    @Override
    public void refreshFonts() {
        super.refreshFonts();
        // Only the top screen resizes its views, though the base font refresh runs in every case.
        if (navigator.getTopScreen() != this) {
            return;
        }

        // 300 dp converted to pixels; for example a density of 2.0 gives w = 600.
        int w = Math.round(SdkCore.density * 300.0F);
        setViewWidth(usernameView, w);
        setViewWidth(passwordView, w);
        setViewWidth(rememberUserView, w);
        setViewWidth(nextButtonView, w);

        // A layout pass is requested so the new widths take effect.
        this.rootView.requestLayout();
    }

    @Override
    public void onAppEvent(AppEvent appEvent, HashMap<EventSource, Object> data) {
        // Any app event reapplies the software layer and then refreshes the whole screen.
        useSoftwareLayer();

        refreshScreen();
    }
}
