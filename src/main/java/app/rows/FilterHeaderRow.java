package app.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.cells.FilterCell;
import app.cells.ListRow;

import app.res.R;

import app.ui.FontStyles;

import app.screens.ConsultDetailsScreen;
import app.screens.ResultListScreen;

/**
 * The Header for a Filtered List
 *
 */
public final class FilterHeaderRow extends TableRow {
    private MainActivity activity;
    private ResultListScreen host;
    private TDTextView filterHeader;
    private LinearLayout parentLayout;
    private int position;
    /**
     * 
     * @param activity The Main Activity
     * @param cell     The Header Data
     * @param host The List's Screen
     * @param parentLayout The List's Layout
     * @param position The Row's Location
     */
    public FilterHeaderRow(MainActivity activity, FilterCell cell, ResultListScreen host, LinearLayout parentLayout, int position) {
        // bindFilterHeader ends by adding the row to its layout, so constructing a header also
        // attaches it.
        super(activity);
        rowData = cell;
        this.activity = activity;
        this.parentLayout = parentLayout;
        this.host = host;
        this.position = position;
        initView();
        bindFilterHeader();
    }
    /**
     * 
     * @param host   The Row's Screen
     * @param row    The Row
     * @param position     The Row's Position
     * @param parentLayout The Row's Layout
     */
    @Override
    protected void addRowView(ResultListScreen host, ListRow row, int position, LinearLayout parentLayout) {
        if (parentLayout != null) {
            parentLayout.addView(this);
        } else {
            // Without a parent layout, the row is placed ahead of the last three children of the
            // screen's content layout.
            host.contentLayout.addView(this, host.contentLayout.getChildCount() - 3);
        } // end of else

        // The divider is added after the row, in the same container, so it follows it directly.
        addBottomDivider(host, row, parentLayout);
    }

    /**
     * Initializes the View and it's size
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowBackground = inflater.inflate(R.layout.filter_header_layout, null);
        // The height scales with the default font size; for example, 2.0 × 55 gives 110 px.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(SdkCore.defaultFontSize * 55.0f)));
        addView(rowBackground);
    }
    /**
     * Loads the Header's Text and adds the Row to its Layout
     */
    protected void bindFilterHeader() {
        filterHeader = (TDTextView) findViewById(R.id.filter_header);
        if (filterHeader != null) {
            filterHeader.setText(rowData.rawData.optString("filter_super_header"));
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        addRowView(host, rowData, position, parentLayout);
    }

    /**
     * 
     * @param host   The Row's Screen
     * @param rowData    The Row
     * @param parentLayout The Row's Layout
     */
    protected void addBottomDivider(ResultListScreen host, ListRow rowData, LinearLayout parentLayout) {
        // No divider when there is no row data or the row asks to hide it.
        if (rowData == null || rowData.hideBottomDivider) {
            return;
        }
        // Separators are indented only on the consult details screen.
        boolean indented = host instanceof ConsultDetailsScreen; 
        View separator = host.createSeparator(false, indented);
        if (parentLayout != null) {
            parentLayout.addView(separator);
        } else {
            host.contentLayout.addView(separator, host.contentLayout.getChildCount() - 3);
        } // end of else
    } // end of addBottomDivider($ResultListScreen)

    /**
     * 
     */
    @Override
    public void applyFonts() {
        super.applyFonts();
        if (filterHeader != null) {
            // The header always uses the light font, reapplied whenever fonts are refreshed.
            FontStyle.setFont(filterHeader, FontStyles.lightFont());
        }
    } // end of applyFonts()
}
