/*
 * Builds a single-label table row: it inflates its layout, then sets and styles the name text.
 * Next it binds click handling and the carrot and adds the row through the list screen. Last, it
 * stores the row data both as a view tag and in rowData.
 */
package app.rows

import android.annotation.SuppressLint
import android.widget.LinearLayout
import app.cells.ListRow
import app.res.LayoutIds
import app.res.ViewIds
import app.ui.FontStyles
import app.screens.ResultListScreen
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.rows.TableRow

/**
 * Silences the lint warning about custom views lacking the standard View constructors, since this
 * row needs extra arguments.
 */
@SuppressLint("ViewConstructor")
class SimpleTableRow(
        context: MainActivity,
        tableRowData: ListRow,
        listViewController: ResultListScreen,
        layout: LinearLayout?,
        rowIndex: Int
) : TableRow(context) {

    init {
        rowBackground = inflate(context, LayoutIds.simpleTableRow, null)
        addView(rowBackground)

        findViewById<TDTextView>(ViewIds.rowNameTextView).text = tableRowData.nameLabel
        FontStyle.setFont(findViewById(ViewIds.rowNameTextView), FontStyles.regularFont().withRegularBodySize(context))

        bindClick(listViewController, tableRowData, this)
        bindCarrot(tableRowData)
        addRowView(listViewController, tableRowData, rowIndex, layout)

        setTag(ViewIds.rowDataTag, tableRowData)
        rowData = tableRowData
    }
}
