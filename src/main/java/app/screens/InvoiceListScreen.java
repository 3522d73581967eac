/*
 * Turns the invoices array from the screen data into list rows, one per invoice that has at least
 * one item. getScreenList pulls the array from screen_data, and parseCells builds each row from
 * listData. The row title is the first item's description and the subtitle is its created_at time,
 * formatted in the screen's time zone or the device default.
 */
package app.screens;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cells.ListRow;

import com.gardafen.members.sdk.utils.SdkUtils;

public final class InvoiceListScreen extends ResultListScreen
{
	@Override
	public void parseCells()
	{
		if (listData == null)
		{
			return;
		}

		// Existing rows are only cleared when listData is present; a null listData leaves earlier
		// rows in place.
		cells.clear();

		for (int i = 0; i < listData.length(); i++)
		{
			JSONObject result = listData.optJSONObject(i);
			if (result != null)
			{
				JSONArray items = result.optJSONArray("invoice_items");
				// Invoices without items, and entries that are not objects, produce no row. As a
				// result, the row count can be lower than listData.length().
				if (items != null && items.length() != 0)
				{
					JSONObject item = items.optJSONObject(0);
					if (item != null)
					{
						String title = item.optString("description");
						String date = item.optString("created_at");
						String timezoneID = getTimeZone();
						if (timezoneID == null)
						{
							// Falls back to the device's default time zone when the screen
							// supplies none.
							timezoneID = new GregorianCalendar().getTimeZone().getID();
						}

						date = SdkUtils.formatIsoDate(timezoneID, date);

						// The row keeps the whole invoice object, not just the item it was titled
						// from.
						ListRow cell = new ListRow(title, date, result, this);
						cells.add(cell);
					}
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideAllRowLoading();
	}

	@Override
	public JSONArray getScreenList()
	{
		JSONArray json = null;

		// Returns null when screen_data is missing, is not a JSONObject, or has no invoices array.
		if (screen.data.containsKey("screen_data"))
		{
			Object screenData = screen.data.get("screen_data");
			if (screenData instanceof JSONObject)
			{
				json = ((JSONObject) screenData).optJSONArray("invoices");
			}
		}
		return json;
	}
}
