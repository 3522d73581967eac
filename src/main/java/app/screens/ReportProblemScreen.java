/*
 * Attaches a handler to the reportAProblemButton field that builds an email chooser from the
 * screen's report_a_problem data. On tap, the handler reads screen_data afresh, shows a dialog
 * titled from that data and adds one radio button per email option. Picking an option opens the
 * platform's email chooser with that option's recipient, subject and body, then closes the dialog.
 */
package app.screens;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.AssetRes;
import app.res.ColorRes;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.OnActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportProblemScreen extends BaseScreen {

    @Override
    public void bindScreen(Screen _screen) {
        // The parent binds first; the listener is then set on the field looked up by name, and
        // nothing is attached if that field is absent.
        super.bindScreen(_screen);

        Field2 targetField = Field2.getFieldByName(_screen.fields, "reportAProblemButton");
        if (targetField != null) {
            targetField.setOnActionListener(new OnActionListener() {
                @Override
                public void onAction(Field2 field) {
                    // screen_data is read at tap time from the screen field. Missing or non-object
                    // data, a missing report_a_problem or missing email_options leaves the tap
                    // without effect.
                    Object data = screen.data.get("screen_data");
                    if (data == null || !(data instanceof JSONObject))
                        return;

                    JSONObject reportObj = ((JSONObject) data).optJSONObject("report_a_problem");
                    if (reportObj == null)
                        return;

                    String title = reportObj.optString("title");
                    JSONArray emailOptions = reportObj.optJSONArray("email_options");
                    if (emailOptions != null) {
                        Dialog dlg = activity.createDialog();
                        dlg.show();

                        TextView titleView = dlg.findViewById(AssetRes.dialogTitle);
                        titleView.setText(title);

                        // The OK button only dismisses the dialog.
                        TextView okView = (TextView) dlg.findViewById(AssetRes.dialogOkButton);
                        okView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.dismissDialog();
                            }
                        });

                        RadioGroup rGroup = (RadioGroup) dlg.findViewById(AssetRes.dialogOptionsGroup);
                        // Entries that are not objects are skipped, so there can be fewer radio
                        // buttons than array entries.
                        for (int i = 0; i < emailOptions.length(); i++) {
                            final JSONObject option = emailOptions.optJSONObject(i);
                            if (option == null)
                                continue;

                            final RadioButton radio = SdkUtils.createRadioButton(hostActivity);
                            radio.setText(option.optString("title"));
                            radio.setTextColor(activity.getResources().getColor(ColorRes.colorText));
                            radio.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String recipients = "";
                                    String subject = "";
                                    String body = "";

                                    // An empty recipient falls back to the session's support
                                    // email, and an empty subject to the localized "Report a
                                    // Problem"; the body is sent as it is and is empty when
                                    // absent.
                                    if (!option.optString("recipient").isEmpty())
                                        recipients = option.optString("recipient");
                                    else
                                        recipients = SdkCore.sessionListener.getSupportEmail();
                                    if (!option.optString("subject").isEmpty())
                                        subject = option.optString("subject");
                                    else
                                        subject = SdkCore.sessionListener.getLocalizedString("Report a Problem");
                                    body = option.optString("body");

                                    // ACTION_SENDTO with a mailto URI limits the handlers to email
                                    // apps. The chooser wraps it, and the dialog is dismissed
                                    // after the activity is started.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipients, null));
                                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    intent.putExtra(Intent.EXTRA_TEXT, body);
                                    activity.startActivity(Intent.createChooser(intent, "Send email..."));

                                    activity.dismissDialog();
                                }
                            });
                            rGroup.addView(radio);
                        }
                    }
                }
            });
        }
    }
}
