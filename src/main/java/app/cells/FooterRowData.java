package app.cells;

import app.base.BaseScreen;

import org.json.JSONObject;

/**
 * Row data of an expandable section row.
 */
public class FooterRowData extends ListRow
{
	public FooterRowData( String title, String subtitle, JSONObject raw, BaseScreen host)
	{
		super( title, subtitle, raw, host);
	}
}
