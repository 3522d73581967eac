/*
 * Lets the user pick filters on a modal list screen and hands the chosen set back to the screen
 * that opened it. bindScreen seeds the shared selectedFilters map from the screen's
 * "selected_filters" JSON, checks the matching switches and wires the save and reset buttons.
 * parseCells then builds one FilterCell per entry of "filter_data". Saving collects widget values
 * into selectedFilters, populateFilterOptions widens them into lists of option titles, and the
 * result goes to a DataCallback delegate before the screen closes. addExtraParams separately sends
 * every option value found in all rows.
 */
package app.screens;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.FlowData;
import app.cells.FilterCell;
import app.cells.ListRow;
import app.rows.FilterRow;
import app.ui.DataCallback;
import app.ui.FieldWidget;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.SwitchCell;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterScreen extends ResultListScreen {
    /**
     * Held so the anonymous listeners can pass this screen to onResult; inside those listeners,
     * this would refer to the listener itself.
     */
    private final FilterScreen filterScreen = this;
    /**
     * Set only while clickLinkedFilters is clicking linked views, so any call to it that arrives
     * during that loop does nothing.
     */
    private boolean filtersSyncing = false;

    /**
     * Keyed by filter or field name; values start as Strings such as "Y" and may become
     * ArrayList<String> after populateFilterOptions.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();

    private void showResetConfirmation() {
        ArrayList<Field2> options = new ArrayList<>();
        Field2 reset = new Field2();
        reset.title = SdkCore.sessionListener.getLocalizedString("Reset");
        // The Reset option takes the colour of the top screen's bar, falling back to "purple" when
        // that colour is empty or "white".
        reset.color = activity.navigator.getTopScreen().screen.barColor;
        if (reset.color.isEmpty() || reset.color.equals("white"))
            reset.color = "purple";

        reset.clickActionListener = new OnActionListener() {
            @Override
            public void onAction(Field2 field) {
                // The reset runs in onFinished after the loading state is set. onResult gets null
                // instead of the map, and the screen closes even when there is no DataCallback
                // delegate.
                activity.setLoading(true, new BaseActivity.NotNowListener() {
                    @Override
                    public void onFinished() // reset filters
                    {
                        if ( screen.modalDelegate != null && screen.modalDelegate instanceof DataCallback ) {
                            populateFilterOptions();
                            ((DataCallback)screen.modalDelegate).onResult(filterScreen, null);
                        }

                        activity.onBackPressed();
                    }
                });
            }
        };
        options.add(reset);

        // Shows a confirmation with the localized question, the platform Cancel label and the
        // single Reset option.
        activity.showAlert(SdkCore.sessionListener.getLocalizedString("Are you sure?"), null, null, hostActivity.getResources().getString(android.R.string.cancel), options, false, null);
    }

    private void applySelectedFilters() {
        // Cleared first so a filter switched off since the last save does not linger. Only String
        // values other than "N" are kept, so any other type and "N" both count as unselected.
        selectedFilters.clear();
        for(String key : views.keySet())
        {
            if ( views.get(key) instanceof FieldWidget ) {
                FieldWidget widget = (FieldWidget)views.get(key);
                Object value = widget.getFieldValue();
                if ( value != null && value instanceof String && !value.equals("N") )
                    selectedFilters.put(key, value);
            }
        }

        // populateFilterOptions must run before onResult so the delegate receives the widened map;
        // the screen closes whether or not a delegate received it.
        if ( screen.modalDelegate != null && screen.modalDelegate instanceof DataCallback ) {
            populateFilterOptions();
            ((DataCallback)screen.modalDelegate).onResult(filterScreen, selectedFilters);
        }

        activity.onBackPressed();
    }

    // turns single selections into lists and adds the option titles of each named filter
    private void populateFilterOptions() {
        // Rows without raw data, a filter_name or a filter_options array are skipped.
        for(ListRow row : cells)
        {
            if ( row.rawData == null )
                continue;
            String filterName = row.rawData.optString("filter_name");
            if ( filterName.isEmpty() )
                continue;
            JSONArray arr = row.rawData.optJSONArray("filter_options");
            if ( arr == null )
                continue;
            // Only the first list of the parsed pair, the option titles, is used.
            Pair<ArrayList<String>, ArrayList<String>> options = FilterRow.parseOptions(arr, "title");

            // Example with titles [A, B]: a saved "A" becomes [A]; a saved list [A] becomes [A, A,
            // B] because the titles are appended to it; no saved entry becomes [A, B]. Saved
            // values of other types are left as they are.
            if ( options.first.size() > 0 ) {
                if ( selectedFilters.containsKey(filterName) ) {
                    Object value = selectedFilters.get(filterName);
                    if ( value instanceof String ) {
                        ArrayList<String> filterArr = new ArrayList<>();
                        filterArr.add((String)value);
                        selectedFilters.put(filterName, filterArr);
                    }
                    else if ( value instanceof ArrayList ) {
                        ArrayList<String> filterArr = (ArrayList<String>)value;
                        for (String val : options.first)
                            filterArr.add(val);
                        selectedFilters.put(filterName, filterArr);
                    }
                }
                else
                    selectedFilters.put(filterName, options.first);
            }
        }
    }

    @Override
    public void parseCells() {
        // The rows built by the parent are discarded below and rebuilt as FilterCells from
        // listData; if listData is null, they are kept.
        super.parseCells();

        if ( listData == null )
            return;

        cells.clear();

        for (int i = 0; i < listData.length(); i++) {
            JSONObject obj = listData.optJSONObject(i);
            if ( obj == null )
                continue;

            FilterCell cell = new FilterCell("test", "test", obj, this);
            cell.headerTitle = obj.optString("filter_header");

            String filterName = obj.optString("filter_name");
            // A cell gets a preselection only when its entry is already a list, so plain String
            // values loaded in bindScreen do not reach the cells.
            if ( !filterName.isEmpty() && selectedFilters.get(filterName) instanceof ArrayList)
                cell.selectedFilter = (ArrayList<String>)selectedFilters.get(filterName);
            cells.add(cell);
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // If selected_filters cannot be converted, the previous map stays. The key is removed from
        // screen_data so a later bindScreen with the same screen data does not overwrite the
        // current selection.
        Object val = screen.data.get("screen_data");
        if ( val != null && val instanceof JSONObject ) {
            JSONObject obj = (JSONObject)val;
            JSONObject filters = obj.optJSONObject("selected_filters");
            if (filters != null) {
                try {
                    selectedFilters = JsonUtils.toMap(filters);
                } catch (Exception ignored) {   }

                obj.remove("selected_filters");
            }
        }

        // Field padding is changed before super.onScreenData. views is read only after that
        // call.
        for(int i = 0; i < screen.fields.size(); i++)
        {
            Field2 field = screen.fields.get(i);
            // Null entries are skipped, and the padding values apply only to the two heading
            // fields named here.
            if ( field == null )
                continue;
            if(field.name.equals("featuresHeading"))
                field.padding.top = 10f;
            else if(field.name.equals("filterByHeading"))
            {
                field.padding.top = 11f;
                field.padding.bottom = -16f;
            }
        }

        super.bindScreen(screen);

        // mark select filters
        for(String key : views.keySet())
        {
            View widget = views.get(key);
            if ( widget instanceof SwitchCell ) {
                SwitchCell listCell = (SwitchCell)widget;

                Object selection = selectedFilters.get(key);
                if (selection != null && selection instanceof String && selection.equals("Y"))
                {
                    listCell.setChecked(true);
                }
                else
                {
                    listCell.setChecked(false);
                }
            }
        }

        // modify save button
        ViewGroup.LayoutParams params = null;
        View btn = views.get("saveButton");
        // Save replaces the field's click action with applySelectedFilters.
        if ( btn != null && btn instanceof FieldWidget ) {
            FieldWidget widget = (FieldWidget)btn;
            widget.getField().clickActionListener = new OnActionListener() {
                @Override
                public void onAction(Field2 field) {
                    applySelectedFilters();
                }
            };

            params = btn.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)params;
                // Margins scale with the default font size; with a size of 2, the top margin
                // shrinks by 65 and the bottom margin grows by 7.
                lp.topMargin -= Math.round(32.5f * SdkCore.defaultFontSize);
                lp.bottomMargin += Math.round(3.5f * SdkCore.defaultFontSize);
            }
        }

        // modify reset button
        btn = views.get("resetButton");
        if ( btn != null && btn instanceof FieldWidget ) {
            FieldWidget widget = (FieldWidget)btn;
            widget.getField().clickActionListener = new OnActionListener() {
                @Override
                public void onAction(Field2 field) {
                    showResetConfirmation();
                }
            };
        }
    }

    public void clickLinkedFilters(String filterName, TextView view)
    {
        // Runs only when cells exist, the name is non-empty and a view is given, and not while a
        // sync is already in progress. A cell is clicked through its link view under filterName
        // only when it has that link and its value text differs from the clicked view's text, so
        // linked cells follow the clicked one.
        if ( filterRows.size() > 0 && !filtersSyncing && !filterName.isEmpty() && view != null ) {
            filtersSyncing = true;
            for(FilterCell cell : filterRows) {
                if ( cell.filterRowView != null
                        && cell.filterRowView.linkViews.containsKey(filterName)
                        && cell.filterRowView.valueView != null
                        && !cell.filterRowView.valueView.getText().toString().equals(view.getText().toString()) )
                    cell.filterRowView.linkViews.get(filterName).callOnClick();
            }
            filtersSyncing = false;
        }
    }

    @Override
    public void addExtraParams(FlowData flowData) {
        super.addExtraParams(flowData);

        // Option values from every row are flattened into one list under "filter_options", whether
        // or not they are selected.
        ArrayList<String> filterOptions = new ArrayList<>();

        for(ListRow row : cells)
        {
            if ( row.rawData == null )
                continue;
            JSONArray arr = row.rawData.optJSONArray("filter_options");
            if ( arr == null )
                continue;
            Pair<ArrayList<String>, ArrayList<String>> options = FilterRow.parseOptions(arr, "value");
            filterOptions.addAll(options.first);
        }

        flowData.values.put("filter_options", filterOptions);
    }

    @Override
    public JSONArray getScreenList() {
        // Returns null when screen_data is missing, is not a JSON object or has no filter_data
        // array.
        Object val = screen.data.get("screen_data");
        if ( val != null && val instanceof JSONObject)
            return ((JSONObject)val).optJSONArray("filter_data");
        return null;
    }
}
