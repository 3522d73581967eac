package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.gardafen.members.sdk.views.FormFieldView2;
import com.gardafen.members.sdk.views.ResponseFieldsView;
import com.gardafen.members.sdk.views.SectionContainer;

import app.res.AssetRes;

/**
 * Moves the keyboard focus between form fields. Fields may be grouped in tagged containers, which
 * are searched as well. Locked fields are never activated.
 */
public class FocusNavigator {

	/**
	 * Move the keyboard focus to a view next to the provided index in the given view group.
	 */
	private static boolean focusSibling(int siblingIndex, ViewGroup parentView, boolean movingRight) {
		// Only the branch for the given direction runs. True means a view took focus or a field
		// was activated.
		return (movingRight && focusNext(siblingIndex, parentView)) ||
				(!movingRight && focusPrevious(siblingIndex, parentView));
	}

	private static boolean focusPrevious(int index, ViewGroup parent) {

		// Index 0 has nothing before it, and -1 means the view isn't a child of parent. In both
		// cases nothing is tried, not even the label of the current field.
		if (index <= 0) {
			return false;
		}

		View curView = parent.getChildAt(index);

		// Try the label of the current field first, then walk backwards through the views above
		// the index, looking inside tagged containers from their last child.
		if (curView instanceof FormFieldView2) {
			View label = curView.findViewById(AssetRes.vTdLabel);
			if (label != null && !label.isFocused() && label.requestFocus(View.FOCUS_UP)) {
				return true;
			}
		}
		for (int i = index - 1; i >= 0; i--) {
			View view = parent.getChildAt(i);
			// Only tagged ViewGroups are searched inside. Their children are tried last to first,
			// so the nearest preceding field wins. After that the container itself is tried as a
			// whole.
			if (view.getTag(AssetRes.tdTagQuestionList) != null && view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				if (viewGroup.getChildCount() > 0) {
					for (int j = viewGroup.getChildCount() - 1; j >= 0; j--) {
						if (focusView(viewGroup.getChildAt(j), false)) {
							return true;
						}
					}
				}
			}
			if (focusView(view, false)) {
				return true;
			}
		}
		return false;
	}

