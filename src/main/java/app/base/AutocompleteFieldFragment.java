/*
 * Turns the first form field carrying the TDFieldOptionSearch param into a search box with an
 * options list shown below it, inside the screen's content LinearLayout. Typing runs the
 * TextWatcher, which opens the list if it is hidden and passes the text to onFilterChanged, while
 * items and getOptionText supply the options. While the list is open, a layout listener on the
 * scroll view hides the views below the field, scrolls the field to the top and sizes the list to
 * the space left in the window. Picking an option by tap or Space/Enter writes its text back
 * without re-triggering the watcher, keeps its JSON for addExtraParams, and animates the list
 * away.
 */
package app.base;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.FlowData;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.LayoutIds;
import app.res.ViewIds;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.AccessibleListView;
import com.gardafen.members.sdk.views.FormFieldView2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Form screen that shows a list of options below a search field
// and lets the user pick one of them.
public class AutocompleteFieldFragment extends BaseScreen {
    //which field has autocomplete
    protected FormFieldView2 field;
    /**
     * Screen content layout found by ViewIds.screenContent in bindScreen; it holds the field, its
     * siblings and the options list that createList appends.
     */
    private LinearLayout container;
    //displaying list of options for autocompletion
    private ListView listView;
    /**
     * Created in bindScreen and backed by items, so the list shows whatever items holds once the
     * adapter is refreshed.
     */
    public ArrayAdapter adapter;
    /**
     * Option payloads in display order: row i shows getOptionText(i) and selectOption(i) stores
     * items.get(i), so both must follow the same order.
     */
    protected ArrayList<JSONObject> items = new ArrayList<JSONObject>();
    //currently selected option
    protected JSONObject selectedJson;

    /**
     * Scroll view height seen by the layout listener; a layout pass with an unchanged height is
     * ignored, and hideList resets it to 0 so the next opening runs the setup again.
     */
    private int lastHeight;

    /**
     * True while hideList's fade-out runs; setActiveField and hideList return early meanwhile, so
     * the list is neither reshown nor animated twice.
     */
    private boolean animating;

    /**
     * Bind target field to the ListView.
     *
     * @param formField field to bind.
     */
    private void bindField(final FormFieldView2 formField) {
        // The same textWatcher instance is detached and re-attached by setFieldText and
        // replaceDecoratedText, so it must be this shared field and not a new watcher.
        formField.editText.addTextChangedListener(textWatcher);

        // An edit action activates the field unless ensureFocus has just set suppressFocus while
        // moving focus itself.
        formField.setEditTextActionListener(() -> onEditAction(formField));

        // When the field is deactivated, onHide detaches the layout listener and hides the list.
        formField.setOnDeactivatedListener(this::onHide);
    }

    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Opening the list through setActiveField first filters with an empty string; the
            // typed text is applied right after.
            if (!isListVisible()) {
                setActiveField(field);
            }

