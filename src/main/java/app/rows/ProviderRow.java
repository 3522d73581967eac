/*
 * Builds one provider row in a search result list. The constructor inflates a layout into the row,
 * and bindViews then fills it from a ProviderRowData: badges, location, an optional profile image,
 * languages, a profile button, the sub-label with a not-accepting-new-patients notice, an
 * available-now label and an optional label with a tooltip. After that it runs the inherited
 * TableRow binders and adds the row to its list. Several binders add RelativeLayout rules to the
 * name label, so their call order decides where that label ends up. Views found during binding are
 * kept in fields so applyFonts can restyle only the ones that are visible.
 */
package app.rows;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import app.cells.ListRow;
import app.cells.ProviderRowData;

import app.res.R;

import app.ui.ColorHelper;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;
import app.ui.TooltipPopup;

import app.screens.ResultListScreen;

/**
 * A single row in the list of providers in the search results, with an optional profile image.
 */
public final class ProviderRow extends TableRow {
    private MainActivity activity;
    /**
     * Assigned by tintIcons, which bindViews calls before any binder, so bindBadges can use the
     * video and prescribe icons directly.
     */
    private ImageView videoIcon, badgeIcon, prescribeIcon;
    private TextView languagesView;
    private TextView profileView;
    private TextView locationView;
    private ResultListScreen host;
    private LinearLayout parentLayout;
    private int position;
    /**
     * Stays null when the row's vpcpLabel is null or empty; bindProfileImage and bindVpcpLabel
     * then skip every step that uses it.
     */
    private TextView vpcpView;
    private TextView availableNowView;

    /**
     * 
     * @param activity The Main Activity
     * @param row  The Row
     * @param host The Provider List Screen which contains the List
     * @param parentLayout The Layout that Parents this List
     * @param position The Row's Position in the List
     */
    public ProviderRow(MainActivity activity, ListRow row, ResultListScreen host, LinearLayout parentLayout, int position) {
        super(activity);
        rowData = row;
        this.activity = activity;
        this.host = host;
        this.parentLayout = parentLayout;
        this.position = position;
        // Must come before binding, because bindViews looks up every child view inside the
        // inflated layout.
        inflateContent();
        // Attaches the row data to the view under the R.id.row_data_tag key, so it can be read
        // back with getTag of that id.
        setTag(R.id.row_data_tag, rowData);
        bindViews();
    }

    /**
     * 
     * @param data The Row's Data
     */
    private void bindAvailableNow (ProviderRowData data) {
        // Without a value, the label keeps the visibility set in the layout and the name label
        // gets no rule from here.
        if (data.availableNow == null) {
            return;
        }

        final CustomTypefaceSpan fieldBodyFont = new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface());

        // The data value is used as a localization key. A bold body typeface and the named green
        // colour then span the whole localized text, from 0 to its length.
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(SdkCore.sessionListener.getLocalizedString(data.availableNow));
        strBuilder.setSpan(fieldBodyFont, 0, strBuilder.length(), 0 );
        strBuilder.setSpan(new ForegroundColorSpan(ColorHelper.getNamedColor(MainActivity.instance, "greenAccessible")), 0, strBuilder.length(), 0);

        availableNowView = (TextView) findViewById(R.id.available_now_label);

