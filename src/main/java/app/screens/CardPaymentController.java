/*
 * Prepares a payment summary before binding. It reads the hidden cost and then changes the card
 * number field's display: its title is cleared when nothing is owed, it shows "Paypal" when a
 * PayPal token exists, and otherwise the number is masked to its last four digits. Message room
 * responses go to the open message room screen. Built form data drops request_date in on-demand
 * mode and provider_id when it is "Next Available".
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.base.BaseScreen;
import app.ui2.CollectionKt;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;

public final class CardPaymentController extends BaseScreen {

    @Override
    public void bindScreen(Screen screen) {
        // amount stays 0 when cost is missing, empty or unparseable, and is then treated as
        // nothing owed.
        float amount = 0;
        Field2 hiddenCost = Field2.getFieldByName(screen.hiddenFields, "cost");
        if( hiddenCost != null && !hiddenCost.text.isEmpty()) {
            try {
                amount = Float.parseFloat(hiddenCost.text);
            }catch(Exception ignore){}
        }
        for (Field2 field : screen.fields) {
            if (field.name.equals("tmp_card_number")) {
                // A field renamed to tmp_card_number on an earlier bind is restored here, so its
                // value is looked up under the real key.
                field.name = "cc_info.masked_card_number";
            }
            // value is read under the field's real name, after the renaming above.
            Object value = flowData.values.get(field.name);

            if (field.name.contains("masked_card_number")) {
                // The negated comparison also catches a parsed NaN, which is neither greater than
                // 0 nor equal to it.
                if (!(amount > 0)) {
                    // no payment needed, clear the title
                    field.title = "";
                } else if( flowData.values.containsKey("paypal_token") && !flowData.values.get("paypal_token").toString().isEmpty()) {
                    // Only the displayed value changes here; the field keeps its real name.
                    value = "Paypal";

                } else if (value == null || value.toString().contains("XX") || value.toString().length() <= 4) {
                    // do not touch
                } else {
                    // mask masked card number
                    int lastId = value.toString().length();
                    // For example, a 16-character number takes substring(12, 16) and shows "XXXX"
                    // plus its last four. The field is then renamed, and the rename at the top of
                    // the loop undoes that on the next bind.
                    value = "XXXX" + value.toString().substring(lastId - 4, lastId);
                    field.name = "tmp_card_number";
                }
            }
            // translate values
            if (value != null && (field.name.equals("health_category") || field.name.equals("communication_method"))) {
                // The cast assumes these two fields hold String values.
                value = SdkCore.sessionListener.getLocalizedString((String) value);
            }
            // store value
            if (value instanceof String) field.text = (String) value;
        }
        super.bindScreen(screen);
    }

    @Override
    public void onFieldsUpdated( FieldsUpdateEvent data){
        // a message room response is handed to the open message room screen and the modal is closed
        if(MessageRoomScreen.checkFromMessageRoom(data.payload)){
            // The response goes to the first MessageRoomScreen in the navigator stack. The modal
            // is dismissed even when no such screen is found.
            MessageRoomScreen screen = CollectionKt.firstInstanceOf(activity.navigator.screenStack, MessageRoomScreen.class);
            if (screen != null)
                screen.handleFetchResponse(data.payload);
            activity.navigator.dismissModal();
        } else
            super.onFieldsUpdated(data);

    }

    public Boolean isOndemandMode() {
        // True only when mode is present and equals "OND".
        return flowData.values.containsKey("mode") && flowData.values.get("mode").equals("OND");
    }

    @Override
    public FlowData buildFormData() {
        // This local shadows the flowData field; only the built copy is trimmed.
        FlowData flowData = super.buildFormData();

        // remove request date, when on demand flow
        if (flowData.values.containsKey("request_date") && isOndemandMode())
            flowData.values.remove("request_date");

        // remove provider id, when next available
        if (flowData.values.containsKey("provider_id") && flowData.values.get("provider_id").toString().equals("Next Available"))
            flowData.values.remove("provider_id");

        return flowData;
    }
}