            // Any edit voids an earlier pick, so addExtraParams sends nothing until an option is
            // selected again.
            selectedJson = null;
            onFilterChanged(editable.toString());
        }
    };

    /**
     * Returns the scroll y that puts the field's top at the top of the scroll view: for each view
     * before the field, its measured height plus both margins, then the field's own top margin.
     * Views without margin params and the options list are skipped. For example, one 200px child
     * with 10px margins above a field with top margin 8 gives 220 + 8 = 228.
     */
    private int computeScrollOffset() {
        int fieldIndex = container.indexOfChild(field);

        // A field not in the container gives offset 0, leaving the view at the top.
        if (fieldIndex == -1) {
            return 0;
        }

        int scrollOffset = 0;

        // Iterate visible views on the screen that goes before field
        for (int i = fieldIndex; i >= 0; i--) {
            View child = container.getChildAt(i);

            if (child == null) {
                continue;
            }

            if (!(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
                continue;
            }

            if (child instanceof AccessibleListView) {
                continue;
            }

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

            if (i == fieldIndex) {
                scrollOffset += layoutParams.topMargin;
            } else {
                scrollOffset += child.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
            }
        }

        return scrollOffset;
    }

    /**
     * Space from the field's bottom edge to the bottom of rootView, both in screen coordinates; a
     * field at y=300 with height 100 under a root at y=0 with height 1200 leaves 800px for the
     * list.
     */
    private int computeListHeight() {
        int[] position = new int[2];
        field.getLocationOnScreen(position);

        int fieldBottom = position[1] + field.getHeight();

        rootView.getLocationOnScreen(position);

        int windowBottom = position[1] + rootView.getHeight();

        int listHeight = windowBottom - fieldBottom;

        return listHeight;
    }

    /**
     * Registered on the scroll view by showList and removed by onHide and onFilterChanged; it does
     * its work only when the scroll view's height differs from lastHeight, such as the first
     * layout pass after lastHeight was reset to 0.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {

        // The list is created with height 0; this gives it all the space below the field.
        private void updateListHeight() {
            LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            listParams.height = computeListHeight();
            listView.setLayoutParams(listParams);
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (lastHeight != v.getHeight()) {
                lastHeight = v.getHeight();

                int fieldIndex = container.indexOfChild(field);

                // Hide all siblings that are below the field
                for (int i = fieldIndex + 1; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    // keep the options list itself visible
                    if (child instanceof AccessibleListView) {
                        continue;
                    }

                    // Siblings become GONE so the list takes their place; hideList makes them
                    // VISIBLE again.
                    child.setVisibility(View.GONE);
                }

                // Scroll the field to the top, size the list on a later message of the activity
                // handler, outside this layout callback, and lock scrolling so the field stays put
                // while the list is open.
                scrollView.scrollTo(0, computeScrollOffset());
                activity.getHandler().post(() -> {
                    updateListHeight();
                });
                scrollView.disableScrolling();

                // Show the list when all the resizing is done
                listView.setAlpha(1);
            }
        }
    };

    private boolean isListVisible() {
        return listView.getVisibility() == View.VISIBLE;
    }

    /**
     * Set by ensureFocus before it requests focus itself, so onEditAction skips setActiveField
     * once; onEditAction clears it on every call.
     */
    private boolean suppressFocus = false;

    private void onEditAction(FormFieldView2 formField) {
        if (!suppressFocus) {
            setActiveField(formField);
        }

        suppressFocus = false;
    }

    private void bindFieldFromItem(Field2 item) {
        FormFieldView2 formField = (FormFieldView2) item.view;
        bindField(formField);
    }

    private boolean onListKey(View v, int keyCode, KeyEvent event) {
        // Space or Enter without modifiers picks the list's selected item on key up; both down and
        // up events are consumed, and any other key returns false.
        if (event.hasNoModifiers() && (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER)) {

            if (event.getAction() == KeyEvent.ACTION_UP) {
                SdkUtils.hideKeyboard(activity);
                selectOption(listView.getSelectedItemPosition());
            }

            return true;
        }

        return false;
    }

    private void showList() {
        // Only makes the list VISIBLE; it stays transparent until the layout listener has sized it
        // and sets alpha to 1.
        listView.setVisibility(View.VISIBLE);
        scrollView.addOnLayoutChangeListener(layoutChangeListener);

        listView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Results shown. Type to filter by text. Swipe right to select option."));
    }

    private void createList() {
        // Built once per bindScreen: height 0, pulled up by the listTopOverlap dimension and inset
        // on both sides by listSideMargin.
        listView = new AccessibleListView(activity);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        int standardPadding = activity.dimenPx(ColorRes2.listSideMargin);
        int standardNegative = activity.dimenPx(ColorRes2.listTopOverlap);

        listParams.topMargin = -standardNegative;
        listParams.leftMargin = standardPadding;
        listParams.rightMargin = standardPadding;

        listView.setLayoutParams(listParams);
        //
        // Keep the list hidden and transparent until it is shown
        //

        listView.setAlpha(0);
        // A hardware layer lets the list's alpha changes during showing and fading be drawn from
        // the cached layer.
        listView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        listView.setDividerHeight(0);
        listView.setVisibility(View.GONE);
        listView.setBackgroundColor(Color.WHITE);

        // Appended as the container's last child; with the siblings between it and the field set
        // to GONE, it shows directly below the field.
        container.addView(listView);

        listView.setAdapter(adapter);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return onListKey(v, keyCode, event);
            }
        });
    }

    /**
     * Replace decorated text of target field with given text.
     *
     * @param decoratedText to set into field.
     */
    protected void replaceDecoratedText(SpannableStringBuilder decoratedText) {
        // little hack to allow us to change field text without throwing event to
        // textwatcher
        if (field != null && field.editText != null) {
            // Detach, set, re-attach: the programmatic change does not reach afterTextChanged, so
            // it neither clears selectedJson nor filters or reopens the list.
            field.editText.removeTextChangedListener(textWatcher);
            field.setDecoratedText(decoratedText);
            field.editText.addTextChangedListener(textWatcher);
        }
    }

    protected void setFieldText(String text) {
        if (field != null && field.editText != null) {
            // Same detach and re-attach as replaceDecoratedText, so selectOption can write the
            // chosen text without reopening the list or filtering by it.
            field.editText.removeTextChangedListener(textWatcher);
            field.setTextValue(text);
            field.editText.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Move focus back to the field, without reopening the list.
     */
    protected void ensureFocus() {
        // In touch mode the field is focused through its touch path; otherwise focus is requested
        // only if missing, with suppressFocus set so onEditAction skips setActiveField once.
        if (listView.isInTouchMode()) {
            field.focusForTouch();
        } else if (!field.hasFocus()) {
            suppressFocus = true;
            field.requestFocusField();
        }
    }

    private void setActiveField(FormFieldView2 field) {
        // The parameter shadows the field member; this makes it the new target and resets the
        // filter to empty before the list is shown on a later handler message.
        this.field = field;
        onFilterChanged("");

        if (animating) {
            return;
        }

        final AutocompleteFieldFragment selector = this;
        activity.getHandler().post(() -> {
            selector.showList();
        });
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        //
        // Initialize base things that we will need to implement autocomplete.
        //

        adapter = new OptionsAdapter(activity, LayoutIds.optionRow, items);

        // Iterate over all the fields and find appropriate one.
        for (Field2 field2 : screen.fields) {
            // Only the first matching field is used; its title gets a localized suffix, once.
            if (field2.params.contains("TDFieldOptionSearch") && field2.view instanceof FormFieldView2) {

                // The suffix is added only if the title does not already end with it, so binding
                // the screen again does not repeat it; title "City" with suffix S becomes "City
                // S".
                String autocompleteTitle = SdkCore.sessionListener.getLocalizedString("Autocomplete");
                if (!field2.title.endsWith(" " + autocompleteTitle))
                    field2.title = (String.format("%s %s", field2.title, autocompleteTitle));

                this.field = (FormFieldView2) field2.view;
                break;
            }
        }

        // Without a flagged field nothing is bound and no list is created.
        if (this.field == null) {
            return;
        }

        // Needed by createList, which appends the options list to this layout.
        this.container = (LinearLayout) scrollView.findViewById(ViewIds.screenContent);

        //
        // Bind autocompleter fragment to the found field.
        //
        this.bindField(this.field);

        //
        // Create appropriate list for found field.
        //
        this.createList();
    }

    @Override
    public void onFieldsAdded(List<Field2> fields) {
        super.onFieldsAdded(fields);

        //
        // Find target field and bind it to this fragment.
        //
        for (final Field2 field : fields) {
            // Flagged fields added later get the watcher and listeners on a later handler message;
            // they become the target only when activated through setActiveField.
            if (field.params.contains("TDFieldOptionSearch") && field.view instanceof FormFieldView2) {
                activity.getHandler().post(() -> {
                    bindFieldFromItem(field);
                });
            }
        }
    }

    @Override
    public void onHide() {
        // Detaching first stops the layout listener from hiding the siblings again while hideList
        // restores them.
        scrollView.removeOnLayoutChangeListener(layoutChangeListener);
        hideList();
    }

    @Override
    public void addExtraParams(FlowData data) {
        super.addExtraParams(data);

        // Only a pick made through selectOption since the last edit is sent.
        if(selectedJson != null) {
            data.addJson(selectedJson);
        }
    }

    /**
     * Hide the list with options to select from.
     */
    protected void hideList() {
        // Reset even while an animation runs, so the next opening always redoes the layout setup.
        lastHeight = 0;

        if (animating) {
            return;
        }

        ensureFocus();
        scrollView.enableScrolling();

        int fieldTop = 0;

        // fieldTop sums the plain heights of the views before the field, without the margins that
        // computeScrollOffset adds.
        for (int i = 0; i < container.indexOfChild(field); i++) {
            fieldTop += container.getChildAt(i).getHeight();
        }

        // Show all the siblings that are below the field
        for (int i = container.indexOfChild(field) + 1; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child == null || child instanceof AccessibleListView) {
                continue;
            }

            child.setVisibility(View.VISIBLE);
        }

        // Scroll distance per animation step
        final float scroll = (fieldTop - activity.dimenPx(ColorRes2.scrollInset)) / 100f;

        final ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
        animator.setDuration(250);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float value = (Float) animation.getAnimatedValue();
                scrollView.scrollTo(0, Math.round(value * scroll));

                // The list fades out while children after it fade in: at value 40 the list has
                // alpha 0.4 and those children 0.6.
                float listViewAlpha = value / 100f;
                listView.setAlpha(listViewAlpha);

                for (int i = container.indexOfChild(listView) + 1; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setAlpha(1 - listViewAlpha);
                }
            }
        });

        animator.start();
        // Cleared in onAnimationEnd, which also sets the list GONE; only after that can
        // setActiveField show the list again.
        animating = true;

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                listView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Rows reuse convertView with a holder; rows and labels are made non-focusable so key focus
     * stays on the list, where onListKey handles Space and Enter.
     */
    private class OptionsAdapter extends ArrayAdapter<JSONObject> {
        int itemLayout;
        Context context;

        public OptionsAdapter(Context context, int resource, ArrayList<JSONObject> optionsList) {
            super(context, resource, optionsList);
            this.itemLayout = resource;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            OptionViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(itemLayout, parent, false);
                row.setFocusable(false);
                holder = new OptionViewHolder();
                holder.label = (TextView) row.findViewById(ViewIds.label);
                holder.label.setFocusable(false);
                row.setTag(holder);
            } else {
                holder = (OptionViewHolder) row.getTag();
            }

            String optionText = getOptionText(position);
            holder.label.setText(optionText);

            // Rows whose text matches the localized "Current Location" string get the highlight
            // color; every other row is set back to regularText, which recycled rows need.
            if (optionText != null && optionText.matches(SdkCore.sessionListener.getLocalizedString("Current Location"))) {
                holder.label.setTextColor(activity.getResources().getColor(ColorRes.highlight));
            } else {
                holder.label.setTextColor(activity.getResources().getColor(ColorRes.regularText));
            }

            // A new listener on each bind captures the current position, so a recycled row selects
            // the option it now shows.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SdkUtils.hideKeyboard(activity);
                    selectOption(position);
                }
            });
            return row;
        }

        class OptionViewHolder {
            TextView label;
        }
    }

    /**
     * When some option is selected. Handle corresponding actions.
     *
     * @param position position of the selected option
     */
    public void selectOption(int position) {
        // Writes the text without triggering the watcher, refocuses the field, stores
        // items.get(position) for addExtraParams, then hides the list.
        setFieldText(getOptionText(position));
        ensureFocus();
        selectedJson = items.get(position);

        hideList();
    }

    /**
     * Get text that corresponds to some option with given position.
     *
     * @param position of the option
     * @return the option text
     */
    public String getOptionText(int position) {
        throw null;
    }

    /**
     * Notify that filter has been applied.
     *
     * @param filter the filter that has been applied
     */
    public void onFilterChanged(String filter) {
        // Detaching the layout listener stops the sibling-hiding and resizing until showList
        // registers it again.
        scrollView.removeOnLayoutChangeListener(layoutChangeListener);
    }
}