        availableNowView.setText(strBuilder);
        // Text size is set in raw pixels from a dimension resource; applyFonts sets it again the
        // same way after the inherited font pass.
        availableNowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.available_now_text_size));
        availableNowView.setVisibility(VISIBLE);
        RelativeLayout.LayoutParams nameViewLayoutParams = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.name_label)).getLayoutParams();
        // addRule with BELOW replaces any earlier BELOW rule on the name label, so on phones this
        // overrides the BELOW rule from bindProfileImage, which runs earlier.
        nameViewLayoutParams.addRule(RelativeLayout.BELOW, availableNowView.getId());
    }

    /**
     * 
     * @param data The Row's Data
     */
    private void bindBadges(ProviderRowData data) {
        if (data.bhAcceptsVideo) {
            videoIcon.setVisibility(VISIBLE);
        }
        if (data.bhCanPrescribe) {
            prescribeIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * 
     * @param data The Row's Data
     */
    private void bindProfileImage (ProviderRowData data) {
        // A null or empty URL both count as no image. The image is then hidden and the label
        // anchor is pinned to the parent's left edge, and no rules are added to the name label.
        final boolean needImage = data.profileImage != null && !data.profileImage.isEmpty();

        if (!needImage) {
            WebImageView webImage = (WebImageView) findViewById(R.id.profile_image);
            if (webImage != null) webImage.setVisibility(GONE);
            TDTextView labelAnchor = findViewById(R.id.label_anchor);
            if (labelAnchor != null) {
                RelativeLayout.LayoutParams nameViewParams = (RelativeLayout.LayoutParams)labelAnchor.getLayoutParams();
                nameViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            return;
        }
        TextView nameView = findViewById(R.id.name_label);
        TextView subLabelViewLoc = findViewById(R.id.languages_label);
        TextView locationViewCopy = findViewById(R.id.location_label);
        WebImageView webImage = findViewById(R.id.profile_image);
        // Overrides the INVISIBLE that bindLocation, which runs first, sets for an empty location.
        locationViewCopy.setVisibility(VISIBLE);
        webImage.setVisibility(VISIBLE);
        webImage.loadImageUrl(data.profileImage, false);
        if (data.availableNow != null) {
            // The green border pairs the image with the available-now label that bindAvailableNow
            // shows for the same condition.
            webImage.setBorderWithWidth("green", 2);
        }
        RelativeLayout.LayoutParams vpcpViewParams = null;
        if (vpcpView != null) {
            vpcpViewParams = (RelativeLayout.LayoutParams)vpcpView.getLayoutParams();
        }
        RelativeLayout.LayoutParams nameViewParams = (RelativeLayout.LayoutParams)nameView.getLayoutParams();
        // On wide or tablet resources, the image stays on the left and the vpcp, name and
        // languages labels sit to its right. The image gets a bottom margin of defaultFontSize
        // times 20, so 1.5 gives 30 px. Otherwise the views stack vertically: the image, then the
        // vpcp label if there is one, then the name.
        if (host.hostActivity.getResources().getBoolean(R.bool.wideLayout) || host.hostActivity.getResources().getBoolean(R.bool.tabletLayout)) {
            if (vpcpViewParams != null) vpcpViewParams.addRule(RelativeLayout.RIGHT_OF, webImage.getId());
            nameViewParams.addRule(RelativeLayout.RIGHT_OF, webImage.getId());
            RelativeLayout.LayoutParams subLabelViewLocParams = (RelativeLayout.LayoutParams)subLabelViewLoc.getLayoutParams();
            subLabelViewLocParams.addRule(RelativeLayout.RIGHT_OF, webImage.getId());
            RelativeLayout.LayoutParams webImageLP = (RelativeLayout.LayoutParams)webImage.getLayoutParams();
            webImageLP.bottomMargin = Math.round(SdkCore.defaultFontSize * 20.0f);
        } else {
            if (vpcpViewParams != null) {
                vpcpViewParams.addRule(RelativeLayout.BELOW, webImage.getId());
                // The name label follows the vpcp label, which follows the image. bindAvailableNow
                // may still replace this BELOW rule.
                nameViewParams.addRule(RelativeLayout.BELOW, vpcpView.getId());
            } else {
                nameViewParams.addRule(RelativeLayout.BELOW, webImage.getId());
            }
        }
    }

    /**
     * 
     * @param data The Row's Data
     */
    private void bindLanguages (ProviderRowData data) {
        // Runs only for a non-empty subtitle. The bold span is set over the localized "Languages:
        // " prefix before the subtitle is appended.
        if (data.graySubtitle != null && !data.graySubtitle.isEmpty()) {
            languagesView = (TextView) findViewById(R.id.languages_label);
            languagesView.setVisibility(VISIBLE);
            SpannableStringBuilder str = new SpannableStringBuilder(SdkCore.sessionListener.getLocalizedString("Languages"));
            str.append(": ");
            str.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), 0, str.length(), 0);
            str.append(data.graySubtitle);
            languagesView.setText(str);
            FontStyle.setFont(languagesView, FontStyles.fieldBodyFont());
        }
    }

    /**
     * 
     * @param data The Row Data
     */
    private void bindLocation(ProviderRowData data) {
        locationView = (TextView) findViewById(R.id.location_label);
        // Not accepting new patients turns the location text the not-accepting colour. An empty
        // location is INVISIBLE and keeps its space, but its padding is cleared.
        if (data.locationSubtitle != null && !data.locationSubtitle.isEmpty()) { 
            locationView.setVisibility(VISIBLE);
            locationView.setText(data.locationSubtitle);
            FontStyle.setFont(locationView, FontStyles.listCellSubtitleFont());
            if (data.bhNotAcceptingNewPatients) {
                locationView.setTextColor(activity.getResources().getColor(R.color.notAcceptingColor));
            }
        } else {
            locationView.setVisibility(INVISIBLE);
            locationView.setPadding(0,0,0,0);
        }
    }

    /**
     * 
     * @param data The Row Data
     */
    private void bindProviderSubLabel (ProviderRowData data) {

        // The sub-label is converted with toString and trimmed. When the row is not accepting new
        // patients, the localized notice and two newlines are put in front of it, and the combined
        // text is then passed again as a localization key.
        if (data.subLabel != null && !data.subLabel.toString().isEmpty()) {
            TextView nameView = (TextView) findViewById(R.id.name_label);
            String subLabelText = data.subLabel.toString().trim();
            if (data.bhNotAcceptingNewPatients) {
                subLabelText = SdkCore.sessionListener.getLocalizedString("Not accepting new patients") + "\n" + "\n" + subLabelText;
            }
            SpannableStringBuilder str = new SpannableStringBuilder(SdkCore.sessionListener.getLocalizedString(subLabelText));
            SdkUtils.boldLabelsBeforeColons(str, subLabelText);
            String notAcceptingString = SdkCore.sessionListener.getLocalizedString("Not accepting new patients");
            // Offsets come from subLabelText. The search also succeeds when the flag is false but
            // the sub-label itself contains the notice.
            int start = subLabelText.indexOf(notAcceptingString);
            if (start != -1) {
                // The whole text gets the not-accepting colour, and the notice range is then made
                // black and bold. For a notice of 26 characters with start 0, that range is 0 to
                // 26.
                str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.notAcceptingColor)), 0, subLabelText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // bold only not accepting new patients
                str.setSpan(new ForegroundColorSpan(ColorHelper.getNamedColor(MainActivity.instance, "black")), start, start + notAcceptingString.length(), 0);
                str.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().inBold().getTypeface()), start, start + notAcceptingString.length(), 0);
                // Runs before bindCarrot and bindClick in bindViews, so those binders see the row
                // as having no carrot and being disabled.
                this.rowData.showCarrot = false;
                this.rowData.enabled = false;
            }
            nameView.setText(str);
        }
    }

    /**
     * 
     * @param data The Row Data
     */
    private void bindVpcpLabel (ProviderRowData data) {
        if (vpcpView != null) {
            vpcpView.setVisibility(VISIBLE);
            vpcpView.setText(data.vpcpLabel);

            // SRC_IN replaces the compound drawables' colours with the vpcpTint colour while
            // keeping their shapes.
            TextViewCompat.setCompoundDrawableTintMode(vpcpView, PorterDuff.Mode.SRC_IN);
            TextViewCompat.setCompoundDrawableTintList(vpcpView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.vpcpTint)));

            // With a null or empty tooltip no click listener is set. Otherwise one TooltipPopup
            // per row is reused across clicks.
            final String tooltip = data.vpcpTooltip;
            if (tooltip != null && !tooltip.isEmpty()) {
                final TooltipPopup stylizedToolTip = new TooltipPopup(activity, null);
                vpcpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onVpcpTooltipClicked(tooltip, stylizedToolTip, view);
                    }
                });
            }
        }
    }

    /**
     * 
     * @param label The VPCP label
     */
    private void initVpcpView(String label) {
        // A null or empty label leaves vpcpView null, which keeps the label hidden and unused.
        if (label == null || label.isEmpty()) {
            return;
        }
        vpcpView = (TextView) findViewById(R.id.vpcp_label);
    }

    /**
     * Inflates the content for the cell view
     */
    private void inflateContent() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no root, so the layout parameters in its root element are
        // not applied. The inflated view also takes its drawable state, such as pressed, from the
        // row.
        rowBackground = inflater.inflate(R.layout.provider_row_layout, null);
        rowBackground.setDuplicateParentStateEnabled(true);


        addView(rowBackground);
    }

    /**
     * 
     * @param view the View which is clicked
     */
    private void onProfileClicked(View view) {
        // Passes the row's raw data to the host screen, which decides what the profile action
        // does.
        host.onActionResult(rowData.rawData);
    }

    /**
     * 
     * @param tip The Tooltip's text
     * @param stylizedToolTip The Tooltip
     * @param view The Tooltip's View
     */
    private void onVpcpTooltipClicked(String tip, TooltipPopup stylizedToolTip, View view) {
        // With a screen reader, the tooltip text is spoken instead of shown, so no popup opens.
        if (SdkCore.isScreenReaderEnabled()) {
            announceForAccessibility(tip);
        } else {
            // A click while the popup is already showing does nothing, which avoids showing the
            // same popup twice.
            if (!stylizedToolTip.isShowing()) {
                stylizedToolTip.showAnchored(vpcpView, tip, false, true);
            }
        }
    }

    /**
     * Finds the icons for the Doctor and tints them with the primary color
     */
    private void tintIcons () {
        // Every icon is tinted, including the video and prescribe icons, which bindBadges may
        // later make visible.
        int primaryColor = ColorHelper.getPrimaryColor(activity);
        videoIcon = (ImageView) rowBackground.findViewById(R.id.video_icon);
        videoIcon.setColorFilter(primaryColor);
        badgeIcon = (ImageView) rowBackground.findViewById(R.id.badge_icon);
        badgeIcon.setColorFilter(primaryColor);
        prescribeIcon = (ImageView) rowBackground.findViewById(R.id.prescribe_icon);
        prescribeIcon.setColorFilter(primaryColor);
    }

    @Override
    public void applyFonts() {
        super.applyFonts();
        // Views that were never looked up are still null, and hidden views are skipped, so only
        // visible labels get their styles back after the inherited font pass.
        if (languagesView != null && languagesView.getVisibility() == VISIBLE) {
            FontStyle.setFont(languagesView, FontStyles.fieldBodyFont());
        }
        if (locationView != null && locationView.getVisibility() == VISIBLE) {
            FontStyle.setFont(locationView, FontStyles.listCellSubtitleFont());
        }
        if (profileView != null && profileView.getVisibility() == VISIBLE) {
            FontStyle.setFont(profileView, FontStyles.fieldBodyFont().inBold());
        }
        if (availableNowView != null && availableNowView.getVisibility() == VISIBLE) {
            availableNowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.available_now_text_size));
        }
    }

    /**
     * Row-specific binders run first, because bindProviderSubLabel changes showCarrot and enabled,
     * which the inherited binders then read. The cast assumes any non-null row data is a
     * ProviderRowData. addRowView runs last, once the row is complete.
     */
    protected void bindViews() {
        tintIcons();
        if (rowData != null) {
            ProviderRowData data = (ProviderRowData) rowData;
            // Must run before bindProfileImage and bindVpcpLabel, which both depend on whether
            // vpcpView was found.
            initVpcpView(data.vpcpLabel);
            bindBadges(data);
            bindLocation(data);
            bindProfileImage(data);
            bindLanguages(data);

            bindProfileButton();
            bindProviderSubLabel(data);
            bindAvailableNow(data);
            bindVpcpLabel(data);
        }
        bindClick(host, rowData, this);
        bindCarrot(rowData);
        loadRowImage(host, rowData);
        bindRightLabel(rowData);
        bindLinks(host, rowData);
        bindNameLabel(rowData);
        bindSubLabel(rowData);
        bindBackground(host, rowData, position);
        loadStoredImages(host, rowData);
        bindEllipsize(rowData);
        addRowView(host, rowData, position, parentLayout);
    }

    /**
     * Sets up the Profile button
     */
    private void bindProfileButton() {
        // The profile button is bound for every row that has data, whatever the other fields
        // contain.
        profileView = findViewById(R.id.profile_button);
        profileView.setTextColor(ColorHelper.getPrimaryColor(activity));
        profileView.setText(SdkCore.sessionListener.getLocalizedString("Profile"));
        profileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onProfileClicked(view);
            } // end of onClick()
        });
    }

    /**
     * 
     * @param screen The Screen containing this Row
     * @param data The Row's Data
     */
    @Override
    protected void bindHeaderBackground(ResultListScreen screen, ListRow data) {
        // Rows that are not ProviderRowData, including null, are left unchanged here.
        if (! ( data instanceof ProviderRowData) || data == null) {
            return;
        }
        ProviderRowData providerRowData = (ProviderRowData) data;
        // Only rows flagged as not accepting new patients get the gray state background; other
        // rows keep the background they already have.
        if (providerRowData.bhNotAcceptingNewPatients) {
            int bgColor = ColorHelper.getNamedColor(screen.hostActivity, "messageCellGray");
            rowBackground.setBackground(createStateDrawable(bgColor));
        }
    }
}
