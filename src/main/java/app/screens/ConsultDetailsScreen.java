/*
 * Shows one consultation's message thread. parseCells first adds action rows taken from the
 * "messageHeaderView" field's field_data, then one read-only row per message returned by
 * getScreenList. bindScreen then puts a header view between separators at the top of
 * contentLayout. The "printData" action draws contentLayout onto one letter-size PDF page and
 * opens the file in a viewer. selectedRow2 is set when a row is tapped, and the pause, stop, error
 * and app-event callbacks clear its loading indicator. A user pull-to-refresh sends a url action,
 * and the reply goes through onFieldsUpdated.
 */
package app.screens;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.events.AppEvent;
import app.events.EventSource;
import app.res.AssetRes;
import app.cells.ListRow;
import app.ui.TdLog;
import app.rows.MessageHeaderView;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultDetailsScreen extends MessageCenterFragment {

    private TDTextView headerTextView;

    /**
     * Parses the timestamp in UTC. With shortFormat it returns the locale's short date. Otherwise
     * it returns "<short time> <zone name key> <localized 'on'> <medium date>" in the device's
     * default zone. s is only reassigned after all printing succeeds, so any exception is logged
     * and the input string comes back unchanged.
     */
    private static String formatMessageDate(String s, final boolean shortFormat) {
        try {
            DateTimeFormatter parseFormat = DateTimeFormat.forPattern("YYYY-MM-dd'T'HH:mm:ssZ");
            // withZoneUTC makes the parsed DateTime carry UTC whatever offset the text holds. The
            // short branch prints in that zone, while the long branch converts to the default
            // zone, so the two forms can show different calendar days near midnight.
            final DateTime dateTimeObject = parseFormat.withZoneUTC().parseDateTime(s);

            if (shortFormat) {
                DateTimeFormatter outputDateFormat = DateTimeFormat.shortDate();
                s = outputDateFormat.print(dateTimeObject);
            }
            else {
                DateTimeFormatter outputFormatTime = DateTimeFormat.shortTime();
                DateTimeFormatter outputFormatDate = DateTimeFormat.mediumDate();
                String onString = SdkCore.sessionListener.getLocalizedString("on");

                String amTime = outputFormatTime.withZone(DateTimeZone.getDefault()).print(dateTimeObject);
                // The name key is looked up for this instant, so it follows daylight-saving
                // changes in the default zone.
                String timeZone = DateTimeZone.getDefault().getNameKey(dateTimeObject.getMillis());
                String date = outputFormatDate.withZone(DateTimeZone.getDefault()).print(dateTimeObject);

                s = amTime + " " + timeZone + " " + onString + " " + date;
            }

        } catch (Exception e) {
            TdLog.logError(ConsultDetailsScreen.class, "Failed to parse MCV2 date.");
        }

        return s;
    }

    /**
     * Adds nothing if the header field is missing, if its field_data is not a JSONObject, or if it
     * has no actions. parseCells calls this after clearing cells, so these rows always come before
     * the message rows.
     */
    private void addMessageActions() {
        Field2 messageHeaderField = Field2.getFieldByName(screen.fields, "messageHeaderView");
        if (messageHeaderField != null) {
            Object data = messageHeaderField.data.get("field_data");
            if (data != null && data instanceof JSONObject) {
                FieldData f = new FieldData((JSONObject)data, messageHeaderField);

                if (f.actions != null && f.actions.size() > 0) {
                    String title;
                    ListRow row;
                    for (FieldData.ConsultationAction a : f.actions) {
                        title = a.getTitle();
                        row = new ListRow(title, "", a.getJsonObject(), this);
                        row.showCarrot = true;
                        row.enabled = true;
                        row.useMessageHeaderExtraCell = true;
                        // When printing, views tagged with AssetRes.printableTag are made
                        // invisible. This flag feeds that tag.
                        row.hideFromPrinting = true;
                        if (a.getLeftImage() != null && !a.getLeftImage().isEmpty()) {
                            // Turns the image name into Android resource form, for example
                            // "Chat-Icon" becomes "chat_icon". Locale.ROOT keeps lowercasing
                            // independent of the device language. getIdentifier returns 0 when no
                            // drawable has that name.
                            String formattedName = a.getLeftImage().toLowerCase(java.util.Locale.ROOT).replace("-", "_");
                            row.storedImageID =
                                    hostActivity.getResources().getIdentifier(formattedName, "drawable", hostActivity.getPackageName());
                        }
                        // onRowClicked dispatches this action instead of the default row handling.
                        row.cellAction = a.getAction();
                        cells.add(row);
                    }
                }
            }
        }
    }

    /**
     * Needs API 19 for PrintedPdfDocument, so bindScreen removes the print button on older
     * devices. It deletes any earlier consult_details.pdf in the shared directory and writes a new
     * one. The viewer is opened only after the stream has closed, so the file is complete by then.
     * Any exception is logged and no viewer opens.
     */
    @TargetApi(19)
    private void printConsultDetails() {
        try {
            File shareDir = SdkUtils.getSharedDirectory(hostActivity);
            final File f = new File(shareDir, "consult_details.pdf");
            if (f.exists()) {
                f.delete();
            }
            try (FileOutputStream output = new FileOutputStream(f)) {

            // US Letter, colour, 5-mil minimum margins (PrintAttributes uses thousandths of an
            // inch) and 600 dpi.
            final PrintAttributes a = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(new PrintAttributes.Margins(5,5,5,5))
                    .setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
                    .build();

            int totalViews = contentLayout.getChildCount();
            PrintedPdfDocument doc = new PrintedPdfDocument(activity, a);
            PdfDocument.Page page;
            int page_count = 1;
            View v;
            Object data;
            boolean hideFromPrinting;
            ArrayList<View> cellsToPrint = new ArrayList<>();

            // Collects every child whose printableTag is Boolean true. A missing tag counts as
            // false.
            for (int i = 0; i < totalViews; i++) {
                v = contentLayout.getChildAt(i);
                data = v.getTag(AssetRes.printableTag);
                hideFromPrinting = data != null && (boolean)data;
                if (hideFromPrinting) cellsToPrint.add(v);
            }

            // The whole container is scaled down to fit on a single page.
            for (int i = 0; i < page_count; i++) {
                // page_count is fixed at 1, so this loop runs once and produces page 0.
                page = doc.startPage(i);
                page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);
                // The smaller ratio fits the whole layout on the page and keeps its aspect ratio.
                // For example, a 612×792 page and a 1080×3000 layout give heightRatio 0.264 and
                // widthRatio 0.567, so the layout is scaled by 0.264.
                float heightRatio = (float)page.getCanvas().getHeight() / contentLayout.getHeight();
                float widthRatio = (float)page.getCanvas().getWidth() / contentLayout.getWidth();
                float ratio = heightRatio <= widthRatio ? heightRatio : widthRatio;
                page.getCanvas().scale(ratio, ratio);

                // INVISIBLE keeps each hidden view's space, so the other children do not move
                // while drawing. The views are made visible again right after the draw.
                for (View hidden : cellsToPrint) hidden.setVisibility(View.INVISIBLE);
                contentLayout.draw(page.getCanvas());
                for (View hidden : cellsToPrint) hidden.setVisibility(View.VISIBLE);
                doc.finishPage(page);
            }

            doc.writeTo(output);
            doc.close();
            }

            SdkUtils.openFileWithViewer(activity, f, "application/pdf", null);

        } catch (Exception e) {
            TdLog.logError(this, "Error creating message PDF");
        }
    }

    /**
     * Each view is inserted at index 0, so the last one added ends up on top. The final order is:
     * separator with top margin, header view, separator, then the existing rows. The header's
     * titleView is kept so onAppEvent can send accessibility focus to it.
     */
    private void addHeaderView(Screen screen) {
        Field2 messageHeaderField = Field2.getFieldByName(screen.fields, "messageHeaderView");
        if (messageHeaderField != null) {
            MessageHeaderView headerView = new MessageHeaderView(activity, messageHeaderField, this);
            contentLayout.addView(createSeparator(false, true), 0);
            contentLayout.addView(headerView, 0);
            View ll = createSeparator(false, true);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)ll.getLayoutParams();
            // The gap above the header grows with the font size: 4 × defaultFontSize, rounded to
            // whole pixels.
            lp.topMargin = Math.round(4*SdkCore.defaultFontSize);
            contentLayout.addView(ll, 0);

            headerTextView = headerView.titleView;
        }
    }

    /**
     * Null or empty input gives "" without trying to parse.
     */
    private static String formatShortDate(String s) {
        if (s != null && !s.isEmpty()) return formatMessageDate(s, true);
        else return "";
    }

    /**
     * Builds a disabled, already-viewed row that is not ellipsized. The long date form goes under
     * the sender name, and the short date is the right label. Both dates come from updated_at.
     */
    private ListRow addMessageRow(JSONObject messageData) {
        String title = messageData.optString("sender_name");
        String body = messageData.optString("body");
        // org.json's optString returns the text "null" for a JSON null. That case and an empty
        // body both become one space.
        if (body.isEmpty() || body.equals("null")) body = " ";
        String dateString = messageData.optString("updated_at", "");
        dateString = formatDateTime(dateString);
        SpannableString dateSpan = new SpannableString(dateString);
        SpannableString bodySpan = new SpannableString(body);
        ListRow newRow = new ListRow(title, dateSpan, bodySpan, messageData, true, this);
        newRow.showCarrot = false;
        newRow.enabled = false;
        newRow.viewed = true;
        newRow.disableEllipsize = true;
        newRow.rightLabel = ConsultDetailsScreen.formatShortDate(messageData.optString("updated_at"));

        newRow.useHTMLBody = messageData.optBoolean("html", false);

        cells.add(newRow);
        return newRow;
    }

    /**
     * Null or empty input gives "" without trying to parse.
     */
    private static String formatDateTime(String s) {
        if (s != null && !s.isEmpty()) return formatMessageDate(s, false);
        else return "";
    }

    @Override
    public void parseCells() {
        // Clearing first lets repeated parses rebuild the list instead of appending to it.
        cells.clear();
        JSONArray conversationData = getScreenList();
        addMessageActions();
        if(conversationData != null) {
            for (int i = 0; i < conversationData.length(); i++) {
                JSONObject messageData = conversationData.optJSONObject(i);
                addMessageRow(messageData);
            }
        }
    }

    @Override
    public void bindScreen(Screen s) {
        // Set before super.bindScreen so the base binding uses it.
        pageSize = 9999;
        Field2 printButton = Field2.getFieldByName(s.footerFields, "emailPrintButton");

        // Removed before super.bindScreen so the footer is built without it on pre-19 devices.
        if (printButton != null && Build.VERSION.SDK_INT < 19) {
            s.footerFields.remove(printButton);
        }

        super.bindScreen(s);

        // Added after super.bindScreen so the header goes above the rows already in the container.
        addHeaderView(s);

        if (refreshTarget != null) refreshTarget.setRefreshEnabled(true);
    }

    @Override
    public void onStop() {
        if (selectedRow2 != null) {
            ResultListScreen.hideRowLoading(selectedRow2);
        }
        super.onStop();
    }

    @Override
    public void onApiError(ApiError error) {
        if (selectedRow2 != null) {
            ResultListScreen.hideRowLoading(selectedRow2);
        }
        super.onApiError(error);
    }

    /**
     * Only while a refresh is in progress does it take the screen named "MessageCenterDetail" from
     * the event (the last match wins). It then reloads the data and adds the header again. Updates
     * arriving at any other time go to the base class.
     */
    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        if (refreshTarget != null && refreshTarget.isRefreshing()) {
            for (Screen s : event.screens) {
                if (s.name.equals("MessageCenterDetail")) screen = s;
            }
            onRefreshData();
            addHeaderView(screen);
        } else super.onFieldsUpdated(event);
    }

    @Override
    public void onActionPressed(String name) {
        if (name.equals("printData")) {
            printConsultDetails();
        } else super.onActionPressed(name);
    }

    @Override
    public void onPause() {
        if (selectedRow2 != null) {
            ResultListScreen.hideRowLoading(selectedRow2);
        }
        super.onPause();
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> adjustedRequests) {
        super.onAppEvent(event, adjustedRequests);

        if (refreshTarget != null) refreshTarget.setRefreshEnabled(true);
        if (selectedRow2 != null) ResultListScreen.hideRowLoading(selectedRow2);
        // When SdkCore.isReady is false and a screen reader is on, accessibility focus moves to
        // the header title.
        if (!SdkCore.isReady && SdkCore.isScreenReaderEnabled() && headerTextView != null) headerTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    @Override
    public void onRefreshRequested(boolean userRequested) {
        Action refreshAction = new Action();
        refreshAction.type = "url";
        refreshAction.value = "/screens/message_center/thread_details_for_consult";
        onFieldAction(refreshAction, null);
        // The refresh spinner is shown only for refreshes the user asked for. The url action is
        // sent in both cases.
        if (userRequested && refreshTarget != null) refreshTarget.setRefreshing(true);
    }

    @Override
    public void onRowClicked(TableRow row) {
        // Taps are ignored while SdkCore.trackingEnabled is false. An external cell action sets it
        // to false below.
        if (!SdkCore.trackingEnabled) return;
        clearSelectedRow();
        selectedRow2 = row;
        ListRow info = (ListRow)row.getTag(AssetRes.rowDataTag);
        // Rows without rawData do nothing. Rows with a cellAction run that action, and the rest
        // use the base row handling.
        if (info.rawData != null) {
            if (info.cellAction != null) {
                if (ResultListScreen.isExternalAction(info.cellAction)) {
                    SdkCore.trackingEnabled = false;
                    ResultListScreen.showRowLoading(row);
                }
                onFieldAction(info.cellAction, null);
            } else {
                super.onRowClicked(row);
            }
        }
    }
}
