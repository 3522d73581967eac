/*
 * A credit-card entry screen that binds its name, card number, expiry and billing-address field
 * views, fills them from the flow's stored values, and adds a camera button that scans a card into
 * the form. prefillFields edits the screen's field data, runs the base prefill, then calls
 * onDataLoaded, which finds the views and adds the scan button. fillStoredValues copies flow
 * values into the views, but only on its first call per instance. A scan first asks for the camera
 * permission on API 23 and later, then returns through the activity result listener, which writes
 * the card number and expiry.
 */
package app.base;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.ActivityResultListener;
import app.ui.IntentData;
import app.ui.PermissionCallback;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.OnActionListener;

import app.res.AssetRes;

import io.card.payment.CardIOActivity;

public class CreditCardForm extends BaseScreen
{
    /**
     * Field views bound in onDataLoaded; each one stays null when neither of its two names is on
     * the screen, and later code checks for null before using it.
     */
    protected FormFieldView2 firstNameField;
    protected FormFieldView2 lastNameField;
    protected FormFieldView2 cardNumberField;
    protected FormFieldView2 expMonthField;
    protected FormFieldView2 expYearField;
    protected FormFieldView2 address1Field;
    protected FormFieldView2 address2Field;
    protected FormFieldView2 cityField;
    protected FormFieldView2 stateField;
    protected FormFieldView2 zipField;
    /**
     * Set at the end of the first fillStoredValues pass so that later passes leave the fields'
     * current text alone.
     */
    boolean prefilled;

    /**
     * The lookups must run before addScanCardButton, because the button is placed inside the card
     * number field only when that field was found.
     */
    public void onDataLoaded(Screen screen)
    {
        // Each field is looked up by its primary name first, then by its alternate name
        this.firstNameField = (FormFieldView2) this.views.get("billing.first_name");
        if (this.firstNameField == null)
        {
            this.firstNameField = (FormFieldView2) this.views.get("cc_info.first_nm");
        }
        this.lastNameField = (FormFieldView2) this.views.get("billing.last_name");
        if (this.lastNameField == null)
        {
            this.lastNameField = (FormFieldView2) this.views.get("cc_info.last_nm");
        }
        this.cardNumberField = (FormFieldView2) this.views.get("billing.card_number");
        if (this.cardNumberField == null)
        {
            this.cardNumberField = (FormFieldView2) this.views.get("cc_info.masked_card_number");
        }
        this.expMonthField = (FormFieldView2) this.views.get("billing.exp_month");
        if (this.expMonthField == null)
        {
            this.expMonthField = (FormFieldView2) this.views.get("exp_month");
        }
        this.expYearField = (FormFieldView2) this.views.get("billing.exp_year");
        if (this.expYearField == null)
        {
            this.expYearField = (FormFieldView2) this.views.get("exp_year");
        }
        this.address1Field = (FormFieldView2) this.views.get("addresses.2.address_line_1");
        if (this.address1Field == null)
        {
            this.address1Field = (FormFieldView2) this.views.get("cc_info.address1");
        }
        this.address2Field = (FormFieldView2) this.views.get("addresses.2.address_line_2");
        if (this.address2Field == null)
        {
            this.address2Field = (FormFieldView2) this.views.get("cc_info.address2");
        }
        this.cityField = (FormFieldView2) this.views.get("addresses.2.city");
        if (this.cityField == null)
        {
            this.cityField = (FormFieldView2) this.views.get("cc_info.city");
        }
        this.stateField = (FormFieldView2) this.views.get("addresses.2.state");
        if (this.stateField == null)
        {
            this.stateField = (FormFieldView2) this.views.get("cc_info.state");
        }
        this.zipField = (FormFieldView2) this.views.get("addresses.2.postal");
        if (this.zipField == null)
        {
            this.zipField = (FormFieldView2) this.views.get("cc_info.zip");
        }
        // Called last so the button can see cardNumberField; each call builds and adds another
        // button and replaces the activity result listener.
        this.addScanCardButton();
    }

