/*
 * Builds the form values for an email-notification screen and handles field updates with a special
 * case. When `MessageRoomScreen.checkFromMessageRoom` accepts an update's JSON, the update goes to
 * a `MessageRoomScreen` found in the navigator's screen stack, and then the top screen is
 * refreshed. Any other update takes the base handling. `buildFormData` starts from the base form
 * data and sets "email_notification" and "email" from whichever of the two email notification
 * fields the screen has.
 */
package app.screens;

import app.base.BaseScreen;

import android.view.View;

import app.api.FieldsUpdateEvent;
import app.api.FlowData;
import app.ui2.CollectionKt;

import com.gardafen.members.sdk.views.FormFieldView2;

public final class EmailNotificationScreen extends BaseScreen {
    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        if (MessageRoomScreen.checkFromMessageRoom(event.json)) {
            // The lookup can return null when no `MessageRoomScreen` is on the stack; the top
            // screen is still refreshed in that case.
            MessageRoomScreen messageRoom = CollectionKt.firstInstanceOf(activity.navigator.screenStack, MessageRoomScreen.class);
            if (messageRoom!= null) {
                messageRoom.handleFetchResponse(event.json);
            }
            activity.navigator.refreshTopScreen();
        } else {
            // The base update handling runs only when the check above rejects the JSON.
            super.onFieldsUpdated(event);
        }
    }

    @Override
    public FlowData buildFormData() {
        // "email_notification" is sent as "0" unless the screen has its own email_notification field;
        // "email" carries the value(s) of the email notification fields that are present.

        FlowData data = super.buildFormData();
        // When neither field key is in views, only "email_notification" = "0" is added, at the
        // last else.
        if (views.containsKey("email_notification") || views.containsKey("additional_participants.0.email_notification")) {
            if (!views.containsKey("email_notification") && views.containsKey("additional_participants.0.email_notification")) {
                data.values.put("email_notification", "0");
                View field1 = views.get("additional_participants.0.email_notification");
                if (field1 != null && field1 instanceof FormFieldView2) {
                    data.values.put("email", ((FormFieldView2)field1).currentText);
                }
            } else if (views.containsKey("email_notification") && !views.containsKey("additional_participants.0.email_notification")) {
                View field = views.get("email_notification");
                if (field != null && field instanceof FormFieldView2) {
                    data.values.put("email", ((FormFieldView2) field).currentText);
                }
            } else {
                View field = views.get("email_notification");
                View field1 = views.get("additional_participants.0.email_notification");
                // Both views must be `FormFieldView2` instances; if either is not, no "email"
                // value is put at all.
                if (field != null && field instanceof FormFieldView2
                        && field1 != null && field1 instanceof FormFieldView2) {
                    String email = ((FormFieldView2)field).currentText + " & " + ((FormFieldView2)field1).currentText;
                    data.values.put("email", email);
                }
            }
        } else {
            data.values.put("email_notification", "0");
        }
        return data;
    }
}
