/*
 * Shows temperature readings parsed from the JSON string in the static `kinsaData`, and switches
 * between a data state and a help state. `bindScreen` looks up four views by key, calls
 * `refreshView`, and wires the two buttons. `refreshView` renders the entries as an HTML list when
 * `kinsaData` is set and shows the help state when it is null. The get button checks the installed
 * Kinsa app's version, then either offers an update dialog or launches the app with an intent. The
 * delete dialog clears `kinsaData`. `addExtraParams` sends any non-empty `kinsaData` with the
 * form.
 */
package app.screens;

import app.base.BaseScreen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.AppSdk;
import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.HtmlTextView;
import com.gardafen.members.sdk.views.OnActionListener;

import app.api.FlowData;
import app.ui.FieldWidget;
import app.ui.TdLog;

import app.res.StringIds;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KinsaDataScreen extends BaseScreen {

    /**
     * Static, so every instance of this screen shares it. Null means there is no data, and
     * `refreshView` then shows the help state. `renderKinsaData`, the delete dialog and
     * `clearKinsaData` set it back to null.
     */
    public static String kinsaData;

    /**
     * Holds the get button's field title from before `refreshView` replaces it with the update
     * label, so that `showHelpState` can put it back.
     */
    private String savedButtonTitle;

    private class KinsaEntry implements Comparable {
        String temperatureText;
        DateTime timestamp;
        String formattedTime;

        KinsaEntry(String temperatureText, DateTime timestamp, String formattedTime) {
            this.temperatureText = temperatureText;
            this.timestamp = timestamp;
            this.formattedTime = formattedTime;
        }

        @Override
        public int compareTo(Object o) {
            // The argument's timestamp is compared to this one, which reverses the natural order.
            // After sorting, a 10:00 reading comes before a 9:00 reading, so index 0 is the
            // newest.
            return ((KinsaEntry)o).timestamp.compareTo(this.timestamp);
        }
    }


    private View getKinsaDataButton;
    private View deleteKinsaDataButton;

    private View kinsaDataText;
    private View kinsaHelpText;

    /**
     * Parses `kinsaData` into sorted entries and fills `kinsaDataText` with an HTML list. Any
     * failure, including bad JSON, a missing "entries" array or a bad entry, lands in the catch
     * below.
     */
    private void renderKinsaData() {
        try {
            JSONObject root = new JSONObject(kinsaData);
            JSONArray entries = root.getJSONArray("entries");
            ArrayList<KinsaEntry> parsedEntries = new ArrayList<>();
            // An empty array is treated as an error, so it also ends in the alert and the help
            // state.
            if (entries.length() == 0) {
                throw new Exception("no kinsa entries");
            } else {
                parseEntries(entries, parsedEntries);
                String html = "";
                html += "<b>Kinsa Data:</b><ul>";
                // At most nine rows are listed here; the loop stops early when there are fewer
                // entries.
                for (int i=0; i < 9; i++) {
                    if (i==parsedEntries.size())
                        break;
                    KinsaEntry entry = parsedEntries.get(i);
                    html += "<li>" + entry.temperatureText +"&deg;&nbsp;-&nbsp;" + entry.formattedTime + "</li>";
                }
                // Exactly ten entries show the tenth as a row. More than ten replace the rest with
                // a summary line: fifteen entries give nine rows plus "6 more entries since" the
                // date of the last entry, which is the oldest one because the list is sorted
                // newest first.
                if (parsedEntries.size() == 10) {
                    KinsaEntry entry10 = parsedEntries.get(9);
                    html += "<li>" + entry10.temperatureText +"&deg;&nbsp;-&nbsp;" + entry10.formattedTime + "</li>";
                } else if (parsedEntries.size() > 10) {
                    KinsaEntry lastEntry = parsedEntries.get(parsedEntries.size()-1);
                    html += "<li>" + (parsedEntries.size() - 9) + " more entries since " + lastEntry.timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY")) + "</li>";
                }
                html += "</ul>";
                ((HtmlTextView)kinsaDataText).setHtmlData(html);
                // Visibility is set in a posted `Runnable`, so it runs from the view's message
                // queue after the current work finishes.
                kinsaDataText.post(new Runnable() {
                    @Override
                    public void run() {
                        kinsaDataText.setVisibility(View.VISIBLE);
                    }
                });

            }
        } catch (Exception e) {
            TdLog.logError(this, "Unable to load Kinsa data: " + e.getMessage());
            activity.showAlert(SdkCore.sessionListener.getLocalizedString("Error") + " : " + SdkCore.sessionListener.getLocalizedString("Unable to load Kinsa data") );
            // Clearing the shared string makes later `refreshView` calls show the help state
            // instead of retrying the same bad data.
            kinsaData = null;
            kinsaDataText.post(new Runnable() {
                @Override
                public void run() {
                    showHelpState();
                }
            });
        }
    }

    /******************************************************
     **          >>>   CONFIG SETTINGS  <<<
     ******************************************************/

    private String getDeleteAlertButtonText() {
        // Each config getter below follows the same pattern: read a key from the "screen_data"
        // `JSONObject`, and fall back to a localized default when the key is missing or empty,
        // since `optString` returns "" for a missing key.
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String alertButtonText = ((JSONObject)screenData).optString("delete_kinsa_data_alert_button");
            if (!alertButtonText.isEmpty()) {
                return alertButtonText;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Delete Kinsa Data");
    }

    private String getDeleteAlertTitle() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String alertTitle = ((JSONObject)screenData).optString("delete_kinsa_data_alert_title");
            if (!alertTitle.isEmpty()) {
                return alertTitle;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Are you sure?");
    }

    private String getUpdateKinsaDataText() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String text = ((JSONObject)screenData).optString("update_kinsa_data_text");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Retrieve Kinsa data again");
    }


    private String getUpdateAppButtonText() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_button");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Update Kinsa App");
    }

    private String getUpdateAppCancelButtonText() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_cancel_button");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Not Now");
    }

    private String getUpdateAppMessage() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_message");
            if (!text.isEmpty()) {
                return text;
            }
        }
        AppSdk sdk = SdkCore.sessionListener;
        // The fallback message fills %s with the SDK's primary key.
        return sdk.getLocalizedString("Please update the Kinsa app so it's compatible with the %s app",  sdk.getPrimaryKey());
    }

    private String getUpdateAppTitle() {
        Object screenData = screen.data.get("screen_data");
        if (screenData!=null && screenData instanceof JSONObject) {
            String text = ((JSONObject)screenData).optString("update_kinsa_app_alert_title");
            if (!text.isEmpty()) {
                return text;
            }
        }
        return SdkCore.sessionListener.getLocalizedString("Kinsa needs to be updated");
    }

    private void checkKinsaAppVersion() {
        boolean outdated = false;
        try {
            PackageManager manager = activity.getPackageManager();
            // The Kinsa package name comes from a string resource; `getPackageInfo` throws
            // `NameNotFoundException` when that package is not installed.
            String packageName = activity.getResources().getString(StringIds.kinsaPackageName);
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            String versionName = info.versionName;
            String version = "";
            // pull out numbers and '.' from version
            for (int i=0;i<versionName.length();++i) {
                char c = versionName.charAt(i);
                String s = Character.toString(c);
                // Each single character is tested, so only digits and dots are kept; "5.3.1-rc"
                // becomes "5.3.1".
                if (s.matches("^[0-9]|[.]")) {
                    version += c;
                }
            }
            // Any exception above leaves `outdated` false, so a missing app or an unreadable
            // version goes down the launch path rather than the update dialog.
            outdated = SdkUtils.compareVersions("5.4.0", version) > 0;
            TdLog.logInfo(this, "kinsa app version: "+version + ", is outdated: "+outdated);
        } catch (Exception ex) {
            TdLog.logError(this, "error checking kinsa app version " + ex.getMessage());
        }
        if (outdated) {
            showUpdateAppDialog();
        } else {
            // The data-received action is derived from this app's package name with "com."
            // removed; "com.example.app" gives "example.app.intent.action.DATA_RECEIVED", which is
            // sent to the Kinsa app as the "action" extra.
            String scheme = activity.getPackageName().replace("com.","");
            String dataReceivedAction = scheme + ".intent.action.DATA_RECEIVED";

            Intent shareRetrieve = new Intent(activity.getResources().getString(StringIds.kinsaIntentAction));
            shareRetrieve.putExtra("version", "1.0");
            shareRetrieve.putExtra("action", dataReceivedAction);

            try {
                activity.startActivity(shareRetrieve);
                // `waitingForKinsa` is cleared only after `startActivity` succeeds; if no activity
                // handles the intent, only the error alert is shown.
                activity.waitingForKinsa = false;
            } catch (ActivityNotFoundException ex) {
                activity.showAlert(SdkCore.sessionListener.getLocalizedString("Error") + ": " + SdkCore.sessionListener.getLocalizedString("Unable to open Kinsa app"));
            }
        }
    }

    /**
     * `getJSONObject`, `getDouble` and `getString` throw on missing or mistyped values, and that
     * exception propagates to `renderKinsaData`'s catch.
     */
    private void parseEntries(JSONArray entries, ArrayList<KinsaEntry> parsedEntries) throws Exception {
        // iterate through json entries, parse relevant data, store in KinsaEntry's,
        // sort KinsaEntry's via comparable by date/timestamp.
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Converts Celsius to Fahrenheit with one decimal, for example 37.0 * 1.8 + 32 = 98.6
            // gives "98.6". `String.format` uses the default locale, so the decimal separator can
            // differ.
            String temperatureValue = String.format("%.1f", (entry.getDouble("degreesCelsius") * 1.8 + 32.0));
            DateTime timestamp = new DateTime(entry.getString("timestamp"));
            String formattedDate = timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"));
            KinsaEntry kinsaEntry = new KinsaEntry(temperatureValue, timestamp, formattedDate);
            parsedEntries.add(kinsaEntry);
        }
        Collections.sort(parsedEntries);
    }

    /**
     * Each view is null-checked, because a screen may lack any of the four keys.
     */
    private void refreshView() {
        if (kinsaData==null) {
            showHelpState();
        } else {
            if (deleteKinsaDataButton != null) {
                deleteKinsaDataButton.setVisibility(View.VISIBLE);
            }
            if (kinsaDataText != null) {
                renderKinsaData();
            }
            if (kinsaHelpText != null) {
                kinsaHelpText.setVisibility(View.GONE);
            }
            if (getKinsaDataButton != null && getKinsaDataButton instanceof CallToActionView) {
                // The title is captured only once, and only while it is still unsaved, so a repeat
                // refresh does not save the update label as the original title.
                if (savedButtonTitle == null && getKinsaDataButton instanceof FieldWidget
                        && ((FieldWidget)getKinsaDataButton).getField() != null) {
                    savedButtonTitle = ((FieldWidget)getKinsaDataButton).getField().title;
                }
                ((CallToActionView)getKinsaDataButton).setText(getUpdateKinsaDataText());
            }

        }
    }

    private void showHelpState() {
        if (deleteKinsaDataButton != null) {
            deleteKinsaDataButton.setVisibility(View.GONE);
        }
        if (kinsaDataText != null) {
            kinsaDataText.setVisibility(View.GONE);
        }
        if (kinsaHelpText != null) {
            kinsaHelpText.setVisibility(View.VISIBLE);
        }
        if (getKinsaDataButton != null && getKinsaDataButton instanceof CallToActionView) {
            // The original title is restored only if it was captured before the update label
            // replaced it.
            if (savedButtonTitle!=null) {
                ((CallToActionView) getKinsaDataButton).setText(savedButtonTitle);
            }
        }
    }

    /*************************************
    **          >>> DIALOGS  <<<
     *************************************/

    private void showDeleteDialog() {

        ArrayList<Field2> buttons = new ArrayList<>();
        Field2 deleteButton = new Field2();
        deleteButton.title = getDeleteAlertButtonText();

        // The delete button takes the get button's field color when there is one, otherwise the
        // screen's bar color.
        String deleteButtonColor = null;
        if (getKinsaDataButton != null && getKinsaDataButton instanceof FieldWidget) {
            Field2 getKinsaDataButtonField = ((FieldWidget)getKinsaDataButton).getField();
            if (getKinsaDataButtonField != null) {
                deleteButtonColor = getKinsaDataButtonField.color;
            }
        }

        if (deleteButtonColor != null) {
            deleteButton.color = deleteButtonColor;
        } else {
            deleteButton.color = screen.barColor;
        }

        deleteButton.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 field) {
                // Clearing happens in the `onFinished` callback of `setLoading`; it resets only
                // the shared string and then redraws the screen in the help state.
                activity.setLoading(true, new BaseActivity.NotNowListener() {
                    @Override
                    public void onFinished() {
                        kinsaData=null;
                        refreshView();
                    }
                });
            }
        };
        buttons.add(deleteButton);

        // The cancel label is the platform's standard cancel string; the delete button is the only
        // extra button.
        activity.showAlert(getDeleteAlertTitle(), null, null, activity.getResources().getString(android.R.string.cancel), buttons,false, null);
    }

    private void showUpdateAppDialog() {

        ArrayList<Field2> buttons = new ArrayList<>();
        Field2 updateAppButton = new Field2();
        updateAppButton.title = getUpdateAppButtonText();

        // Colors are chosen the same way as in the delete dialog.
        String getButtonColor = null;
        if (getKinsaDataButton != null && getKinsaDataButton instanceof FieldWidget) {
            Field2 getKinsaDataButtonField = ((FieldWidget)getKinsaDataButton).getField();
            if (getKinsaDataButtonField != null) {
                getButtonColor = getKinsaDataButtonField.color;
            }
        }
        if (getButtonColor != null) {
            updateAppButton.color = getButtonColor;
        } else {
            updateAppButton.color = screen.barColor;
        }

        updateAppButton.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 field) {
                activity.setLoading(true, new BaseActivity.NotNowListener() {
                    @Override
                    public void onFinished() {
                        // Opens the store listing for the same package name that the version check
                        // used.
                        SdkUtils.openPlayStore(activity, activity.getResources().getString(StringIds.kinsaPackageName));
                    }
                });
            }
        };
        buttons.add(updateAppButton);

        // Unlike the delete dialog, this alert has a message and a configurable cancel label.
        activity.showAlert(getUpdateAppTitle(), null,getUpdateAppMessage() , getUpdateAppCancelButtonText(), buttons,false, null);
    }

    /*************************************
     **          >>> OVERRIDES  <<<
     *************************************/

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // All four views are read from views after the base binding; any key that is absent leaves
        // its field null, and later code skips it.
        deleteKinsaDataButton = views.get("delete_kinsa_data_button");
        getKinsaDataButton = views.get("get_kinsa_data_button");
        kinsaDataText = views.get("kinsa_data_text");
        kinsaHelpText = views.get("kinsa_help_text");
        // Sets the initial state before the click listeners are attached.
        refreshView();
        if (getKinsaDataButton != null) {
            getKinsaDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getKinsaDataButton!=null && getKinsaDataButton instanceof FieldWidget) {
                        Field2 field = ((FieldWidget)getKinsaDataButton).getField();
                        if (field != null) {
                            // The title is saved again on each click, before the loading indicator
                            // and any relabeling.
                            savedButtonTitle = field.title;
                        }
                    }
                    if (getKinsaDataButton !=null && getKinsaDataButton instanceof CallToActionView) {
                        ((CallToActionView)getKinsaDataButton).showLoading();
                        // The loading indicator is hidden after a fixed 500 ms, whatever the
                        // outcome of the version check.
                        getKinsaDataButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((CallToActionView)getKinsaDataButton).hideLoading();
                            }
                        },500);
                    }
                    // The version check runs on every click and decides between the update dialog
                    // and launching the Kinsa app.
                    checkKinsaAppVersion();
                }
            });
        }
        if (deleteKinsaDataButton != null) {
            deleteKinsaDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-derives the visible state from the shared `kinsaData` each time the screen resumes.
        refreshView();
    }

    @Override
    public void addExtraParams(FlowData data) {
        super.addExtraParams(data);
        // Null or empty data adds no "kinsa_data" value to the submitted form.
        if (kinsaData != null && !kinsaData.isEmpty()) {
            data.values.put("kinsa_data", kinsaData);
        }
    }

    public void clearKinsaData() {
        // Only clears the shared string; the views change at the next `refreshView`, for example
        // on resume.
        kinsaData = null;
    }
}
