/*
 * Builds one filter's view from its cell: a vertical block with the header title, a summary line
 * of picked titles and a checkable line for each usable entry of filter_options. The picked state
 * is kept in two places that each click updates together: the option JSON's "selected" flag and
 * the cell's selectedFilter list of titles, which also feeds the summary. parseOptions reads those
 * "selected" flags back out of an options array.
 */
package app.rows;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cells.FilterCell;
import app.screens.FilterScreen;
import app.screens.ResultListScreen;

import com.gardafen.members.sdk.views.TDCheckedTextView;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One filter of a filter list: its header, a line with the options picked, and one checkable line
 * per option of the cell's "filter_options". Options are linked across filters by their value:
 * picking one asks the filter screen to sync the other filters offering the same value.
 */
public class FilterRow extends TableRow {

    /**
     * Set in the constructor from a non-empty filter_super_header.
     */
    public boolean hasHeader;
    public TextView valueView;
    /**
     * Option views by option value.
     */
    public Map<String, View> linkViews = new HashMap<>();

    private final FilterCell cell;
    private final ResultListScreen host;

    public FilterRow(Context context, FilterCell cell, ResultListScreen host, LinearLayout parentLayout, int position) {
        super(context);
        this.cell = cell;
        this.host = host;
        rowData = cell;

        // A cell without raw data is read as an empty object, which gives no super header and no
        // option lines.
        JSONObject raw = cell.rawData != null ? cell.rawData : new JSONObject();
        hasHeader = !raw.optString("filter_super_header").isEmpty();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels. The block gets that on the sides and half of it above and
        // below, e.g. 48 px and 24 px at density 3.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        content.setPadding(padding, padding / 2, padding, padding / 2);
        rowBackground = content;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TDTextView headerView = new TDTextView(context, null);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerView.setText(cell.headerTitle);
        content.addView(headerView);

        valueView = new TDTextView(context, null);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        content.addView(valueView);

        JSONArray options = raw.optJSONArray("filter_options");
        for (int i = 0; options != null && i < options.length(); i++) {
            final JSONObject option = options.optJSONObject(i);
            // An entry that is not an object, or has no title, is skipped and gets no view.
            final String title = option == null ? "" : option.optString("title");
            if (title.isEmpty())
                continue;
            // The value falls back to the title, so an option without "value" is linked to others
            // by its title.
            final String value = option.optString("value", title);
            final CheckedTextView optionView = new TDCheckedTextView(context, null);
            optionView.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            optionView.setPadding(0, padding / 2, 0, padding / 2);
            optionView.setText(title);
            // The first state comes from the cell's selectedFilter titles, not the option's own
            // "selected" flag, and is written back into the option JSON.
            setOptionChecked(optionView, option, cell.selectedFilter.contains(title));
            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionClicked(optionView, option, title, value);
                }
            });
            // If two options in one filter share a value, only the later view stays in linkViews.
            linkViews.put(value, optionView);
            content.addView(optionView);
        }
        updateValueText();

        addRowView(host, cell, position, parentLayout);
    }

    /**
     * The strings under key of the options marked "selected" (those picked), and of all options. A
     * null array gives two empty lists.
     */
    public static Pair<ArrayList<String>, ArrayList<String>> parseOptions(JSONArray options, String key) {
        ArrayList<String> all = new ArrayList<>();
        ArrayList<String> selected = new ArrayList<>();
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.optJSONObject(i);
                if (option == null)
                    continue;
                String text = option.optString(key);
                // Entries lacking the key are left out of both lists.
                if (text.isEmpty())
                    continue;
                all.add(text);
                if (option.optBoolean("selected"))
                    selected.add(text);
            }
        }
        // The selected list comes first in the pair. For [{title:A, selected:true}, {title:B}]
        // with key "title", first is [A] and second is [A, B].
        return new Pair<>(selected, all);
    }

    private void onOptionClicked(CheckedTextView optionView, JSONObject option, String title, String value) {
        boolean checked = !optionView.isChecked();
        setOptionChecked(optionView, option, checked);
        if (checked) {
            // The contains check keeps a title from appearing twice in the summary.
            if (!cell.selectedFilter.contains(title))
                cell.selectedFilter.add(title);
        } else {
            cell.selectedFilter.remove(title);
        }
        updateValueText();

        // Hosts other than FilterScreen get no cross-filter sync.
        if (host instanceof FilterScreen)
            ((FilterScreen) host).clickLinkedFilters(value, valueView);
    }

    /** Shows an option picked or not, and marks it "selected" in the row's data. */
    private static void setOptionChecked(CheckedTextView optionView, JSONObject option, boolean checked) {
        try {
            // The catch only satisfies the checked exception, since put with a non-null key and a
            // boolean does not fail.
            option.put("selected", checked);
        } catch (org.json.JSONException ignored) {
        }
        optionView.setChecked(checked);
        optionView.setCheckMarkDrawable(checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }

    private void updateValueText() {
        // Titles are joined in the list's order, so [A, B] gives "A, B"; an empty list hides the
        // line.
        valueView.setText(TextUtils.join(", ", cell.selectedFilter));
        valueView.setVisibility(cell.selectedFilter.isEmpty() ? GONE : VISIBLE);
    }
}
