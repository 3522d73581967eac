package app.screens;

import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;
import app.base.CreditCardForm;

import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.Stack;

/**
 * Payment card form that binds CreditCardForm's inputs to the views keyed by server field names.
 */
public final class PaymentCardScreen extends CreditCardForm {
    @Override
    public void onDataLoaded(Screen data) {
        firstNameField = (FormFieldView2) fieldViews.get("first_nm");
        lastNameField = (FormFieldView2) fieldViews.get("last_nm");
        cardNumberField = (FormFieldView2) fieldViews.get("masked_card_number");
        expMonthField = (FormFieldView2) fieldViews.get("exp_month");
        expYearField = (FormFieldView2) fieldViews.get("exp_year");
        address1Field = (FormFieldView2) fieldViews.get("address1");
        address2Field = (FormFieldView2) fieldViews.get("address2");
        cityField = (FormFieldView2) fieldViews.get("city");
        stateField = (FormFieldView2) fieldViews.get("state");
        zipField = (FormFieldView2) fieldViews.get("zip");

        // Added after the fields are bound.
        addScanCardButton();
    }

    @Override
    public void handleBack(FieldsUpdateEvent event) {
        // Coming from the message room, every MessageRoomScreen on the stack receives the toggles,
        // then one screen is popped with no reload. Any other back runs the base handling and then
        // reloads the screens.
        if (MessageRoomScreen.isFromMessageRoom(event.payload)) {
            Stack<BaseScreen> baseScreenStack = this.sdkActivity.navigator.screenStack;

            for (int i = 0; i < baseScreenStack.size(); i++) {
                BaseScreen baseScreen = baseScreenStack.get(i);
                if (baseScreen instanceof MessageRoomScreen) {
                    ((MessageRoomScreen) baseScreen).handleMessageToggles(event.payload);
                }
            }

            sdkActivity.navigator.goBack();
        } else {
            super.handleBack(event);
            sdkActivity.navigator.reloadScreens(true, false, null);
        }
    }
}
