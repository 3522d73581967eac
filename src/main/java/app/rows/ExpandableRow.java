package app.rows;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cells.FooterRowData;
import app.res.AssetRes;
import app.res.LayoutIds;
import app.screens.ResultListScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

/**
 * A section row that opens and closes on a tap: its title, and its subtitle cut to one line while
 * closed and shown whole while open. The open state is kept on the cell, and the screen applies it
 * through updateRowExpanded (enableSelection closes the row, disableSelection opens it).
 */
public class ExpandableRow extends TableRow {

    private final FooterRowData cell;
    private final ResultListScreen screen;

    public ExpandableRow(MainActivity activity, FooterRowData cell, ResultListScreen screen, LinearLayout rowHost, int index) {
        super(activity);
        this.cell = cell;
        this.screen = screen;
        rowData = cell;

        View view = LayoutInflater.from(activity).inflate(LayoutIds.messageRow, null);
        view.setDuplicateParentStateEnabled(true);
        rowBackground = view;
        addView(view);
        setTag(AssetRes.rowDataTag, cell);

        bindNameLabel(cell);
        bindSubLabel(cell);
        bindBackground(screen, cell, index);
        setOnClickListener(v -> toggle());
        addRowView(screen, cell, index, rowHost);
    }

    private void toggle() {
        cell.expanded = !cell.expanded;
        screen.updateRowExpanded(this, cell);
    }

    @Override
    public void enableSelection() {
        super.enableSelection();
        showExpanded(false);
    }

    @Override
    public void disableSelection() {
        super.disableSelection();
        showExpanded(true);
    }

    private void showExpanded(boolean expanded) {
        TextView subLabel = findViewById(AssetRes.subLabel);
        if (subLabel != null) {
            subLabel.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
            subLabel.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
        }
        setActivated(expanded);
    }
}
