package app.cells;

import app.base.BaseScreen;
import app.rows.FilterRow;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Row data of one filter: its header, the options picked and the row view showing it.
 */
public class FilterCell extends ListRow
{
	public String headerTitle;
	public ArrayList<String> selectedFilter = new ArrayList<>();
	public FilterRow filterRowView;

	public FilterCell( String title, String subtitle, JSONObject raw, BaseScreen host)
	{
		super( title, subtitle, raw, host);
	}
}
