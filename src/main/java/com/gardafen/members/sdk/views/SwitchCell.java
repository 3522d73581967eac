/*
 * Builds a form row with a label and a styled switch, and keeps the switch in step with the
 * field's options named "Y" and "N". The constructor styles the switch, partly through reflection
 * on private Switch fields, then attaches the internal checked-change handler, and only after that
 * applies the initial state from field.text. Whenever the switch changes, that handler updates the
 * options' selected flags and field.text, announces the new state, and then calls any listener set
 * through setOnCheckedChangeListener. setFieldValue maps a value back to a switch position through
 * the same handler.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;

import app.fieldfactory.FieldLayoutBuilder;

import app.res.AssetRes;
import app.res.DrawableIds;

import app.ui.ColorHelper;
import app.ui.CustomTypefaceSpan;
import app.ui.FontStyles;

import java.lang.reflect.Field;

import accessibility.SwitchAccessibility;

public final class SwitchCell extends BaseFieldView {
    public static String cellTypeName = "cellWithSwitch";

    private Switch switchView;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public SwitchCell(MainActivity activity, Field2 field) {
        super(activity, field);

        applyMargins();
        addLabel();
        if (!field.title.isEmpty()) {
            updateTitle();
            setLabelFor(labelView.getId());
        }

        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        switchView = new Switch(activity);
        switchView.setId(AssetRes.cellSwitch);

        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switchParams.addRule(ALIGN_PARENT_RIGHT);
        switchParams.addRule(CENTER_VERTICAL);
        switchView.setLayoutParams(switchParams);
        switchView.setTextOff("");
        switchView.setTextOn("");
        switchView.setPadding(0, 0, Math.round(density * 12), 0);
        switchView.setTextColor(Color.WHITE);
        FontStyle.setFont(switchView, FontStyles.fieldBodyFont());

        // This branch runs only below Android P.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // when the touch ends, snap the switch to the side its thumb is closer to
            switchView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Tracking stays off for 200 ms after the touch ends and is then switched
                        // back on from the activity's handler.
                        SdkCore.trackingEnabled = false;
                        try {
                            final Field f = switchView.getClass().getDeclaredField("mThumbPosition");
                            f.setAccessible(true);
                            // A thumb position below 0.5 unchecks the switch and any other
                            // position checks it. If the private field is missing, the snap is
                            // skipped.
                            float thumbPos = f.getFloat(switchView);
                            if (thumbPos < 0.5) switchView.setChecked(false);
                            else switchView.setChecked(true);
                        } catch (NoSuchFieldException e) {
                        } catch (IllegalAccessException e) {
                        }
                        activity.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SdkCore.trackingEnabled = true;
                            }
                        }, 200);

                    }
                    // Returning false lets the switch still process the touch itself.
                    return false;
                }
            });
        }

        try {
            Field mTrackDrawableF = switchView.getClass().getDeclaredField("mThumbDrawable");
            mTrackDrawableF.setAccessible(true);
            String barColor = "green";
            // The screen's bar colour picks the thumb drawable, and green is used when the colour
            // is missing or empty.
            if (field.screen != null && field.screen.barColor != null && !field.screen.barColor.isEmpty()) {
                barColor = field.screen.barColor;
            }
            switch (barColor) {
                case "primary": {
                    Drawable dwg;
                    dwg = getResources().getDrawable(DrawableIds.switchThumbTinted);
                    // Only "primary" tints a shared drawable with the named colour. Names not
                    // listed fall through to the green thumb.
                    dwg.setColorFilter(ColorHelper.getNamedColor(activity, barColor), PorterDuff.Mode.SRC_ATOP);
                    mTrackDrawableF.set(switchView, dwg);
                    break;
                }
                case "purple":
                    mTrackDrawableF.set(switchView, getResources().getDrawable(DrawableIds.switchThumbPurple));
                    break;
                case "lightBlue":
                    mTrackDrawableF.set(switchView, getResources().getDrawable(DrawableIds.switchThumbLightBlue));
                    break;
                default:
                    mTrackDrawableF.set(switchView, getResources().getDrawable(DrawableIds.switchThumbGreen));
                    break;
            }

            Field trackDrawableField = switchView.getClass().getDeclaredField("mTrackDrawable");
            trackDrawableField.setAccessible(true);
            trackDrawableField.set(switchView, getResources().getDrawable(DrawableIds.switchTrack));

            Field mSwitchMinWidthF = switchView.getClass().getDeclaredField("mSwitchMinWidth");
            mSwitchMinWidthF.setAccessible(true);
            // The minimum width is written as a raw value of 30, with no density scaling.
            mSwitchMinWidthF.set(switchView, 30);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        switchView.setScaleX(1.2f);
        switchView.setScaleY(1.2f);
        // With the switch and label unfocusable, focus lands on the row as a whole.
        switchView.setFocusable(false);

        labelView.setFocusable(false);

        addView(switchView);

        // Until the SDK reports ready, the switch is hidden from accessibility, and a tap anywhere
        // on the row toggles it through performClick.
        if (!SdkCore.isReady) {
            switchView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setLabelFor(switchView.getId());

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchView.performClick();
                }
            });
        }

        // Registered before the initial state is applied, so the setChecked(true) below also runs
        // this handler. field.text becomes the value of the option named "Y" or "N" ("" when there
        // is none), as getFieldValue gives it, and the external listener is called last.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String status;
                if (isChecked) {
                    status = "Y";
                } else {
                    status = "N";
                }

                for (FieldOption o : field.options) {
                    // Each option's flag is set, so exactly those named status are selected and
                    // all others are cleared.
                    o.selected = o.name.equals(status);
                }
                field.text = getFieldValue();

                String announcementText;
                if (isChecked) {
                    announcementText = SdkCore.sessionListener.getLocalizedString("selected");
                } else {
                    announcementText = SdkCore.sessionListener.getLocalizedString("not selected");
                }
                announceForAccessibility(announcementText);

                // No external listener can be set during construction, so the initial check only
                // updates the field and announces the new state.
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(compoundButton, isChecked);
                }
            }
        });

        // The switch is turned on only when the option whose value equals field.text is named "Y".
        // Otherwise it stays at its default unchecked state and the handler does not run.
        for (FieldOption o : field.options) {
            if (o.value.equals(field.text) && o.name.equals("Y")) {
                switchView.setChecked(true);
                break;
            }
        }

        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        // Ending the label to the left of the switch keeps long titles from running under it.
        labelParams.addRule(LEFT_OF, switchView.getId());
        labelParams.addRule(ALIGN_PARENT_LEFT);

        addTopDivider();
        addBottomDivider();

        ViewCompat.setAccessibilityDelegate(this, new SwitchAccessibility(this, labelView, switchView));
    }

    /**
     * Placement mirrors SubtitleCell.create: the row is added at pos, ConstraintLayout parents get
     * extra margins, and the method always returns true.
     */
    public static boolean create(MainActivity activity, ViewGroup placeholder, final Field2 field, int pos) {
        final SwitchCell cellView = new SwitchCell(activity, field);

        FieldLayoutBuilder.Companion.addFieldView(cellView, placeholder, pos);

        if (placeholder instanceof ConstraintLayout) {
            FieldLayoutBuilder.Companion.applyFieldMargins(activity, field);
        }

        return true;
    }

    private void updateTitle() {
        if(labelView == null) {
            return;
        }

        final SpannableStringBuilder title = new SpannableStringBuilder(field.title);
        title.setSpan(new CustomTypefaceSpan(FontStyles.fieldBodyFont().getTypeface()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        labelView.setText(title);
    }

    public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return checkedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void setChecked(boolean isChecked) {
        switchView.setChecked(isChecked);
    }

    public boolean isSwitchOn() {
        return switchView.isChecked();
    }

    public boolean isOn() {
        return switchView.isChecked();
    }

    @Override
    public String getFieldValue() {
        // For example, a checked switch returns the value of the option named "Y", or "" when no
        // option has that name.
        final String switchCell = switchView.isChecked() ? "Y" : "N";
        for (FieldOption option : field.options) {
            if (option.name.equals(switchCell)) {
                return option.value;
            }
        }
        return "";
    }

    @Override
    public void clearValue() {

    }

    @Override
    public void setFieldValue(Object value) {
        // Non-String values are ignored, and so are values matching no option's value, which leave
        // the switch and the field unchanged.
        if (!(value instanceof String)) return;
        final String textValue = (String) value;
        for (FieldOption option : field.options) {
            if (option.value.equals(textValue)) {
                final boolean isChecked = option.name.equals("Y");
                // The checked-change handler runs first. The two lines below then overwrite the
                // matched option's flag and set field.text to that option's value.
                switchView.setChecked(isChecked);
                option.selected = isChecked;
                field.text = option.value;
                break;
            }
        }
    }
}
