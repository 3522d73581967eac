/*
 * A single selectable row of a checkbox group: a check box or radio circle followed by a text
 * label, built from a FieldOption and its field's params and layout. The constructor picks the
 * button type from the OptionMode and turns each link substring of the option text into a
 * ColoredLinkSpan that routes taps to the ScreenCallbacks. It also installs one check-change
 * listener on the box, which fans out to a single listener and a list of listeners. setChecked
 * changes state silently through the ignoreCheckChange flag. Screen-reader users get custom
 * announcements and a context menu listing the links.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.data.Layout;
import com.gardafen.members.sdk.data.Link;
import app.fieldfactory.FontFamily;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.ui.ColorHelper;
import app.ui.FontStyles;
import app.ui.LinkTouchMovementMethod;
import app.ui2.TextFormatKt;
import app.screens.ScreenCallbacks;

import java.util.ArrayList;
import java.util.List;

public final class FieldOptionView extends LinearLayout {
    private FieldOption option;
    private ScreenCallbacks actionHandler;
    /**
     * Also cleared in the constructor for agreement options that must be read first, which turns
     * the box into a gate that fires the field action instead of checking; handleClick and
     * handleLabelClick do nothing while it is false.
     */
    private boolean enabled = true;
    /**
     * Called before every entry of checkedListeners; replaced, not added to, by
     * setCheckedChangeListenerSingle.
     */
    private CompoundButton.OnCheckedChangeListener singleCheckedListener;
    private List<CompoundButton.OnCheckedChangeListener> checkedListeners = new ArrayList<>();
    private CheckBoxBase checkBox;
    private CheckboxGroupView parentCallback;
    private TextView label;
    private int textColor = Color.BLACK;
    private MainActivity activity;
    /**
     * While true, the box's check-change listener returns at once, so changes made through
     * setChecked reach no listener and leave any error shown.
     */
    boolean ignoreCheckChange;


    public FieldOptionView(CheckboxGroupView view, final MainActivity mainActivity, final ScreenCallbacks messageProviderCallback, final FieldOption option, OptionMode mode) {
        super(mainActivity);
        this.option = option;
        this.parentCallback = view;
        this.activity = mainActivity;
        this.actionHandler = messageProviderCallback;

        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        final LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Rows whose field asks for dividers get a different spacing dimension than plain rows;
        // see getBottomMargin.
        containerParams.bottomMargin = this.getBottomMargin(option);
        this.setLayoutParams(containerParams);
        int bg = DrawableIds.optionBackground;
        this.setBackgroundResource(bg);

        final String fieldColor = option.field.color;
        // Any mode other than MODE_CHECKBOX, that is MODE_RADIOBUTTON, gets a radio circle.
        if (mode == OptionMode.MODE_CHECKBOX) {
            this.checkBox = new CheckBoxBase(mainActivity, fieldColor);
        } else {
            this.checkBox = new RadioCircleButton(mainActivity, fieldColor);
        }

        // We need the checkbox's label to be this layout as opposed to just the checkbox.
        // This is required for screen readers to do the right thing.
        this.setLabelFor(this.checkBox.getId());
        this.addView(this.checkBox);

        // While SdkCore.isReady is true the box gets a description made of a fixed prefix and the
        // option text.
        if (SdkCore.isReady) {
            this.checkBox.setContentDescription("_CheckBoxFieldButton_FieldOption|" + option.text);
        }

        // Done before any check-change listener is attached to the box, so the initial state
        // triggers no callbacks.
        if (option.selected) {
            this.checkBox.setChecked(true);
        }

        this.label = new TextView(mainActivity);
        this.label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.label.setTextColor(this.textColor);
        this.label.setBackgroundResource(bg);
        this.applyLabelStyle();
        this.addView(this.label);
        // A view holds one labelFor id, so this replaces the box id set above; in the link branch
        // below the last call puts the box back as the target.
        this.setLabelFor(this.label.getId());

        if (option.links.size() > 0) {
            Spannable linkText = new SpannableStringBuilder(option.text);
            for (final Link link : option.links) {
                if (!link.string.isEmpty() && option.text.contains(link.string)) {
                    final int start = option.text.indexOf(link.string);
                    final int end = start + link.string.length();
                    ColoredLinkSpan tap = new ColoredLinkSpan(this.textColor) {

                        @Override
                        public void onClick(View v) {
                            // Set by onCreateContextMenu, this flag makes every link span ignore
                            // taps.
                            if (mainActivity.ignoreTouches) return;
                            // With a screen reader and more than one link, taps do nothing because
                            // those links are reached through the context menu. Otherwise an
                            // agreement field with an action runs that action, and any other link
                            // shows its url.
                            if (SdkCore.isScreenReaderEnabled() && option.links.size() > 1) {
                                return;
                            } else if (option.field != null && option.field.action != null && option.field.params.contains("TDFieldOptionIsAgreement")) {
                                messageProviderCallback.onFieldAction(option.field.action, option.field);
                            } else {
                                messageProviderCallback.showMessage(link.url);
                            }
                        }
                    };
                    // Runs at most once per view because it clears enabled. An agreement that also
                    // requires reading and has an action gets a listener that keeps the box
                    // unchecked and sends the field action when the user tries to check it. Since
                    // enabled stays false, row and box clicks stay inert until setEnabled(true) is
                    // called.
                    if (enabled && option.field.params.contains("TDFieldOptionIsAgreement") && option.field.params.contains("TDFieldOptionReadRequired") && option.field != null && option.field.action != null) {
                        enabled = false;
                        this.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // After setEnabled(true) a check is accepted; before that the box
                                // is forced back to unchecked, and a check attempt also sends the
                                // field's action when it has a type.
                                if (enabled && isChecked) {
                                    // Give normal behavior.
                                    buttonView.setChecked(true);
                                } else {
                                    // if required and not passed through to pre-checked state
                                    // don't allow setting... This is a one way street...
                                    // send on through.
                                    buttonView.setChecked(false);
                                    if (!enabled && isChecked) {
                                        Field2 fld = option.field;
                                        if (fld != null) {
                                            Action act = fld.action;
                                            if (act != null && act.type != null) {
                                                messageProviderCallback.onFieldAction(act, fld);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                    // Exclusive bounds keep the span from growing when text is typed at either
                    // edge.
                    linkText.setSpan(tap, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            this.label.setText(linkText);
            // LinkTouchMovementMethod lets the spans inside the label receive taps.
            this.label.setMovementMethod(new LinkTouchMovementMethod());
            this.setLabelFor(this.label.getId());
            this.setLabelFor(this.checkBox.getId());
            // With links, a click on the box goes to this row's own click listener through
            // handleClick; without links, a click on the row presses the box through
            // handleLabelClick.
            this.checkBox.setOnClickListener(v -> FieldOptionView.this.handleClick(mode, this, v));

        } else {
            this.label.setText(option.text);
            this.setOnClickListener(v -> FieldOptionView.this.handleLabelClick(mode, v));
        }

        // The single listener on the box. It runs the single listener, then each list entry in
        // insertion order, skipping null entries. The first change after showError also clears the
        // error and refreshes the whole screen.
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreCheckChange)
                    return;

                if (singleCheckedListener != null)
                    singleCheckedListener.onCheckedChanged(buttonView, isChecked);

                for (int i = 0; i < checkedListeners.size(); i++) {
                    CompoundButton.OnCheckedChangeListener l = checkedListeners.get(i);
                    if (l != null) l.onCheckedChanged(buttonView, isChecked);
                }
                if (checkBox.getErrorStatus()) {
                    checkBox.setErrorStatus(false);
                    mainActivity.refreshScreen();
                }
            }
        });
        this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * In radio mode a click on an already checked box is not forwarded, so a selected radio stays
     * selected; checkbox mode always forwards.
     */
    private void handleClick(OptionMode mode, FieldOptionView selfReference, View view) {
        if (enabled) {
            if (mode == OptionMode.MODE_RADIOBUTTON) {
                if (!this.isChecked()) {
                    selfReference.callOnClick();
                }
            } else {
                selfReference.callOnClick();
            }
        }
    }

    /**
     * Presses the box, but in radio mode only when it is not already checked, so tapping a
     * selected radio row leaves it selected.
     */
    private void handleLabelClick(OptionMode mode, View view) {
        if (enabled) {
            if (mode == OptionMode.MODE_RADIOBUTTON) {
                if (!this.isChecked()) {
                    this.checkBox.performClick();
                }
            } else {
                this.checkBox.performClick();
            }
        }
    }

    private String localize(String text) {
        return TextFormatKt.localize(text);
    }

    /**
     * Starts from the field body font, then overrides the typeface and size from the field layout
     * when present. The size is the layout size times SdkCore.currentFontSize, so 16 with a factor
     * of 1.25 gives 20. A null layout, font or size keeps the body font's value.
     */
    private void applyLabelStyle() {
        FontStyle style = FontStyles.fieldBodyFont();
        Layout layout = this.option.field.layout;
        if (layout != null) {
            FontFamily font = layout.font;
            if (font != null) {
                style.setTypeface(font.getTypeface());
            }
            Float fontSize = layout.fontSize;
            if (fontSize != null) {
                style.setSize(fontSize * SdkCore.currentFontSize);
            }
        }
        FontStyle.setFont(this.label, style);
    }

    public void register() {
        this.parentCallback.clearSelections(this);
    }

    public void clearError() {
        this.checkBox.setErrorStatus(false);
    }

    protected int getBottomMargin(FieldOption option) {
        if (option.field.params.contains("TDFieldOptionShowDividerBetweenItems")) {
            return this.getResources().getDimensionPixelSize(ColorRes2.optionSpacingWithDivider);
        }
        return this.getResources().getDimensionPixelSize(ColorRes2.optionSpacing);
    }


    public boolean isChecked() {
        return this.checkBox.isChecked();
    }

    public boolean hasError() {
        return this.checkBox.getErrorStatus();
    }

    public boolean isOptionChecked() {

        return this.isChecked();
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        if (SdkCore.isScreenReaderEnabled() && this.option.links.size() > 0) {
            activity.ignoreTouches = true;
            activity.refreshScreen();
            menu.clear();
            SubMenu sub = menu.addSubMenu("Links");
            for (final Link link : this.option.links) {
                if (!link.url.equals("http://bold")) {
                    MenuItem item = sub.add(link.string);
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            FieldOptionView.this.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Loading"));
                            actionHandler.showMessage(link.url);
                            // Returning false leaves the click unconsumed, so the menu's default
                            // handling still runs.
                            return false;
                        }
                    });
                }
            }
        }
        super.onCreateContextMenu(menu);
        this.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Menu Open"));
    }

    /**
     * Enabled rows without links handle touches themselves. The label darkens while the finger is
     * down or moving, returns to its color on any other action, ACTION_UP clicks the row, and the
     * whole stream is consumed. With links or when disabled, ACTION_UP still clicks the row, and
     * the event then goes to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled && this.option.links.size() <= 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                this.label.setTextColor(ColorHelper.getDarkerShade(this.textColor));
            } else {
                this.label.setTextColor(this.textColor);
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.callOnClick();
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.callOnClick();
            }
            return super.onTouchEvent(event);
        }
        return true;
    }

    public void refresh() {
        this.applyLabelStyle();
        this.updateAccessibility();
    }

    public void showError() {
        this.checkBox.setErrorStatus(true);
    }

    /**
     * Acts only for agreement options while SdkCore.isReady is false. The label reads the option
     * text plus a hint: the activate hint when the only link matches the whole text ignoring case,
     * for example text "Terms" with link "terms", and the links-menu hint otherwise. The box reads
     * the label text in the localized "%s Agreement." pattern.
     */
    public void updateAccessibility() {
        if (!SdkCore.isReady && this.option.field.params.contains("TDFieldOptionIsAgreement")) {
            this.label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            this.checkBox.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            String descriptionText = this.option.text;

            if (this.option.text != null && this.option.links != null && this.option.links.size() > 0) {
                if (this.option.links.size() == 1 && this.option.links.get(0).string.equalsIgnoreCase(this.option.text)) {
                    descriptionText += ". " + SdkCore.sessionListener.getLocalizedString("Double tap to activate.");
                } else {
                    descriptionText += ". " + SdkCore.sessionListener.getLocalizedString("Double tap and hold for links menu.");
                }
            }
            this.label.setContentDescription(descriptionText);
            this.checkBox.setContentDescription(SdkCore.sessionListener.getLocalizedString("%s Agreement.", this.label.getText()) + " " + SdkCore.sessionListener.getLocalizedString("Double tap to activate."));
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // On screen-reader focus while SdkCore.isReady is false, the default event is replaced by
        // one announcement. An enabled, checked row with label "Terms" yields the label, ",
        // checkbox.", "Checked.", a newline and "Double tap to activate.", each phrase localized.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && SdkCore.isScreenReaderEnabled() && !SdkCore.isReady) {
            // Announce label, checked state and availability when focused by a screen reader.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(this.label.getText());
            stringBuilder.append(this.localize(", checkbox."));
            if (this.isChecked()) {
                stringBuilder.append(this.localize("Checked."));
            } else {
                stringBuilder.append(this.localize("Not checked."));
            }
            stringBuilder.append("\n");
            if (this.enabled) {
                stringBuilder.append(this.localize("Double tap to activate."));
            } else {
                stringBuilder.append(this.localize("Not active."));
            }
            String stringToAnnounce = stringBuilder.toString();
            this.announceForAccessibility(stringToAnnounce);

        } else {
            // we can do the normal handling.
            super.sendAccessibilityEvent(eventType);
        }
    }

    /**
     * The flag is raised around the change because CompoundButton calls its listener synchronously
     * from setChecked.
     */
    public void setChecked(boolean checked) {
        ignoreCheckChange = true;
        this.checkBox.setChecked(checked);
        ignoreCheckChange = false;
    }

    /**
     * A listener already in the list by equals is not added a second time; all list entries run
     * after the single listener.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (!(checkedListeners.contains(listener))) {
            checkedListeners.add(listener);
        }
    }

    /**
     * Replaces any earlier single listener; passing null removes it, since the fan-out checks for
     * null.
     */
    public void setCheckedChangeListenerSingle(CompoundButton.OnCheckedChangeListener listener) {
        singleCheckedListener = listener;
    }

    /**
     * Keeps the box, focusability and the enabled flag in step; passing true also lifts the
     * read-required agreement gate set up in the constructor.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.checkBox.setEnabled(enabled);
        this.setFocusable(enabled);
        this.enabled = enabled;
    }

    /**
     * Chooses the button that is drawn and how taps behave: radio mode ignores taps on an option
     * that is already checked.
     */
    enum OptionMode {
        MODE_CHECKBOX,
        MODE_RADIOBUTTON
    }
}
