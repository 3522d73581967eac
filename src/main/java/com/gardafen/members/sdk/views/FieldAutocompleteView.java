/*
 * Turns a form field into a text box with a suggestion dropdown whose options come from the
 * "screen_data" JSON of the owning screen. When the text exactly matches a label, the field's
 * value is that label's mapped value. The constructor loads the label list, builds a
 * SuggestionAdapter whose filter narrows it by the typed text, and pulls the framework's popup
 * window out by reflection. A hidden anchor view sits beside the field while it is attached; with
 * showDropDown and dismissDropDown it steers screen-reader focus into the open list and restores
 * the saved next-focus target when the list closes. Spoken announcements use
 * SdkCore.sessionListener localized strings.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.base.BaseScreen;
import app.res.LayoutIds;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class FieldAutocompleteView extends AutoCompleteTextView implements FieldWidget {
    BaseActivity host;
    BaseScreen formController;
    Field2 fieldModel;
    FormFieldView2 fieldCallback;
    /**
     * Maps each option label to its "value" string; loadOptions fills it, so it stays null until
     * options are loaded, and a repeated label keeps only its first value.
     */
    HashMap<String, String> valueByLabel;
    /**
     * Next-focus target captured on the first refreshFilter call and restored by dismissDropDown;
     * -1 matches View.NO_ID, so restoring it before any capture clears the forward and down
     * targets.
     */
    int savedNextFocusId = -1;
    Filter filter;
    /**
     * The PopupWindow inside the framework's ListPopupWindow, read by reflection; it is null when
     * either private field cannot be read, and every use checks for that.
     */
    private final PopupWindow popup;
    /**
     * A 1x1 view added to the parent on attach and removed on detach; it is visible only while the
     * dropdown is shown.
     */
    private View anchorView;
    /**
     * Row view most recently built for list position 0, used as the focus target for Tab and
     * accessibility actions.
     */
    private View firstItemView;
    /**
     * Guards the "Dropdown Open" announcement so repeated showDropDown calls speak it once until
     * dismissDropDown clears the flag.
     */
    private boolean dropdownOpen;
    public DeactivatedListener deactivatedListener;
    public ActivatedListener activatedListener;

    @Override
    public int getBottomMargin() {
        return fieldModel.topMargin;
    }

    @Override
    public void clearValue() {

    }

    @Override
    public void refreshLayout() {

    }

    @Override
    public Field2 getField() {
        return fieldModel;
    }

    @Override
    public Object getFieldValue() {
        // Returns the mapped value only on an exact, case-sensitive label match: with option
        // {"text":"Red","value":"R"}, typing "Red" gives "R", while "red" gives the Editable text
        // itself.
        if (valueByLabel != null && valueByLabel.size() > 0 && valueByLabel.containsKey(getText().toString())) {
            return valueByLabel.get(getText().toString());
        } else {
            return getText();
        }
    }

    @Override
    public void setFieldValue(Object newValue) {

    }

    private class SuggestionAdapter extends ArrayAdapter<String> {
        /**
         * visibleItems is what the list shows; sourceItems is the full option list the filter
         * searches.
         */
        List<String> visibleItems;
        List<String> sourceItems;

        public SuggestionAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            // copy all the objects into the visible list
            visibleItems = new ArrayList<>(objects);
            sourceItems = objects;
        }

        @Override
        public String getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public int getCount() {
            // A filter run below the threshold publishes null values, and this null check turns
            // that into an empty list.
            return visibleItems == null ? 0 : visibleItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matches against the view's current text, not the constraint argument,
                    // lower-cased and anywhere in the label, so "an" finds "Banana".
                    String filterPattern = getText().toString().toLowerCase();
                    FilterResults results = new FilterResults();
                    ArrayList<String> matchingItems = new ArrayList<>();
                    List<String> allUnAnnotatedItems = new ArrayList<>();
                    // Below getThreshold characters nothing is added and results.values stays
                    // null; with threshold 3, typing "ba" hides every row.
                    if (filterPattern.length() >= getThreshold()) {

                        // keep items containing the typed text, skipping case-insensitive duplicates
                        for (String val : sourceItems) {
                            // Duplicates are compared lower-cased and trimmed, so of the sources
                            // "Red" and "red " only "Red", the first in source order, is kept.
                            if (val.toLowerCase().contains(filterPattern) && !allUnAnnotatedItems.contains(val.toLowerCase().trim())) {
                                matchingItems.add(val);
                                allUnAnnotatedItems.add(val.toLowerCase().trim());
                            }
                        }
                        results.count = matchingItems.size();
                        results.values = matchingItems;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the visible list wholesale; notifyDataSetChanged then makes the
                    // dropdown rebuild its rows from it.
                    visibleItems = (ArrayList) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // Remembering row 0 lets showDropDown and onKeyPreIme hand focus to the first option;
            // the reference changes whenever the list rebuilds that row.
            if (position == 0) {
                firstItemView = itemView;
            }
            return itemView;
        }
    }

    /**
     * This method gives an alert to the user about their current location
     * (on which field they are, what the current value is, and what are the next steps)
     *
     * @param eventType The type of accessibility event fired
     */
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (!SdkCore.isScreenReaderEnabled()) {
            return;
        }

        // Builds "Current value: <text>. ", or the localized "Blank." form for empty text, and
        // appends it to both announcements below.
        String prefix = SdkCore.sessionListener.getLocalizedString("Current value:");
        String blankPrefix = prefix + " " + SdkCore.sessionListener.getLocalizedString("Blank.") + " ";

        String currentValue = blankPrefix;

        if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
            currentValue = prefix + " " + getText().toString() + ". ";
        }

        // Accessibility focus speaks the title when set, then the field type and "Double tap to
        // activate."; input focus ends with the editing hint instead; other event types announce
        // nothing.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                && SdkCore.isScreenReaderEnabled()
                && !SdkCore.isReady
        ) {
            if (fieldModel != null && fieldModel.title != null) {
                announceForAccessibility(fieldModel.title + ". " + SdkCore.sessionListener.getLocalizedString("Autocomplete.") + " " + currentValue + SdkCore.sessionListener.getLocalizedString("Double tap to activate."));
            } else {
                announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Autocomplete.") + " " + currentValue + SdkCore.sessionListener.getLocalizedString("Double tap to activate."));
            }
        } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Autocomplete.") + " " + currentValue + SdkCore.sessionListener.getLocalizedString("Editing. Type to filter by text."));
        }
    }

    public FieldAutocompleteView(BaseActivity hostActivity, BaseScreen activity, Field2 field, FormFieldView2 controller) {
        super(hostActivity);
        this.host = hostActivity;
        this.formController = activity;
        this.fieldModel = field;
        this.fieldCallback = controller;
        // Registers this view on the model, which the delayed selection announcement later uses to
        // reach it.
        field.view = this;

        // A locked field gets no IME action, and onTouchEvent also ignores its touches.
        if (field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // style cursor color
        Screen screen = field.screen;
        if (screen != null) {
            ColorHelper.setCursorColor(this, screen.barColor);
        } else {
            ColorHelper.setCursorColor(this, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        // estilo texto interno
        setTextColor(Color.BLACK);
        FontStyle.setFont(this, FontStyles.fieldBodyFont());

        // The threshold comes from an action of type "threshold", so value "2" starts filtering at
        // two characters; a non-numeric or missing value falls back to 3.
        if (field.action != null && field.action.type.equals("threshold") && !field.action.value.isEmpty()) {
            try {
                setThreshold(Integer.parseInt(field.action.value));
            } catch (NumberFormatException e) {
                setThreshold(3);
            }
        } else {
            setThreshold(3);
        }
        try {
            // Only the first object of "screen_data" is read; when it lacks this field's name, no
            // adapter is set and filter stays null, so refreshFilter does nothing.
            JSONArray queryDataArray = (JSONArray) activity.screen.data.get("screen_data");
            JSONObject queryDataObject = (JSONObject) queryDataArray.get(0);
            if (queryDataObject.has(field.name)) {
                ArrayList<String> options = loadOptions(field.params.contains("TDFieldOptionSortAlphabetically"));
                fieldCallback.setAutocompleteFieldData(options);
                SuggestionAdapter adapter = new SuggestionAdapter(hostActivity, LayoutIds.suggestionItem, options);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
                filter = adapter.getFilter();
                // Running the filter once here sets the visible list to the matches for the
                // current text before the user types.
                filter.filter(getText(), FieldAutocompleteView.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                announceSelection();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                announceSelection();
            }

            void announceSelection() {
                if (SdkCore.isScreenReaderEnabled()) {
                    // Waits 500 ms, then re-announces through TYPE_VIEW_FOCUSED, which reads the
                    // text as it is at that later moment.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });


        // fix popup focus
        ListPopupWindow listPopupWindow = (ListPopupWindow) getPrivateField(AutoCompleteTextView.class, this, "mPopup");
        // The lookup is a chain: a null ListPopupWindow makes getPrivateField return null for the
        // inner field, which leaves popup null.
        popup = (PopupWindow) getPrivateField(ListPopupWindow.class, listPopupWindow, "mPopup");
        if (popup != null) {
            // Each dismissal makes the popup non-focusable again, undoing what the anchor's
            // accessibility action set.
            popup.setOnDismissListener(this::disablePopupFocus);
        }
    }

    /** Reads a private field of the framework class cls; null when it cannot be read. */
    private static Object getPrivateField(Class<?> cls, Object owner, String name) {
        if (owner == null)
            return null;
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs from onAttachedToWindow, once the parent is known; with a parent that is not a
     * ViewGroup no anchor is made and anchorView stays null.
     */
    private void attachAnchorView() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            anchorView = createAnchorView();
            ((ViewGroup) parent).addView(anchorView);
            ViewCompat.setAccessibilityDelegate(anchorView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // Reporting this field as the node's parent ties the anchor to the field in
                    // the accessibility tree.
                    info.setParent(FieldAutocompleteView.this);
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    // focus the popup
                    if (popup != null) {
                        // Making the popup focusable before forwarding the action lets the first
                        // row take accessibility focus, and sendAccessibilityEventUnchecked then
                        // does not dismiss the dropdown when the field loses focus.
                        popup.setFocusable(true);
                        popup.update();
                    }
                    // focus the first option
                    if (firstItemView != null) {
                        // Whatever the action, the first row's result is returned; only when no
                        // row is recorded does the anchor handle the action itself.
                        return firstItemView.performAccessibilityAction(action, args);
                    }
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        }
    }

    private View createAnchorView() {
        View anchorView = new View(getContext());
        // Starts GONE but focusable; showDropDown turns it VISIBLE so it can be reached while the
        // list is open.
        anchorView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        anchorView.setFocusable(true);
        anchorView.setVisibility(GONE);
        anchorView.setBackgroundColor(Color.TRANSPARENT);
        anchorView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        return anchorView;
    }

    private void disablePopupFocus() {
        // disable popup focus
        popup.setFocusable(false);
    }

    /**
     * Points down, right, forward and, from API 26, keyboard-cluster navigation at one id, so
     * every direction leaves the field for the same view.
     */
    private void setNextFocus(int viewFocusId) {
        setNextFocusDownId(viewFocusId);
        setNextFocusRightId(viewFocusId);
        setNextFocusForwardId(viewFocusId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setNextClusterForwardId(viewFocusId);
        }
    }

    @Override
    public void dismissDropDown() {
        // The closing announcement is made on the popup's content view, and only when both the
        // popup and its content exist.
        if (popup != null) {
            View contentView = popup.getContentView();
            if (contentView != null) {
                contentView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Dropdown Closed"));
            }
        }

        if (anchorView != null) {
            anchorView.setVisibility(GONE);
        }

        super.dismissDropDown();
        dropdownOpen = false;
        // Restores the target saved by refreshFilter, which showDropDown had replaced with the
        // first row's id.
        setNextFocus(savedNextFocusId);
    }

    // announce the opened dropdown and route focus to its first option
    @Override
    public void showDropDown() {
        // super runs first so the popup is already open when its content view is queried.
        super.showDropDown();

        if (popup != null) {
            View contentView = popup.getContentView();
            if (contentView != null && !dropdownOpen) {
                dropdownOpen = true;
                contentView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Dropdown Open"));
            }
        }

        // Forward and down focus then move from the field into the first row; with no row recorded
        // yet, the earlier target is kept.
        if (firstItemView != null) {
            setNextFocus(firstItemView.getId());
        }

        if (anchorView != null) {
            anchorView.setVisibility(VISIBLE);
        }
    }

    public void refreshFilter() {
        if (this.filter != null) {
            this.filter.filter(getText(), this);
        }
        // The capture happens only once, so targets set later by showDropDown are not saved as the
        // one to restore.
        if (savedNextFocusId == -1) {
            // first time this is filtered, we need to store the view that comes next
            savedNextFocusId = getNextFocusForwardId();
        }
    }

    public boolean isValidOption() {
        if (valueByLabel == null || valueByLabel.keySet().size() < 1) {
            // autocomplete is not autocompleting, anything goes!
            return true;
        } else {
            // The text must equal a label exactly; with labels "Red" and "Blue", both "red" and
            // "Re" are invalid.
            return valueByLabel.containsKey(getText().toString());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // While the list is open, Tab moves focus to the first row on key up; key down is passed
        // on untouched, and the form controller never sees Tab in this state.
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB && firstItemView != null && this.isPopupShowing()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                firstItemView.requestFocus();
            }
        } else {
            // Otherwise the form controller gets the key first, and a key it consumes stops here.
            if (formController != null && formController.onKeyEvent(fieldCallback, event)) {
                return true;
            }
            // Back on release deactivates the field, tells the listener and marks the host's
            // keyboard as hidden, then still goes to default dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                setActivated(false);
                if (deactivatedListener != null) {
                    deactivatedListener.onDeactivated();
                }
                host.keyboardVisible = false;
            }
        }
        // Sends the event through the view's dispatchKeyEvent and returns whether it was handled.
        return super.dispatchKeyEvent(event);
    }

    public ArrayList<String> loadOptions(boolean alphabetical) {
        ArrayList<String> items = new ArrayList<>();
        try {
            JSONArray queryDataArray = (JSONArray) formController.screen.data.get("screen_data");
            JSONObject queryDataObject = (JSONObject) queryDataArray.get(0);
            // Each entry needs "text" and "value"; a missing key or field name throws
            // JSONException, and the labels gathered so far are still returned and passed to the
            // callback.
            JSONArray queryData = queryDataObject.getJSONArray(this.fieldModel.name);
            valueByLabel = new HashMap<>();
            for (int i = 0; i < queryData.length(); i++) {
                JSONObject option = queryData.getJSONObject(i);
                String label = option.getString("text");
                // Duplicates are removed by exact text here, so "Red" and "red" both survive and
                // the filter's case-insensitive check hides one of them later.
                if (!items.contains(label)) {
                    items.add(label);
                    valueByLabel.put(label, option.getString("value"));
                }
            }
            if (alphabetical) {
                // Sorting is case-insensitive and reorders only the list; the label-to-value map
                // is unaffected.
                Collections.sort(items, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fieldCallback.setAutocompleteFieldData(items);
        return items;
    }

    public void notifyFieldUpdate() {
        fieldCallback.refreshLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        // While the dropdown is showing, the base class is told the window still has focus, so
        // focus moving into the popup window is not handled as the field losing it.
        super.onWindowFocusChanged(focus || isPopupShowing());
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            // Only the Next action notifies the form controller; every action code then goes to
            // the default handling.
            formController.onViewEvent(fieldCallback);
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super leaves a locked field unresponsive to touch.
        if (fieldModel.params.contains("TDFieldOptionLocked")) {
            return false;
        }
        // The activated callback fires only when the field already had focus before this touch.
        if (this.activatedListener != null && this.isFocused()) {
            activatedListener.onActivated();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachAnchorView();
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(anchorView);
            anchorView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // Losing accessibility focus closes the list unless the anchor made the popup focusable,
        // which means focus moved into the list.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
            // if the popup is not focusable, dismiss the dropdown
            if (popup != null && !popup.isFocusable()) {
                dismissDropDown();
            }
        }
        super.sendAccessibilityEventUnchecked(event);
    }

    public void setOnActivatedListener(ActivatedListener activatedListener) {
        this.activatedListener = activatedListener;
    }

    public void setOnDeactivatedListener(DeactivatedListener deactivatedListener) {
        this.deactivatedListener = deactivatedListener;
    }

    public interface ActivatedListener {
        void onActivated();
    }

    public interface DeactivatedListener {
        void onDeactivated();
    }
}
