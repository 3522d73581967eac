/*
 * Shows a server-supplied list as rows in contentLayout, built one page at a time. bindScreen
 * reads screen_data.list_data into listData. parseCells turns each entry that has a cell_data
 * object into a ListRow in cells. rebuildList then builds the first visibleCount cells through
 * addRow, which picks the row class from the cell's kind and the concrete screen subclass. New
 * data from onScreenData or setListData is reparsed and rebuilt from scratch, while the show-more
 * row raises pageSize and appends only the next cells in a container that slides in through
 * SlideInRowListener.
 */
package app.screens;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.base.BaseScreen;
import app.cells.DetailCell;
import app.cells.FilterCell;
import app.cells.FooterRowData;
import app.cells.ListRow;
import app.cells.PlainTextCell;
import app.cells.ProviderRowData;
import app.res.AssetRes;
import app.res.ColorRes;
import app.res.DimenRes;
import app.rows.ExpandableRow;
import app.rows.FilterHeaderRow;
import app.rows.FilterRow;
import app.rows.ProviderRow;
import app.rows.ProviderTableRow;
import app.rows.SectionRow;
import app.rows.SimpleTableRow;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.ScreenListener;
import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActionParser;
import com.gardafen.members.sdk.views.BlankView;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.rows.ExpandableMessageRow;
import com.gardafen.members.sdk.views.rows.MessageInboxRowView;
import com.gardafen.members.sdk.views.rows.MessageRow;
import com.gardafen.members.sdk.views.rows.PharmacyRow;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultListScreen extends BaseScreen implements ScreenListener
{
	/**
	 * Cells shown per page. Only the show-more click changes it, adding 20, and reload does not
	 * reset it, so a later fresh build still shows the enlarged page.
	 */
	int pageSize = 20;

	/**
	 * Tells SectionRow whether the following cell also carries a sub-label. The checks run in
	 * order, so filter, provider and message cells answer false even if they have a sub-label or
	 * the header-extra flag, and a null next cell (past the end of cells) answers false.
	 */
	public boolean hasSubLabel( ListRow cell)
	{
		if (cell == null)
			return false;
		else if (cell instanceof FilterCell)
			return false;
		else if (cell instanceof ProviderRowData)
			return false;
		else if (cell.useMessageCell)
			return false;
		else if (cell.useMessageHeaderExtraCell)
			return true;
		else if (cell.subLabelLower == null || cell.subLabelLower.toString().isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Uses the configured empty-state title only when isEmpty is true and the value stored under
	 * that key is a String; otherwise, or when the key is absent, falls back to screen.title.
	 */
	public String getEmptyTitle( boolean isEmpty)
	{
		Object ft = screen.data.get("emtpy_state_screen_title");
		if (isEmpty && ft instanceof String)
			return (String) ft;
		else
			return screen.title;
	}

	/**
	 * Hook that rebuildList calls just before the empty message and rows are built; it does
	 * nothing here.
	 */
	public void prepareRebuild()
	{
	}

	public void onRowClicked( final TableRow row)
	{
		// Clears any spinner left on an earlier clicked row before this row may show its own.
		hideAllRowLoading();
		selectedRow = row;
		ListRow cell = (ListRow) row.getTag( AssetRes.rowDataTag);
		TdLog.logInfo( this , "row clicked: " + cell.rawData);
		// Emptied up front so a cell without rawData leaves it empty and reaches the error alert
		// below, instead of reusing the previous row's data.
		selectedData.clear();
		if (cell.rawData != null)
		{
			try
			{
				selectedData.clear();
				// If reading a key throws, the copy stops part-way and the keys copied so far are
				// kept.
				for (Iterator<String> i = cell.rawData.keys(); i.hasNext();)
				{
					String key = i.next();
					selectedData.put( key , cell.rawData.get( key));
				}
			}
			catch (Exception e)
			{
			}
		}
		// Defaults to the screen's own action; a JSONObject under runAction in the row data
		// replaces it with a parsed per-row action.
		Action action = screen.action;
		Object ra = selectedData.get("runAction");
		if (ra instanceof JSONObject)
		{
			action = ActionParser.parseAction( (JSONObject) ra);
		}
		// Empty when the cell had no rawData or no keys, which shows the error alert instead of
		// running anything.
		if (selectedData.size() > 0)
		{
			try
			{
				// Replaces the action's data with {selectedData: rawData}; when no runAction was
				// given this is screen.action itself, so it keeps the last clicked row's data.
				action.data = new JSONObject();
				action.data.put( "selectedData" , cell.rawData);
				// url and document actions get a row spinner, which stays until hideAllRowLoading
				// on the next click or clearSelectedRow hides it.
				if (isExternalAction( action))
					showRowLoading( row);
			}
			catch (Exception e)
			{
			}
			onFieldAction( action, null);
		}
		else
		{
			activity.showAlert(
					SdkCore.sessionListener.getLocalizedString( "Error") ,
					null ,
					SdkCore.sessionListener.getLocalizedString( "Something went wrong, please try again or reload this screen.") ,
					activity.getString( android.R.string.ok) ,
					null,
					false, null);
		}
	}

	public void onActionResult( JSONObject resultData)
	{
	}

	/**
	 * An empty title means buildActionsView adds no call-to-action button.
	 */
	public String getCtaTitle()
	{
		return "";
	}

	public void onCtaClicked()
	{
	}

	/**
	 * An empty text means buildActionsView adds no header label.
	 */
	public String getHeaderText()
	{
		return "";
	}

	public boolean usesScreenData()
	{
		// whether counts come from the screen's list data
		return true;
	}

	/**
	 * Consulted only on a fresh build, to decide whether a separator goes above the first
	 * non-message row.
	 */
	public boolean shouldShowSeparator()
	{
		return true;
	}

	/**
	 * Raw list from screen_data.list_data; getItemCount counts all its entries, even those
	 * parseCells skips.
	 */
	JSONArray listData;
	/**
	 * Counted instead of listData when usesScreenData is false or listData is null; removeRows
	 * sets it back to null.
	 */
	JSONArray fallbackData;
	View topView;
	View actionsView;
	/**
	 * One ListRow per listData entry that has a cell_data object, in listData order; addRow's
	 * index i points into it.
	 */
	ArrayList<ListRow> cells = new ArrayList();
	/**
	 * How many cells, from index 0, have rows built; it also picks the colour createSeparator
	 * uses.
	 */
	int visibleCount;
	/**
	 * Last clicked row, whose spinner clearSelectedRow hides.
	 */
	TableRow selectedRow;
	/**
	 * Copy of the clicked row's raw JSON fields, rebuilt on each click.
	 */
	public HashMap<String, Object> selectedData = new HashMap<>();
	TextView titleView;
	View loadingView;
	public ArrayList<FilterCell> filterRows = new ArrayList();

	/**
	 * Does nothing when listData is null, so the existing cells stay; otherwise rebuilds cells
	 * from scratch. Entries that are not objects or lack cell_data are skipped, so three entries
	 * with one lacking cell_data give an item count of three but only two cells.
	 */
	public void parseCells()
	{
		if (listData == null)
			return;
		cells.clear();
		for (int i = 0; i < listData.length(); i++)
		{
			JSONObject row = listData.optJSONObject( i);
			if (row == null)
				continue;
			JSONObject cellData = row.optJSONObject( "cell_data");
			if (cellData == null)
				continue;
			ListRow cell = new ListRow( cellData.optString( "title") , cellData.optString( "subtitle"), row, this);
			cells.add( cell);
		}
	}

	/**
	 * The title is chosen from the raw item count before cells are reparsed, and then the list is
	 * rebuilt from scratch.
	 */
	public void setListData( JSONArray listData)
	{
		this.listData = listData;
		if (titleView != null)
		{
			if (getItemCount() == 0)
				titleView.setText( getEmptyTitle( true));
			else
				titleView.setText( getEmptyTitle( false));
		}
		parseCells();
		reload();
	}

	public void hideAllRowLoading()
	{
		for (int i = 0; i < contentLayout.getChildCount(); i++)
		{
			View child = contentLayout.getChildAt( i);
			if (child instanceof TableRow)
			{
				hideRowLoading( (TableRow) child);
			}
		}
	}

	private LinearLayout actionsContainer;

	/**
	 * Swaps the row's icon for its progress spinner, using INVISIBLE so the row keeps its layout;
	 * either view may be absent.
	 */
	public static void showRowLoading( TableRow row)
	{
		View v = row.findViewById( AssetRes.rowIcon);
		if (v != null)
			v.setVisibility( View.INVISIBLE);
		v = row.findViewById( AssetRes.rowProgress);
		if (v != null)
		{
			v.setVisibility( View.VISIBLE);
			v.announceForAccessibility( SdkCore.sessionListener.getLocalizedString( "Loading"));
		}
	}

	public static void hideRowLoading( TableRow row)
	{
		View v = row.findViewById( AssetRes.rowIcon);
		if (v != null)
			v.setVisibility( View.VISIBLE);
		v = row.findViewById( AssetRes.rowProgress);
		if (v != null)
			v.setVisibility( View.INVISIBLE);
	}

	private View.OnClickListener ctaClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v)
		{
			onCtaClicked();
		}
	};

	/**
	 * Uses listData's raw length rather than cells, and returns 0 when neither list is set.
	 */
	public int getItemCount()
	{
		if (usesScreenData() && listData != null)
			return listData.length();
		if (fallbackData != null)
			return fallbackData.length();
		return 0;
	}

	@Override
	public void bindScreen( Screen screen)
	{
		// Order matters: the screen and title view are set and listData is read before
		// super.bindScreen; the top view, its separator and the actions view are added after it,
		// and only then are cells parsed and rows built.
		this.screen = screen;
		titleView = navigator != null ? navigator.titleText : null;
		createLoadingView();
		listData = getScreenList();
		super.bindScreen( screen);

		if (titleView != null)
		{
			if (getItemCount() == 0)
				titleView.setText( getEmptyTitle( true));
			else
				titleView.setText( getEmptyTitle( false));
		}
		if (topView != null)
		{
			// topView goes first, with a separator at index 1; since visibleCount is still 0 on a
			// first bind, that separator is transparent.
			contentLayout.addView( topView, 0);
			contentLayout.addView( createSeparator( false, false), 1);
		}
		// Added after everything else, so rows and the show-more row, inserted at childCount - 1,
		// land above it.
		contentLayout.addView( buildActionsView());
		parseCells();
		reload();
	}

	/**
	 * Builds the row for the cell at index i of cells, choosing its class by the first matching
	 * case: footer, filter, provider, message, section (header-extra or a non-empty sub-label),
	 * plain text, and otherwise pharmacy. rowHost is the sliding container when a page is appended
	 * and null on a fresh build. i must index cells, since the section case looks up cells[i + 1].
	 */
	protected void addRow( LinearLayout rowHost, int i, ListRow cell)
	{
		if (cell != null)
		{
			Object row = null;
			if (cell instanceof FooterRowData)
			{
				row = new ExpandableRow( activity, (FooterRowData) cell, this, rowHost, i);
				updateRowExpanded( (ExpandableRow) row, cell);
			}
			else if (cell instanceof FilterCell)
			{
				FilterCell f = (FilterCell) cell;
				row = new FilterRow( activity, f, this, rowHost, i);
				// Links the cell to its view and records it in filterRows, which rebuildList
				// clears before a fresh build.
				f.filterRowView = (FilterRow) row;
				filterRows.add( f);
				// A filter with a header also gets a FilterHeaderRow, built right after it for the
				// same index.
				if (((FilterRow) row).hasHeader)
					new FilterHeaderRow( activity, f, this, rowHost, i);
			}
			else if (cell instanceof ProviderRowData)
			{
				// Provider cells use the table layout only on the care-team screen; every other
				// screen uses ProviderRow.
				if (this instanceof CareTeamMembersListController)
					row = new ProviderTableRow( activity, (ProviderRowData) cell, this, rowHost, i);
				else
					row = new ProviderRow( activity, cell, this, rowHost, i);
			}
			else if (cell.useMessageCell)
			{
				// Message cells get a row only on the consult-details and message-center screens;
				// elsewhere row stays null and nothing is logged.
				if (this instanceof ConsultDetailsScreen)
				{
					row = new ExpandableMessageRow( activity, cell, this, rowHost, i);
					updateRowExpanded( (ExpandableMessageRow) row, cell);
				}
				else if (this instanceof MessageCenterFragment)
				{
					if (cell instanceof DetailCell)
					{
						// The first inbox row gets a full-width separator with extra top margin
						// inserted above it.
						if (i == 0)
						{
							View sep = createSeparator( true, true);
							contentLayout.addView( sep, contentLayout.getChildCount() - 1);
						}
						row = new MessageInboxRowView( activity, (DetailCell) cell, this, rowHost, i);
					}
					else
					{
						boolean isFirstRowEmpty = false;
						// A messageID equal to the literal string "null" marks an empty first row.
						// A first row with a real ID gets a separator instead, and a Java null ID
						// gets neither.
						if (i == 0 && "null".equals( cell.tdMessage.messageID))
						{
							isFirstRowEmpty = true;
						}
						if (i == 0 && cell.tdMessage.messageID != null && !cell.tdMessage.messageID.equals("null"))
						{
							View separator = createSeparator( true, true);
							contentLayout.addView( separator, contentLayout.getChildCount() - 1);
						}
						row = new MessageRow( activity, cell, this, rowHost, i, isFirstRowEmpty);
					}
				}
			}
			else if (cell.useMessageHeaderExtraCell || (cell.subLabelLower != null && !cell.subLabelLower.toString().isEmpty()))
			{
				ListRow nextCell = null;
				try
				{
					// Past the last cell the lookup throws and nextCell stays null, so the final
					// section row is told that no sub-label follows.
					nextCell = cells.get( i + 1);
				}
				catch (IndexOutOfBoundsException e)
				{
				}
				row = new SectionRow( activity, cell, this, rowHost, i, hasSubLabel( nextCell));
				updateRowExpanded( (SectionRow) row, cell);
			}
			else if (cell instanceof PlainTextCell)
			{
				row = new SimpleTableRow( activity, cell, this, rowHost, i);
			}
			else
			{
				row = new PharmacyRow( activity, cell, this, rowHost, i);
				updateRowExpanded( (PharmacyRow) row, cell);
			}
			if (row != null)
				TdLog.logInfo( this , "Adding row of type: " + row.getClass().getSimpleName());
		}
		else
		{
			// A null cell still produces a PharmacyRow, given null data.
			new PharmacyRow( activity, cell, this, rowHost, i);
		}
	}

	/**
	 * Built once and cached in actionsView, so later calls return the same view, with the header
	 * and button fixed as they were at first build.
	 */
	private View buildActionsView()
	{
		if (actionsView != null)
			return actionsView;
		actionsContainer = new LinearLayout( hostActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The detail message screen gets a smaller top margin: with defaultFontSize 2 that is 10
		// px there, against 40 px elsewhere.
		if(screen != null && screen.name != null && !screen.name.isEmpty() && screen.name.equals("MessageCenterDetail")) {
			lp.setMargins( 0, Math.round(SdkCore.defaultFontSize * 5), 0, 0 );
		} else {
			lp.setMargins( 0, Math.round(SdkCore.defaultFontSize * 20), 0, 0 );
		}
		actionsContainer.setLayoutParams( lp);
		actionsContainer.setOrientation( LinearLayout.VERTICAL);
		int m = hostActivity.getResources().getDimensionPixelSize( DimenRes.sidePadding);
		// That screen also gets zero side padding, so its actions span the full width.
		if("MessageCenterDetail".equals(screen.name)) {
			m = 0;
		}
		actionsContainer.setPadding( m, 0, m, 0);

		if (!getHeaderText().isEmpty())
		{
			FormTextLabelTextView v = new FormTextLabelTextView( hostActivity);
			v.setText( getHeaderText());
			FontStyle.setFont( v, FontStyles.fieldBodyFont());
			v.refreshSpans();
			// The header label also calls onCtaClicked when tapped.
			v.setOnClickListener( ctaClickListener);
			actionsContainer.addView( v);
		}
		if (!getCtaTitle().isEmpty())
		{
			Field2 f = new Field2();
			f.title = getCtaTitle();
			f.color = "purple";
			f.textColor = "black";
			f.image = "cta-add-manually";
			f.clickActionListener = new OnActionListener()
			{
				@Override
				public void onAction( Field2 field)
				{
					onCtaClicked();
				}
			};
			actionsContainer.addView( new FooterIconButton( hostActivity, f));
		}
		actionsView = actionsContainer;
		return actionsContainer;
	}

	@Override
	public void refreshFonts()
	{
		super.refreshFonts();
		// Only direct TableRow children of contentLayout and FieldWidget children of the actions
		// container are refreshed.
		for (int i = 0; i < contentLayout.getChildCount(); i++)
		{
			View child = contentLayout.getChildAt( i);
			if (child instanceof TableRow)
			{
				((TableRow) child).applyFonts();
			}
		}
		if (actionsContainer != null)
		{
			for (int i = 0; i < actionsContainer.getChildCount(); i++)
			{
				View child = actionsContainer.getChildAt( i);
				if (child instanceof FieldWidget)
				{
					FieldWidget fw = (FieldWidget) child;
					fw.refreshLayout();
				}
			}
		}
	}

	/**
	 * An expanded cell's row cannot be selected; any other row can, including one with a null
	 * cell.
	 */
	public void updateRowExpanded( TableRow row, ListRow cell)
	{
		if (cell != null && cell.expanded)
			row.disableSelection();
		else
			row.enableSelection();
	}

	public JSONArray getScreenList()
	{
		// Returns null when screen_data is missing or not a JSONObject, or when it has no
		// list_data array.
		Object data = screen.data.get( "screen_data");
		if (data != null && data instanceof JSONObject)
		{
			return ((JSONObject) data).optJSONArray( "list_data");
		}
		return null;
	}

	public void removeRows()
	{
		// After a removal the next child shifts into slot i, so i is stepped back to examine it.
		// Only TableRow and BlankView children (rows, the show-more row and separators) are
		// removed; other views stay.
		for (int i = 0; i < contentLayout.getChildCount(); i++)
		{
			View child = contentLayout.getChildAt( i);
			if (!(child instanceof TableRow) && !(child instanceof BlankView))
				continue;
			contentLayout.removeView( child);
			i--;
		}
		// Dropping fallbackData too means that after a fresh build only listData can be counted.
		fallbackData = null;
	}

	public View createSeparator( boolean extraTop, boolean removeSideMargin)
	{
		// Transparent while no rows have been built, as above an empty list; otherwise it uses the
		// separator colour.
		View separator = new BlankView( hostActivity);
		if (visibleCount == 0)
			separator.setBackgroundColor( Color.TRANSPARENT);
		else
			separator.setBackgroundColor( hostActivity.getResources().getColor( ColorRes.separatorColor));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, hostActivity.getResources().getDimensionPixelSize(
				DimenRes.borderWidth));
		int sidePadding = hostActivity.getResources().getDimensionPixelSize( DimenRes.sidePadding);
		// With defaultFontSize 2 the top margin is 50 px when extraTop is set; removeSideMargin
		// drops the side padding to 0 so the line spans the full width.
		int extra = extraTop ? Math.round( SdkCore.defaultFontSize * 25) : 0;
		if (removeSideMargin)
			sidePadding = 0;
		params.setMargins( sidePadding, extra, sidePadding, 0);
		separator.setLayoutParams( params);
		separator.setTag( AssetRes.separatorTag, true);
		return separator;
	}

	public void clearSelectedRow()
	{
		if (selectedRow != null)
			hideRowLoading( selectedRow);
	}

	/**
	 * Compares against parsed cells, not raw listData. For example, 45 cells with pageSize 40 give
	 * visibleCount 40, and since 45 > 40 the show-more row stays.
	 */
	public boolean hasMoreRows()
	{
		int total = 0;
		if (usesScreenData() && listData != null)
			total = cells.size();
		else if (fallbackData != null)
			total = fallbackData.length();
		return total > visibleCount;
	}

	static boolean isExternalAction( Action action)
	{
		// action.type must not be null, since equals is called on it.
		return action.type.equals( "url") || action.type.equals( "document");
	}

	@Override
	public void onScreenData( JSONObject data)
	{
		// A null payload is ignored; otherwise it replaces screen_data, so getScreenList reads the
		// new list.
		if (data == null)
			return;
		screen.data.put( "screen_data", data);
		setListData( getScreenList());
	}

	private View buildShowMoreRow()
	{
		// A bare TableRow, so hideAllRowLoading and refreshFonts also visit it and removeRows
		// removes it on a fresh build.
		TableRow row = new TableRow( hostActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		int side = hostActivity.getResources().getDimensionPixelSize( DimenRes.sidePadding);
		lp.setMargins( side, 0, side, 0);
		row.setLayoutParams( lp);
		// This tag lets rebuildList remove the row before appending a page.
		row.setTag( AssetRes.showMoreTag, 0);
		row.setPadding( 0, Math.round( SdkCore.defaultFontSize * 20), 0, 0);

		Field2 f = new Field2();
		f.title = SdkCore.sessionListener.getLocalizedString( "Show more results");
		f.color = screen.barColor;
		f.image = "icn-show-more";
		f.clickActionListener = new OnActionListener()
		{
			@Override
			public void onAction( Field2 field)
			{
				// Each tap widens the page by 20 and appends the new cells. With 45 cells, 20
				// shown becomes 40, then 45, and then no show-more row is built.
				pageSize += 20;
				reloadCells( true);
			}
		};
		row.addView( new CallToActionView( hostActivity, f));
		return row;
	}

	// true for the "show more" row, which carries this tag
	private boolean isDataRow( View child)
	{
		return child.getTag( AssetRes.showMoreTag) != null;
	}

	/**
	 * The spinner shown while rows are rebuilt, centred on the screen's overlay layer.
	 */
	private void createLoadingView()
	{
		// Created only once. It appears on screen only when overlayFrame is a FrameLayout, though
		// its visibility is still toggled otherwise.
		if (loadingView != null)
			return;
		loadingView = new ProgressBar( hostActivity);
		loadingView.setVisibility( View.GONE);
		if (overlayFrame instanceof FrameLayout)
			((FrameLayout) overlayFrame).addView( loadingView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private void hideLoadingAndRun( Runnable onRender)
	{
		// onRender is posted, so it runs on a later handler turn, after the spinner is hidden.
		loadingView.setVisibility( View.GONE);
		if (onRender != null)
			hostActivity.getHandler().post( onRender);
	}

	private void insertAnimatedLayout( LinearLayout container)
	{
		contentLayout.addView( container, contentLayout.getChildCount() - 1);
		// The listener starts the slide once the container is laid out, and at its end the rows
		// are moved out into contentLayout.
		container.addOnLayoutChangeListener( new SlideInRowListener( this, container));
	}

	private void reloadCells( boolean keepExisting)
	{
		rebuildList( keepExisting, null);
	}

	/**
	 * With keepExisting false, clears rows and builds from cell 0. With true, takes the previous
	 * visibleCount as startColor and adds only cells from startColor up to the new visibleCount,
	 * into a hidden container that slides in.
	 */
	private void rebuildList( boolean keepExisting, Runnable onRender)
	{
		int startColor = 0;
		// Only the call that made the spinner visible schedules hiding it; a rebuild that starts
		// while it is already visible leaves hiding to the earlier call's post.
		boolean loadingWasHidden = loadingView.getVisibility() == View.GONE;
		loadingView.setVisibility( View.VISIBLE);
		LinearLayout newRows = null;

		if (!keepExisting)
		{
			removeRows();
		}
		else
		{
			// appending a page: existing rows stay, new ones go into a container that slides in
			startColor = visibleCount;
			newRows = new LinearLayout( activity);
			newRows.setOrientation( LinearLayout.VERTICAL);
			newRows.setVisibility( View.INVISIBLE);
			for (int i = 0; i < contentLayout.getChildCount(); i++)
			{
				View child = contentLayout.getChildAt( i);
				// The old show-more row is dropped here; a new one is added below the new page if
				// more cells remain.
				if (child.getTag( AssetRes.showMoreTag) != null)
					contentLayout.removeView( child);
			}
		}

		// Nothing is built while contentLayout has no children, as before bindScreen fills it;
		// onRender is still posted.
		if (contentLayout.getChildCount() == 0)
		{
			if (onRender != null)
			{
				hostActivity.getHandler().post( onRender);
			}
			return;
		}

		prepareRebuild();
		updateEmptyMessage();

		// Example: 45 cells with pageSize 20 give visibleCount 20. On an append, startColor holds
		// the previous count, so only the new indices are built.
		visibleCount = cells.size();
		if (visibleCount > pageSize)
			visibleCount = pageSize;
		// Skipped when the first cell is message-style, since addRow inserts its own separator
		// above a first message-center row; appends never add it.
		if (visibleCount > 0 && !cells.get( 0).useMessageCell && !cells.get( 0).useMessageHeaderExtraCell)
		{
			if (shouldShowSeparator() && !keepExisting)
			{
				View sep = createSeparator( true, false);
				contentLayout.addView( sep, contentLayout.getChildCount() - 1);
			}
		}

		// Cleared on a fresh build so addRow refills it with the filter rows built in this pass.
		if (!keepExisting)
			filterRows.clear();

		// With no cells, no rows are built, but the spinner hide and onRender still happen.
		if (visibleCount == 0)
		{
			if (loadingWasHidden)
			{
				hostActivity.getHandler().post( () -> hideLoadingAndRun( onRender));
			}
			else if (onRender != null)
			{
				hostActivity.getHandler().post( onRender);
			}
			return;
		}

		// On a fresh build newRows is null, so addRow receives a null host.
		for (int i = startColor; i < visibleCount; i++)
		{
			ListRow cell = cells.get( i);
			addRow( newRows, i, cell);
		}

		if (newRows != null)
		{
			insertAnimatedLayout( newRows);
		}
		if (hasMoreRows())
		{
			contentLayout.addView( buildShowMoreRow(), contentLayout.getChildCount() - 1);
		}
		// Calls reportTableRowImpressions once after the next layout pass, then unregisters, so
		// each rebuild reports once.
		scrollView.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(
					View v ,
					int left ,
					int top ,
					int right ,
					int bottom ,
					int oldLeft ,
					int oldTop ,
					int oldRight ,
					int oldBottom)
			{
				scrollView.reportTableRowImpressions();
				scrollView.removeOnLayoutChangeListener( this);
			}
		});

		if (loadingWasHidden)
		{
			hostActivity.getHandler().post( () -> hideLoadingAndRun( onRender));
		}
		else if (onRender != null)
		{
			hostActivity.getHandler().post( onRender);
		}
	}

	private void updateEmptyMessage()
	{
		// Screens without an empty_list_message field skip this step entirely.
		Field2 emptyMsg = Field2.getFieldByName( screen.fields , "empty_list_message");
		if (emptyMsg == null)
			return;
		boolean hasItems = cells.size() > 0;
		if (hasItems)
		{
			// The ignore option stays on the field while items exist and is taken off for an empty
			// list, and it is never added twice.
			if (!emptyMsg.params.contains( "TDFieldOptionIgnore"))
				emptyMsg.params.add( "TDFieldOptionIgnore");
		}
		else
		{
			if (emptyMsg.params.contains( "TDFieldOptionIgnore"))
				emptyMsg.params.remove( "TDFieldOptionIgnore");
		}
		// The field's view is created on first need, then shown only when the list is empty.
		if (emptyMsg.view == null)
			addFieldView( contentLayout , null , emptyMsg);
		if (hasItems)
			emptyMsg.view.setVisibility( View.GONE);
		else
			emptyMsg.view.setVisibility( View.VISIBLE);
	}

	/**
	 * Fresh build from cell 0 with no callback; reloadThen posts onRender once the build is done,
	 * even when there are no rows.
	 */
	public void reload()
	{
		rebuildList( false, null);
	}

	public void reloadThen( Runnable onRender)
	{
		rebuildList( false, onRender);
	}
}
