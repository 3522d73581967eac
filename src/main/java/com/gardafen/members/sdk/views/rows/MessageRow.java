/*
 * Builds a message-thread row from a ListRow. It inflates the message row layout, applies image
 * fonts to unread rows, binds labels, badge, body, background and stored images through the
 * TableRow base class, and hands the row to addRowView. A custom announcement replaces the event
 * when a screen reader is on, SdkCore.isReady is false and the row gains accessibility focus. The
 * announcement combines unread state, sender and time, title, a body preview of about 150
 * characters, the thread count and a double-tap hint. An empty-state row, or one titled "YOU HAVE
 * NO MESSAGES", shows its name label centered in grey across the row.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cells.ListRow;
import app.res.AssetRes;
import app.res.LayoutIds;
import app.screens.ResultListScreen;
import app.ui.FontStyles;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FontStyle;

public class MessageRow extends TableRow {
    protected MainActivity activity;
    protected ResultListScreen controller;

    protected LinearLayout container;
    protected int position;
    /**
     * Set by the caller; when true, the name label takes the empty-state styling whatever its
     * text.
     */
    protected boolean emptyState;

    public MessageRow(
            MainActivity activity,
            ListRow data, ResultListScreen c, LinearLayout con, int i, boolean emptyState
    ) {
        super(activity);
        
        rowData = data;
        this.activity = activity;
        this.controller = c;
        this.container = con;
        this.position = i;
        this.emptyState = emptyState;

        inflateLayout();

        // Image fonts are applied only while the message is unread.
        if (!rowData.viewed) {
        	applyImageFonts(controller);
        }

        setTag(AssetRes.rowDataTag, rowData);
        bindData();
    }

    @Override
    public void applyFonts() {
        // All four views share the thread sublabel font, and any view that was not bound is null
        // and skipped.
        if (senderLabelView != null) {
            FontStyle.setFont(senderLabelView, FontStyles.messageThreadSublabelFont());
        }

        if (bodyView != null) {
            FontStyle.setFont(bodyView, FontStyles.messageThreadSublabelFont());
        }

        if (badgeView != null) {
            FontStyle.setFont(badgeView, FontStyles.messageThreadSublabelFont());
        }

        if (subLabelView != null) {
            FontStyle.setFont(subLabelView, FontStyles.messageThreadSublabelFont());
        }
    }

    protected void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(LayoutIds.messageRow, null);

        view.setDuplicateParentStateEnabled(true);

        rowBackground = view;

        addView(view);
    }

	protected void bindData() {
		bindClick(controller, rowData, this);
        bindRightLabel(rowData);
		bindNameLabel(rowData);
        bindSenderLabel(rowData);
		bindSubLabel(rowData);
        bindBadge(rowData);
		bindBody(rowData, controller);
		bindBackground(controller, rowData, position);
		loadStoredImages(controller, rowData);
		bindEllipsize(rowData);
		addRowView(controller, rowData, position, container);
	}

	@Override
    public void sendAccessibilityEvent(int type) {
        // The event is replaced by an announcement only for accessibility focus with a screen
        // reader on and SdkCore.isReady false; every other case goes to the default dispatch.
        if (!SdkCore.isReady &&
                SdkCore.isScreenReaderEnabled() &&
                type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
        ) {

            StringBuilder description = new StringBuilder();

            if (!rowData.viewed) {
                description.append(SdkCore.sessionListener.getLocalizedString("Unread message.") + " ");
            }

            // The wording follows the sub-label length: 8 characters or fewer read "at", and 9 or
            // more read "on".
            if (rowData.subLabel.length() < 9) {
                description
                        .append(SdkCore.sessionListener.getLocalizedString(
                                "Message from %s at %s.",
                                rowData.messageSenderLabel,
                                rowData.subLabel
                        ));
            } else {
                description
                        .append(SdkCore.sessionListener.getLocalizedString(
                                "Message from %s on %s.",
                                rowData.messageSenderLabel,
                                rowData.subLabel
                        ));
            }

            if (rowData.nameLabel != null) {
                description.append(" ").append(rowData.nameLabel).append(". ");
            }

            Spannable sub = rowData.subLabelLower;

            if (sub != null) {
                int end = sub.length();

                // Bodies of 151 characters or fewer are read whole. Longer ones stop at the first
                // space at index 150 or later, so a 300-character body with a space at 155 keeps
                // 155 characters; with no such space, the whole body is kept.
                if (end > 151) {
                    String str = sub.toString();

                    end = str.indexOf(' ', 150);

                    if (end == -1) {
                        end = sub.length();
                    }
                }

                CharSequence content = sub.subSequence(0, end);

                description.append(content);

                // The truncation notice is added only when end stops short of sub.length().
                if (end != sub.length()) {
                    description.append(". ")
                            .append(SdkCore.sessionListener.getLocalizedString("Content truncated."));
                } else {
                    description.append(".");
                }
            }

            if (rowData.tdMessage != null) {
                // Counts above 1 use the plural template, and any other count uses the fixed
                // singular text.
                if (rowData.tdMessage.numThreads > 1) {
                    description
                            .append(" ")
                            .append(SdkCore.sessionListener.getLocalizedString(
                                    "%s threads.",
                                    rowData.tdMessage.numThreads
                            ));
                } else {
                    description
                            .append(" ")
                            .append(SdkCore.sessionListener.getLocalizedString("1 thread."));
                }
            }

            description
                    .append(" ")
                    .append(SdkCore.sessionListener.getLocalizedString("Double tap to open message"));

            // The text is announced directly instead of being passed to super, so the focus event
            // itself is not dispatched in this case.
            announceForAccessibility(description.toString());
        } else {
            super.sendAccessibilityEvent(type);
        }
    }


    @Override
    protected TextView bindNameLabel(ListRow data) {
    	TextView l = super.bindNameLabel(data);

        // Runs after the base class has bound the label and overrides its font, color and gravity
        // for the empty state; the text comparison is exact and case-sensitive.
        if (emptyState || data.nameLabel.equals("YOU HAVE NO MESSAGES")) {
        	FontStyle.setFont(l, FontStyles.regularFont());

            l.setTextColor(Color.GRAY);
            l.setGravity(Gravity.CENTER);
            
            // The label is stretched to fill both dimensions so the centered gravity places the
            // text in the middle of the row.
            l.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            l.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        return l;
    }
}
