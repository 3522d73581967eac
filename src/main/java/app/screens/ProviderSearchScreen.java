/*
 * Searches and orders a list of providers held as JSON. Each applyFilters pass wraps every list
 * item in a fresh rank counter and keeps items whose searchable term contains the typed text. It
 * raises ranks for each selected filter an item matches, orders by rank, then rebuilds listData
 * and reloads the cells. The selected filters come from preselected screen data at bind time or
 * from the filter screen's result. They are mirrored into the filters link's action data and into
 * a styled summary line under the search field. Every edit of the search text reruns the whole
 * pass.
 */
package app.screens;

import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.ui.CustomTypefaceSpan;
import app.ui.DataCallback;
import app.ui.FieldWidget;
import app.ui.FontStyles;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderSearchScreen extends BhProviderListScreen implements DataCallback {

    /**
     * Per-filter display hints (text, singular, plural) from screen data, read by
     * updateFilterSummary; null when absent.
     */
    private JSONObject filterDisplayData;

    /**
     * Pairs a provider object with a match score. Entries are created anew on each applyFilters
     * pass, so ranks never carry over between passes.
     */
    private class ProviderEntry {
        private JSONObject data;
        private int rank;

        ProviderEntry(JSONObject data) {
            this.rank = 0;
            this.data = data;
        }

        JSONObject getData() {
            return this.data;
        }

        int getRank() {
            return this.rank;
        }

        /**
         * rank starts at 0 and is only incremented, so this holds for every entry.
         * orderProvidersByRank also requires rank > 0.
         */
        boolean isRanked() {
            return this.rank > -1;
        }

        void incrementRank() {
            this.rank++;
        }
    }

    /**
     * Reads cell_data.filterable_hash[key] and returns null when any level is missing. Callers
     * branch on the result's type: String, JSONArray or Boolean.
     */
    private Object getFilterableValue(JSONObject value, String key)
    {
        if (value != null) {
            final JSONObject cellData = value.optJSONObject("cell_data");

            if (cellData != null) {
                final JSONObject filterableHash = cellData.optJSONObject("filterable_hash");

                if (filterableHash != null) {
                    Object obj = filterableHash.opt(key);

                    if (obj != null) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns cell_data.searchable_term or null; applyFilters compares its string form
     * case-insensitively.
     */
    private Object getSearchableTerm(JSONObject value)
    {
        if (value != null) {
            final JSONObject cellData = value.optJSONObject("cell_data");

            if (cellData != null) {
                Object obj = cellData.opt("searchable_term");

                if (obj != null) {
                    return obj;
                }
            }
        }

        return null;
    }

    /**
     * Turns preselected_filters_dict into selectedFilters. JSON arrays become lists of strings,
     * empty arrays are dropped, and other values are kept as they are. Keys are removed while
     * iterating, then the dict is removed from screenData, so a later bind with the same data
     * skips this path. Ends with a full applyFilters pass.
     */
    private void applyPreselectedFilters(JSONObject screenData) {
        if (screenData == null) return;

        final JSONObject preselectedFiltersDict = screenData.optJSONObject("preselected_filters_dict");

        HashMap<String, Object> selectedFiltersDict = new HashMap<>();

        final Iterator<String> iterator = preselectedFiltersDict.keys();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                Object obj = preselectedFiltersDict.get(key);
                if (obj instanceof JSONArray) {
                    final JSONArray myArray = (JSONArray) obj;
                    if (myArray.length() > 0) {
                        ArrayList<String> ids = new ArrayList<>();
                        for (int i = 0; i < myArray.length(); i++) {
                            ids.add(myArray.getString(i));
                        }
                        selectedFiltersDict.put(key, ids);
                    }
                } else {
                    selectedFiltersDict.put(key, obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            iterator.remove();
        }

        screenData.remove("preselected_filters_dict");

        selectedFilters = selectedFiltersDict;

        // Mirrors the selection into the link's action data as wrapped JSON under
        // selected_filters; an empty selection clears it. The summary is refreshed only when the
        // link and its action exist.
        if (providersLink != null && providersLink.action != null) {

            if (!selectedFiltersDict.isEmpty()) {

                try {
                    providersLink.action.data = new JSONObject();
                    providersLink.action.data.put("selected_filters", JsonUtils.wrapJson(selectedFiltersDict));
                } catch (Exception e) {
                }

            } else {
                providersLink.action.data = null;
            }

            updateFilterSummary();
        }

        applyFilters();

    }

    // Moves psychiatrists to the end of the list.
    private List<ProviderEntry> movePsychiatristsToEnd(List<ProviderEntry> filteredResults) {
        // Psychiatrists are removed and re-appended in the order met, so their relative order
        // survives: [P1, A, P2] becomes [A, P1, P2]. Entries without a Boolean flag stay in place.
        final List<ProviderEntry> orderedList = new ArrayList<ProviderEntry>(filteredResults);

        for (final ProviderEntry result : filteredResults) {
            final Object value = getFilterableValue(result.getData(), "is_psychiatrist");
            if (value instanceof Boolean) {
                final Boolean is_psychiatrist = (Boolean) value;
                if (is_psychiatrist) {
                    orderedList.remove(result);
                    orderedList.add(result);
                }
            }
        }
        return orderedList;
    }

    //Move providers that are marked as "not accepting new patients" to the end of the list.
    private ArrayList<ProviderEntry> moveNotAcceptingToEnd(List<ProviderEntry> filteredResults) {
        // Same stable move, keyed on not_accepting_new_patients: [N, A, B] becomes [A, B, N].
        final ArrayList<ProviderEntry> orderedList = new ArrayList<>(filteredResults);

        for (final ProviderEntry result : filteredResults) {
            final Object value = getFilterableValue(result.getData(), "not_accepting_new_patients");

            if (value instanceof Boolean) {
                final Boolean is_nap = (Boolean) value;
                if (is_nap) {
                    orderedList.remove(result);
                    orderedList.add(result);
                }
            }
        }

        return orderedList;
    }

    //Sort order by rank
    private ArrayList<ProviderEntry> orderProvidersByRank(List<ProviderEntry> filteredResults) {
        // Entries at rank 0 count as unranked, and maxRank is the highest positive rank. Buckets
        // exist only for ranks 1..maxRank, so entries left at 0 never reach the output; with
        // maxRank 0 the result is empty.
        final ArrayList<ProviderEntry> orderedList = new ArrayList<>();

        if (filteredResults == null || filteredResults.size() == 0) return orderedList;

        final List<ProviderEntry> notRankedList = new ArrayList<>();

        int maxRank = 0;

        for (ProviderEntry result : filteredResults) {
            if (result.isRanked() && result.getRank() > 0) {
                if (result.getRank() > maxRank) {
                    maxRank = result.getRank();
                }
            } else {
                notRankedList.add(result);
            }
        }

        // Unranked entries are taken out of the caller's list in place, and only when some entry
        // is ranked.
        if (notRankedList.size() > 0 && maxRank > 0) {
            for (int i = 0; i < notRankedList.size(); i++) {
                filteredResults.remove(notRankedList.remove(i));
            }
        }

        final HashMap<Integer, List<ProviderEntry>> rankDic = new HashMap<>();
        for (int i = 1; i <= maxRank; i++) {
            final List<ProviderEntry> rankedList = new ArrayList<>();
            for (ProviderEntry result : filteredResults) {
                if (result.getRank() == i) {
                    rankedList.add(result);
                }
            }

            if (rankedList.size() > 0) {
                // Randomly re-order each Array
                Collections.shuffle(rankedList);

                // Within each rank the order is random on every pass, with psychiatrists placed
                // after the rest of that rank.
                final List<ProviderEntry> finalList = movePsychiatristsToEnd(rankedList);

                rankDic.put(i, finalList);
            }
        }

        // Return sorted Array
        for (int i = maxRank; i >= 0; i--) {
            // Walks from the highest rank down, so better matches come first. Example: ranks A=2,
            // B=1, C=2, D=0 give A and C in random order, then B, and D is dropped. Providers not
            // accepting new patients are then moved behind all others.
            final List<ProviderEntry> providers = rankDic.get(i);
            if (providers != null && providers.size() > 0) {
                orderedList.addAll(providers);
            }
        }

        return moveNotAcceptingToEnd(orderedList);
    }

    //Removes BH providers who do not accept new patients
    private ArrayList<ProviderEntry> removeNotAcceptingProviders(List<ProviderEntry> filteredResults)
    {
        // Works on a copy so removals don't disturb the loop; only a Boolean true flag removes an
        // entry.
        final ArrayList<ProviderEntry> returnProviders = new ArrayList<>(filteredResults);

        for (final ProviderEntry result : filteredResults) {
            final Object value = getFilterableValue(result.getData(), "not_accepting_new_patients");

            if (value instanceof Boolean) {
                final Boolean is_nap = (Boolean) value;

                if (is_nap) {
                    returnProviders.remove(result);
                }
            }
        }

        return returnProviders;
    }

    // Filters and orders the provider list, then reloads it
    private void applyFilters(){

        // listData is replaced by the base class's screen list. When that is null the pass ends
        // without touching the cells or the empty state.
        final JSONArray list = getScreenList();

        listData = list;

        if(listData == null){
            return;
        }

        // Items in the list that are not JSON objects are skipped.
        List<ProviderEntry> notFilteredResults = new ArrayList<>();

        for(int i = 0; i < listData.length(); i++){
            final JSONObject listItem = listData.optJSONObject(i);

            if(listItem != null){
                notFilteredResults.add(new ProviderEntry(listItem));
            }
        }

        final ArrayList<ProviderEntry> filteredResults = new ArrayList<>();

        // Filter by search term.
        if(searchField != null && !searchField.getText().toString().isEmpty()){
            // Collects entries whose searchable term doesn't contain the typed text, both
            // lower-cased, and removes them, so the matches remain. Entries with no searchable
            // term are kept. Typing "med" keeps a term of "Family Medicine".
            for(int i = 0; i < notFilteredResults.size(); i++){

                final Object value = getSearchableTerm(notFilteredResults.get(i).getData());

                if(value != null) {
                    if (!value.toString().toLowerCase().contains(searchField.getText().toString().toLowerCase())) {
                        filteredResults.add(notFilteredResults.get(i));
                    }
                }
            }

            if(filteredResults.size() > 0){
                for(final ProviderEntry result : filteredResults){
                    notFilteredResults.remove(result);
                }
            }
        }

        // Filter
        if(selectedFilters.size() > 0 && notFilteredResults.size() > 0){

            // Filter by other available Filters
            // Filter out anyone who does not accept new patients
            notFilteredResults = removeNotAcceptingProviders(notFilteredResults);

            // Each key scores on its own. A list value raises an entry's rank when any selected
            // value matches, and a "Y" string raises it when the entry's flag is true. Entries
            // that match no key stay at 0 and are dropped by the ordering, so a result needs to
            // match at least one key, not all of them.
            for(final String key : selectedFilters.keySet()){

                Object obj = selectedFilters.get(key);

                if (obj == null) continue;

                if (obj instanceof ArrayList) {
                    final ArrayList<String> selectedValues = (ArrayList<String>) selectedFilters.get(key);

                    // matchedResults is rebuilt per key, so an entry matching several selected
                    // values of one key gains only 1 for that key. Selecting two languages that
                    // one provider both lists adds 1, not 2.
                    final List<JSONObject> matchedResults = new ArrayList<>();

                    for (final String value : selectedValues) {

                        for (int i = 0; i < notFilteredResults.size(); i++) {

                            final JSONObject result = notFilteredResults.get(i).getData();

                            obj = getFilterableValue(result, key);

                            if (obj == null) continue;

                            if (obj instanceof String) {
                                final String filterableValue = (String) obj;
                                // String fields match by case-insensitive substring; array items
                                // match by case-insensitive equality.
                                if (filterableValue.toLowerCase().contains(value.toLowerCase()) && !matchedResults.contains(result)) {
                                    matchedResults.add(result);
                                    notFilteredResults.get(i).incrementRank();
                                }
                            } else if (obj instanceof JSONArray) {
                                final JSONArray filterableValue = (JSONArray) obj;
                                for (int j = 0; j < filterableValue.length(); j++) {
                                    final Object arrayItem = filterableValue.opt(j);
                                    if (arrayItem == null) continue;
                                    if (arrayItem.toString().equalsIgnoreCase(value) && !matchedResults.contains(result)) {
                                        matchedResults.add(result);
                                        notFilteredResults.get(i).incrementRank();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (obj instanceof String) {
                    final String value = (String) obj;
                    // A string other than "Y" adds nothing for its key.
                    if (value.equals("Y")) {
                        for (int i = 0; i < notFilteredResults.size(); i++) {

                            obj = getFilterableValue(notFilteredResults.get(i).getData(), key);

                            if (obj == null) continue;

                            if (obj instanceof Boolean) {
                                final Boolean filterableValue = (Boolean) obj;
                                if (filterableValue) {
                                    notFilteredResults.get(i).incrementRank();
                                }
                            }
                        }
                    }
                }
            }

        }else if(selectedFilters.size() == 0 && notFilteredResults.size() > 0){
            // Rank every result so none is dropped when ordering.
            for(final ProviderEntry result : notFilteredResults){
                result.incrementRank();
            }
        }

        // Rebuilt in rank order; parseCells and reload then show exactly this array.
        listData = new JSONArray();

        final List<ProviderEntry> orderedProviders = orderProvidersByRank(notFilteredResults);

        // Shows the empty state whenever nothing survives search, filters and ranking, including
        // when the screen list is empty.
        if (orderedProviders.size() == 0) {
            emptyStateView.setVisibility(View.VISIBLE);
        } else {
            for(final ProviderEntry provider : orderedProviders){
                listData.put(provider.getData());
            }
            emptyStateView.setVisibility(View.GONE);
        }

        parseCells();
        reload();
    }

    /**
     * Maps each filter key to a list of selected strings or a single value such as "Y". It is
     * replaced whole by applyPreselectedFilters and onResult.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<String, Object>();

    private TextView emptyStateView;
    /**
     * Null when there is no search_field form field, and then no text filtering happens.
     */
    private EditText searchField;
    private TextView filterSummaryView;
    private Field2 providersLink;

    //If available, show the applied filters on the UI
    private void updateFilterSummary() {
        // The localized prefix is bold, and keys are sorted so the summary order is stable. A key
        // with display data shows its text when the value is "Y", or a count with singular or
        // plural: two values with "language"/"languages" give "2 languages". Keys without display
        // data list each selected option lower-cased.
        final SpannableStringBuilder spanStr = new SpannableStringBuilder();
        final String prefix = SdkCore.sessionListener.getLocalizedString("Filters: ");
        spanStr.append(prefix);

        final CustomTypefaceSpan headerTypeFaceSpan = new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface());

        spanStr.setSpan(headerTypeFaceSpan, 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final ArrayList<String> filterNames = new ArrayList<>(selectedFilters.keySet());

        Collections.sort(filterNames);

        String filtersText = "";

        for (final String name : filterNames) {
            if (filterDisplayData != null && filterDisplayData.optJSONObject(name) != null) {
                Object obj = selectedFilters.get(name);
                final String text = filterDisplayData.optJSONObject(name).optString("text");
                final String singular = filterDisplayData.optJSONObject(name).optString("singular");
                final String plural = filterDisplayData.optJSONObject(name).optString("plural");

                if (!text.isEmpty() && obj instanceof String && obj.equals("Y")) {
                    if (!filtersText.isEmpty()) {
                        filtersText += ", ";
                    }
                    filtersText += text;
                } else if (!singular.isEmpty() && !plural.isEmpty() && selectedFilters.get(name) != null && selectedFilters.get(name) instanceof ArrayList) {
                    if (!filtersText.isEmpty()) {
                        filtersText += ", ";
                    }
                    final ArrayList<String> selectedValues = (ArrayList<String>) selectedFilters.get(name);
                    filtersText += selectedValues.size() + " ";
                    filtersText += selectedValues.size() == 1 ? singular : plural;
                }
            } else if (selectedFilters.get(name) != null && selectedFilters.get(name) instanceof ArrayList) {
                final ArrayList<String> selectedValues = (ArrayList<String>) selectedFilters.get(name);

                for (final String option : selectedValues) {
                    if (option == null) continue;
                    if (!filtersText.isEmpty()) {
                        filtersText += ", ";
                    }
                    filtersText += option.toLowerCase();
                }
            }
        }

        // With nothing to list, the view is cleared, prefix included. Otherwise the filter names
        // are set in light type and the whole line is colored with barColor.
        if (filtersText.isEmpty()) {
            filterSummaryView.setText("");
        } else {
            spanStr.append(filtersText);
            final CustomTypefaceSpan typeFaceSpan = new CustomTypefaceSpan(FontStyles.fieldBodyFont().inLight().getTypeface());
            spanStr.setSpan(typeFaceSpan, spanStr.length() - filtersText.length(), spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(barColor);
            spanStr.setSpan(foregroundColorSpan, 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            filterSummaryView.setText(spanStr);
        }
    }

    /**
     * Gives the keyboard a Done action for the search field; does nothing while searchField is
     * null.
     */
    public void configureImeOptions()
    {
        if (searchField != null) {
            searchField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    @Override
    public void bindScreen(final Screen screen)
    {
        // The base binding comes first, since every lookup below reads views by name.
        super.bindScreen(screen);

        final View filtersLinkView = views.get("filter_providers_link");

        if (filtersLinkView != null && filtersLinkView instanceof FieldWidget) {
            final FieldWidget fieldWidget = (FieldWidget) filtersLinkView;
            providersLink = fieldWidget.getField();

            // Clears any earlier action data on the link; applyPreselectedFilters or onResult fill
            // it later.
            if (providersLink != null && providersLink.action != null) {
                providersLink.action.data = null;
            }
        }

        final View searchView = views.get("search_field");

        if (searchView != null && searchView instanceof FormFieldView2) {
            searchField = ((FormFieldView2) searchView).editText;
            // Each edit reruns the full filter and ordering pass on the whole screen list.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
                {

                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count)
                {

                }

                @Override
                public void afterTextChanged(final Editable editable)
                {
                    applyFilters();
                }
            });

            configureImeOptions();
        }


        filterSummaryView = new TextView(hostActivity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int margin = hostActivity.getResources().getDimensionPixelSize(ColorRes2.horizontalMargin);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;

        filterSummaryView.setLayoutParams(layoutParams);
        FontStyle.setFont(filterSummaryView, FontStyles.fieldBodyFont());
        // Tapping the summary runs the filters link's action.
        filterSummaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(providersLink != null && providersLink.action != null) {
                    onFieldAction(providersLink.action, null);
                }
            }
        });

        int searchIndex = -1;

        // The search view gets margins scaled from the default font size, and the summary goes
        // right after it. Without a search view, the summary is placed first in contentLayout.
        if(searchView != null){
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) searchView.getLayoutParams();
            params.topMargin = Math.round(SdkCore.defaultFontSize * 6.0f);
            params.bottomMargin = Math.round(SdkCore.defaultFontSize * 5.0f);

            searchIndex = contentLayout.indexOfChild(searchView);
        }

        contentLayout.addView(filterSummaryView, searchIndex == -1 ? 0 : ++searchIndex);

        final Object objScreenData = screen.data.get("screen_data");

        if(objScreenData != null && objScreenData instanceof JSONObject) {
            final JSONObject screenData = (JSONObject) objScreenData;

            this.filterDisplayData = screenData.optJSONObject("filter_display_data");
        }

        // Created before any applyFilters call, which toggles its visibility. It is appended last
        // and stays hidden until a pass finds nothing.
        emptyStateView = new TextView(hostActivity);
        emptyStateView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = Math.round(SdkCore.defaultFontSize * 75.0f);
        emptyStateView.setLayoutParams(layoutParams2);
        emptyStateView.setTextColor(hostActivity.getResources().getColor(ColorRes.colorText));
        FontStyle.setFont(emptyStateView, FontStyles.fieldBodyFont());
        emptyStateView.setText(SdkCore.sessionListener.getLocalizedString("No available providers found.\nTry changing your search term or filters."));
        emptyStateView.setVisibility(View.GONE);

        contentLayout.addView(emptyStateView);

        // The summary view, filterDisplayData and empty state must already exist here, since
        // applyPreselectedFilters updates the summary and runs applyFilters itself. The return
        // avoids a second pass.
        if (objScreenData != null && objScreenData instanceof JSONObject) {
            final JSONObject screenData = (JSONObject) objScreenData;

            //Read and parse preselected filters
            if (screenData.has("preselected_filters_dict")) {
                applyPreselectedFilters(screenData);
                return;
            }
        }

        applyFilters();
    }


    @Override

    public void onResult(final BaseScreen baseScreen, HashMap data)
    {
        // Only results from ConsultationBhNewProviderFilter are applied. The returned map becomes
        // selectedFilters directly, and null means no filters.
        if (baseScreen != null && baseScreen.screen.name.equals("ConsultationBhNewProviderFilter")) {
            //Apply filter with value returned
            selectedFilters = (data == null)  ? new HashMap<String, Object>() : data;

            if (providersLink != null && providersLink.action != null) {

                // A non-empty result is stored as wrapped JSON under selected_filters on the
                // link's action; an exception while building it is ignored.
                if (data != null && !data.isEmpty()) {

                    try {
                        this.providersLink.action.data = new JSONObject();
                        this.providersLink.action.data.put("selected_filters", JsonUtils.wrapJson(data));
                    } catch (Exception e) {
                    }

                } else {
                    this.providersLink.action.data = null;
                    // the link's earlier selection joined the flow with its request
                    flowData.values.remove("selected_filters");
                }

                updateFilterSummary();
            }

            // Runs even without a link, so the list always reflects the new selection.
            applyFilters();
        }

    }
}
