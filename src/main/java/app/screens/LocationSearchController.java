/*
 * Runs an autocomplete location field whose option list always starts with a synthetic "Current
 * Location" entry. Choosing that entry, or any app event while the field is empty, requests the
 * device location. A received fix is reverse-geocoded on a background thread. Its first address's
 * country code, or its admin area, is matched against the field's search_data on the handler
 * thread. A match is shown with a decorated current_location suffix, which buildFormData strips
 * again. SdkCore.trackingEnabled is turned off while geocoding and back on in the handled
 * outcomes.
 */
package app.screens;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import app.api.FlowData;
import app.base.AutocompleteFieldFragment;
import app.base.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.res.DrawableIds;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;
import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationSearchController extends AutocompleteFieldFragment {

    /**
     * These are kept as fields so the same instances go to locationHelper and to the handler.
     */
    private Runnable clearLocationAction = this::clearCurrentLocationInput;
    private Runnable closeSearchAction = this::hideSearchPanel;

    private void applyIconSize(View view) {

        // Only a FormFieldView2 gets the icon. Its size is 11.5 times the default font size,
        // rounded, so a size of 16 gives 184.
        if (!(view instanceof FormFieldView2))
            return;

        ((FormFieldView2) view).setLeftIconImage(DrawableIds.LOCATION, Math.round(SdkCore.defaultFontSize * 11.5f), 0);
    }

    private void filterLocationOptions(String query, ArrayList<JSONObject> searchData) {
        // The query may carry the " current_location" suffix added by setDecoratedValue; the
        // suffix is stripped before matching.
        String suffix = " " + SdkCore.sessionListener.getLocalizedString("current_location");
        String clean = query.replace(suffix, "");
        // When the query is the Current Location entry itself, or location is disabled, the filter
        // becomes empty and every option matches.
        if (clean.equals(SdkCore.sessionListener.getLocalizedString("Current Location")) || !activity.locationEnabled)
            clean = "";
        JSONObject currentLoc = new JSONObject();
        try {
            currentLoc.put("text", SdkCore.sessionListener.getLocalizedString("Current Location"));
            currentLoc.put("value", SdkCore.sessionListener.getLocalizedString("Current Location"));
            // The synthetic entry goes in at index 0. selectOption treats index 0 as the
            // current-location request, so that position must hold.
            items.add(0, currentLoc);
        } catch (Exception ignored) {
        }

        for (JSONObject item : searchData) {
            // The match is a case-insensitive substring match using the English locale.
            if (item.optString("text").toLowerCase(Locale.ENGLISH).contains(clean.toLowerCase(Locale.ENGLISH)))
                items.add(item);
        }


        // When only the synthetic entry is present, there is nothing to deduplicate.
        if (!(items.size() > 1))
            return;

        // drop other "Current Location" entries after the first one
        for (int i = 1; i < items.size(); i++) {
            JSONObject item = items.get(i);
            String text = item.optString("text");
            // Stepping i back after a removal keeps the next item from being skipped. For example,
            // [CL, CL, CL] ends as [CL].
            if (text.equals(SdkCore.sessionListener.getLocalizedString("Current Location")))
                items.remove(i--);
        }
    }

    /**
     * The value is set in bold and the appended space and suffix in light italics. The spans split
     * at loc, the value's length.
     */
    private void setDecoratedValue(FormFieldView2 fieldView, String value) {
        SpannableStringBuilder sb = new SpannableStringBuilder(value);
        int loc = sb.length();
        sb.append(" ");
        sb.append(SdkCore.sessionListener.getLocalizedString("current_location"));

        sb.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), 0, loc, 0);
        sb.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inLight().inItalics().getTypeface()), loc, sb.length(), 0);
        // The controller's own search field is updated through replaceDecoratedText, and any other
        // view, such as a state field, through setDecoratedText.
        if (fieldView == field)
            replaceDecoratedText(sb);
        else
            fieldView.setDecoratedText(sb);
    }

    /**
     * Returns null for a null view or when search_data is not a JSONArray.
     */
    private JSONArray getSearchData(FormFieldView2 fieldView) {
        if (fieldView == null)
            return null;

        Object data;
        data = SdkUtils.getFieldDataValue(fieldView.getField(), "search_data");
        return data instanceof JSONArray ? (JSONArray) data : null;
    }

    private void clearCurrentLocationInput() {
        TdLog.logInfo(this, " running clearCurrentLocationInputAction ");
        // Entries equal to "Current Location" after index 0 are removed, keeping the synthetic
        // first entry. The text, value and close button are then reset.
        if (items.size() > 1) {
            for (int i = 1; i < items.size(); i++) {
                JSONObject item = items.get(i);
                String text = item.optString("text");
                if (text.equals(SdkCore.sessionListener.getLocalizedString("Current Location")))
                    items.remove(i);
            }
        }
        setFieldText("");
        field.clearValue();
        field.getCloseButton().setVisibility(View.GONE);
    }

    private void hideSearchPanel() {
        field.dismissDropdown();
        field.getCloseButton().setVisibility(View.GONE);
    }

    private void styleSearchField(Field2 field) {
        applyIconSize(field.view);
    }

    private void requestCurrentLocation(BaseScreen baseScreen) {
       // The field shows "Current Location" while the location request runs. The two runnables let
       // the helper reset or close the field.
       setFieldText(SdkCore.sessionListener.getLocalizedString("Current Location"));
       activity.locationHelper.requestLocation(baseScreen, clearLocationAction, closeSearchAction, null);
    }

    private void resolveLocationToOption(final Location location) {
        field.leftIcon.setAdjustViewBounds(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tracking stays off until one of the branches below, or the end of resolveOption,
                // turns it back on.
                SdkCore.trackingEnabled = false;
                // Geocoding runs only when the field is empty or still shows Current Location.
                // Otherwise the field is reset.
                if (isLocationQueryEmpty()) {
                    Geocoder gcd = new Geocoder(activity);
                    if (Geocoder.isPresent()) {
                        TdLog.logInfo(this, " Geocoder is present");
                        try {
                            // A blocking lookup of up to 10 addresses, which is why it runs on its
                            // own thread. Only the first address is used.
                            final List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                            TdLog.logInfo(this, " Geocoder returned " + addresses + " addresses");
                            final JSONArray searchData = getSearchData(field);
                            if (addresses == null || addresses.size() == 0 || searchData == null) {
                                SdkCore.trackingEnabled = true;
                                return;
                            }
                            final String stateOfResidence = addresses.get(0).getAdminArea();
                            TdLog.logInfo(this, " Geocoder, resolved state: " + stateOfResidence);

                            // Matching and view updates are posted to the activity handler,
                            // because resolveOption changes views.
                            activity.getHandler().post(() -> resolveOption(addresses, searchData, stateOfResidence));

                        } catch (IOException e) {
                            TdLog.logError(this, " CurrentLocationGeocoder error: " + e.getMessage());
                            SdkCore.trackingEnabled = true;
                            //reset search field
                            activity.getHandler().post(clearLocationAction);
                        }
                    } else {
                        SdkCore.trackingEnabled = true;
                        //reset search field
                        activity.getHandler().post(clearLocationAction);
                    }

                } else {
                    SdkCore.trackingEnabled = true;
                    //reset search field
                    activity.getHandler().post(clearLocationAction);
                }
            }

            private void resolveOption(List<Address> addresses, JSONArray searchData, String stateOfResidence) {
                String optionText = "";
                String optionValue = "";
                // A country field matches an option whose value equals the country code, ignoring
                // case. As a special case, code "US" also matches the value "USA".
                boolean isCountryField = field.getField().name.equals("country_cd");
                if (isCountryField) {
                    String countryName = addresses.get(0).getCountryName();
                    String countryCode = addresses.get(0).getCountryCode();
                    TdLog.logInfo(this, " Geocoder, resolved country: " + countryName);
                    outerloop:
                    for (int i = 0; i < searchData.length(); i++) {
                        JSONObject option = searchData.optJSONObject(i);
                        if (option == null)
                            continue;
                        String text = option.optString("text");
                        String value = option.optString("value");
                        if (countryCode != null && !value.isEmpty() && (countryCode.equalsIgnoreCase(value) || (countryCode.equalsIgnoreCase("US") && (value.equalsIgnoreCase("USA"))))) {
                            TdLog.logInfo(this, " Geocoder, found matching country: " + text + " - " + value);
                            optionText = text;
                            optionValue = value;
                            break outerloop;
                        }
                    }
                } else if (field.getField().name.equals("state") || (field.getField().name.equals("province"))) {

                    for (int i = 0; i < searchData.length(); i++) {
                        JSONObject option = searchData.optJSONObject(i);
                        if (option == null)
                            continue;
                        String text = option.optString("text");
                        if (stateOfResidence != null && !text.isEmpty() && stateOfResidence.equalsIgnoreCase(text)) {
                            String value = option.optString("value");
                            TdLog.logInfo(this, " Geocoder, found matching state/province: " + text + " - " + value);
                            optionText = text;
                            optionValue = value;
                            break;
                        }
                    }
                }

                // we are not resetting the search field we just leave the current location text there
                if (!optionText.isEmpty()) {
                    // do we need to call onValueChanged?
                    boolean updateValue = !optionValue.equals(field.getFieldValue());
                    setDecoratedValue(field, optionText);
                    if (updateValue)
                        onFieldValueChanged(getScreenName(), field.getField());

                    // After a country match, the first view found whose key contains "state" is
                    // also filled by admin area. That sets only the decorated text and does not
                    // call onFieldValueChanged.
                    if (isCountryField) {
                        FormFieldView2 stateField = null;
                        for (String viewKey : views.keySet()) {
                            if (!viewKey.contains("state"))
                                continue;
                            View view = views.get(viewKey);
                            if (!(view instanceof FormFieldView2))
                                continue;
                            stateField = (FormFieldView2) view;
                            break;
                        }
                        if (stateField != null) {
                            final JSONArray stateData = getSearchData(stateField);
                            if (stateData != null) {
                                stateLoop:
                                for (int i = 0; i < stateData.length(); i++) {
                                    JSONObject option = stateData.optJSONObject(i);
                                    if (option == null)
                                        continue;
                                    String text = option.optString("text");
                                    //we can't use match that was used when resolving location to option
                                    // because in that case we are looking for country
                                    // therefore we need another location match - by state of residence
                                    if (stateOfResidence != null && !text.isEmpty() && stateOfResidence.equalsIgnoreCase(text)) {
                                        TdLog.logInfo(this, " Geocoder, found matching state/province for state field: " + optionText + " - " + optionValue);
                                        setDecoratedValue(stateField, stateOfResidence);
                                        break stateLoop;
                                    }
                                }
                            }
                        }
                    }

                }

                // This runs whether or not a match was found: it hides the close button and
                // progress and turns tracking back on.
                field.getCloseButton().setVisibility(View.GONE);
                //finish loading
                field.hideProgress();
                SdkCore.trackingEnabled = true;
            }
        }, "td__ConsultSearchViewController_runCurrentLocationGeocoder").start();
    }

    // validation
    private boolean isLocationQueryEmpty() {
        // True when nothing has been entered, or when the text still contains "Current Location".
        // The comparison is in lower case under the default locale.
        String clean = field.editText.getText().toString().toLowerCase();
        String current = SdkCore.sessionListener.getLocalizedString("Current Location").toLowerCase();
        return (field.currentText.isEmpty() || clean.contains(current));
    }

    private boolean isValidLocationOption(FormFieldView2 field) throws JSONException {

        // The options come from this.field, while the text comes from the parameter. A missing
        // "text" key or a non-object entry throws JSONException, which the caller treats as
        // invalid.
        JSONArray dataSet = getSearchData(this.field);
        boolean isValid = false;
        String text = field.currentText;

        for (int i = 0; dataSet != null && i < dataSet.length(); i++) {
            JSONObject temp = dataSet.getJSONObject(i);
            String tempText = temp.getString("text");
            // The typed text must equal an option's text, ignoring case; a partial match is not
            // enough.
            if (tempText.equalsIgnoreCase(text)) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }


    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);
        // The icon is applied to the main search field once binding has finished.
        applyIconSize(field);
    }

    @Override
    public void onFieldsAdded(List<Field2> fields) {
        super.onFieldsAdded(fields);
        for (Field2 field : fields) {
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormFieldView2) {
                // Styling is posted to run later on the handler thread rather than during the add.
                activity.getHandler().post(() -> styleSearchField(field));
            }
        }
    }

    @Override
    public void onFieldAction(Action action, Field2 field) {

        // An empty value, or the Current Location entry, only runs validateForm and alerts on an
        // error; super.onFieldAction is not reached in that branch. Any other value must match an
        // option's text, or the "%s field is invalid" alert is shown with the field title.
        if (field != null && (this.field.getFieldValue() == null || this.field.getFieldValue().isEmpty() || this.field.getFieldValue().equals(SdkCore.sessionListener.getLocalizedString("Current Location")))) {
            String error = validateForm(field);
            if (error != null) activity.showAlert(error);
        } else {
            boolean isValidOption = false;
            try {
                // On a JSON error isValidOption stays false, so the invalid-field alert is shown.
                isValidOption = isValidLocationOption(this.field);
            } catch (JSONException ignored) {
            }

            if (isValidOption) {
                super.onFieldAction(action, field);
            } else {
                String text = this.field.getField().title;
                String localizedText = SdkCore.sessionListener.getLocalizedString("%s field is invalid", text);
                activity.showAlert(localizedText);
            }
        }
    }

    @Override
    public void onLocationDenied() {
        super.onLocationDenied();
        TdLog.logError(this, " location permissions DENIED");
        // A denied permission resets the search field.
        clearLocationAction.run();
    }

    @Override
    public void onFieldBound(Field2 field) {
        if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormFieldView2) {

            FormFieldView2 fieldView = (FormFieldView2) field.view;
            // A saved value is restored by finding the option whose value equals it and showing
            // that option's text. Search fields skip the base onFieldBound.
            Object value = getSavedValue(field.name, screen.name);

            JSONArray data = getSearchData(fieldView);
            if (value instanceof String && data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null)
                        continue;
                    String str = item.optString("value");
                    if (str.isEmpty() || !str.equals(value))
                        continue;
                    setFieldText(item.optString("text"));
                    break;
                }
            }
        } else
            super.onFieldBound(field);
    }

    @Override
    public void onLocationGranted() {
        TdLog.logInfo(this, " location permission granted");
        // Once permission is granted, the location is requested again with this controller as the
        // target.
        activity.locationHelper.requestLocation(this, clearLocationAction, closeSearchAction, null);
    }

    @Override
    public void onLocationUpdated(Location location) {
        super.onLocationUpdated(location);
        TdLog.logInfo(this, " onLocationReceived: " + location);
        // The dropdown and close button are hidden before the background geocoding starts.
        field.dismissDropdown();
        field.getCloseButton().setVisibility(View.GONE);
        resolveLocationToOption(location);

    }

    @Override
    public FlowData buildFormData() {
        FlowData formData = super.buildFormData();
        // For search fields, the " current_location" suffix is stripped from values in
        // this.flowData. The values in formData are not changed here.
        for (String viewKey : views.keySet()) {
            View view = views.get(viewKey);
            if (!(view instanceof FormFieldView2))
                continue;
            FormFieldView2 fieldView = (FormFieldView2) view;
            if (!(fieldView.field.params.contains("TDFieldOptionSearch")))
                continue;
            Object value = this.flowData.values.get(fieldView.field.name);
            if (value instanceof String)
                this.flowData.values.put(fieldView.field.name, ((String) value).replace(" " + SdkCore.sessionListener.getLocalizedString("current_location"), ""));
        }
        return formData;
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> params)
    {
        super.onAppEvent(event, params);
        // Any app event with an empty field checks location readiness and then requests the
        // current location.
        boolean fieldHasValue = field.getFieldValue() != null && !field.getFieldValue().isEmpty();
        TdLog.logInfo(this, " onStart, searchFieldValueExists: " + fieldHasValue);
        if (!fieldHasValue) {
            activity.locationHelper.checkLocationReadiness(() -> requestCurrentLocation(this), null);
        }
    }

    @Override
    public String getOptionText(int index)
    { return items.get(index).optString("text"); }

    @Override
    public void selectOption(int index)
    {
        // Index 0 is the synthetic Current Location entry and starts the location helper. Other
        // rows build selectedJson from the field name and the option's value, so an option with
        // text "Ontario" and value "ON" on field "province" gives {"province": "ON"} and shows
        // "Ontario".
        if(index == 0)
            activity.locationHelper.start(clearLocationAction, this);
        else {
            HashMap<String, Object> map = new HashMap<>();
            map.put(field.getField().name, items.get(index).optString("value"));
            selectedJson = new JSONObject(map);
            setFieldText(items.get(index).optString("text"));
        }
        ensureFocus();
        // Passing an empty filter rebuilds the full option list for the next time it opens.
        onFilterChanged("");
        hideList();
    }

    @Override
    public void onFilterChanged(String text)
    {
        // items is cleared before filterLocationOptions adds to it, so entries do not build up
        // across filter changes.
        items.clear();
        ArrayList<JSONObject> searchData = new ArrayList<>();
        JSONArray data = getSearchData(field);
        if(data != null)
            for(int i = 0; i < data.length(); i++)
                searchData.add(data.optJSONObject(i));
        filterLocationOptions(text, searchData);
        // The adapter is notified after the list is rebuilt so the dropdown shows the new items.
        adapter.notifyDataSetChanged();
        super.onFilterChanged(text);
    }

}
