package app.cells;

import app.base.BaseScreen;

import org.json.JSONObject;

/**
 * Row data of a provider: availability, image, subtitles, the VPCP label and the behavioural
 * health flags.
 */
public class ProviderRowData extends ListRow
{
	public String availableNow;
	public String profileImage;
	public String graySubtitle;
	public String locationSubtitle;
	public String vpcpLabel;
	public String vpcpTooltip;
	public boolean bhAcceptsVideo;
	public boolean bhCanPrescribe;
	public boolean bhIsPsychiatrist;
	public boolean bhNotAcceptingNewPatients;

	public ProviderRowData( String title, String subtitle, JSONObject raw, BaseScreen host)
	{
		super( title, subtitle, raw, host);
	}
}
