/*
 * Shows the pharmacy picked earlier as a card above the screen's fields and select button.
 * bindScreen builds its own field views instead of calling the parent's binding. It reads the
 * PharmacyStore passed in screen.data under pharmacy_data and stores that store's raw JSON as the
 * screen's action data. refreshFonts later restyles the card's views.
 */
package app.screens;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.base.BaseScreen;
import app.res.AssetRes;
import app.res.ColorRes2;
import app.res.LayoutIds;
import app.ui.FontStyles;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

public  final class SelectedPharmacyScreen extends BaseScreen {
    public CallToActionView selectButton;

    private TextView nameView;
    private TextView addressView;
    private TextView distanceView;
    private TagLabel tagLabel;

    @Override
    public void bindScreen(Screen screen) {
        this.screen = screen;

        for(Field2 field : screen.fields)
        {
            // Fields whose params contain TDFieldOptionIgnore get no view.
            if ( field.params.contains("TDFieldOptionIgnore") )
                continue;

            addFieldView(contentLayout, null, field);
        }

        View v = views.get("selectButton");
        // selectButton stays null unless that field's view is a CallToActionView.
        if ( v != null && v instanceof CallToActionView )
            selectButton = (CallToActionView)v;

        Object data = screen.data.get("pharmacy_data");
        if ( data != null ) {
            PharmacyStore pharmacy = (PharmacyStore) data;
            // The store's raw JSON becomes the action data, replacing any earlier action.
            screen.action = new Action();
            screen.action.data = pharmacy.rawData;

            LayoutInflater inflater = hostActivity.getLayoutInflater();
            View wrapper = inflater.inflate(LayoutIds.selectedPharmacyCard, null);

            nameView = wrapper.findViewById(AssetRes.pharmacyName);
            if (nameView != null )
                nameView.setText(pharmacy.storeName);

            addressView = wrapper.findViewById(AssetRes.pharmacyAddress);
            if (addressView != null )
                addressView.setText(pharmacy.addressString);

            distanceView = wrapper.findViewById(AssetRes.pharmacyDistance);
            // The distance is shown only when it is non-empty and not the literal text "null". The
            // caret is hidden with INVISIBLE, which keeps its space in the layout.
            if (distanceView != null && !pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null"))
                distanceView.setText(DistanceFormat.formatDistance(pharmacy.distance));

            View caretView = wrapper.findViewById(AssetRes.pharmacyCaret);
            if (caretView != null )
                caretView.setVisibility(View.INVISIBLE);

            boolean is24hour = pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y");
            boolean isMailOrder = pharmacy.rawData.optString("mail_order_flg").equals("Y");

            // Tag label
            tagLabel = TableRow.bindTagLabel(wrapper, is24hour, screen.barColor, isMailOrder);
            // Index 0 puts the card above the field views added earlier.
            contentLayout.addView(wrapper, 0);
        }

        // The negative top padding pulls the content up by 5 times the default font size, which is
        // 10 at a size of 2.
        contentLayout.setPadding(0, -Math.round(5 * SdkCore.defaultFontSize), 0 ,hostActivity.getResources().getDimensionPixelSize(ColorRes2.screenBottomPadding));
    }

    @Override
    public void refreshFonts() {
        super.refreshFonts();

        // The card's views come from an inflated layout rather than addFieldView, so their fonts
        // are set here. Each null check covers a card that was never built or a view missing from
        // the layout.
        if ( nameView != null )
            FontStyle.setFont(nameView, FontStyles.listCellTitleFont());

        if ( addressView != null )
            FontStyle.setFont(addressView, FontStyles.fieldBodyFont());

        if ( distanceView != null )
            FontStyle.setFont(distanceView, FontStyles.listCellSubtitleFont());

        if ( tagLabel != null )
            tagLabel.refresh();
    }
}
