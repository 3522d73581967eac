/*
 * Fills a screen's fields from the detail_data object inside its screen_data, then runs the base
 * binding. Each field is looked up by its own name. A missing, null or blank value gives the field
 * the ignore option. A present value is written into the field according to its type, and the
 * ignore option is removed. Text pairs marked as links get one link whose text and target are both
 * the value.
 */
package app.screens

import app.base.BaseScreen
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormTextPairView
import com.gardafen.members.sdk.views.WebImageView
import org.json.JSONObject

open class DetailFieldsScreen : BaseScreen() {
    override fun bindScreen(screen: Screen) {
        val screenData = screen.data["screen_data"]
        if (screenData is JSONObject) {
            val detailData = screenData.optJSONObject("detail_data")
            if (detailData != null) {
                for (field in screen.fields) {
                    val params = field.params
                    // A JSON null is checked before optString so that it reads as empty and the
                    // field is hidden like a missing key.
                    val value = if (detailData.isNull(field.name)) "" else detailData.optString(field.name)
                    if (value.isBlank()) {
                        params.add("TDFieldOptionIgnore")
                        continue
                    }

                    // found a value--show the field
                    when (field.type) {
                        FormTextPairView.TYPE -> {
                            field.text = value
                            if (params.contains("TDFieldOptionIsLink")) {
                                val links: MutableList<Link> = field.links
                                links.clear()
                                val link = Link()
                                link.string = value
                                link.url = value
                                link.field = field
                                links.add(link)
                            }
                        }
                        WebImageView.TAG_NAME -> {
                            field.image = value
                            val data = field.data
                            // The image field also carries the detail's available_now value in its
                            // data map, or an empty string when that key is absent.
                            data["available_now"] = detailData.optString("available_now")
                        }
                        "text" -> field.title = value
                    }
                    // This runs for every non-blank value, even for types not matched above, so a
                    // field that kept the ignore option from an earlier pass is shown again.
                    params.remove("TDFieldOptionIgnore")
                }
            }
        }
        // It runs last so the base binding sees the values and options set above, and it still
        // runs when screen_data or detail_data is absent.
        super.bindScreen(screen)
    }

    companion object
}
