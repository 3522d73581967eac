/*
 * Builds provider rows from the list's JSON results and opens a profile screen for the clicked
 * row. Results without a "cell_data" object get no row. removeRow deletes a row, reloads the list,
 * then pops the named screen off the navigator.
 */
package app.screens

import app.cells.ProviderRowData
import app.ui2.toJsonObjects
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.views.rows.TableRow

class CareTeamMembersListController() : ResultListScreen() {
    override fun shouldShowSeparator() = false

    override fun parseCells() {
        listData ?: return
        cells.clear()
        listData.toJsonObjects().forEach { result ->
            val cellData = result.optJSONObject("cell_data") ?: return@forEach
            cells.add(ProviderRowData(cellData.optString("title"), cellData.optString("subtitle"), result, this).apply {
                // apply runs before add, so cells.size is the new row's position: the first row
                // gets 0 and the next 1. Skipped results use up no index.
                rowIndex = cells.size
                graySubtitle = cellData.optString("gray_subtitle")
                profileImage = cellData.optString("profile_image")
            })
        }
    }

    fun removeRow(index: Int) {
        cells.removeAt(index)
        reloadThen {
            activity.navigator.popScreen(true, false, screen.name)
        }
    }

    override fun onRowClicked(row: TableRow?) {
        super.onRowClicked(row)
        onFieldAction(Action().apply {
            type = "screen"
            value = "CareTeamProfileDetailScreen"
            data = row?.rowData?.rawData
        }, null)
    }

    companion object
}
