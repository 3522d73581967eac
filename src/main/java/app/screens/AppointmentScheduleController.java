/*
 * Drives an appointment scheduling form. Before the screen is bound, the communication_method
 * options are set either to phone only, with the TDFieldOptionLocked param, or to a video default.
 * After binding, that field's view is disabled when it is locked. Validation passes only when the
 * requested_dates pickers hold exactly three distinct text values. Built form data gains
 * mode_of_delivery and method_of_delivery, both taken from communication_method.
 */
package app.screens;

import android.view.View;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.SectionContainer;

import java.util.HashSet;
import java.util.Set;

public final class AppointmentScheduleController extends BaseScreen {

    /**
     * Cached error text. Empty means not yet resolved, and once it is filled it is never
     * recomputed for this instance.
     */
    private String uniqueTimesError = "";

    /**
     * Order of lookup: the screen's alternative_time_error_text if it is present and non-empty,
     * otherwise the localized default. With a screen reader on, the text is wrapped as "1 of 1:
     * %s" on each call, while the cached value stays unwrapped.
     */
    private String getUniqueTimesErrorText() {
        if( uniqueTimesError.isEmpty() && screen.data.containsKey("alternative_time_error_text") && !screen.data.get( "alternative_time_error_text").toString().isEmpty()){
            uniqueTimesError = (String)screen.data.get("alternative_time_error_text");
        }
        if( uniqueTimesError.isEmpty()){
            uniqueTimesError = SdkCore.sessionListener.getLocalizedString("Selected appointment times must be unique");
        }
        if(SdkCore.isScreenReaderEnabled()){
            return SdkCore.sessionListener.getLocalizedString("1 of 1: %s", uniqueTimesError);
        }

        return uniqueTimesError;
    }



    @Override
    public void bindScreen(Screen screen) {
        // Records that phone-only was applied, so the view is disabled even when params is null
        // and the lock param could not be added.
        boolean lockedToPhone = false;
        // handle communication_method field options
        for (Field2 field : screen.fields) {
            if (field.name.equals("communication_method")) {
                // Any lock from an earlier bind is removed first, so the lock is rebuilt from the
                // current phone_only flag on every bind.
                if ( field.params != null && field.params.contains("TDFieldOptionLocked")){
                    field.params.remove("TDFieldOptionLocked");
                }
                // phone_only must be a Boolean true; a missing key, another type or false falls
                // through to the video default.
                if( flowData.values.containsKey("phone_only") && flowData.values.get("phone_only") instanceof Boolean && (Boolean) flowData.values.get("phone_only") ){
                    //update options to only Phone selected
                    for( FieldOption option : field.options) {
                        // Option names are compared in upper case, so "Video" and "video" both
                        // match. Options with any other name keep their selected state.
                        if( option.name.toUpperCase().equals("VIDEO")){
                            option.selected = false;
                        } else if( option.name.toUpperCase().equals("PHONE") ){
                            option.selected = true;
                        }
                    }
                    //lock it down
                    if ( field.params != null ){
                        field.params.add("TDFieldOptionLocked");
                    }
                    lockedToPhone = true;
                }else{ // regular process for video and phone
                    // default to video
                    for( FieldOption option : field.options) {
                        if( option.name.toUpperCase().equals("VIDEO")){
                            option.selected = true;
                        } else if( option.name.toUpperCase().equals("PHONE") ){
                            option.selected = false;
                        }
                    }
                }
            }
        }


        // The options are changed before the base bind so the bound screen reflects them.
        // Disabling happens afterwards, through field.view.
        super.bindScreen(screen);

        // apply the locked state to the communication method view
        for( Field2 field : screen.fields) {
            if (field.name.equals("communication_method")) {
                // The cast assumes the communication_method view is a FormFieldView2.
                if( lockedToPhone || ( field.params != null && field.params.contains("TDFieldOptionLocked") ) ){
                    ((FormFieldView2) field.view).setEnabled(false);
                }
            }
        }

    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        // dismiss an open modal
        if( activity.navigator.hasModal()){
            // An open modal is closed before the base class handles the update.
            activity.navigator.dismissModal();
        }
        super.onFieldsUpdated(event);
    }

    @Override
    public String validateForm(Field2 field) {
        // A base validation error takes precedence. The uniqueness check scans every date field on
        // the screen, whichever field was passed in.
        String baseValidation = super.validateForm(field);
        if( baseValidation != null) return baseValidation;
        // fail the values are not unique
        Set<String> timeValues = new HashSet<>();
        for( Field2 dateField : screen.fields){
            // Only requested_dates fields that have a view are counted, and a value that is not a
            // String is skipped.
            if(dateField.name.contains("requested_dates.") && views.containsKey(dateField.name)){
                View fieldView = views.get(dateField.name);
                if( fieldView instanceof SectionContainer && ((SectionContainer)fieldView).getFieldValue() instanceof String){
                    timeValues.add( (String) ((SectionContainer)fieldView).getFieldValue());
                }
            }
        }
        // Duplicates collapse in the set. For example, values A, B, A give {A, B}, a size of 2,
        // and so the error. Fewer than three date fields, or an unset picker, also return the
        // error.
        if( timeValues.size() == 3 ){
            return null;
        } else {
            return getUniqueTimesErrorText();
        }

    }

    @Override
    public void onFieldBound(Field2 field)  {
        // Fields that are not formDateTimePicker go straight to the base class. A date-time picker
        // reaches it only when its SectionContainer reports a valid date and time, so an
        // incomplete picker is not passed on.
        if( !field.type.equals("formDateTimePicker")) {
            super.onFieldBound(field);
        } else //check if the field has a valid date-time combo selected
            if (((SectionContainer) field.view).hasValidSelection())
                super.onFieldBound(field);

    }

    @Override
    public FlowData buildFormData() {
        FlowData formData = super.buildFormData();
        //add mode_of_delivery base on the selection of communication_method
        if( formData.values.containsKey("communication_method") && !formData.values.get("communication_method").toString().isEmpty()) {
            formData.values.put("mode_of_delivery", "Scheduled");
            formData.values.put("method_of_delivery", formData.values.get("communication_method").toString());
        }
        return formData;
    }

}
