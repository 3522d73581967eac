/*
 * Card entry screen built on CreditCardForm. onDataLoaded binds the form's views, looked up by
 * field name, to the inherited card and billing fields, and adds the scan-card button.
 * onFieldsUpdated closes the screen after each update. Message-room updates go to every
 * MessageRoomScreen on the navigation stack instead of the base form.
 */
package app.screens;

import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;
import app.base.CreditCardForm;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.Stack;

public final class PaymentCardScreen extends CreditCardForm {
    @Override
    public void onDataLoaded(Screen data) {
        // A name missing from views leaves the field null; a view of another type throws
        // ClassCastException.
        firstNameField = (FormFieldView2) views.get("first_nm");
        lastNameField = (FormFieldView2) views.get("last_nm");
        cardNumberField = (FormFieldView2) views.get("masked_card_number");
        expMonthField = (FormFieldView2) views.get("exp_month");
        expYearField = (FormFieldView2) views.get("exp_year");
        address1Field = (FormFieldView2) views.get("address1");
        address2Field = (FormFieldView2) views.get("address2");
        cityField = (FormFieldView2) views.get("city");
        stateField = (FormFieldView2) views.get("state");
        zipField = (FormFieldView2) views.get("zip");

        addScanCardButton();
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        if (MessageRoomScreen.checkFromMessageRoom(event.payload)) {
            Stack<BaseScreen> baseScreenStack = this.activity.navigator.screenStack;

            // Walks the stack from bottom to top, so every open message room receives the toggles.
            for (int i = 0; i < baseScreenStack.size(); i++) {
                BaseScreen baseScreen = baseScreenStack.get(i);
                if (baseScreen instanceof MessageRoomScreen) {
                    ((MessageRoomScreen) baseScreen).handleMessageToggles(event.payload);
                }
            }

            // The base update handling is skipped on this path.
            activity.navigator.popScreen(true, false, null);
        } else {
            super.onFieldsUpdated(event);
            activity.navigator.popScreen(true, false, null);
        }
    }
}
