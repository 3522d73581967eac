/*
 * Text input for a form field whose options set the keyboard action, autofill importance, cursor
 * colour, font and accessibility delegate. The Next action and pre-IME key events are passed to
 * the form's ScreenCallbacks first. When the form listener does not consume a back-key release,
 * the input deactivates itself, notifies deactivatedListener and marks the activity's keyboard as
 * hidden.
 */
package com.gardafen.members.sdk.views;

import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import accessibility.FormInputAccessibility;

import app.ui.ColorHelper;
import app.ui.FontStyles;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.data.FontStyle;

import app.screens.ScreenCallbacks;

public final class FormEditText extends EditText {
    private BaseActivity activity;
    private ScreenCallbacks formListener;
    private FormFieldView2 fieldView;
    /**
     * Optional; it is null-checked before each call, so no listener is needed.
     */
    public FormEditText.DeactivatedListener deactivatedListener;

    public FormEditText(BaseActivity activity, ScreenCallbacks formListener, FormFieldView2 fieldView) {
        super(activity);
        this.activity = activity;
        this.formListener = formListener;
        this.fieldView = fieldView;
        // IME_ACTION_NONE for locked fields. Other fields use IME_ACTION_NEXT.
        if (fieldView.field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // Uses the screen's bar colour when the field has a screen, otherwise passes null.
        if (fieldView.getField() != null && fieldView.getField().screen != null) {
            ColorHelper.setCursorColor(this, fieldView.getField().screen.barColor);
        } else {
            ColorHelper.setCursorColor(this, null);
        }

        // Autofill importance exists only from API 26; 1 and 2 are IMPORTANT_FOR_AUTOFILL_YES and
        // NO, so only fields with the native-autofill option take part.
        if (Build.VERSION.SDK_INT >= 26) {
            if (fieldView.field.params.contains("TDFieldOptionNativeAutofill")) {
                setImportantForAutofill(1);
            } else {
                setImportantForAutofill(2);
            }
        }

        // -16777216 is opaque black (0xFF000000).
        setTextColor(-16777216);
        FontStyle.setFont(this, FontStyles.fieldBodyFont());
        ViewCompat.setAccessibilityDelegate(this, new FormInputAccessibility(activity, fieldView, this, fieldView.field));
    }

    @Override
    public void onEditorAction(int actionCode) {
        // 5 is IME_ACTION_NEXT; the form is told before the default handling runs.
        if (actionCode == 5) {
            this.formListener.onViewEvent(this.fieldView);
        }

        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A listener that consumes the event returns true here and skips all the handling below.
        if (this.formListener != null && this.formListener.onKeyEvent(this.fieldView, event)) {
            return true;
        } else {
            // 4 is KEYCODE_BACK; acting on the release only keeps one back press from doing this
            // twice.
            if (event.getKeyCode() == 4 && event.getAction() == KeyEvent.ACTION_UP) {
                this.setActivated(false);
                if (this.deactivatedListener != null) {
                    this.deactivatedListener.onDeactivated();
                }

                this.activity.keyboardVisible = false;
            }

            // Events the form did not consume go through normal key dispatch.
            return super.dispatchKeyEvent(event);
        }
    }

    public void setOnDeactivatedListener(FormEditText.DeactivatedListener listener) {
        this.deactivatedListener = listener;
    }

    /**
     * Called when the back key closes this input.
     */
    public interface DeactivatedListener {
        void onDeactivated();
    }
}
