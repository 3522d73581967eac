/*
 * Runs a four-digit PIN keypad that either checks the stored PIN or has the user type a new PIN
 * twice, and can offer or run fingerprint sign-in. bindScreen finds the named form fields, adds
 * the dot indicator and inflates the keypad; layoutPinScreen then sizes the keys from the
 * available width and height. Every key tap goes through keyClickListener, which fills firstPin
 * and then confirmPin and hands off to verifyOldPin, savePinAndContinue or onPinMismatch. The
 * inputLocked flag is shared by all these steps: it is set while a header fade or a delayed check
 * is pending, so taps in that window are dropped. Fingerprint sign-in creates an AES key in the
 * Android keystore, builds a cipher and shows a dialog driven by FingerprintHandler callbacks.
 */
package app.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CircleTextDrawable;
import com.gardafen.members.sdk.views.FormTextPairView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.PinDotsView;
import com.gardafen.members.sdk.views.TDTextView;

import app.res.AssetRes;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.LayoutRes;
import app.res.StyleAttrs;
import app.ui.CipherHelper;
import app.ui.ColorHelper;
import app.ui.FingerprintHandler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public final class PinEntryScreen extends BaseFormScreen {
    /**
     * Set from outside; when true, a correct PIN ends through finishAuthorization instead of
     * unlocking, and the screen counts as a PIN change flow.
     */
    public boolean fromAuthorization;
    /**
     * True while the user is choosing a new PIN. A complete first entry then moves to the confirm
     * step instead of being checked, and a saved PIN ends the authorization. verifyOldPin sets it
     * once the old PIN matches during a change.
     */
    public boolean pinReset;
    /**
     * When set, a correct old PIN does not unlock; verifyOldPin switches the screen into the
     * new-PIN flow instead.
     */
    public boolean changingPin;
    /**
     * In-memory mismatch counter, used only in the PIN change flow; other flows count wrong tries
     * on the persisted user record.
     */
    private int attemptCount;
    /**
     * Remaining tries are maxAttempts minus the relevant counter, and the user is logged out when
     * that difference is exactly zero.
     */
    private int maxAttempts = 10;
    public Field2 pinInstructionsField = null;
    /**
     * Digits of the first entry, at most four; confirmPin receives digits only after this holds
     * four.
     */
    private StringBuilder firstPin = new StringBuilder();
    private StringBuilder confirmPin = new StringBuilder();
    private PinDotsView pinIndicator;
    /**
     * Shared by fadeOutPinDots and showPinDots; each cancels a running one before replacing it, so
     * only one cross-fade moves the dots at a time.
     */
    private ValueAnimator dotsAnimator;
    private ViewGroup keypadTable;
    /**
     * The ten digit keys in the order their ids are looked up; the delete and fingerprint image
     * buttons are kept in their own fields.
     */
    private ArrayList<Button> keyButtons = new ArrayList<>();
    private ImageButton deleteButton;
    private ImageButton fingerprintButton;
    /**
     * Milliseconds to wait before checking a completed PIN and before navigating on, so the last
     * dot animation can show.
     */
    private static int submitDelay = 225;
    /**
     * While true, keyClickListener ignores every tap; each animation or delayed step that sets it
     * clears it in its own completion, except completeUnlock.
     */
    private boolean inputLocked;
    /**
     * Header text as built by the base form, captured in bindScreen and restored when the user
     * backs out of the confirm step.
     */
    private String welcomeText;
    /**
     * Alias that CipherHelper.isKeyUsable checks; setupFingerprint creates the key with the same
     * literal.
     */
    private String keyName = "default_key";
    private Field2 logoutLabelField;
    private Field2 logOutButtonField;
    private Field2 welcomeHeaderField;
    private Field2 skipLinkField;
    private Field2 logoField;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Dialog fingerprintDialog;
    private FingerprintHandler fingerprintHandler;
    /**
     * Multiplier for the digit text size, set by layoutPinScreen and applied in applyKeyBackground
     * as currentFontSize times this value.
     */
    private float keyTextScale;
    /**
     * Spacer that fills the fingerprint slot of the bottom keypad row whenever the fingerprint
     * button is taken out.
     */
    private View fingerprintContainer;

    /**
     * bindScreen uses this to decide whether the logo or the welcome header is shown when both
     * fields exist.
     */
    private boolean isAuthorizationScreen() {
        return (screen.name.equals("AuthorizationPinScreen"));
    }

    @Override
    public void layoutPinScreen(int paramInt1, int paramInt2) {
        ViewGroup.MarginLayoutParams localMarginLayoutParams = (ViewGroup.MarginLayoutParams)keypadTable.getLayoutParams();
        float height = paramInt2;
        float density = SdkCore.defaultFontSize;
        int keySize;
        int rowSpacing;
        int keySpacing;
        // Large keypad on tall and wide screens, otherwise keys scale with the height
        if ((height / density > 670.0F) && (paramInt1 / density > 420.0F)) {
            if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                ((ViewGroup.MarginLayoutParams)pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(SdkCore.defaultFontSize * 20.0F);
            }
            // The large layout leaves no bottom margin under the keypad; the compact branch uses 8
            // units.
            localMarginLayoutParams.bottomMargin = Math.round(SdkCore.defaultFontSize * 0.0F);
            keySize = Math.round(SdkCore.defaultFontSize * 85.0F);
            keyTextScale = 47.5F;
            rowSpacing = Math.round(SdkCore.defaultFontSize * 24.0F);
            keySpacing = Math.round(SdkCore.defaultFontSize * 37.0F);
            deleteButton.setImageResource(DrawableIds.deleteIconLarge);
            fingerprintButton.setImageResource(DrawableIds.fingerprintIconLarge);
            pinIndicator.applyDefaultSize();
        } else {
            if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                ((ViewGroup.MarginLayoutParams)pinInstructionsField.view.getLayoutParams()).topMargin = Math.round(SdkCore.defaultFontSize * 20.0F);
            }
            localMarginLayoutParams.bottomMargin = Math.round(SdkCore.defaultFontSize * 8.0F);
            float scale = SdkCore.defaultFontSize;
            // Key size in units, derived from the height so that four rows plus spacing fit, then
            // clamped so keys never go below 45 or above 72 units.
            float f = height / 8.85F / scale;
            if (f > 72.0F) {
                f = 72.0F;
            } else if (f < 45.0F) {
                f = 45.0F;
            }
            keySize = Math.round(scale * f);
            keyTextScale = (f / 1.85F);
            rowSpacing = Math.round(SdkCore.defaultFontSize * (f / 4.25F));
            keySpacing = Math.round(SdkCore.defaultFontSize * (f / 2.75F));
            deleteButton.setImageResource(DrawableIds.deleteIconSmall);
            fingerprintButton.setImageResource(DrawableIds.fingerprintIconSmall);
            pinIndicator.applyCompactSize();
        }
        // totalHeight adds up the estimated content height: logo, header, instructions with
        // indicator spacing, four key rows with three gaps, keypad margins, logout views,
        // container padding and skip link.
        int totalHeight;
        if ((logoField != null) && (logoField.view != null)) {
            totalHeight = SdkUtils.getViewHeightWithMargins(logoField.view) + 0;
        } else {
            totalHeight = 0;
        }
        if ((welcomeHeaderField != null) && (welcomeHeaderField.view != null)) {
            totalHeight += SdkUtils.getViewHeightWithMargins(welcomeHeaderField.view);
        }
        if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
            int indicatorSpacing = Math.round(SdkCore.defaultFontSize * 12.0F);
            totalHeight += SdkUtils.getViewHeightWithMargins(pinInstructionsField.view);
            ViewGroup.MarginLayoutParams indicatorParams = (ViewGroup.MarginLayoutParams)pinIndicator.getLayoutParams();
            // A negative top margin of the indicator's own height pulls the dots up over the
            // instructions text, so both sit in one slot and are cross-faded by showPinDots and
            // fadeOutPinDots.
            indicatorParams.topMargin = (-pinIndicator.getMeasuredHeight());
            indicatorParams.bottomMargin = indicatorSpacing;
            totalHeight += indicatorSpacing;
        }
        // Four key rows of keySize separated by three row gaps, plus the keypad's own vertical
        // margins.
        totalHeight += keySize * 4 + rowSpacing * 3 + localMarginLayoutParams.topMargin + localMarginLayoutParams.bottomMargin;
        if (logoutLabelField != null) {
            totalHeight += SdkUtils.getViewHeightWithMargins(logoutLabelField.view);
        }
        if ((logOutButtonField != null) && (logOutButtonField.view != null)) {
            totalHeight += SdkUtils.getViewHeightWithMargins(logOutButtonField.view);
        }
        totalHeight += contentLayout.getPaddingTop() + contentLayout.getPaddingBottom();
        if ((skipLinkField != null) && (skipLinkField.view != null)) {
            totalHeight += SdkUtils.getViewHeightWithMargins(skipLinkField.view);
        }
        // Every row except the first gets a top margin, every key except the last in its row gets
        // a right margin, and all keys become square at keySize.
        for (int i = 0; i < keypadTable.getChildCount(); i++) {
            TableRow row = (TableRow)keypadTable.getChildAt(i);
            if (i != 0) {
                ((TableLayout.LayoutParams)row.getLayoutParams()).topMargin = rowSpacing;
            }
            for (int j = 0; j < row.getChildCount(); j++) {
                View key = row.getChildAt(j);
                ViewGroup.MarginLayoutParams keyParams = (ViewGroup.MarginLayoutParams)key.getLayoutParams();
                if (j < row.getChildCount() - 1) {
                    keyParams.rightMargin = keySpacing;
                }
                keyParams.width = keySize;
                keyParams.height = keySize;
                if ((key instanceof Button)) {
                    applyKeyBackground((Button)key);
                }
            }
        }
        // The padding is held in a one-element array so the posted lambda can read the value set
        // in the branch below.
        int[] topPadding = { 0 };
        // If the content fits, the free space is split evenly above and below: height 1000 with
        // content 800 gives a top padding of 100. Otherwise the view scrolls toward the bottom,
        // leaving 7.5 units of slack.
        if (paramInt2 > totalHeight) {
            topPadding[0] = Math.round((paramInt2 - totalHeight) / 2.0F);
        } else {
            scrollView.scrollTo(0, totalHeight - paramInt2 - Math.round(SdkCore.defaultFontSize * 7.5F));
        }
        // The keypad params and padding are applied in a later message on the activity handler,
        // after the current call returns.
        hostActivity.getHandler().post(() -> applyLayoutPadding(localMarginLayoutParams, topPadding));
    }

    /**
     * Setting the same, already mutated params object again makes the keypad lay itself out with
     * the new margins; only the top padding of the content is changed.
     */
    private void applyLayoutPadding(ViewGroup.MarginLayoutParams keypadParams, int[] topPadding) {
        keypadTable.setLayoutParams(keypadParams);
        contentLayout.setPadding(0, topPadding[0], 0, 0);
    }

    @Override
    public void refreshKeyBackgrounds() {
        super.refreshKeyBackgrounds();
        for (int i = 0; i < keypadTable.getChildCount(); i++) {
            TableRow row = (TableRow)keypadTable.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if ((row.getChildAt(j) instanceof Button)) {
                    applyKeyBackground((Button)row.getChildAt(j));
                }
            }
        }
    }

    /**
     * Only CircleTextDrawable backgrounds are touched; other backgrounds keep their text as they
     * are.
     */
    private void applyKeyBackground(Button button) {
        if ((button.getBackground() instanceof CircleTextDrawable)) {
            ((CircleTextDrawable)button.getBackground()).setTextSize(SdkCore.currentFontSize * keyTextScale);
        }
    }

    /**
     * Walks the keypad tree recursively. Digit buttons get a circle drawable in the tint color
     * labelled with their own text; image buttons get an unlabelled circle, and their icon is
     * tinted with the same color.
     */
    private void colorKeypad(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if ((child instanceof ViewGroup)) {
                colorKeypad((ViewGroup)child, color);
            } else if ((child instanceof Button)) {
                child.setBackground(new CircleTextDrawable(hostActivity, color, ((Button)child).getText().toString()));
            } else if ((child instanceof ImageButton)) {
                child.setBackground(new CircleTextDrawable(hostActivity, color, false));
                ((ImageButton)child).setColorFilter(color);
            }
        }
    }

    /**
     * With askFirst false the modal is dismissed and the activity is signed out at once. With
     * askFirst true, and only when the delegate is a PinScreenDelegate, a confirmation alert is
     * shown; its message warns about the PIN reset only when the user has a PIN, and adds the
     * fingerprint clause when fingerprint sign-in is on.
     */
    private void confirmLogOut(boolean askFirst) {
        if (!askFirst) {
            activity.navigator.dismissModal();
            activity.setSignedIn(false);
        } else if ((screen.delegate != null) && ((screen.delegate instanceof PinScreenDelegate))) {
            String message = null;
            User user = SdkCore.sdkHelper.loadUser();
            if ((user != null) && (user.pin != null)) {
                message = SdkCore.sessionListener.getLocalizedString("Due to security reasons, logging out will reset your PIN");
                if (user.getFingerprintSI()) {
                    message = message + SdkCore.sessionListener.getLocalizedString(" and deactivate fingerprint sign in");
                }
            }
            ArrayList<Field2> actions = new ArrayList<>();
            Field2 logOutAction = new Field2();
            logOutAction.title = SdkCore.sessionListener.getLocalizedString("Log out");
            // The button takes the bar color of the bottom screen in the navigator stack; an empty
            // or white color is replaced with lightBlue.
            logOutAction.color = navigator.screenStack.firstElement().screen.barColor;
            if ((logOutAction.color.isEmpty()) || (logOutAction.color.equals("white"))) {
                logOutAction.color = "lightBlue";
            }
            logOutAction.clickActionListener = new OnActionListener()
            {
                @Override
                public void onAction(Field2 field) {
                    // Logs out first, then tells the delegate.
                    activity.logOut(true);
                    ((PinScreenDelegate)screen.delegate).onLogOut();
                }
            };
            actions.add(logOutAction);
            activity.showAlert(SdkCore.sessionListener.getLocalizedString("Are you sure?"), null, message, activity.getResources().getString(android.R.string.cancel), actions, false, null);
        }
    }

    /**
     * Inflates the keypad into contentLayout, gathers the ten digit keys, colors everything with
     * the screen tint and wires all keys to keyClickListener.
     */
    private void inflateKeypad() {
        ViewGroup keypad = (ViewGroup)activity.getLayoutInflater().inflate(LayoutIds.layoutKeypad, contentLayout, true);
        keypadTable = ((ViewGroup)keypad.findViewById(AssetRes.pinKeypad));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton1));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton2));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton3));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton4));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton5));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton6));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton7));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton8));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton9));
        keyButtons.add((Button)keypad.findViewById(AssetRes.pinButton10));
        colorKeypad(keypad, ColorHelper.getNamedColor(hostActivity, getKeyTintColor()));
        deleteButton = ((ImageButton)keypad.findViewById(AssetRes.pinDeleteButton));
        deleteButton.setOnClickListener(keyClickListener);
        deleteButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Delete button.") + " " + SdkCore.sessionListener.getLocalizedString("Double tap to activate."));
        fingerprintButton = ((ImageButton)keypad.findViewById(AssetRes.pinFingerprintButton));
        fingerprintContainer = keypad.findViewById(AssetRes.pinFingerprintSpacer);
        ViewGroup fingerprintParent = (ViewGroup)fingerprintButton.getParent();
        // Exactly one of the fingerprint button and its spacer stays in the row: the button only
        // when fingerprint sign-in is enabled and no new PIN is being set, otherwise the spacer
        // takes its place.
        if ((isFingerprintEnabled()) && (!isSettingPin())) {
            fingerprintParent.removeView(fingerprintContainer);
            fingerprintButton.setOnClickListener(keyClickListener);
            fingerprintButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Fingerprint button.") + " " + SdkCore.sessionListener.getLocalizedString("Double tap to activate."));
        } else {
            fingerprintParent.removeView(fingerprintButton);
        }
        // The text size applied here depends on keyTextScale at this moment; layoutPinScreen
        // reapplies it once sizes are known.
        for (Button button : keyButtons) {
            applyKeyBackground(button);
            button.setOnClickListener(keyClickListener);
            if (SdkCore.isReady) {
                button.setContentDescription("pin_" + button.getText());
            }
        }
    }

    /**
     * Central key handler. Delete edits whichever entry is active, the fingerprint key starts
     * authentication, and digit keys fill firstPin and then confirmPin. A fourth digit triggers
     * the next step: the stored-PIN check, the move to confirmation, or the compare-and-save.
     */
    private View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (inputLocked) {
                return;
            }
            if (view.getId() == AssetRes.pinDeleteButton) {
                // While the first entry is incomplete, delete removes its last digit; removing the
                // final one fades the dots out so the instructions show again.
                if (firstPin.length() < 4) {
                    if (firstPin.length() > 0) {
                        int i = firstPin.length() - 1;
                        firstPin.deleteCharAt(i);
                        pinIndicator.fillDots(i);
                    }
                    if (firstPin.length() == 0) {
                        fadeOutPinDots();
                    }
                } else if (confirmPin.length() < 4) {
                    if (confirmPin.length() > 0) {
                        int i = confirmPin.length() - 1;
                        confirmPin.deleteCharAt(i);
                        pinIndicator.fillDots(i);
                    } else if (confirmPin.length() == 0) {
                        // Going back from the confirmation step to the first PIN
                        inputLocked = true;
                        animatePinAlpha(1.0F, 0.0F).addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (headerTextView != null) {
                                    headerTextView.setText(pinReset ? getNewPinPrompt() : welcomeText);
                                }
                                int i = firstPin.length() - 1;
                                firstPin.deleteCharAt(i);
                                pinIndicator.fillDots(i);
                                animatePinAlpha(0.0F, 1.0F);
                                inputLocked = false;
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
                // The spoken count refers to the first entry while it is short and to the confirm
                // entry otherwise. When backing out of the confirm step, the first-PIN digit is
                // removed only after the fade, so the announcement reports a count of 0.
                if (getPinLength() < 4) {
                    view.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Deleted. %s of 4 values entered", new Object[] { Integer.valueOf(getPinLength()) }));
                } else {
                    view.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Deleted. %s of 4 values entered", new Object[] { Integer.valueOf(getConfirmLength()) }));
                }
                return;
            }
            if (view.getId() == AssetRes.pinFingerprintButton) {
                activity.startFingerprintAuth();
                return;
            }
            // The digit comes from the button's label text, so the keypad layout decides which
            // value each key enters.
            String digit = ((Button)view).getText().toString();
            if (firstPin.length() < 4) {
                // The dot is animated at the index the new digit will fill, before the digit is
                // appended.
                pinIndicator.animateDot(firstPin.length());
                firstPin.append(digit);
                // 0 is View.VISIBLE, so the dots fade in on the first digit after they were
                // hidden.
                if (pinIndicator.getVisibility() != 0) {
                    showPinDots();
                }
                if (firstPin.length() == 4) {
                    // When a PIN already exists and no reset is running, the entry is checked
                    // against the stored one after submitDelay, with taps blocked meanwhile.
                    if ((!isSettingPin()) && (!pinReset)) {
                        inputLocked = true;
                        activity.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                verifyOldPin();
                            }
                        }, submitDelay);
                    } else {
                        // Setting or resetting a PIN: the header fades out, the dots are cleared,
                        // the confirm prompt is swapped in and the header fades back before input
                        // reopens.
                        inputLocked = true;
                        animatePinAlpha(1.0F, 0.0F).addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pinIndicator.clearDots();
                                if (headerTextView != null) {
                                    // Pinning the header to its current measured height keeps the
                                    // layout from shifting when the prompt text changes.
                                    headerTextView.getLayoutParams().height = headerTextView.getMeasuredHeight();
                                    headerTextView.setText(getConfirmHeaderText());
                                    headerTextView.setContentDescription(getConfirmHeaderText());
                                    welcomeHeaderField.accessibilityLabel = getConfirmHeaderText();
                                    // The focus event makes a screen reader read the new prompt.
                                    headerTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                                }
                                animatePinAlpha(0.0F, 1.0F);
                                inputLocked = false;
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                    }
                }
            } else if (confirmPin.length() < 4) {
                pinIndicator.animateDot(confirmPin.length());
                confirmPin.append(digit);
                // Both entries are compared only when the fourth confirm digit arrives; a mismatch
                // clears both and restarts entry.
                if (confirmPin.length() == 4) {
                    if (confirmPin.toString().equals(firstPin.toString())) {
                        savePinAndContinue();
                    } else {
                        onPinMismatch();
                    }
                }
            }
        }
    };

    public int getPinLength() {
        return firstPin.length();
    }

    public int getConfirmLength() {
        return confirmPin.length();
    }

    /**
     * Runs only when both logout views exist; it sets the label's spoken description and centers
     * its RelativeLayout parent horizontally when that parent carries the gravity tag.
     */
    private void updateLogoutLabel() {
        if ((views.containsKey("logoutLabel")) && (views.containsKey("logOutButton"))) {
            View logoutLabel = views.get("logoutLabel");
            if ((SdkCore.isReady) && (logoutLabel != null)) {
                logoutLabel.setContentDescription(SdkCore.sessionListener.getLocalizedString("Log Out"));
            }
            View view = (View)logoutLabel.getParent();
            if ((view.getTag(AssetRes.logoutGravityTag) != null) && ((view instanceof RelativeLayout))) {
                ((RelativeLayout)view).setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }
    }

    private String getConfirmHeaderText() {
        return SdkCore.sessionListener.getLocalizedString("Type your PIN again to confirm");
    }

    private String getNewPinPrompt() {
        return SdkCore.sessionListener.getLocalizedString("Please enter your new PIN");
    }

    /**
     * Empty or clear bar colors fall back to white; any other name is used as given and resolved
     * by ColorHelper.
     */
    private String getKeyTintColor() {
        if (!screen.barColor.isEmpty()) {
            if (screen.barColor.equals("clear")) {
                return "white";
            }
            return screen.barColor;
        }
        return "white";
    }

    /**
     * Reloads the user, then compares the stored PIN with the typed one. On a match during a PIN
     * change, both entries are cleared, pinReset is turned on and the header fades to the new-PIN
     * prompt, so the next four digits take the confirm path. Any other match unlocks, and a
     * mismatch goes to onPinMismatch.
     */
    private void verifyOldPin() {
        SdkCore.sdkHelper.loadUser();
        if ((SdkCore.currentUser != null) && (SdkCore.currentUser.pin != null) && (SdkCore.currentUser.pin.equals(firstPin.toString()))) {
            inputLocked = false;
            if (changingPin) {
                pinReset = true;
                firstPin.setLength(0);
                confirmPin.setLength(0);
                pinIndicator.clearDots();
                inputLocked = true;
                animatePinAlpha(1.0F, 0.0F).addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (headerTextView != null) {
                            headerTextView.setText(getNewPinPrompt());
                        }
                        animatePinAlpha(0.0F, 1.0F);
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                return;
            }
            completeUnlock();
            return;
        }
        inputLocked = false;
        onPinMismatch();
    }

    /**
     * Stores the typed PIN on the reloaded user, saves it and starts the data migration. The
     * completion is posted to the activity handler so the follow-up navigation runs there. After a
     * reset it finishes authorization; otherwise it offers fingerprint sign-in on API 23 and
     * later, or simply moves on.
     */
    private void savePinAndContinue() {
        SdkCore.sdkHelper.loadUser();
        if (SdkCore.currentUser != null) {
            SdkCore.currentUser.pin = firstPin.toString();
            SdkCore.sdkHelper.saveUser(SdkCore.currentUser);
            SdkCore.sessionManager.migrateToDbAsync(new DataManager.MigrationListener() {
                @Override
                public void complete() {
                    activity.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (pinReset) {
                                finishAuthorization();
                                return;
                            }
                            if (Build.VERSION.SDK_INT >= 23) {
                                maybeOfferFingerprint();
                                return;
                            }
                            continueToNext();
                        }
                    });
                }
            });
        }
    }

    /**
     * Works out the remaining tries i. The change flow counts in attemptCount; setting a new PIN
     * fixes i at 1, so it never logs out; unlocking increments and saves the user's
     * wrongPinAttempts. Example: with 10 allowed and 9 stored, the tenth miss gives i = 0, which
     * shows the too-many-tries alert, resets the stored counter and logs out.
     */
    private void onPinMismatch() {
        int i;
        if (isPinChangeFlow()) {
            attemptCount += 1;
            i = maxAttempts - attemptCount;
        } else {
            if (isSettingPin()) {
                i = 1;
            } else {
                SdkCore.sdkHelper.loadUser();
                SdkCore.currentUser.wrongPinAttempts += 1;
                SdkCore.sdkHelper.saveUser(SdkCore.currentUser);
                i = maxAttempts - SdkCore.currentUser.wrongPinAttempts;
            }
        }
        // Every mismatch shakes the dots and empties both entries before deciding what comes next.
        inputLocked = true;
        showIncorrectPinFeedback();
        firstPin.setLength(0);
        confirmPin.setLength(0);
        pinIndicator.clearDots();
        if (i == 0) {
            showTooManyTries();
            SdkCore.sdkHelper.loadUser();
            if (SdkCore.currentUser != null) {
                SdkCore.currentUser.wrongPinAttempts = 0;
                SdkCore.sdkHelper.saveUser(SdkCore.currentUser);
            }
            confirmLogOut(false);
            return;
        }
        // In the set or reset flows the dots fade out and the header fades to a retry message,
        // while the instructions change to the mismatch text; plain unlock attempts just reopen
        // input.
        if ((isSettingPin()) || (pinReset)) {
            fadeOutPinDots();
            animatePinAlpha(1.0F, 0.0F).addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (headerTextView != null) {
                        headerTextView.setText(getRetryPinMessage());
                        pinIndicator.announceForAccessibility(getRetryPinMessage());
                    }
                    pinIndicator.clearDots();
                    if ((pinInstructionsField != null) && (pinInstructionsField.view != null) && ((pinInstructionsField.view instanceof FormTextPairView))) {
                        // Freezing the instructions' current height, when it has one, stops the
                        // longer mismatch text from resizing the layout.
                        if (pinInstructionsField.view.getHeight() != 0) {
                            pinInstructionsField.view.getLayoutParams().height = pinInstructionsField.view.getHeight();
                        }
                        ((FormTextPairView)pinInstructionsField.view).getTextView().setText(getMismatchMessage());
                    }
                    animatePinAlpha(0.0F, 1.0F);
                    inputLocked = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            return;
        }
        inputLocked = false;
    }

    /**
     * Fades the header alpha over 250 ms and returns the already started animator. Callers attach
     * their end listeners right after start, before the first frame, and chain their next step
     * onto it.
     */
    private ValueAnimator animatePinAlpha(float fromAlpha, float toAlpha) {
        ValueAnimator animator = ValueAnimator.ofFloat(new float[] { fromAlpha, toAlpha });
        animator.setDuration(250L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (headerTextView != null) {
                    headerTextView.setAlpha(((Float)animation.getAnimatedValue()).floatValue());
                }
            }
        });
        animator.start();
        return animator;
    }

    /**
     * Cross-fades from dots to instructions: dot alpha runs from 1 to 0 while the instructions'
     * alpha follows the elapsed fraction from 0 to 1.
     */
    private void fadeOutPinDots() {
        if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
            pinInstructionsField.view.setVisibility(View.VISIBLE);
        }
        if ((dotsAnimator != null) && (dotsAnimator.isRunning())) {
            dotsAnimator.cancel();
        }
        // The cancelled flag belongs to this run only, so when showPinDots cancels it, the end
        // callback does not hide the dots that are fading back in.
        final boolean[] cancelled = { false };
        dotsAnimator = ValueAnimator.ofFloat(new float[] { 1.0F, 0.0F });
        dotsAnimator.setDuration(250L);
        dotsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                    pinInstructionsField.view.setAlpha(animation.getAnimatedFraction());
                }
                pinIndicator.setAlpha(((Float)animation.getAnimatedValue()).floatValue());
            }
        });
        dotsAnimator.start();
        dotsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled[0]) {
                    return;
                }
                pinIndicator.setVisibility(View.INVISIBLE);
                if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                    pinInstructionsField.view.setAlpha(1.0F);
                    pinInstructionsField.view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Mirror of fadeOutPinDots: dot alpha follows the fraction up to 1 while the instructions fade
     * to 0 and are then made invisible.
     */
    private void showPinDots() {
        pinIndicator.setVisibility(View.VISIBLE);
        if ((dotsAnimator != null) && (dotsAnimator.isRunning())) {
            dotsAnimator.cancel();
        }
        final boolean[] cancelled = { false };
        dotsAnimator = ValueAnimator.ofFloat(new float[] { 1.0F, 0.0F });
        dotsAnimator.setDuration(250L);
        dotsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pinIndicator.setAlpha(animation.getAnimatedFraction());
                if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                    pinInstructionsField.view.setAlpha(((Float)animation.getAnimatedValue()).floatValue());
                }
            }
        });
        dotsAnimator.start();
        dotsAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled[0]) {
                    return;
                }
                if ((pinInstructionsField != null) && (pinInstructionsField.view != null)) {
                    pinInstructionsField.view.setVisibility(View.INVISIBLE);
                }
                pinIndicator.setAlpha(1.0F);
            }
        });
    }

    /**
     * Stops any fingerprint attempt and closes its dialog first. Then, only when the lock is
     * enabled, it raises the full-opacity overlay over the activity and turns tracking on.
     */
    public void showMainScreen() {
        if (fingerprintHandler != null) {
            fingerprintHandler.cancel();
        }
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        if (!MainActivity.lockEnabled) {
            return;
        }
        activity.overlayShown = true;
        activity.overlayView.setVisibility(View.VISIBLE);
        activity.overlayView.setAlpha(1.0F);
        activity.overlayView.bringToFront();
        SdkCore.trackingEnabled = true;
    }

    private String getMismatchMessage() {
        return SdkCore.sessionListener.getLocalizedString("Seems like the pin numbers do not match. Please try again");
    }

    private String getRetryPinMessage() {
        return SdkCore.sessionListener.getLocalizedString("Please try setting your PIN again");
    }

    /**
     * Outside the change flow, a missing user or a user without a stored PIN means a new PIN is
     * being set.
     */
    private boolean isSettingPin() {
        if (isPinChangeFlow()) {
            return false;
        }
        return (SdkCore.currentUser == null) || (SdkCore.currentUser.pin == null);
    }

    /**
     * Non-short-circuit ORs evaluate all four checks; any one of them makes this a change flow.
     */
    public boolean isPinChangeFlow() {
        return fromAuthorization | changingPin | pinReset | screen.name.equals("SettingsPinScreen");
    }

    /**
     * Shakes the dot row and announces the failure to accessibility services.
     */
    private void showIncorrectPinFeedback() {
        pinIndicator.startAnimation(AnimationUtils.loadAnimation(activity, StyleAttrs.shake));
        pinIndicator.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("PIN Incorrect. Please try again."));
    }

    /**
     * Reloads the user; enabled means the user has a PIN and fingerprint sign-in is switched on
     * and still usable on this device.
     */
    public boolean isFingerprintEnabled() {
        User user = SdkCore.sdkHelper.loadUser();
        boolean fingerprintOn = false;
        boolean hasPin = false;
        if (user != null) {
            fingerprintOn = user.getFingerprintSI();
            hasPin = user.pin != null;
        }
        // Turn the setting off when the device can no longer use fingerprints
        if (fingerprintOn && !SdkUtils.canUseFingerprint(hostActivity)) {
            user.setFingerprintSI(false);
            user.save();
            fingerprintOn = false;
        }
        return hasPin && fingerprintOn;
    }

    @Override
    public void onShown() {
        super.onShown();
        // The activity is told when this screen shows and, in onHide, when it goes away.
        activity.setPinScreenActive(true);
    }

    @Override
    public void onHide() {
        if ((screen.delegate != null) && ((screen.delegate instanceof PinScreenDelegate))) {
            ((PinScreenDelegate)screen.delegate).onHidden();
        }
        activity.setPinScreenActive(false);
    }

    @Override
    public void continueToNext() {
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinEntryScreen.super.continueToNext();
            }
        }, submitDelay);
    }

    @Override
    public void bindScreen(Screen screenData) {
        this.screen = screenData;
        logoutLabelField = screenData.fieldForFieldName("logoutLabel");
        logOutButtonField = screenData.fieldForFieldName("logOutButton");
        if (logoutLabelField != null) {
            if (SdkCore.currentUser != null) {
                // The label reads as a "Not first last?" prompt built from the current user's
                // names, or stays empty with no user.
                logoutLabelField.title = SdkCore.sessionListener.getLocalizedString("Not %s %s?", new Object[] { SdkCore.currentUser.getFirstName(), SdkCore.currentUser.getLastName() });
            } else {
                logoutLabelField.title = "";
            }
        }
        for (Field2 field : this.screen.fields) {
            if (field.name.equals("pinInstructions")) {
                pinInstructionsField = field;
                field.params.add("TDFieldOptionTextAlignCenter");
            } else if (field.name.equals("logoutLabel")) {
                logoutLabelField = field;
            } else if (field.name.equals("welcomeHeader")) {
                welcomeHeaderField = field;
            } else if (field.name.equals("skipLink")) {
                skipLinkField = field;
            } else if (field.name.equals("gardafenLogo")) {
                logoField = field;
            }
            // Line breaks in every field title become spaces, so titles render on one line of text
            // flow.
            field.title = field.title.replace("\n", " ");
        }
        // A skipLink in the footer fields overrides one found among the body fields.
        for (Field2 field : this.screen.footerFields) {
            if (field.name.equals("skipLink")) {
                skipLinkField = field;
            }
        }
        // With both a logo and a welcome header present, only one loses its ignore option: the
        // logo on the authorization screen, the header elsewhere.
        if ((welcomeHeaderField != null) && (logoField != null)) {
            if (isAuthorizationScreen()) {
                logoField.params.remove("TDFieldOptionIgnore");
            } else {
                welcomeHeaderField.params.remove("TDFieldOptionIgnore");
            }
        }
        super.bindScreen(screenData);
        if ((views.containsKey("welcomeHeader")) && ((views.get("welcomeHeader") instanceof FormTextPairView))) {
            headerTextView = ((FormTextPairView)views.get("welcomeHeader")).getTextView();
            welcomeText = headerTextView.getText().toString();
        }
        // While a new PIN is being set, the header loses its padding and reserves two lines.
        if ((isSettingPin()) && (headerTextView != null)) {
            headerTextView.setPadding(0, 0, 0, 0);
            headerTextView.setLines(2);
        }
        updateLogoutLabel();
        int j = ColorHelper.getNamedColor(activity, screenData.barColor);
        // Rebuilding the color from its red, green and blue parts makes it fully opaque, for
        // example 0x80FF0000 becomes 0xFFFF0000.
        j = Color.rgb(Color.red(j), Color.green(j), Color.blue(j));
        pinIndicator = new PinDotsView(activity, j, this);
        pinIndicator.setVisibility(View.INVISIBLE);
        contentLayout.addView(pinIndicator);
        inflateKeypad();
        if ((pinReset) && (headerTextView != null)) {
            headerTextView.setText(getNewPinPrompt());
        }
        linkFingerprintFocus();
    }

    public void linkFingerprintFocus() {
        // Runs only when both views exist; moving focus down from the logout button then goes to
        // the logo.
        if ((logOutButtonField != null) && (logOutButtonField.view != null) && (logoField != null) && (logoField.view != null)) {
            logOutButtonField.view.setNextFocusDownId(logoField.view.getId());
        }
    }

    @Override
    public void onBack() {
        showMainScreen();
    }

    @Override
    public void hideWithCallback(Runnable callback) {
        if ((screen.delegate != null) && ((screen.delegate instanceof PinScreenDelegate))) {
            ((PinScreenDelegate)screen.delegate).onHidden();
        }
        super.hideWithCallback(callback);
    }

    private void onFingerprintCancelClicked(View view) {
        showMainScreen();
    }

    @TargetApi(23)
    public void setupFingerprint() {
        if (!MainActivity.lockEnabled) {
            return;
        }
        if (fingerprintDialog != null) {
            fingerprintDialog.dismiss();
        }
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // The keystore and key generator fields must be set by the calls above before this,
        // because createFingerprintKey uses both.
        createFingerprintKey("default_key", true);
        if (!CipherHelper.isKeyUsable(cipher, keyName, keyStore)) {
            showMainScreen();
            return;
        }
        fingerprintDialog = new Dialog(hostActivity, LayoutRes.resourceId);
        fingerprintDialog.setContentView(LayoutIds.layoutFingerprintPrompt);
        fingerprintDialog.setCancelable(false);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        setFingerprintPromptTexts(fingerprintDialog);
        fingerprintDialog.show();
        ImageView iconView = (ImageView)fingerprintDialog.findViewById(AssetRes.fingerprintIcon);
        TextView statusView = (TextView)fingerprintDialog.findViewById(AssetRes.fingerprintStatus);
        FingerprintHandler.FingerprintListener listener = new FingerprintHandler.FingerprintListener() {
            @Override
            public void onSuccess() {
                fingerprintDialog.dismiss();
                activity.onUnlocked(true);
                continueToNext();
            }

            @Override
            public void onReset() {
                showMainScreen();
            }

            @Override
            public void onError() {
                showMainScreen();
            }
        };
        fingerprintHandler = new FingerprintHandler(activity.getSystemService(FingerprintManager.class), iconView, statusView, listener);
        fingerprintHandler.authenticate(new FingerprintManager.CryptoObject(cipher));
        ((TextView)fingerprintDialog.findViewById(AssetRes.dialogCancelButton)).setOnClickListener(view -> onFingerprintCancelClicked(view));
    }

    @TargetApi(23)
    public void createFingerprintKey(String alias, boolean invalidatedByBiometricEnrollment)
    {
        try
        {
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, 3).setBlockModes(new String[] { "CBC" }).setUserAuthenticationRequired(true).setEncryptionPaddings(new String[] { "PKCS7Padding" });
            if (Build.VERSION.SDK_INT >= 24)
            {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        catch (InvalidAlgorithmParameterException e) {
          throw new RuntimeException(e);
        }
        catch (CertificateException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Fills in the localized title, spoken title, description, initial status and cancel label of
     * the fingerprint prompt dialog.
     */
    private void setFingerprintPromptTexts(Dialog dialog) {
        TDTextView header = dialog.findViewById(AssetRes.dialogTitle);
        header.setText(SdkCore.sessionListener.getLocalizedString("Sign in"));
        header.setContentDescription(SdkCore.sessionListener.getLocalizedString("Fingerprint sign in"));

        TDTextView message = dialog.findViewById(AssetRes.fingerprintDescription);
        message.setText(SdkCore.sessionListener.getLocalizedString("Confirm fingerprint to continue"));

        TDTextView status = dialog.findViewById(AssetRes.fingerprintStatus);
        status.setText(SdkCore.sessionListener.getLocalizedString("Touch sensor"));

        TDTextView cancel = dialog.findViewById(AssetRes.dialogCancelButton);
        cancel.setText(SdkCore.sessionListener.getLocalizedString("Cancel"));
    }

    /**
     * Fills in the localized title and body of the dialog that offers to enable fingerprint
     * sign-in.
     */
    private void setEnableFingerprintTexts(Dialog dialog) {
        TDTextView title = dialog.findViewById(AssetRes.dialogTitle);
        title.setText(SdkCore.sessionListener.getLocalizedString("Enable Fingerprint Sign in?"));

        TDTextView body = dialog.findViewById(AssetRes.dialogMessage);
        body.setText(SdkCore.sessionListener.getLocalizedString("Use your fingerprint for faster, easier access to your account."));
    }

    /**
     * Leaves input locked, because the screen is finishing. An authorization flow ends through the
     * delegate; a plain unlock tells the activity and resets the stored wrong-attempt counter to
     * zero.
     */
    private void completeUnlock() {
        inputLocked = true;
        if (fromAuthorization) {
            finishAuthorization();
        } else {
            activity.onUnlocked(false);
            SdkCore.sdkHelper.loadUser();
            if (SdkCore.currentUser != null) {
                SdkCore.currentUser.wrongPinAttempts = 0;
                SdkCore.sdkHelper.saveUser(SdkCore.currentUser);
            }
        }
    }

    @SuppressLint("NewApi")
    private void maybeOfferFingerprint()
    {
        KeyguardManager keyguardManager = hostActivity.getSystemService(KeyguardManager.class);
        if ((SdkUtils.canUseFingerprint(hostActivity)) && (keyguardManager.isKeyguardSecure()))
        {
            showFingerprintEnrollDialog();
            return;
        }
        continueToNext();
    }

    private void finishAuthorization()
    {
        if ((screen.delegate != null) && ((screen.delegate instanceof PinScreenDelegate))) {
            ((PinScreenDelegate)screen.delegate).onFinish();
        }
        activity.navigator.dismissModal();
    }

    private void showFingerprintEnrollDialog() {
        // Non-cancellable dialog. Enable switches fingerprint sign-in on for the reloaded user and
        // saves it; both buttons close the dialog and continue to the next screen.
        final Dialog dialog = new Dialog(hostActivity, LayoutRes.resourceId);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(LayoutIds.layoutFingerprintEnroll);
        setEnableFingerprintTexts(dialog);
        dialog.show();

        TextView enable = dialog.findViewById(AssetRes.dialogConfirmButton);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                User currentUser = SdkCore.sdkHelper.loadUser();
                if (currentUser != null) {
                    currentUser.setFingerprintSI(true);
                    currentUser.save();
                }
                continueToNext();
            }
        });
        TextView notNow = dialog.findViewById(AssetRes.dialogDismissButton);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                continueToNext();
            }
        });
    }

    @Override
    public void onActionPressed(String action) {
        if (action.equals("skipThisPressed")) {
            continueToNext();
            return;
        }
        if (action.equals("logOutPressed")) {
            confirmLogOut(true);
            return;
        }
        super.onActionPressed(action);
    }

    public void showTooManyTries() {
        // The alert has no cancel button, so its one OK action, which logs out, is the only way to
        // close it; its color follows the same fallback as the logout confirmation.
        ArrayList<Field2> actions = new ArrayList<>();
        Field2 okAction = new Field2();
        okAction.title = SdkCore.sessionListener.getLocalizedString("Okay");
        okAction.color = navigator.screenStack.firstElement().screen.barColor;
        if ((okAction.color.isEmpty()) || (okAction.color.equals("white"))) {
            okAction.color = "lightBlue";
        }
        okAction.image = "icn-ok";
        okAction.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 field) {
                activity.logOut(true);
            }
        };
        actions.add(okAction);

        activity.showAlert(
                (SdkCore.sessionListener.getLocalizedString("Too many tries")),
                (null),
                (SdkCore.sessionListener.getLocalizedString("You've been logged out for security reasons")),
                null,
                actions,
                (false),
                null
        );
    }

    @Override
    public void updateFingerprintButton() {
        if (isPinChangeFlow()) {
            ViewParent parent = fingerprintButton.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup)parent;
                group.removeView(fingerprintButton);
                group.addView(fingerprintContainer, 0);
            }
        }
    }

    /**
     * Callbacks to the screen's delegate: onFinish when an authorization or reset completes,
     * onHidden whenever the screen is hidden, and onLogOut after the user confirms logging out.
     */
    public static abstract interface PinScreenDelegate {
        public abstract void onFinish();

        public abstract void onHidden();

        public abstract void onLogOut();
    }
}
