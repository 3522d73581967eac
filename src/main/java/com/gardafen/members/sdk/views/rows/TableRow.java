/*
 * Builds one row of a result list: a RelativeLayout whose bind methods take a ListRow and fill the
 * child views found by id, such as labels, badge, body text, images, background and click
 * handling. For HTML bodies, bindBody cleans the markup, parseHtmlLinks turns anchors into
 * ColoredLinkSpan ranges and records each link's text and url in linkUrls, and
 * splitCollapsibleLinks cuts the text at those spans into stacked text views whose link pieces
 * look their url up through findLinkUrl. bindLinks and bindLinksV2 instead add link spans to the
 * row's sub labels from a "links" JSON array through applyLinkSpan. addRowView and addRowViewAt
 * place the row and its divider into the screen's content layout. Label view fields are cached by
 * the bind methods, so applyFonts only styles labels bound before it runs.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.views.ColoredLinkSpan;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.WebImageView;

import accessibility.ClickableTextAccessibility;

import app.api.ApiClient;
import app.rows.SectionRow;
import app.ui.ColorHelper;
import app.ui.FontStyles;
import app.ui.TdLog;
import app.ui2.AccessibilityViewKt;

import app.cells.FilterCell;
import app.cells.FooterRowData;
import app.cells.ListRow;
import app.cells.ProviderRowData;

import app.accessibility.LinkAccessibilityDelegate;

import app.screens.MessageCenterFragment;
import app.screens.ResultListScreen;

import app.images.ImageLoadCallback;

import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.AssetRes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class TableRow extends RelativeLayout {

    /**
     * Read by getRowData and by sendAccessibilityEvent, which takes its accessibility label from
     * it; the bind methods use their own rowData parameter instead.
     */
    protected ListRow rowData;
    /**
     * Must be set before bindBackground or bindHeaderBackground run, since both call it without a
     * null check.
     */
    public View rowBackground;
    /**
     * Starts true; only enableSelection and disableSelection change it, and isSelectable reports
     * it.
     */
    public boolean selectable = true;
    /**
     * Filled by the matching bind methods through findViewById; each stays null if its bind method
     * hasn't run or the layout lacks that id, and applyFonts skips null ones.
     */
    TextView nameLabelView, subLabelView, rightLabelView, senderLabelView, badgeView;
    TagLabel tagLabel;
    /**
     * Set by bindBody or bindEllipsize; splitCollapsibleLinks reuses it as the first text piece
     * and adds further pieces to its parent.
     */
    TextView bodyView;
    /**
     * Maps the text range of each HTML link, as recorded by parseHtmlLinks, to its url; entries
     * build up over calls and a repeated key keeps the latest url.
     */
    private HashMap<String, String> linkUrls = new HashMap<>();

    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Urls under the action prefix go straight to screen.showMessage; any other url first shows a
     * confirmation alert whose Continue button opens it with an ACTION_VIEW intent through
     * MainActivity.instance, while the Cancel text comes from the platform string. The screen's
     * barColor must be non-null because isEmpty is called on it.
     */
    private void onLinkClicked(String url, ResultListScreen screen, View view) {

        if (url.startsWith("http://app.example/action/")) {
            screen.showMessage(url);
        } else {
            ArrayList<Field2> linkButtons = new ArrayList<>();
            String color = screen.screen.barColor;

            Field2 proceedButton = new Field2();
            proceedButton.title = SdkCore.sessionListener.getLocalizedString("Continue");
            proceedButton.color = color;

            // A white or empty bar color would make the button blend in, so it falls back:
            // lightBlue on a white or clear background, otherwise the background color. Example:
            // barColor "white" and backgroundColor "navy" give a "navy" button; barColor "red"
            // stays "red".
            if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                if (screen.screen.backgroundColor.equalsIgnoreCase("white") || screen.screen.backgroundColor.equalsIgnoreCase("clear")) {
                    color = "lightBlue";
                    proceedButton.color = color;
                } else {
                    proceedButton.color = screen.screen.backgroundColor;
                }
            }
            proceedButton.image = "icn-ok";
            proceedButton.clickActionListener = new OnActionListener() {
                @Override
                public void onAction(Field2 field2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    MainActivity.instance.startActivity(intent);
                }
            };
            linkButtons.add(proceedButton);
            MainActivity.instance.showAlert(SdkCore.sessionListener.getLocalizedString("Opening link..."), null, SdkCore.sessionListener.getLocalizedString("You will be redirected to an external webpage"), screen.activity.getString(android.R.string.cancel), linkButtons, false, null);
        }
    }

    private static Boolean alwaysTrue() {
        return true;
    }

    private void hideImage() {
        View thumbView = findViewById(AssetRes.imagePlaceholder);
        if (thumbView != null) {
            thumbView.setVisibility(View.GONE);
        }
    }

    /**
     * Searches for lookup from offset and, when found with a non-empty url, covers that range with
     * a clickable ColoredLinkSpan and a colored text span. Returns index plus lookup length, which
     * callers feed back as the next offset so repeated titles match successive occurrences.
     * Example: in "see terms and terms" with lookup "terms", offset 0 gives index 4 and returns 9,
     * and the next call from 9 finds 14 and returns 19. When not found, index is -1, so the return
     * is lookup length minus one.
     */
    private int applyLinkSpan(final String url, final ResultListScreen screen, Spannable spannable, String lookup, int offset) {
        int index = spannable.toString().indexOf(lookup, offset);
        int linkStop = index + lookup.length();

        if (!url.isEmpty() && index >= 0) {

            ColoredLinkSpan clickableSpan = new ColoredLinkSpan() {
                @Override
                public void onClick(View view) {
                    // Same split as onLinkClicked, but the alert is titled "Go to Browser", its
                    // button reads "Okay", and both the alert and the intent go through
                    // screen.activity.
                    if (url.startsWith("http://app.example/action/")) {
                        screen.showMessage(url);
                    } else {

                        ArrayList<Field2> linkButtons = new ArrayList<>();
                        String color = screen.screen.barColor;

                        Field2 proceedButton = new Field2();
                        proceedButton.title = SdkCore.sessionListener.getLocalizedString("Okay");
                        proceedButton.color = color;
                        if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                            if (screen.screen.backgroundColor.equalsIgnoreCase("white") || screen.screen.backgroundColor.equalsIgnoreCase("clear")) {
                                color = "lightBlue";
                                proceedButton.color = color;
                            } else {
                                proceedButton.color = screen.screen.backgroundColor;
                            }
                        }
                        proceedButton.image = "icn-ok";
                        proceedButton.clickActionListener = new OnActionListener() {
                            @Override
                            public void onAction(Field2 field2) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                screen.activity.startActivity(intent);
                            }
                        };
                        linkButtons.add(proceedButton);
                        screen.activity.showAlert(SdkCore.sessionListener.getLocalizedString("Go to Browser"), null, SdkCore.sessionListener.getLocalizedString("You will be redirected to an external webpage"), screen.activity.getString(android.R.string.cancel), linkButtons, false, null);
                    }
                }
            };


            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out of the link.
            spannable.setSpan(clickableSpan, index, linkStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The link text color uses the same bar color test as the button, but the fallback on
            // a white or clear background is purple instead of lightBlue. Example: empty barColor
            // on a "clear" background gives purple text.
            String color = screen.screen.barColor;

            if (color.isEmpty() || color.equalsIgnoreCase("white")) {
                if (screen.screen.backgroundColor.equalsIgnoreCase("white") || screen.screen.backgroundColor.equalsIgnoreCase("clear")) {
                    color = "purple";
                } else {
                    color = screen.screen.backgroundColor;
                }
            }

            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ColorHelper.getNamedColor(screen.activity, color));
            spannable.setSpan(colorSpan, index, linkStop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        return linkStop;
    }

    /**
     * Cuts the text at every ColoredLinkSpan start and end, then shows each piece in its own text
     * view stacked under the previous one, with pieces at odd indexes treated as links. Example:
     * "Call us at Help now" with a span on "Help" (11 to 15) gives the pieces "Call us at ",
     * "Help" and " now"; the first reuses bodyView, the second becomes a link view below it and
     * the third a "collapsible" view below that.
     */
    private void splitCollapsibleLinks(Spanned spanned, ResultListScreen screen) {

        ArrayList<CharSequence> sequenceList = new ArrayList<>();
        int nextSpanIndex = 0;
        boolean addedSequence = false;

        while (!addedSequence) {
            // nextSpanTransition returns the next offset after nextSpanIndex where a
            // ColoredLinkSpan starts or ends, or the text length if there is none, so the loop
            // ends once the end is reached; empty text yields a single empty piece.
            int nextTransition = spanned.nextSpanTransition(nextSpanIndex, spanned.length(), ColoredLinkSpan.class);
            CharSequence subSequence = spanned.subSequence(nextSpanIndex, nextTransition);
            sequenceList.add(subSequence);
            nextSpanIndex = nextTransition;
            if (nextTransition >= spanned.length()) {
                addedSequence = true;
                break;
            }
        }

        // New views get RelativeLayout layout params with a BELOW rule, so each lands under the
        // view added before it in this same parent.
        ViewGroup parent = (ViewGroup) bodyView.getParent();
        // Overwritten with bodyView's id at index 0, so the first added view is placed under
        // bodyView.
        int lastIdAdded = 0;
        for (int index = 0; index < sequenceList.size(); ++index) {
            TextView newView;

            if (index == 0) {
                newView = bodyView;  // first one reuses existing.
            } else {
                newView = new TDTextView(bodyView.getContext(), null);
                int newViewId = View.generateViewId();
                newView.setId(newViewId);
                newView.setTextColor(Color.BLACK);
                newView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, lastIdAdded);
                newView.setLayoutParams(layoutParams);
                parent.addView(newView);

                if (index % 2 == 1) {
                    newView.setTag("collapsible_link");
                    // linkUrls keys still hold the marker and the quoted url ahead of the link
                    // text, so findLinkUrl matches by containment; a piece with no matching key
                    // gets no click listener.
                    String url = findLinkUrl(sequenceList.get(index).toString());

                    boolean validUrl = (url != null && (!url.isEmpty()));
                    if (validUrl) {
                        newView.setOnClickListener(view -> onLinkClicked(url, screen, view));
                    }
                    // Only ExpandableMessageRow rows get a custom accessibility delegate: a
                    // clickable one when a url was found, otherwise a link delegate tied to
                    // bodyView and this row.
                    if (this instanceof ExpandableMessageRow) {
                        if (validUrl) {
                            ClickableTextAccessibility clickableTextAccessibility = new ClickableTextAccessibility(newView, () -> alwaysTrue());
                            ViewCompat.setAccessibilityDelegate(newView, clickableTextAccessibility);
                        } else {
                            LinkAccessibilityDelegate linkDelegate = new LinkAccessibilityDelegate(bodyView, (ExpandableMessageRow) this);
                            ViewCompat.setAccessibilityDelegate(newView, linkDelegate);
                        }
                    }
                } else {
                    newView.setTag("collapsible");
                }
            }

            // Runs for every piece, so index 0 replaces bodyView's text with only the text before
            // the first link.
            newView.setText(sequenceList.get(index));
            lastIdAdded = newView.getId();
        }

    }

    /**
     * Finish processing the html: turns its links into link spans and records their urls.
     */

    private Spanned parseHtmlLinks(String html, ResultListScreen screen) {

        if (html == null || html.isEmpty())
            return new SpannableStringBuilder();

        // The anchor tags are swapped for plain markers before Html.fromHtml so the href and the
        // link text survive as visible text that can be found afterwards. Example: <a
        // href='u'>Help</a> becomes {td link}'u'>Help{link}.
        String replaced = html.replaceAll("<a href=", "{td link}");
        replaced = replaced.replaceAll("</a>", "{link}");

        // With no links the parsed HTML is returned directly and linkUrls is left as it was.
        if (!replaced.contains("{td link}"))   // no links?  get out.
            return Html.fromHtml(replaced);

        Spanned spanned = Html.fromHtml(replaced);

        SpannableStringBuilder result = new SpannableStringBuilder(spanned);

        // Works from the last marker backwards, pairing it with the last end marker, so deleting
        // marker text only shifts positions after the current link and leaves the earlier markers
        // where they were found.
        while (result.toString().contains("{td link}")) {
            int endFound = -1;
            int startFound = result.toString().lastIndexOf("{td link}");

            // Looks for a single-quoted href ending first and falls back to a double-quoted one.
            endFound = result.toString().indexOf("'>", startFound);
            if (endFound <= 1)                            // not found. (-1 or 0 either not found or first spot)
                endFound = result.toString().indexOf("\">", startFound);

            int center = result.toString().lastIndexOf("{link}");

            // The url starts one past the marker to skip the opening quote and ends one before ">"
            // to drop the closing quote. Example: in {td link}'u'>Help{link} the marker is 9
            // characters, so start is 10, ">" is at 12, end is 11, and the url is "u".
            int initialUrlStart = startFound + "{td link}".length() + 1;
            int initialUrlEnd = result.toString().indexOf(">", startFound) - 1;
            String url = result.toString().substring(initialUrlStart, initialUrlEnd);

            // Spans from the marker to the end marker, so the recorded key still contains the
            // marker and quoted url; in the example above it is {td link}'u'>Help, and center is
            // 17.
            CharSequence displayData = result.subSequence(startFound, center);

            String dataString = displayData.toString();
            linkUrls.put(dataString, url);

            // Its onClick does nothing; the span only marks the range that splitCollapsibleLinks
            // cuts on, and clicks go to the listeners set on the piece views.
            ColoredLinkSpan clickableSpan = new ColoredLinkSpan() {
                @Override
                public void onClick(View view) {
                }
            };

            result.setSpan(clickableSpan, startFound, center, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ColorHelper.getNamedColor(MainActivity.instance, "purple"));
            result.setSpan(colorSpan, startFound, center, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // kill end tag.
            result.replace(center, center + "{link}".length(), "");

            // kill start tag.
            result.replace(startFound, endFound + 2, "");
        }

        return result;
    }

    /**
     * Returns the url of the first key that contains the given text, or null when none does;
     * HashMap order is unspecified, so if several keys contain the text either url may come back.
     */
    private String findLinkUrl(String dataToMatch) {
        Set<String> allKeys = linkUrls.keySet();
        for (String key : allKeys) {
            if (key.contains(dataToMatch)) {
                return linkUrls.get(key);
            }
        }
        return null;  // don't expect to be trying to find the url if it's not known.
    }

    /**
     * Picks the tag text, with "24/7" taking precedence over the localized mail order text, and
     * shows it only when the tag view exists and a tag was chosen. Showing it also stores the text
     * as the row's view tag and lets the name label wrap its content without staying left of the
     * tag, so the name label must exist in that layout. The tag view is returned either way and
     * may be null.
     */
    public static TagLabel bindTagLabel(View convertView, boolean is24x7Tag, String tagColor, boolean mailOrderTag) {
        TagLabel label = (TagLabel) convertView.findViewById(AssetRes.tagLabel);
        String tag = null;

        if (is24x7Tag) {
            tag = "24/7";
        } else if (mailOrderTag) {
            tag = SdkCore.sessionListener.getLocalizedString("Mail Order");
        }

        if (label != null && tag != null) {
            if (tagColor == null || tagColor.isEmpty()) {
                tagColor = "green"; // don't crash if for some reason we don't get a color.
            }
            label.setColor(ColorHelper.getNamedColor(convertView.getContext(), tagColor));
            label.setText(tag);
            convertView.setTag(tag);
            label.setVisibility(View.VISIBLE);
            TDTextView nameLabel = convertView.findViewById(AssetRes.nameLabel);
            LayoutParams params = (LayoutParams) nameLabel.getLayoutParams();
            params.width = LayoutParams.WRAP_CONTENT;
            params.removeRule(RelativeLayout.LEFT_OF);
        }
        return label;
    }

    /**
     * Section rows hide the sub label. Provider rows and the empty-messages row keep whatever text
     * the view already has. The link movement method is set only when ColoredLinkSpans are already
     * on subLabel when this runs, such as those from bindLinks or bindLinksV2, and it is what
     * makes their clicks reach the spans.
     */
    protected void bindSubLabel(ListRow rowData) {
        subLabelView = (TextView) findViewById(AssetRes.subLabel);
        if (subLabelView != null) {

            // special case for sections.   sub label was originally used as header.
            if (this instanceof SectionRow) {
                subLabelView.setVisibility(View.GONE);
            } else if (rowData.subLabel != null) {
                if ((!(rowData instanceof ProviderRowData)) && (!rowData.nameLabel.equals("YOU HAVE NO MESSAGES")))
                    subLabelView.setText(rowData.subLabel);

                Spannable subLabelSpannable = rowData.subLabel;
                if (subLabelSpannable.getSpans(0, subLabelSpannable.toString().length() - 1, ColoredLinkSpan.class).length > 0) {
                    subLabelView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    /**
     * A memberID or attachmentID of -1 means no image. Without an iconPath the url is built from
     * ApiClient.baseUrl with both ids as query values, and loading only happens when the context
     * is a MainActivity. The placeholder is hidden whether loading succeeds or fails.
     */
    protected void loadRowImage(ResultListScreen screen, ListRow rowData) {
        if (rowData.memberID == -1 || rowData.attachmentID == -1)
            return;

        if (findViewById(AssetRes.imageContainer) != null) {
            findViewById(AssetRes.imageContainer).setVisibility(View.VISIBLE);
            String url;

            if (rowData.iconPath == null || rowData.iconPath.isEmpty()) {
                url = ApiClient.baseUrl + "//get_image/large?member_id=" + rowData.memberID + "&member_attachment_id=" + rowData.attachmentID;
            } else {
                url = rowData.iconPath;
            }

            if (getContext() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getContext();
                mainActivity.loadImage(url, (ImageView) findViewById(AssetRes.rowImage), new ImageLoadCallback() {
                    @Override
                    public void onFailure() {
                        hideImage();
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap imageBitmap) {
                        hideImage();
                    }
                }, false);
            }
        }
    }

    /**
     * A storedImageID of -1 means no stored image; the second image is shown only when
     * storedImageID2 isn't -1 and its container exists in this layout.
     */
    protected void loadStoredImages(ResultListScreen screen, ListRow rowData) {
        if (rowData.storedImageID == -1)
            return;

        if (findViewById(AssetRes.imageContainer) != null) {
            findViewById(AssetRes.imageContainer).setVisibility(View.VISIBLE);
            ImageView view = (ImageView) findViewById(AssetRes.rowImage);

            view.setImageDrawable(screen.activity.getResources().getDrawable(rowData.storedImageID));
            if (rowData.storedImageID2 != -1 && findViewById(AssetRes.secondImageContainer) != null) {
                findViewById(AssetRes.secondImageContainer).setVisibility(View.VISIBLE);
                view = (ImageView) findViewById(AssetRes.secondRowImage);
                view.setImageDrawable(screen.activity.getResources().getDrawable(rowData.storedImageID2));

            }
        }

    }

    /**
     * Inserts before the content layout's current last child. Example: with 5 children the row
     * goes to index 4 and its divider to index 5.
     */
    protected void addRowView(ResultListScreen screen, ListRow rowData, int rowIndex, LinearLayout extraCellContainer) {
        int insertIndex = screen.contentLayout.getChildCount() - 1;
        addRowViewAt(screen, rowData, rowIndex, extraCellContainer, insertIndex, (screen instanceof MessageCenterFragment));
    }

    /**
     * Content descriptions are set only while no screen reader is on: rows hidden from printing
     * get "noprint" plus the index, and otherwise, once SdkCore is ready, row 3 named "Visits"
     * gets "_ListRow_3|Visits". A null rowData still adds the row, but a divider needs non-null
     * rowData without doNotAddView, and it goes right after the row, or is appended to
     * extraCellContainer when one is given, where insertIndex is unused.
     */
    protected void addRowViewAt(ResultListScreen screen, ListRow rowData, int rowIndex, LinearLayout extraCellContainer, int insertIndex, boolean isMessageCenter) {

        if (rowData != null && rowData.hideFromPrinting && !SdkCore.isScreenReaderEnabled()) {
            this.setContentDescription("noprint" + rowIndex);
        } else if (SdkCore.isReady && !SdkCore.isScreenReaderEnabled()) {
            StringBuilder contentDescription = new StringBuilder("_ListRow_" + rowIndex);
            if (rowData != null && rowData.nameLabel != null && !rowData.nameLabel.isEmpty())
                contentDescription.append("|" + rowData.nameLabel);
            this.setContentDescription(contentDescription.toString());
        }

        if (rowData == null || (!rowData.doNotAddView)) {
            if (extraCellContainer != null) {
                extraCellContainer.addView(this);
            } else {
                screen.contentLayout.addView(this, insertIndex);
            }
        }
        if (rowData != null && !rowData.doNotAddView) {
            addBottomDivider(screen, rowData, extraCellContainer, insertIndex + 1, isMessageCenter);
        }
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Relies on the cached label fields, so it should run after the bind methods; the name label
     * gets the bold message thread font only when the row image is visible.
     */
    public void applyFonts() {
        if (rightLabelView != null) {
            FontStyle.setFont(rightLabelView, FontStyles.listCellSubtitleFont());
        }

        boolean hasImage = false;

        ImageView image = (ImageView) this.findViewById(AssetRes.rowImage);
        if (image != null && image.getVisibility() == VISIBLE)
            hasImage = true;

        if (nameLabelView != null) {
            if (!hasImage)
                FontStyle.setFont(nameLabelView, FontStyles.listCellTitleFont());
            else
                FontStyle.setFont(nameLabelView, FontStyles.messageThreadNameFont().inBold());
        }

        if (subLabelView != null) {
            FontStyle.setFont(subLabelView, FontStyles.fieldBodyFont());
        }
        if (tagLabel != null) {
            tagLabel.applyFont();
        }
    }

    /**
     * Disabled rows, filter cells and footer rows get no click listener and no button role; clicks
     * pass the view argument, not necessarily this row, to screen.onRowClicked.
     */
    protected void bindClick(final ResultListScreen screen, ListRow rowData, TableRow view) {

        if (rowData.enabled && !(rowData instanceof FilterCell) && !(rowData instanceof FooterRowData)) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    screen.onRowClicked(view);
                }
            });
            AccessibilityViewKt.setButtonRole(this);
        }
    }

    /**
     * Forces the message icon into the row image and shows it; when a row image exists the name
     * label must exist too, as its font is set without a null check, while the sender label is
     * optional.
     */
    protected void applyImageFonts(ResultListScreen screen) {
        ImageView imageView = (ImageView) this.findViewById(AssetRes.rowImage);
        if (imageView == null)
            return;

        imageView.setImageDrawable(screen.activity.getResources().getDrawable(DrawableIds.messageIcon));
        imageView.setVisibility(VISIBLE);

        TDTextView nameLabel = findViewById(AssetRes.nameLabel);
        FontStyle.setFont(nameLabel, FontStyles.messageThreadNameFont().inBold());

        TDTextView senderLabel = findViewById(AssetRes.senderLabel);
        if (senderLabel != null) {
            FontStyle.setFont(senderLabel, FontStyles.messageThreadSublabelFont().inBold());
        }
    }

    /**
     * Tracking is turned off around the change and always left on afterwards, whatever it was
     * before.
     */
    public void enableSelection() {
        SdkCore.trackingEnabled = false;
        selectable = true;
        SdkCore.trackingEnabled = true;
    }

    public void disableSelection() {
        SdkCore.trackingEnabled = false;
        selectable = false;
        SdkCore.trackingEnabled = true;
    }

    public ListRow getRowData() {
        return rowData;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the empty set, which matches
     * every state, has to be added after the focused one or the darker focus shade would never
     * show.
     */
    protected Drawable createStateDrawable(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        ColorDrawable focusedDrawable = new ColorDrawable(highlightColor(color));
        ColorDrawable normalDrawable = new ColorDrawable(color);

        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    protected int highlightColor(int color) {
        return ColorHelper.getDarkerShade(color);
    }

    /**
     * The platform focus highlight is turned off on API 26 and up because the state drawable
     * supplies its own darker focused shade. The default background resource is used unless
     * rawData has both background_color and updated_at and the subject isn't the consult summary;
     * rawData must be non-null. Example: "gray" on row 2 becomes white, while row 0 with "gray" or
     * on a screen whose name contains "detail" becomes messageCellGray. bindHeaderBackground runs
     * last, so a header row's gray wins.
     */
    protected void bindBackground(ResultListScreen screen, ListRow rowData, int rowIndex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setDefaultFocusHighlightEnabled(false);
        }
        if (!rowData.rawData.has("background_color") || !rowData.rawData.has("updated_at") || rowData.rawData.optString("subject", "").equals("Your consult summary:")) {
            rowBackground.setBackgroundResource(DrawableIds.rowBackground);
        } else {
            String bgColor = rowData.rawData.optString("background_color", "white");

            if (bgColor.equals("gray") || (rowIndex == 0 && screen.screen.name.toLowerCase().contains("detail"))) {
                bgColor = "white";
                if (rowIndex == 0) {
                    bgColor = "messageCellGray";
                }
            }

            int bgColorInt = ColorHelper.getNamedColor(screen.activity, bgColor);
            Drawable drawable = createStateDrawable(bgColorInt);
            rowBackground.setBackground(drawable);
        }

        bindHeaderBackground(screen, rowData);
    }

    protected void bindHeaderBackground(ResultListScreen screen, ListRow rowData) {
        if (rowData.useMessageHeaderExtraCell) {
            int colorInt = ColorHelper.getNamedColor(screen.activity, "messageCellGray");
            Drawable drawable = createStateDrawable(colorInt);
            rowBackground.setBackground(drawable);
        }
    }

    /**
     * No divider for null rowData or when hideBottomDivider is set. On the MessageCenter screen,
     * matched without regard to case, the divider is indented from the left by the dividerIndent
     * dimension with no right margin, which expects the separator to carry LinearLayout layout
     * params.
     */
    protected void addBottomDivider(ResultListScreen screen, ListRow rowData, LinearLayout extraCellContainer, int insertIndex, boolean isMessageCenter) {
        if (rowData != null && !rowData.hideBottomDivider) {

            // Add a line item as a bottom divider
            View bottomDivider = screen.createSeparator(false, isMessageCenter);

            // If we're on the message center screen, indent the divider
            if (screen.screen.name.equalsIgnoreCase("MessageCenter")) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomDivider.getLayoutParams();
                params.rightMargin = 0;
                params.leftMargin = Math.round(screen.activity.getResources().getDimension(ColorRes2.dividerIndent));
                bottomDivider.setLayoutParams(params);
            }

            if (extraCellContainer != null) {
                extraCellContainer.addView(bottomDivider);
            } else {
                screen.contentLayout.addView(bottomDivider, insertIndex);
            }
        }
    }

    /**
     * Only ever shows the badge; when the row isn't branded its visibility is left as the layout
     * set it.
     */
    protected void bindBrandedBadge(ListRow rowData) {
        View brandedBadge = findViewById(AssetRes.brandedBadge);
        if (rowData.isBranded && brandedBadge != null) {
            brandedBadge.setVisibility(VISIBLE);
        }
    }

    /**
     * A non-empty brandColor tints the carrot; hiding uses INVISIBLE so it keeps its space, and
     * nothing here makes it visible again.
     */
    protected void bindCarrot(ListRow rowData) {
        ImageView carrot = (ImageView) findViewById(AssetRes.carrot);
        if (carrot != null) {
            if (rowData.brandColor != null && !rowData.brandColor.isEmpty()) {
                carrot.setColorFilter(ColorHelper.getNamedColor(getContext(), rowData.brandColor));
            }

            if (!rowData.showCarrot) {
                carrot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only acts when disableEllipsize is set; plain bodies are capped at 12 lines, while HTML
     * bodies later get 99 lines in bindBody.
     */
    protected void bindEllipsize(ListRow rowData) {
        if (rowData.disableEllipsize) {
            bodyView = (TextView) findViewById(AssetRes.bodyLabel);
            if (bodyView != null) {
                bodyView.setEllipsize(null);
                if (!rowData.useHTMLBody) {
                    bodyView.setMaxLines(12);
                }

            }
        }
    }

    /**
     * Each link entry holds a "string" title and a "url" array; url k of an entry links the next
     * occurrence of the title after the previous one, since the offset resets to 0 per entry.
     * subLabel is tried first and subLabelLower only when subLabel lacks the title, and subLabel
     * must be non-null. A JSONException from any entry stops all remaining entries and is only
     * logged.
     */
    protected void bindLinks(final ResultListScreen screen, final ListRow rowData) {
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                JSONArray allLinks = rowData.rawData.getJSONArray("links");
                if (allLinks.length() > 0) {

                    for (int i = 0; i < allLinks.length(); i++) {
                        String urlTitle = allLinks.getJSONObject(i).getString("string");

                        JSONArray allUrls = allLinks.getJSONObject(i).getJSONArray("url");

                        int nextOffset = 0;

                        for (int urlIndex = 0; urlIndex < allUrls.length(); ++urlIndex) {
                            String url = allUrls.optString(urlIndex, "");
                            if (!url.isEmpty() && rowData.subLabel.toString().contains(urlTitle)) {
                                nextOffset = applyLinkSpan(url, screen, rowData.subLabel, urlTitle, nextOffset);
                            } else if (!url.isEmpty() && rowData.subLabelLower != null && rowData.subLabelLower.toString().contains(urlTitle)) {
                                nextOffset = applyLinkSpan(url, screen, rowData.subLabelLower, urlTitle, nextOffset);
                            }
                        }
                    }

                }
            } catch (JSONException ex) {
                TdLog.logError(this, "Error parsing link V1.");
            }
        }
    }

    @Override
    public void sendAccessibilityEvent (int eventType) {
        if (eventType == 32768 && SdkCore.isScreenReaderEnabled()) {
            if (!SdkCore.isReady && (this.getContentDescription() == null || this.getContentDescription().toString().isEmpty())) {
                if (this.rowData != null && this.rowData.getAccessibilityLabel() != null && !this.rowData.getAccessibilityLabel().isEmpty()) {
                    this.setContentDescription(rowData.accessibilityLabel);
                }
            }

        }
        super.sendAccessibilityEvent(eventType);
    }

    /**
     * A "selectable" value in cell_data sets both enabled and showCarrot, and org.json reads a
     * non-boolean value as false; without the key both are left unchanged.
     */
    public void setSelectableStatus(ListRow rowData) {
        if (rowData.rawData == null) {
            return;
        }
        JSONObject data = rowData.rawData.optJSONObject("cell_data");
        if (data != null && data.has("selectable")) {
            rowData.showCarrot = rowData.enabled = data.optBoolean("selectable");
        }
    }

    /**
     * Unlike bindLinks, each entry has a single url and the offset carries from one entry to the
     * next. A range such as "{12, 5}" has its enclosing characters stripped to "12, 5" and its
     * start read up to the comma, giving 12; a value that fails to parse, including one without a
     * comma, resets the offset to 0.
     */
    protected void bindLinksV2(final ResultListScreen screen, final ListRow rowData) {
        if (rowData.rawData != null && rowData.rawData.has("links")) {
            try {
                JSONArray allLinks = rowData.rawData.getJSONArray("links");
                if (allLinks.length() > 0) {
                    int nextOffset = 0;

                    for (int i = 0; i < allLinks.length(); i++) {
                        String url = allLinks.getJSONObject(i).getString("url");
                        String urlTitle = allLinks.getJSONObject(i).getString("string");
                        String locationRangeString = allLinks.getJSONObject(i).optString("range", "");

                        // Without a range the search continues from the previous link's end.
                        if (!locationRangeString.isEmpty()) {
                            locationRangeString = locationRangeString.substring(1, locationRangeString.length() - 1);
                            try {
                                nextOffset = Integer.parseInt(locationRangeString.substring(0, locationRangeString.indexOf(",")));
                            } catch (Exception ex) {
                                nextOffset = 0;
                            }
                        }

                        if (!url.isEmpty() && rowData.subLabel.toString().contains(urlTitle)) {
                            nextOffset = applyLinkSpan(url, screen, rowData.subLabel, urlTitle, nextOffset);
                        } else if (!url.isEmpty() && rowData.subLabelLower != null && rowData.subLabelLower.toString().contains(urlTitle)) {
                            nextOffset = applyLinkSpan(url, screen, rowData.subLabelLower, urlTitle, nextOffset);
                        }
                    }

                }
            } catch (JSONException ex) {
                TdLog.logError(this, "Error parsing link V2.");
            }
        }
    }

    /**
     * Null or empty subLabelLower leaves the body view untouched. HTML bodies are cleaned, parsed
     * for links and split into pieces; other bodies are set as they are. The movement method and
     * bindContent run only when subLabelLower carries ColoredLinkSpans, which requires bodyView to
     * be a TDTextView.
     */
    protected void bindBody(ListRow rowData, ResultListScreen screen) {
        if (rowData.subLabelLower == null) {
            return;
        }

        if (rowData.subLabelLower.toString().isEmpty())
            return;
        bodyView = (TextView) findViewById(AssetRes.bodyLabel);
        if (bodyView != null) {

            bodyView.setVisibility(View.VISIBLE);
            if (rowData.useHTMLBody) {
                String html = rowData.subLabelLower.toString().trim();
                boolean spanRemoved = true;

                // Strips trailing break tags while the text ends with ">". Example: "Hi<br><br />"
                // loses "<br />" in one pass and "<br>" in the next, then stops because "Hi"
                // doesn't end with ">".
                while (spanRemoved && (html.lastIndexOf(">") == html.length() - 1)) {
                    spanRemoved = false;

                    if (html.endsWith("<br>")) {
                        html = html.substring(0, html.length() - 4);
                        spanRemoved = true;
                    }
                    if (html.endsWith("<br/>")) {
                        html = html.substring(0, html.length() - 5);
                        spanRemoved = true;
                    }
                    if (html.endsWith("<br />")) {
                        html = html.substring(0, html.length() - 6);
                        spanRemoved = true;
                    }
                    html = html.trim();
                }

                // A run of eight spaces becomes an em space entity so the indent survives
                // Html.fromHtml, which would otherwise collapse the spaces.
                html = html.replaceAll("        ", "&emsp;");
                html = html.trim();

                bodyView.setMaxLines(99);   // if we aren't ellipsizing at the end, keep us from cutting anything.

                Spanned linkedSpanned = parseHtmlLinks(html, screen);
                splitCollapsibleLinks(linkedSpanned, screen);
            } else {
                bodyView.setText(rowData.subLabelLower);
            }
            Spannable subLabelSpannable = rowData.subLabelLower;
            if (subLabelSpannable.getSpans(0, subLabelSpannable.toString().length() - 1, ColoredLinkSpan.class).length > 0) {
                bodyView.setMovementMethod(LinkMovementMethod.getInstance());
                ((TDTextView) bodyView).bindContent(screen, rowData);
            }
        }

    }

    /**
     * A value starting with "/" is decoded as a local file; the literal name in the second branch
     * and an empty or null value use the bundled default; any other value shows a 1x1 placeholder
     * while the image loads from that url. Each path ends with refreshBitmap.
     */
    protected void bindThumbnail(ResultListScreen screen, ListRow rowData) {
        final WebImageView thumbnail = (WebImageView) findViewById(AssetRes.thumbnail);

        if (thumbnail != null) {
            thumbnail.setBorder("gray");
            thumbnail.setVisibility(View.VISIBLE);

            if (rowData.thumbnail != null && !rowData.thumbnail.isEmpty() && rowData.thumbnail.startsWith("/")) {
                thumbnail.setImage(BitmapFactory.decodeFile(rowData.thumbnail));
                thumbnail.refreshBitmap();
            } else if (rowData.thumbnail != null && (!rowData.thumbnail.isEmpty()) && rowData.thumbnail.equals("Gardafen")) {
                Bitmap image = BitmapFactoryInstrumentation.decodeResource(this.getResources(), DrawableIds.defaultThumbnail);
                thumbnail.setImage(image);
                thumbnail.refreshBitmap();
            } else if (rowData.thumbnail != null && (!rowData.thumbnail.isEmpty())) {
                Bitmap fakeBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);  // temp image, probably won't see.
                thumbnail.setImage(fakeBitmap);
                thumbnail.loadImageUrl(rowData.thumbnail, false);
                thumbnail.refreshBitmap();
            } else {
                Bitmap image = BitmapFactoryInstrumentation.decodeResource(this.getResources(), DrawableIds.defaultThumbnail);
                thumbnail.setImage(image);
                thumbnail.refreshBitmap();
            }
        }
    }

    /**
     * Provider rows and the empty-messages row keep the badge as it is; other rows show the thread
     * count when it is above 0 and hide the badge otherwise.
     */
    protected void bindBadge(ListRow rowData) {
        badgeView = (TDTextView) findViewById(AssetRes.unreadBadge);
        if (badgeView != null) {
            // The unread badge is left untouched for providers
            if ((!(rowData instanceof ProviderRowData)) && (!rowData.nameLabel.equals("YOU HAVE NO MESSAGES"))) {
                if (rowData.tdMessage != null && rowData.tdMessage.numThreads > 0) {
                    badgeView.setVisibility(View.VISIBLE);
                    badgeView.setText(String.format("%d", rowData.tdMessage.numThreads));
                } else {
                    badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * An empty or null name falls back to the auto response prefix plus the localized "Auto
     * Response" text. Provider rows not accepting new patients get the disabled text color.
     * Returns the view, or null when the layout has no name label.
     */
    protected TextView bindNameLabel(ListRow rowData) {
        nameLabelView = findViewById(AssetRes.nameLabel);
        if (nameLabelView != null) {
            nameLabelView.setText(rowData.nameLabel);
            if (nameLabelView.getText().toString().isEmpty()) {
                nameLabelView.setText(SdkCore.sessionListener.autoResponsePrefix() + " " + SdkCore.sessionListener.getLocalizedString("Auto Response"));
            }
            if (this instanceof SectionRow) {   // special case for sections: center the name label vertically.
                LayoutParams nameLabelViewLayoutParams = (LayoutParams) nameLabelView.getLayoutParams();
                nameLabelViewLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                nameLabelViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            if ((rowData instanceof ProviderRowData) && ((ProviderRowData) rowData).bhNotAcceptingNewPatients) {
                nameLabelView.setTextColor(MainActivity.instance.getResources().getColor(ColorRes.disabledText));
            }
        }
        return nameLabelView;
    }

    /**
     * Shown only for a non-empty right label; otherwise GONE, so it takes no space.
     */
    protected void bindRightLabel(ListRow rowData) {
        rightLabelView = findViewById(AssetRes.rightLabel);
        if (rightLabelView != null) {
            if (rowData.rightLabel != null && !rowData.rightLabel.isEmpty()) {
                rightLabelView.setText(rowData.rightLabel);
                rightLabelView.setVisibility(VISIBLE);
            } else {
                rightLabelView.setVisibility(GONE);
            }
        }
    }

    /**
     * Sets the text only; the view's visibility is left as the layout has it.
     */
    protected void bindSenderLabel(ListRow rowData) {
        senderLabelView = findViewById(AssetRes.senderLabel);
        if (senderLabelView != null) {
            senderLabelView.setText(rowData.messageSenderLabel);
        }
    }
}
