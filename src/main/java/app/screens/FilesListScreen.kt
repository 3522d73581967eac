/*
 * Lists the file attachments from the files array in the screen's screen_data, one plain text row
 * per attachment. getScreenList supplies that array, and parseCells turns each entry into a cell
 * wrapping a FileAttachment. Tapping a row writes the attachment's base64 content to a file
 * resolved from its filename and hands that file to a viewer. The empty-state title is the
 * screen's own title only on the screen named FilesList.
 */
package app.screens

import app.api.FileResponse
import app.cells.PlainTextCell
import app.res.AssetRes
import app.ui.TdLog
import com.gardafen.members.sdk.data.FileAttachment
import com.gardafen.members.sdk.utils.FileHelpers
import com.gardafen.members.sdk.utils.SdkUtils
import com.gardafen.members.sdk.views.rows.TableRow
import org.json.JSONArray
import org.json.JSONObject

class FilesListScreen : ResultListScreen() {
    override fun parseCells() {
        // Cells are rebuilt from scratch on each parse. Entries that fail to deserialize are
        // skipped, so the row count can be lower than the array length.
        cells.clear()
        val array = listData
        if (array != null) {
            val listSize = array.length()
            if (listSize > 0) {
                for (i in 0 until listSize) {
                    val curObj = array.getJSONObject(i)
                    if (curObj != null) {
                        val fileAttachment: FileAttachment? = FileAttachment.JsonDeserializer.fromJson(curObj)
                        if (fileAttachment != null) {
                            val cell = PlainTextCell<FileAttachment>(fileAttachment, this)
                            cells.add(cell)
                        }
                    }
                }
            }
        }
    }

    override fun getScreenList(): JSONArray? {
        val screenData = screen.data["screen_data"];
        // Any screen_data that is not a JSON object, including a missing one, yields no list.
        val screenObject: JSONObject? = when (screenData) {
            is JSONObject -> screenData
            else -> null
        }
        if (screenObject == null) {
            return null
        }

        return screenObject.optJSONArray("files")
    }

    /** A file opens from its own content, written under its name to the shared folder, in a viewer. */
    override fun onRowClicked(row: TableRow) {
        // Rows whose tag is not a plain text cell holding a FileAttachment fall through to the
        // base click handling.
        val file = (row.getTag(AssetRes.rowDataTag) as? PlainTextCell<*>)?.item as? FileAttachment ?: return super.onRowClicked(row)
        try {
            val saved = FileHelpers.resolveFile(activity, file.filename)
            FileHelpers.writeBase64File(file.base64Content, saved)
            // The MIME type is looked up from the file extension. When no type matches, null is
            // passed to the viewer call.
            SdkUtils.openFileWithViewer(activity, saved, FileResponse.MimeTypeResolver.fromExtension(file.extension)?.mimeType, null)
        } catch (e: Exception) {
            // Any failure while resolving, writing or opening the file is only logged, and the
            // screen stays as it was.
            TdLog.logError(this, "cannot open ${file.filename}: $e")
        }
    }

    override fun getEmptyTitle(isEmpty: Boolean): String {
        val title: String
        if (screen.name == "FilesList") {
            title = screen.title
        } else {
            title = super.getEmptyTitle(isEmpty)
        }
        return title
    }

    companion object
}
