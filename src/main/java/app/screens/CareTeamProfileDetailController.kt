package app.screens

import app.api.FieldsUpdateEvent
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

class CareTeamProfileDetailController : DetailFieldsScreen() {
    override fun bindScreen(screen: Screen) {
        super.bindScreen(screen)
        // The member shown (its screen's data, as DoctorDetailScreen's) is the one its requests name,
        // not one that the list's flow kept from a member opened before.
        (screen.data["screen_data"] as? JSONObject)?.optJSONObject("detail_data")?.let { flowData.values["selectedData"] = it }

        // Null fields pass the safe cast as null and fail the type check, so only non-null
        // pushAlert fields are changed.
        screen.fields.filter { field -> (field as Field2?)?.action?.type == "pushAlert" }.forEach {
            val data = it.action.data
            // Request params are written last, so they overwrite same-named keys already in the
            // action data.
            requestContext.values.forEach { (key, value) -> data.put(key, value) }

            val text = data.optString("message_text")
            val provider = data.optString("provider_name")

            // Substitutes the provider name into the alert message
            if (text != null && !text.isBlank() && provider != null && !provider.isBlank()) {
                // Every occurrence is replaced, so "{{provider_name}} / {{provider_name}}" with
                // provider "X" becomes "X / X".
                data.put("message_text", text.replace("{{provider_name}}", provider))
            }
        }
    }

    override fun onFieldsUpdated(responseHandler: FieldsUpdateEvent) {
        super.onFieldsUpdated(responseHandler)

        navigator.screenStack.filter { it is CareTeamMembersListController }.forEach {
            (it as CareTeamMembersListController).removeRow(it.selectedRow.rowData.rowIndex)
            // Because forEach is inline, this returns from removeFromCareTeamList, so only the
            // first matching list controller loses a row.
            return
        }
    }

    companion object {

    }
}
