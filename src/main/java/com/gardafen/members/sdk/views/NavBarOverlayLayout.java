/*
 * Puts a 48 dp icon at the right edge of the bar, centred vertically, and makes a tap on it do one
 * of three things. If the popup is open, the tap closes it. If fields were given before and the
 * context is the MainActivity, the tap opens their menu again. Otherwise the tap sends the global
 * action to the navigator's top screen. showMenu stores the fields and the screen for those later
 * taps. The menuOpen flag is set when the popup is shown and cleared when it is closed, dismissed
 * or detached.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;

import app.base.BaseScreen;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;

import java.util.ArrayList;

/**
 * The layer over the nav bar with one icon button on the right: a tap opens the menu of fields
 * the screen gave, or else runs the bar's global action.
 */
public final class NavBarOverlayLayout extends FrameLayout
{
	private final ImageView iconView;
	private Action globalAction;
	private PopupMenu menu;
	private boolean menuOpen;
	private ArrayList<Field2> menuFields;
	private BaseScreen menuScreen;

	public NavBarOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		iconView = new ImageView(context);
		// 48 dp in pixels: at density 2.0 the icon is 96 × 96 px.
		int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
		addView(iconView, new LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
		iconView.setScaleType(ImageView.ScaleType.CENTER);
		iconView.setOnClickListener(v -> onIconClicked());
	}

	public void setGlobalAction(Action action) {
		globalAction = action;
	}

	public void setIconColor(int color) {
		iconView.setColorFilter(color);
	}

	public void setIconResource(int imageResId) {
		iconView.setImageResource(imageResId);
	}

	/**
	 * Opens the menu of the fields under the icon; a chosen field runs its listener or its action
	 * on the screen.
	 */
	public void showMenu(MainActivity activity, ArrayList<Field2> fields, BaseScreen screen) {
		// Dismisses any popup still showing before its fields are replaced.
		closeMenu();
		menuFields = fields;
		menuScreen = screen;
		menu = new PopupMenu(activity, iconView);
		for (int i = 0; i < fields.size(); i++) {
			// Each item's id is its field's index in the list, and the click listener uses that id
			// to find the field again.
			menu.getMenu().add(0, i, i, fields.get(i).title);
		}
		menu.setOnMenuItemClickListener(item -> {
			Field2 field = menuFields.get(item.getItemId());
			// The menu is closed before the handler runs, so a menu that the handler opens is not
			// dismissed afterwards.
			closeMenu();
			// A listener takes precedence over the action. With neither, or with no screen, the
			// click only closes the menu.
			if (field.clickActionListener != null) {
				field.clickActionListener.onAction(field);
			}
			else if (field.action != null && menuScreen != null) {
				menuScreen.onFieldAction(field.action, field);
			}
			return true;
		});
		// Also runs when closeMenu dismisses the popup, so the flag is cleared however the popup
		// goes away.
		menu.setOnDismissListener(m -> menuOpen = false);
		menuOpen = true;
		menu.show();
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	public void closeMenu() {
		if (menu != null) {
			menu.dismiss();
			menu = null;
		}
		menuOpen = false;
	}

	private void onIconClicked() {
		// A second tap while the menu is open closes it instead of opening it again.
		if (menuOpen) {
			closeMenu();
			return;
		}
		// showMenu needs a MainActivity, so the stored fields are reused only when the view's
		// context is one.
		if (menuFields != null && !menuFields.isEmpty() && getContext() instanceof MainActivity) {
			showMenu((MainActivity) getContext(), menuFields, menuScreen);
			return;
		}
		MainActivity activity = MainActivity.instance;
		if (globalAction != null && activity != null && activity.navigator.getTopScreen() != null) {
			// The global action has no field, so null is passed in its place.
			activity.navigator.getTopScreen().onFieldAction(globalAction, null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Dismisses the popup so that it does not stay anchored to a view that is leaving the
		// window.
		closeMenu();
		super.onDetachedFromWindow();
	}
}