    /**
     * Works on the Field2 data, not the views: each block matches a field under either naming
     * scheme and copies a value from the flow's first address entry (addresses.0...) or its name
     * keys.
     */
    @Override
    public void prefillFields(Screen screen)
    {
        for(Field2 field : screen.fields)
        {
            if (field.name.equals("billing.first_name") || field.name.equals("cc_info.first_nm"))
            {
                // Only blank text is filled, so text the screen already carries wins; for example,
                // an empty billing.first_name with a stored first_name takes that stored value,
                // and a missing value leaves the field empty.
                if (field.text.isEmpty())
                {
                    Object firstNameObj = flowData.values.get("first_name");
                    if (firstNameObj != null)
                    {
                        field.text = firstNameObj.toString();
                    }
                }
            }
            if (field.name.equals("billing.last_name") || field.name.equals("cc_info.last_nm"))
            {
                if (field.text.isEmpty())
                {
                    Object lastNameObj = flowData.values.get("last_name");
                    if (lastNameObj != null)
                    {
                        field.text = lastNameObj.toString();
                    }
                }
            }
            if (field.name.equals("addresses.2.address_line_1") || field.name.equals("cc_info.address1"))
            {
                if (field.text.isEmpty())
                {
                    Object addr1Obj = flowData.values.get("addresses.0.address_line_1");
                    if (addr1Obj != null)
                    {
                        field.text = addr1Obj.toString();
                    }
                }
            }
            if (field.name.equals("addresses.2.address_line_2") || field.name.equals("cc_info.address2"))
            {
                if (field.text.isEmpty())
                {
                    Object addr2Obj = flowData.values.get("addresses.0.address_line_2");
                    if (addr2Obj != null)
                    {
                        field.text = addr2Obj.toString();
                    }
                }
            }
            if (field.name.equals("addresses.2.city") || field.name.equals("cc_info.city"))
            {
                if (field.text.isEmpty())
                {
                    Object cityObj = flowData.values.get("addresses.0.city");
                    if (cityObj != null)
                    {
                        field.text = cityObj.toString();
                    }
                }
            }
            if (field.name.equals("addresses.2.state") || field.name.equals("cc_info.state"))
            {
                // The state is a choice list. Every option whose value equals the stored state is
                // marked selected, even when the field already has text, and no option is cleared.
                Object stateObj = flowData.values.get("addresses.0.state");
                if (stateObj != null)
                {
                    for(FieldOption o : field.options)
                    {
                        if (o.value.equals(stateObj.toString()))
                        {
                            o.selected = true;
                        }
                    }
                }
            }
            if (field.name.equals("addresses.2.postal") || field.name.equals("cc_info.zip"))
            {
                if (field.text.isEmpty())
                {
                    Object zipObj = flowData.values.get("addresses.0.postal");
                    if (zipObj != null)
                    {
                        field.text = zipObj.toString();
                    }
                }
            }
        }
        // The base prefill runs after the edits so it sees the updated field data; onDataLoaded
        // then binds the views.
        super.prefillFields(screen);
        this.onDataLoaded(screen);
    }

