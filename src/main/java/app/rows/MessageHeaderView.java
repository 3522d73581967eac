/*
 * Stacks text lines vertically inside 16 dp side padding: a bold title, then, when the field
 * carries a field_data object, its subtitle and one or two lines per detail. Every line goes
 * through addLine, which hides null or empty text, so missing values take no space.
 */
package app.rows;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import app.screens.ConsultDetailsScreen;

import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.views.TDTextView;

import org.json.JSONObject;

/**
 * Header of a consultation thread: the header title and subtitle from the field's field_data,
 * then one line per header detail ("title: value", or title and value on their own lines for a
 * full-line detail).
 */
public class MessageHeaderView extends LinearLayout {

    public TDTextView titleView;
    public TDTextView subtitleView;

    public MessageHeaderView(Context context, Field2 field, ConsultDetailsScreen screen) {
        super(context);
        setOrientation(VERTICAL);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        setPadding(padding, padding / 2, padding, padding / 2);

        FieldData fieldData = null;
        Object data = field.data.get("field_data");
        // Any other field_data type, or none, leaves fieldData null, and the header then shows
        // only field.title.
        if (data instanceof JSONObject)
            fieldData = new FieldData((JSONObject) data, field);

        // An empty headerTitle also falls back to field.title.
        String title = fieldData != null && !fieldData.headerTitle.isEmpty() ? fieldData.headerTitle : field.title;
        titleView = addLine(title, 20);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);

        if (fieldData == null)
            return;

        subtitleView = addLine(fieldData.headerSubtitle, 16);

        for (MessageDetail detail : fieldData.details) {
            // A detail missing its title or its value is skipped entirely.
            if (detail.title == null || detail.value == null)
                continue;
            if (detail.isFullLine()) {
                // setTypeface(null, BOLD) applies bold to the default typeface rather than to the
                // view's current one.
                addLine(detail.title, 14).setTypeface(null, Typeface.BOLD);
                addLine(detail.value, 14);
            } else {
                addLine(detail.title + ": " + detail.value, 14);
            }
        }
    }

    private TDTextView addLine(String text, int sizeSp) {
        TDTextView line = new TDTextView(getContext(), null);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        line.setText(text);
        // Empty lines are still added, only GONE, so subtitleView always exists once field data
        // has been parsed.
        if (text == null || text.isEmpty())
            line.setVisibility(View.GONE);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }
}
