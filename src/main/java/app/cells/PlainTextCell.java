package app.cells;

import app.base.BaseScreen;

import com.gardafen.members.sdk.data.FileAttachment;

/**
 * Row that shows one item as plain text: a file by its name, anything else by its text form.
 */
public class PlainTextCell<T> extends ListRow
{
	public final T item;

	public PlainTextCell( T item, BaseScreen host)
	{
		super( label( item), null, item instanceof FileAttachment ? ((FileAttachment) item).getRawData() : null, host);
		this.item = item;
	}

	private static String label( Object item)
	{
		if (item instanceof FileAttachment)
			return ((FileAttachment) item).getFilename();
		return String.valueOf( item);
	}
}