    /**
     * Builds a call-to-action button, places it at the top of the card number field, and registers
     * the listener that writes a scan result into the form.
     */
    protected void addScanCardButton()
    {
        // No button is added when the card.io scanner is not available.
        if (!SdkUtils.isCardIoAvailable())
        {
            return;
        }
        // Below API 23 the button appears only when shouldShowWarning returns true; from API 23
        // on, that check does not stop it.
        if (!SdkCore.sessionListener.shouldShowWarning() && Build.VERSION.SDK_INT < 23)
        {
            return;
        }
        Field2 button = new Field2();
        button.params.add("TDFieldOptionBold");
        button.name = "scanCardButton";
        button.title = SdkCore.sessionListener.getLocalizedString("SCAN CARD");
        // An empty bar color falls back to lightBlue.
        if (!this.screen.barColor.isEmpty())
        {
            button.color = this.screen.barColor;
        }
        else
        {
            button.color = "lightBlue";
        }
        button.image = "icn-camera";
        button.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 sender)
            {
                if (SdkCore.sessionListener != null)
                {
                    SdkCore.sessionListener.trackEventSimple("Scan Credit Card", CreditCardForm.this.screen.name, "");
                }
                // From API 23 on, the camera permission is granted at run time, so it is checked
                // first; older versions grant it at install, and the scan starts at once.
                if (Build.VERSION.SDK_INT > 22)
                {
                    int cardIoPermissionCheck = activity.checkSelfPermission(Manifest.permission.CAMERA);
                    if (cardIoPermissionCheck == PackageManager.PERMISSION_GRANTED)
                    {
                        CreditCardForm.this.launchCardScan();
                    }
                    else
                    {
                        // The callback is set before requestPermissions so it is in place when the
                        // result comes back.
                        activity.setPermissionCallback(new PermissionCallback()
                        {
                            @Override
                            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
                            {
                                // Cleared for any result; it is set again only when the grant lets
                                // the scan start.
                                activity.awaitingExternalResult = false;
                                switch (requestCode)
                                {
                                    // camera permission request for the card scanner
                                    case 23456:
                                    {
                                        // An empty result array or a denial leaves the scan
                                        // unstarted.
                                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                        {
                                            activity.awaitingExternalResult = true;
                                            activity.ignoreNextRestart = true;
                                            CreditCardForm.this.launchCardScan();
                                        }
                                    }
                                }
                            }
                        });
                        // Set before the system permission dialog opens and kept until the result
                        // callback runs.
                        activity.awaitingExternalResult = true;
                        activity.requestPermissions(new String[]{Manifest.permission.CAMERA},
                                23456);
                    }
                }
                else
                {
                    CreditCardForm.this.launchCardScan();
                }
            }
        };
        CallToActionView buttonView = new CallToActionView(this.activity, button);
        // With an icon present, the icon gets a left margin of 8 times the default font size (a
        // size of 2.0 gives 16). The label's parent and all its children are hidden from
        // accessibility.
        if (buttonView.icon != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonView.icon.getLayoutParams();
            params.leftMargin = Math.round(8 * SdkCore.defaultFontSize);
            buttonView.icon.setLayoutParams(params);
            ((View) buttonView.label.getParent()).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // Without a card number field, the button view is built but added to no layout; the result
        // listener below is still registered.
        if (this.cardNumberField != null)
        {
            RelativeLayout.LayoutParams layoutParams;
            RelativeLayout rl = new RelativeLayout(this.activity);
            rl.setId(AssetRes.scanCardRow);
            // The row fills the field's width, and the button is pinned to its right edge.
            rl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            buttonView.setLayoutParams(layoutParams);
            // The button needs an id so the label can be placed BELOW it.
            buttonView.setId(View.generateViewId());
            rl.addView(buttonView);
            // Index 0 puts the row above the field's other children.
            this.cardNumberField.addView(rl, 0);
            // Move the field's title label into the row, below the scan button (which may take the row's width)
            if (this.cardNumberField.labelView != null)
            {
                // The label must leave its old parent before it joins the row, since addView
                // throws for a view that already has a parent.
                this.cardNumberField.removeView(this.cardNumberField.labelView);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, buttonView.getId());
                rl.addView(this.cardNumberField.labelView, layoutParams);
            }
        }
        this.activity.setActivityResultListener(new ActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent)
            {
                // Runs for every activity result, before the request code is checked.
                SdkUtils.hideKeyboard(CreditCardForm.this.activity);
                // result of the card scanner
                if (requestCode == 67890)
                {
                    if (SdkCore.sessionListener != null && CreditCardForm.this.cardNumberField != null)
                    {
                        // A null result from parseIntent leaves every field unchanged.
                        IntentData data = SdkCore.sessionListener.parseIntent(intent);
                        if (data == null)
                        {
                            return;
                        }
                        // The scanned number goes through the field's own card formatting before
                        // it is set.
                        CreditCardForm.this.cardNumberField.setTextValue(CreditCardForm.this.cardNumberField.formatCardInput(data.cardNumber));
                        if (data.hasExpiry)
                        {
                            // Expiry is written only when both fields exist. The month is
                            // zero-padded to two digits (3 becomes "03"), and the year is written
                            // as its plain decimal digits.
                            if (CreditCardForm.this.expMonthField != null && CreditCardForm.this.expYearField != null)
                            {
                                CreditCardForm.this.expMonthField.setTextValue(String.format("%02d", data.expiryMonth));
                                CreditCardForm.this.expYearField.setTextValue(data.expiryYear + "");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the card.io scanner; its result comes back as request 67890.
     */
    void launchCardScan()
    {
        Intent scanIntent = new Intent(this.activity, CardIOActivity.class);
        // Requiring the expiry means the scan can carry it, and the result listener writes it when
        // hasExpiry is set.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        // Raised before startActivityForResult, as in the permission path.
        this.activity.awaitingExternalResult = true;
        this.activity.startActivityForResult(scanIntent, 67890);
    }

    @Override
    public void fillStoredValues()
    {
        // The base values are filled on every call; the copying below runs only once.
        super.fillStoredValues();
        if (this.prefilled)
        {
            return;
        }
        // Each field takes a flow value only when the flow has nothing under the field's short key
        // (first_nm, last_nm, address1, address2, city, state, zip) and the general value is a
        // String. A missing or non-String value leaves the field as it is.
        if (this.firstNameField != null && !flowData.values.containsKey("first_nm") &&
                flowData.values.containsKey("first_name") && flowData.values.get("first_name") instanceof String)
        {
            this.firstNameField.setTextValue((String) flowData.values.get("first_name"));
        }
        if (this.lastNameField != null && !flowData.values.containsKey("last_nm") &&
                flowData.values.containsKey("last_name") && flowData.values.get("last_name") instanceof String)
        {
            this.lastNameField.setTextValue((String) flowData.values.get("last_name"));
        }
        if (this.address1Field != null && !flowData.values.containsKey("address1") &&
                flowData.values.containsKey("addresses.0.address_line_1") &&
                flowData.values.get("addresses.0.address_line_1") instanceof String)
        {
            this.address1Field.setTextValue((String) flowData.values.get("addresses.0.address_line_1"));
        }
        if (this.address2Field != null && !flowData.values.containsKey("address2") &&
                flowData.values.containsKey("addresses.0.address_line_2") &&
                flowData.values.get("addresses.0.address_line_2") instanceof String)
        {
            this.address2Field.setTextValue((String) flowData.values.get("addresses.0.address_line_2"));
        }
        if (this.cityField != null && !flowData.values.containsKey("city") &&
                flowData.values.containsKey("addresses.0.city") &&
                flowData.values.get("addresses.0.city") instanceof String)
        {
            this.cityField.setTextValue((String) flowData.values.get("addresses.0.city"));
        }
        if (this.stateField != null && !flowData.values.containsKey("state") &&
                flowData.values.containsKey("addresses.0.state") &&
                flowData.values.get("addresses.0.state") instanceof String)
        {
            this.stateField.setTextValue((String) flowData.values.get("addresses.0.state"));
        }
        if (this.zipField != null && !flowData.values.containsKey("zip") &&
                flowData.values.containsKey("addresses.0.postal") &&
                flowData.values.get("addresses.0.postal") instanceof String)
        {
            String zip = (String) flowData.values.get("addresses.0.postal");
            // Nine-digit codes are shown as ZIP+4
            if (zip.length() == 9)
            {
                // For example, 123456789 becomes 12345-6789; five-digit codes and any other length
                // pass through unchanged.
                zip = zip.substring(0, 5) + "-" + zip.substring(5, 9);
            }
            this.zipField.setTextValue(zip);
        }
        // Set even when no field was filled, so this copying never repeats for this instance.
        this.prefilled = true;
    }
}
