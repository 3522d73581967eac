/*
 * Builds a table row view for a provider entry by inflating its layout and filling the avatar,
 * name, sub-label and gray subtitle from the row data. The avatar shows a loaded image when the
 * image string is non-blank; otherwise it shows text derived from the name label, and the unused
 * avatar view is hidden. The row is then bound for clicks and added through the list screen, and
 * finally its data is attached both as a view tag and as rowData.
 */
package app.rows

import android.os.Build
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.image.ImageLoader
import app.cells.ProviderRowData
import app.res.ColorRes
import app.res.LayoutIds
import app.res.ViewIds
import app.ui.FontStyles
import app.ui2.firstWordsUpper
import app.screens.ResultListScreen
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.views.TDTextView
import com.gardafen.members.sdk.views.rows.TableRow

class ProviderTableRow(
        context: MainActivity,
        providerTableRowData: ProviderRowData,
        listViewController: ResultListScreen,
        layout: LinearLayout?,
        rowIndex: Int
) : TableRow(context) {

    init {
        rowBackground = inflate(context, LayoutIds.providerTableRow, null)
        addView(rowBackground)

        //
        // profile image
        //
        val image = providerTableRowData.profileImage
        // Null, empty or whitespace-only values take the text branch, so only non-blank strings
        // are passed to the image loader.
        if (image != null && !image.isBlank()) {
            // url based image
            ImageLoader.loadImage(context, image, findViewById(ViewIds.avatarImageView), null, false, true)
            // Hiding the text avatar leaves the loaded image alone in the avatar slot.
            findViewById<TDTextView>(ViewIds.avatarTdTextView).visibility = GONE
        } else {
            // text
            findViewById<TDTextView>(ViewIds.avatarTdTextView).text = firstWordsUpper(providerTableRowData.nameLabel)
            FontStyle.setFont(findViewById(ViewIds.avatarTdTextView), FontStyles.regularFont().withHeaderSize(context))
            // The image view is hidden so the text avatar stands alone when there is no usable
            // image.
            findViewById<ImageView>(ViewIds.avatarImageView).visibility = GONE
        }

        findViewById<TDTextView>(ViewIds.providerNameTextView).text = providerTableRowData.nameLabel
        FontStyle.setFont(findViewById(ViewIds.providerNameTextView), FontStyles.boldFont().withMediumBodySize(context))

        findViewById<TDTextView>(ViewIds.subLabelTextView).text = providerTableRowData.subLabel
        FontStyle.setFont(findViewById(ViewIds.subLabelTextView), FontStyles.regularFont())

        findViewById<TDTextView>(ViewIds.graySubtitleTextView).text = providerTableRowData.graySubtitle
        FontStyle.setFont(findViewById(ViewIds.graySubtitleTextView), FontStyles.regularFont())
        findViewById<ImageView>(ViewIds.accessoryImageView).setColorFilter(ContextCompat.getColor(context, ColorRes.accessoryTint))

        // The flag is set on the row data before bindClick and addRowView receive it, so both
        // calls already see the divider hidden.
        providerTableRowData.hideBottomDivider = true

        bindClick(listViewController, providerTableRowData, this)
        addRowView(listViewController, providerTableRowData, rowIndex, layout)

        setTag(ViewIds.rowDataTag, providerTableRowData)
        rowData = providerTableRowData

        // defaultFocusHighlightEnabled exists only from API 26 (O), so older devices skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }
    }
}
