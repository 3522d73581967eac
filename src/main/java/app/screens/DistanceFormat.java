package app.screens;

import android.view.View;

import app.cells.ListRow;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pharmacy search results: the pharmacies of screen_data.pharmacies as rows with their distance,
 * and below them a footer offering to add a pharmacy by hand when the wanted one is not listed.
 * A tapped row is submitted with the screen's action.
 */
public class DistanceFormat extends ResultListScreen
{
	public ArrayList<PharmacyStore> listItems = new ArrayList<>();
	/** Number of rows shown; more come with "Show more results". */
	public int visibleItemLimit;
	/** The footer with the not-found prompt and the add-manually button. */
	public View footerView;
	/** The submitted pharmacy's JSON as a map. */
	public HashMap<String, Object> selectedValues = new HashMap<>();

	private View.OnLayoutChangeListener layoutListener;

	/**
	 * A distance in miles with one decimal: "2.345" gives "2.3 mi". Text that is not a number is
	 * returned as it is.
	 */
	public static String formatDistance(String distance)
	{
		try
		{
			return String.format(Locale.US, "%.1f mi", Double.parseDouble(distance.trim()));
		}
		catch (NumberFormatException e)
		{
			return distance;
		}
	}

	@Override
	public JSONArray getScreenList()
	{
		Object data = screen.data.get("screen_data");
		if (data instanceof JSONObject)
			return ((JSONObject) data).optJSONArray("pharmacies");
		return null;
	}

	@Override
	public void parseCells()
	{
		PharmacyListScreen.parsePharmacies(activity, listData, listItems);
		for (PharmacyStore pharmacy : listItems)
		{
			pharmacy.distance = pharmacy.rawData.optString("distance");
			pharmacy.lat = pharmacy.rawData.optDouble("latitude", -1);
			pharmacy.lng = pharmacy.rawData.optDouble("longitude", -1);
		}
		prepareRows();
	}

	/**
	 * Builds one row per pharmacy of listItems, its distance as the right label.
	 */
	public void prepareRows()
	{
		cells.clear();
		for (PharmacyStore pharmacy : listItems)
		{
			ListRow row = new ListRow(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
			row.is24hr = pharmacy.is24hr;
			row.isMailOrder = pharmacy.isMailOrder;
			if (!pharmacy.distance.isEmpty() && !pharmacy.distance.equals("null"))
				row.rightLabel = formatDistance(pharmacy.distance);
			row.applyAccessibilityLabel(pharmacy);
			cells.add(row);
		}
	}

	/**
	 * Shows the rows built by prepareRows.
	 */
	public void renderRows()
	{
		reload();
		updateFooterVisibility();
	}

	@Override
	public void bindScreen(Screen screen)
	{
		super.bindScreen(screen);
		footerView = actionsView;
		updateFooterVisibility();
		if (layoutListener == null && rootView != null)
		{
			layoutListener = new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					if (bottom - top != oldBottom - oldTop || right - left != oldRight - oldLeft)
						onLayoutChanged();
				}
			};
			rootView.addOnLayoutChangeListener(layoutListener);
		}
	}

	@Override
	public boolean hasMoreRows()
	{
		visibleItemLimit = visibleCount;
		return hasMoreItems();
	}

	public boolean hasMoreItems()
	{
		return listItems.size() > visibleItemLimit;
	}

	public String getNotFoundPrompt()
	{
		return SdkCore.sessionListener.getLocalizedString("Don't see the one you want?");
	}

	public String getAddManuallyTitle()
	{
		return SdkCore.sessionListener.getLocalizedString("Add a pharmacy manually");
	}

	@Override
	public String getHeaderText()
	{
		return getNotFoundPrompt();
	}

	@Override
	public String getCtaTitle()
	{
		return getAddManuallyTitle();
	}

	/**
	 * Opens the manual pharmacy entry (the screen whose controller is
	 * ManualPharmacyViewController) with this screen's flow.
	 */
	@Override
	public void onCtaClicked()
	{
		for (Screen candidate : SdkCore.sdkHelper.items)
		{
			if ("ManualPharmacyViewController".equals(candidate.osController))
			{
				Action action = new Action();
				action.type = "screen";
				action.value = candidate.name;
				onFieldAction(action, null);
				return;
			}
		}
	}

	/**
	 * The footer shows under the list.
	 */
	public void updateFooterVisibility()
	{
		if (footerView != null)
			footerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the selected pharmacy with the screen's action.
	 */
	public void submit()
	{
		selectedData.clear();
		selectedData.putAll(selectedValues);
		if (selectedRow != null && screen.action != null && isExternalAction(screen.action))
			showRowLoading(selectedRow);
		if (screen.action != null)
			onFieldAction(screen.action, null);
	}

	/**
	 * A field's tap that stands for a local event ("event" actions) is run here and its name
	 * returned; null when the action goes on as usual.
	 */
	public String handleFieldAction(Field2 field)
	{
		if (field != null && field.action != null && "event".equals(field.action.type))
		{
			onActionPressed(field.action.value);
			return field.action.value;
		}
		return null;
	}

	@Override
	public void onFieldAction(Action action, Field2 field)
	{
		if (field != null && handleFieldAction(field) != null)
			return;
		super.onFieldAction(action, field);
	}

	/**
	 * The screen's size changed.
	 */
	public void onLayoutChanged()
	{
	}
}