	private static boolean focusNext(int index, ViewGroup parent) {

		// -1 is what indexOfChild returns for a view that isn't a child of parent.
		if (index == -1 || index == parent.getChildCount()) {
			return false;
		}

		// Walk forward from the provided index, looking inside tagged containers from their first
		// child.
		for (int i = index + 1; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			// A tagged view is cast without a check. Any tagged view that isn't a ViewGroup throws
			// ClassCastException here.
			if (view.getTag(AssetRes.tdTagQuestionList) != null) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int j = 0; j < viewGroup.getChildCount(); j++) {
					if (focusView(viewGroup.getChildAt(j), true)) {
						return true;
					}
				}
			}
			if (focusView(view, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only FormFieldView2 views count here. Unlike focusNext, other focusable views are skipped
	 * rather than given focus.
	 */
	private static boolean activateNextField(int index, ViewGroup parent) {

		if (index == -1 || index == parent.getChildCount()) {
			return false;
		}

		// Walk forward from the provided index and activate the first field that isn't locked,
		// looking inside tagged containers as well.
		for (int i = index + 1; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (view.getTag(AssetRes.tdTagQuestionList) != null) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int j = 0; j < viewGroup.getChildCount(); j++) {
					View subView = viewGroup.getChildAt(j);
					if (subView instanceof FormFieldView2) {
						FormFieldView2 fieldView = (FormFieldView2) subView;
						if (!fieldView.field.params.contains("TDFieldOptionLocked")) {
							fieldView.requestFocusField();
							return true;
						}
					}
				}
			}
			if (view instanceof FormFieldView2) {
				FormFieldView2 fieldView = (FormFieldView2) view;
				if (!fieldView.field.params.contains("TDFieldOptionLocked")) {
					fieldView.requestFocusField();
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * Look for a focusable sibling view. If the current view doesn't have one, continue looking in
	 * its parent, and so on, until a focusable view is found or there are no more parents.
	 */
	private static View findFocusTarget(View view, boolean movingRight) {
		// Tries horizontal first, then vertical, then repeats from each parent in turn. It stops
		// at the top of the hierarchy, whose parent isn't a ViewGroup.
		View target = view.focusSearch(movingRight ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
		if (target == null) {
			target = view.focusSearch(movingRight ? View.FOCUS_DOWN : View.FOCUS_UP);
		}
		if (target == null) {
			ViewParent par = view.getParent();
			if (par instanceof ViewGroup) {
				target = findFocusTarget((View) par, movingRight);
			}
		}
		return target;
	}


	/**
	 * Moving forward, an unlocked field offers its label first so the label is reached before the
	 * input. Moving back, the field is activated directly. A locked field isn't activated but
	 * still gets the plain requestFocus below.
	 */
	private static boolean focusView(View view, boolean movingRight) {
		if (view instanceof FormFieldView2) {
			FormFieldView2 fieldView = (FormFieldView2) view;
			if (!fieldView.field.params.contains("TDFieldOptionLocked")) {
				if (movingRight) {
					View label = fieldView.findViewById(AssetRes.vTdLabel);
					if (label != null && !label.isFocused() && label.requestFocus()) {
						return true;
					}
				}
				// Activation is counted as success whatever it does.
				fieldView.requestFocusField();
				return true;

			}
		}
		return view.requestFocus(movingRight ? View.FOCUS_DOWN : View.FOCUS_UP);
	}

	/**
	 * Move focus from the active field to the next or previous one. Locked fields are skipped.
	 * If no field can be focused, the focus moves to any focusable view before or after the
	 * active field. Returns whether the focus was moved.
	 */
	public static boolean moveFocus(ViewGroup rootView, FormFieldView2 activeView, boolean isMovingDown) {

		ViewGroup parentView = (ViewGroup) activeView.getParent();
		int indexInParent = parentView.indexOfChild(activeView);

		// A field inside a tagged container, ResponseFieldsView or SectionContainer searches its
		// siblings first. The search then continues from the container's own position in rootView.
		boolean groups = parentView.getTag(AssetRes.tdTagQuestionList) != null ||
				parentView instanceof ResponseFieldsView || parentView instanceof SectionContainer;

		// Look for a sibling view inside the group first. If none is found, move one level up and
		// try again. If they both fail, fallback to a plain focusable view.
		if (groups) {
			if (focusSibling(indexInParent, parentView, isMovingDown)) {
				return true;
			}
			// This is -1 if the container isn't a direct child of rootView. Both sibling searches
			// then give up, leaving only findFocusTarget.
			indexInParent = rootView.indexOfChild(parentView);
		} else {
			indexInParent = rootView.indexOfChild(activeView);
		}

		if (focusSibling(indexInParent, rootView, isMovingDown)) {
			return true;
		}

		// Couldn't find a proper matching view to focus on, look for any focusable view.
		View focusTarget = findFocusTarget(activeView, isMovingDown);
		// requestFocus can still refuse, which is reported as false.
		return focusTarget != null && focusTarget.requestFocus();
	}

	/**
	 * Activates the next unlocked field after activeView, or does nothing if there is none. Only
	 * tagged containers count as groups here, unlike in moveFocus.
	 */
	public static void advanceField(ViewGroup rootView, FormFieldView2 activeView) {
		ViewGroup parentView = (ViewGroup) activeView.getParent();
		int indexInParent;
		if (parentView.getTag(AssetRes.tdTagQuestionList) != null) {
			indexInParent = parentView.indexOfChild(activeView);
			if (activateNextField(indexInParent, parentView)) {
				return;
			}
			indexInParent = rootView.indexOfChild(parentView);
		} else {
			indexInParent = rootView.indexOfChild(activeView);
		}
		activateNextField(indexInParent, rootView);
	}
}
