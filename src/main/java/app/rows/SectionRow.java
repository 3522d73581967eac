package app.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.cells.ListRow;
import app.res.AssetRes;
import app.res.LayoutIds;
import app.screens.ResultListScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.rows.TableRow;

/**
 * A section row of a result list: the cell's name centred as its header (TableRow hides the sub
 * label of sections) above the cell's lower sub label as its body. When the next cell also draws a
 * sub label, the two read as one block, so the section gets no bottom divider.
 */
public class SectionRow extends TableRow {

    public SectionRow(MainActivity activity, ListRow data, ResultListScreen screen, LinearLayout container, int position, boolean nextHasSubLabel) {
        super(activity);
        rowData = data;

        View view = LayoutInflater.from(activity).inflate(LayoutIds.messageRow, null);
        view.setDuplicateParentStateEnabled(true);
        rowBackground = view;
        addView(view);
        setTag(AssetRes.rowDataTag, rowData);

        if (nextHasSubLabel) {
            data.hideBottomDivider = true;
        }

        bindClick(screen, data, this);
        bindNameLabel(data);
        bindSubLabel(data);
        bindBody(data, screen);
        bindCarrot(data);
        bindBackground(screen, data, position);
        bindEllipsize(data);
        addRowView(screen, data, position, container);
    }
}
