/*
 * Holds what one list row shows and how, read by the row views. The constructors chain down to the
 * four-argument one, which stores the labels, raw JSON and host and reads isBranded from the JSON.
 * The other constructors add a lower body label and a message flag, or take both from a message
 * thread. The accessibility label is cached in a field: getAccessibilityLabel fills it lazily from
 * the JSON, and applyAccessibilityLabel builds it from a pharmacy's details.
 */
package app.cells;

import android.text.Spannable;
import android.text.SpannableString;

import app.base.BaseScreen;

import chat.message.MessageSummary;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PharmacyStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Data of one list row: its labels, raw JSON and display flags, read by the TableRow views.
 */
public class ListRow
{
	public static final String CELL_DATA_KEY = "cell_data";
	public static final String ACCESSIBILITY_DATA_KEY = "accessibility_data";
	public static final String ACCESSIBILITY_LABEL_KEY = "accessibility_label";

	public BaseScreen host;
	public JSONObject rawData;
	public String nameLabel;
	public Spannable subLabel;
	public Spannable subLabelLower;
	public String rightLabel;
	public String messageSenderLabel;
	public String iconPath;
	public String thumbnail;
	public String brandColor;
	public String accessibilityLabel;
	public Action cellAction;
	public MessageSummary tdMessage;
	public List<Field2> messageActionFields = new ArrayList<>();
	public int rowIndex;
	/**
	 * The four id fields start at -1, not 0.
	 */
	public int memberID = -1;
	public int attachmentID = -1;
	public int storedImageID = -1;
	public int storedImageID2 = -1;
	/**
	 * Only enabled and showCarrot start true; every other flag starts false until a constructor or
	 * caller sets it.
	 */
	public boolean enabled = true;
	public boolean showCarrot = true;
	public boolean viewed;
	public boolean expanded;
	public boolean useMessageCell;
	public boolean useMessageHeaderExtraCell;
	public boolean useHTMLBody;
	public boolean disableEllipsize;
	public boolean hideBottomDivider;
	public boolean hideFromPrinting;
	public boolean doNotAddView;
	public boolean isBranded;
	public boolean is24hr;
	public boolean isMailOrder;

	public ListRow( String title, CharSequence subtitle, JSONObject raw, BaseScreen host)
	{
		this.nameLabel = title;
		this.subLabel = toSpannable( subtitle);
		this.rawData = raw;
		this.host = host;
		// isBranded is read only here. With no JSON, or with the key absent, it stays false.
		if (raw != null)
			isBranded = raw.optBoolean( "isBranded");
	}

	public ListRow( JSONObject raw, BaseScreen host)
	{
		// A row built from JSON alone has null title and subtitle labels.
		this( null, null, raw, host);
	}

	/**
	 * Message row: subLabel holds the date, subLabelLower the message body.
	 */
	public ListRow( String title, CharSequence subtitle, CharSequence body, JSONObject raw, boolean useMessageCell, BaseScreen host)
	{
		this( title, subtitle, raw, host);
		this.subLabelLower = toSpannable( body);
		this.useMessageCell = useMessageCell;
	}

	/**
	 * Message thread row: the thread's JSON becomes the raw data and its read state the row's.
	 */
	public ListRow( String title, CharSequence subtitle, CharSequence body, MessageSummary thread, boolean useMessageCell, BaseScreen host)
	{
		this( title, subtitle, body, thread.getRawData(), useMessageCell, host);
		this.tdMessage = thread;
		this.viewed = thread.getViewed();
	}

	private static Spannable toSpannable( CharSequence text)
	{
		// Null stays null. A Spannable is returned as the same object, so its spans are kept and
		// the caller's text is shared with the row. Any other text is wrapped in a new
		// SpannableString.
		if (text == null)
			return null;
		if (text instanceof Spannable)
			return (Spannable) text;
		return new SpannableString( text);
	}

	/**
	 * The label set on the row, else the one the row's JSON carries under
	 * cell_data.accessibility_data.accessibility_label.
	 */
	public String getAccessibilityLabel()
	{
		// The JSON is searched only while no label is set, and a found label is cached. If the
		// path is missing, the label stays null and the search runs again on the next call.
		if (accessibilityLabel == null && rawData != null)
		{
			JSONObject cellData = rawData.optJSONObject( CELL_DATA_KEY);
			JSONObject data = cellData == null ? null : cellData.optJSONObject( ACCESSIBILITY_DATA_KEY);
			// has() is checked first because optString would return an empty string for a missing
			// key, which would then be cached.
			if (data != null && data.has( ACCESSIBILITY_LABEL_KEY))
				accessibilityLabel = data.optString( ACCESSIBILITY_LABEL_KEY);
		}
		return accessibilityLabel;
	}

	/**
	 * Spoken label of a pharmacy row: name, address, the 24-hour label and the distance.
	 */
	public void applyAccessibilityLabel( PharmacyStore pharmacy)
	{
		// The result replaces any label set earlier or read from JSON. Example: name "Main",
		// address "1 A\nB", not 24-hour, distance "2 mi" gives "Main. 1 A B. 2 mi".
		StringBuilder s = new StringBuilder( pharmacy.storeName);
		if (pharmacy.addressString.length() > 0)
			s.append( ". ").append( pharmacy.addressString.toString().replace( '\n', ' '));
		if (pharmacy.is24hr && !pharmacy.is24hrLabel.isEmpty())
			s.append( ". ").append( pharmacy.is24hrLabel);
		if (!pharmacy.distance.isEmpty())
			s.append( ". ").append( pharmacy.distance);
		accessibilityLabel = s.toString();
	}
}
