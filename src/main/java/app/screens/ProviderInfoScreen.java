/*
 * Prefills a provider edit form from the provider in the screen data, adds the provider's record
 * IDs to the submitted values, and reports results back to a doctors list in the navigation stack.
 * bindScreen parses the selectedData JSON into a Provider before the base bind, so the field texts
 * and option selections it sets are in place when the views are built. buildFormData and
 * onAppEvent both read that parsed Provider and add nothing when no screen_data object was bound.
 * onFieldsUpdated finds the first DoctorsListScreen in the stack and either refreshes it and pops
 * back to it, or removes the provider from it.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Provider;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.Specialty;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public final class ProviderInfoScreen extends app.base.BaseScreen {

    /**
     * Kept so that a delete result can remove the same entry from the doctors list.
     */
    private JSONObject selectedData;
    /**
     * Stays null unless bindScreen finds a screen_data JSON object; buildFormData and onAppEvent
     * skip their additions while it is null.
     */
    private Provider providerData;


    /////////////////////////////////////

    @Override
    public void bindScreen(Screen act)
    {

        Object screenData = act.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject)
        {
            selectedData = ((JSONObject)screenData).optJSONObject("selectedData");

            // Uses the doctors list's own parser, so both screens read the same JSON shape.
            providerData = DoctorsListScreen.parseDoctor(activity, selectedData);

            Field2 firstNameField = Field2.getFieldByName(act.fields, "first_nm");
            if (firstNameField != null)
                firstNameField.text = providerData.firstName;

            Field2 lastNameField = Field2.getFieldByName(act.fields, "last_nm");
            if (lastNameField != null)
                lastNameField.text = providerData.lastName;

            Field2 specialityField = Field2.getFieldByName(act.fields, "provider_specialties.0.provider_taxonomy_cd");
            // Only the last specialty in the list is matched, and only when the list has at least
            // one entry.
            if (specialityField != null && providerData.specialities.size() > 0)
            {
                for (FieldOption opt : specialityField.options)
                {
                    String optName = opt.text;
                    String name = providerData.specialities.getLast().getSpecialtyName();
                    // When either text is null, that option keeps its current selection.
                    if (optName != null && name != null)
                    {
                        // The comparison ignores case and surrounding spaces, e.g. " Cardiology "
                        // matches "cardiology".
                        if (optName.trim().equalsIgnoreCase(name.trim()))
                        {
                            opt.selected = true;
                        }
                        else
                            opt.selected = false;
                    }
                }
            }

            Field2 phoneField = Field2.getFieldByName(act.fields, "phone_faxes.0.phone_number");
            if (phoneField != null)
                phoneField.text = providerData.formattedPhoneNumber;

            // Index 1 of phone_faxes holds the fax entry and index 0 the phone entry.
            Field2 faxField = Field2.getFieldByName(act.fields, "phone_faxes.1.phone_number");
            if (faxField != null)
                faxField.text = providerData.formattedFaxNumber;

            Field2 phoneFieldExt = Field2.getFieldByName(act.fields, "phone_faxes.0.extension");
            if (phoneFieldExt != null)
                phoneFieldExt.text = providerData.extensionPhoneNumber;

            Field2 faxFieldExt = Field2.getFieldByName(act.fields, "phone_faxes.1.extension");
            if (faxFieldExt != null)
                faxFieldExt.text = providerData.extensionFaxNumber;

            //Set primary checkbox
            Field2 isPrimaryField = Field2.getFieldByName(act.fields, "pcp_flg");
            // Only the first option of the flag field is set from isPrimary.
            if (isPrimaryField != null && isPrimaryField.options.size() > 0)
                isPrimaryField.options.get(0).selected = providerData.isPrimary;
        }

        // The base bind runs last so the views are built from the values already filled in.
        super.bindScreen(act);
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent fieldsUpdateEvent) {
        super.onFieldsUpdated(fieldsUpdateEvent);
        // Pass the result on to the doctors list screen in the stack
        for (BaseScreen viewController : navigator.screenStack)
        {
            if (viewController instanceof DoctorsListScreen == false)
                continue;

            DoctorsListScreen doctorsScreen = (DoctorsListScreen) viewController;
            // Any action containing "edit" counts as an edit; every other action, including a null
            // one, is handled as a delete.
            if (fieldsUpdateEvent.getAction() != null && fieldsUpdateEvent.getAction().contains("edit"))
            {
                //Update list view
                doctorsScreen.onScreenData(fieldsUpdateEvent.resultData);
                // The pop is posted with a 100 ms delay instead of running at once.
                activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The doctors screen's name is passed as the pop target.
                        activity.navigator.popScreen(true,false,viewController.screen.name);
                    }
                }, 100);
            }
            else
            {
                //Remove deleted doctor from view
                doctorsScreen.removeDoctor(selectedData);
            }
            break;
        }
    }

    @Override
    public FlowData buildFormData() {

        FlowData ret = super.buildFormData();

        if (providerData == null)
            return ret;

        // The specialty ID is added only when the specialty field was submitted and the provider
        // has at least one specialty.
        if (ret.values.containsKey("provider_specialties.0.provider_taxonomy_cd"))
        {
            LinkedList<Specialty> spec = providerData.specialities;
            if (spec != null && spec.size() > 0)
                ret.values.put("provider_specialties.0.provider_specialty_id", providerData.primarySpecialityID);
        }

        //fill phone number id
        if (providerData.phoneNumberID != null && !providerData.phoneNumberID.isEmpty())
            ret.values.put("phone_faxes.0.party_phone_fax_id", providerData.phoneNumberID);

        //fill fax number id
        if (ret.values.get("phone_faxes.1.phone_number") != null && !((String) ret.values.get("phone_faxes.1.phone_number")).isEmpty() &&
                providerData.faxNumberID != null && !providerData.faxNumberID.isEmpty())
            ret.values.put("phone_faxes.1.party_phone_fax_id", providerData.faxNumberID);

        return ret;
    }

    @Override
    public void onAppEvent(AppEvent action,  HashMap<EventSource, Object> data)
    {
        super.onAppEvent(action, data);

        // The provider and relation IDs are put into flowData after the base handling of each app
        // event.
        if (providerData != null)
        {
            flowData.values.put("provider_id", providerData.providerId);
            flowData.values.put("member_provider_relation_id", providerData.memberProviderRelationId);
        }
    }
}
