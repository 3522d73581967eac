package app.cells;

import app.base.BaseScreen;

import chat.message.TDMessageV2;

/**
 * Row data of one message room in the inbox.
 */
public class DetailCell extends ListRow
{
	private final TDMessageV2 tdMessageV2;
	private final String tintColor;
	private final Integer rowPosition;

	public DetailCell( TDMessageV2 message, String tintColor, BaseScreen host, Integer rowPosition)
	{
		super( message.getTitle(), message.getSubtitle(), message.getRawData(), host);
		this.tdMessageV2 = message;
		this.tintColor = tintColor;
		this.rowPosition = rowPosition;
		this.useMessageCell = true;
		this.viewed = message.getViewed();
	}

	public TDMessageV2 getTdMessageV2()
	{
		return tdMessageV2;
	}

	public String getTintColor()
	{
		return tintColor;
	}

	/**
	 * Index the row is inserted at, or null to append it.
	 */
	public Integer getRowPosition()
	{
		return rowPosition;
	}
}
