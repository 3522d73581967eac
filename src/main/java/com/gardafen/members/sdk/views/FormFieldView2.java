/*
 * Builds one form input row from a Field2 description: an optional title label, two dividers
 * around a horizontal container, and one of a dropdown, a day-and-time picker dialog, a text input
 * with a calendar or clock icon, an autocomplete view or a plain text input, with trailing icons
 * stacked in one frame. The strings in field.params decide almost every choice, from width weights
 * and margins to input type, live formatting, validation rules and rounded borders. Typed text
 * goes through one shared TextWatcher into setText, which keeps currentText as the cached value,
 * notifies the item listener, restarts a 750 ms async-validation timer and updates the character
 * counter. getFieldValue, isValid and getValidationError read that state back for submission.
 * Focus callbacks switch divider colors and icons and, for rounded fields, the outline of this
 * field and the one below it, while the date picker keeps wheel positions between dialog openings
 * that updatePickers clamps to an allowed window.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import accessibility.FormFieldAccessibility;

import app.base.BaseScreen;
import app.fieldfactory.FieldLayoutBuilder;
import app.res.AssetRes;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.ui.AsyncValidationListener;
import app.ui.ColorHelper;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.TdLog;
import app.ui2.FieldValidationKt;

import com.gardafen.members.sdk.BaseActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public final class FormFieldView2 extends LinearLayout implements FieldWidget {
    /**
     * Holds the same type string that createField gives its synthetic fields.
     */
    public static String FIELD_TYPE = "formTextField";

    BaseActivity activity;
    public Field2 field;
    BaseScreen baseScreen;
    /**
     * Created only when TDFieldOptionShowCharacterCounter is present; stays null otherwise, and
     * every use checks for null.
     */
    private CharacterCounter characterCounter;
    /**
     * Dropdown option texts in the same order as field.options, so one spinner position indexes
     * both lists; setAutocompleteFieldData can replace the list as a whole.
     */
    public ArrayList<String> optionLabels = new ArrayList<>();
    public DropdownSpinnerView dropdownView;
    public FormTextLabelTextView labelView;
    public FieldAutocompleteView autocompleteView;
    private ValueListener valueListener;
    private EditActionListener editActionListener;
    public ImageView leftIcon;
    public FormEditText editText;
    public FrameLayout iconContainer;
    private ImageView calendarIcon;
    public ImageView downArrow;
    private ImageView closeButton;
    private ImageView timeIcon;
    private ImageView cardIcon;
    public ImageView errorIcon;
    ImageView asyncErrorIcon;
    AnimatedCheckView asyncCheckView;
    /**
     * A null value is what isAsyncErrorEmpty reads as "no async error"; a non-null value makes
     * isValid fail and is shown in an alert when the async error icon is tapped.
     */
    String asyncError;
    /**
     * Incremented before each validation thread starts and passed to that task together with the
     * value.
     */
    long asyncRequestId;
    private TDProgressSpinner progressSpinner;
    /**
     * When true, an empty field passes isValid at once; starts from TDFieldOptionIsOptional and
     * can be changed later through setBypassIsValid.
     */
    private boolean bypassValid;
    private View topDivider, bottomDivider;
    /**
     * Cached outlines for the unfocused and focused states; set to null whenever the size or the
     * neighbours change, and rebuilt lazily in onDraw.
     */
    private Path normalPath;
    private Path activePath;
    /**
     * Set by setNeighborAbove and setNeighborBelow when a rounded field is merged with the one
     * next to it; decides which corners updateBorderPaths rounds.
     */
    private boolean hasNeighborAbove;
    private boolean hasNeighborBelow;
    /**
     * Used three ways: as the width in the constructor (MATCH_PARENT or 0 for weighted sizes), as
     * the last width onLayout assigned, and as the size onMeasure compares to decide whether the
     * border paths must be rebuilt.
     */
    private int measuredWidth;
    /**
     * Chooses between the thicker active outline and the thin inactive one in onDraw.
     */
    boolean focused;
    private int measuredHeight;
    private float cornerRadius;
    private Paint activePaint;
    private Paint inactivePaint;
    /**
     * Set on this field by the rounded field above it while that field has focus, so the shared
     * edge is drawn in the active color.
     */
    boolean showTopLine;
    /**
     * Created only for async-validation fields; setText checks it for null before using it as a
     * debounce timer.
     */
    private Handler handler;
    /**
     * Last text pushed through setText. The format methods compare new input with it, so it must
     * hold the text from before each edit.
     */
    public String currentText = "";
    /**
     * Position of the chosen dropdown option; -1 means no option is selected.
     */
    private int selectedIndex = -1;
    /**
     * Lets anonymous Runnables pass this view, where a plain this would mean the Runnable.
     */
    private FormFieldView2 self;
    private boolean locked;
    /**
     * Field container background color: white for rounded fields, the theme field color otherwise.
     */
    private int fieldBackground;
    private float density;
    private ItemChangedListener itemChangedListener;
    AsyncValidationListener asyncListener;
    /**
     * setText resets it to empty on every change, so the next validateIfChanged call is not
     * skipped as a repeat.
     */
    String lastSavedValue = "";
    /**
     * Stored date for the picker, either a UTC date string or the literal "As soon as possible";
     * restoreDateSelection turns it into wheel positions.
     */
    private String dateValue;
    private ObservableNumberPicker dayPicker, hourPicker, minutePicker, meridiemPicker;
    /**
     * Saved wheel positions that outlive each dialog; -1 means not set, and updateDisplayText then
     * falls back to the first entry of that wheel.
     */
    private int dayIndex = -1, hourIndex = -1, minuteIndex = -1, meridiemIndex = -1;
    private FormTextLabelTextView dateDisplay;
    /**
     * The *Values arrays hold fixed keys that go into currentText and are searched by
     * indexOfString, while dayLabels and meridiemLabels hold the localized text the wheels show.
     */
    private String[] dayValues, hourValues, minuteValues, meridiemValues,
            dayLabels, meridiemLabels;
    /**
     * Number of hours on the wheel: 12, or 24 in 24-hour mode.
     */
    private int hourCount;
    /**
     * Last minute slot (45, or 40 in 24-hour mode); a current minute at or past it moves the
     * earliest choice to the next full hour.
     */
    private int minuteThreshold;
    private boolean use24Hours;
    private String instructionText;
    /**
     * nextAvailable adds an "ASAP" entry at the start of the day wheel, which shifts the day
     * positions and several minute positions by one.
     */
    private boolean nextAvailable, hasCalendarIcon, hasTimeIcon;
    private TextView dialogDoneButton, dialogTitleView;
    /**
     * Seconds added to the current time before the earliest bookable slot is worked out.
     */
    private float timeInterval;
    /**
     * Hours of the day (0–23) that bound scheduled picks; defaults are 7 and 21.
     */
    private int minHour, maxHour;

    /**
     * Convenience constructor for a free-text row with no screen-defined Field2 behind it.
     */
    public FormFieldView2(BaseActivity activity, BaseScreen baseScreen, String fieldText, String fieldTitle) {
        this(activity, baseScreen, createField(fieldText, fieldTitle));
    }

    /**
     * The title falls back to "Please Describe" when it is null or empty; params is left as Field2
     * initialises it, so none of the option-driven behaviour applies.
     */
    private static Field2 createField(String fieldText, String fieldTitle) {
        Field2 field = new Field2();
        field.name = "additionalValue";
        field.type = "formTextField";
        field.title = fieldTitle == null || fieldTitle.isEmpty() ? "Please Describe" : fieldTitle;
        field.text = fieldText;

        return field;
    }

    public FormFieldView2(final BaseActivity activity, BaseScreen baseScreen, final Field2 field) {
        super(activity);

        // Converts dp values to pixels throughout; for example 7.5 dp at density 2 rounds to 15
        // px.
        density = activity.getResources().getDisplayMetrics().density;
        self = this;

        this.activity = activity;
        this.baseScreen = baseScreen;
        this.field = field;
        // Back-reference from the data model to its view, so code that holds the Field2 can reach
        // this widget.
        field.view = this;

        bypassValid = field.params.contains("TDFieldOptionIsOptional");

        setOrientation(VERTICAL);

        /** make sure margins and spacing are set right */
        float weightSum = 0;
        // Margins and width are worked out from params before any child is added, because
        // setLayoutParams below is applied once.
        LinearLayout.LayoutParams layoutParams;
        int topMarginBase = 0;
        int bottomMarginBase = getResources().getDimensionPixelSize(ColorRes2.fieldBottomMargin);
        measuredWidth = LayoutParams.MATCH_PARENT;

        int leftMarginBase = getResources().getDimensionPixelSize(ColorRes2.fieldSideMargin);
        int rightMarginBase = getResources().getDimensionPixelSize(ColorRes2.fieldSideMargin);

        // Each size option overwrites the width and weight, so the last one in the list wins.
        // TDFieldOptionIndent doubles the side margins, but only if it comes before a size option
        // does it matter: after one it doubles 0, and a later size option resets the margins to 0
        // anyway.
        for (String param : field.params) {
            switch (param) {
                case "TDFieldOptionThirdSize":
                    measuredWidth = 0;
                    leftMarginBase = 0;
                    rightMarginBase = 0;
                    // With width 0 the parent LinearLayout shares free space by weight, so three
                    // fields of weight 1/3 split a row evenly.
                    weightSum = 1.0f / 3;
                    break;

                case "TDFieldOptionTwoThirdsSize":
                    measuredWidth = 0;
                    leftMarginBase = 0;
                    rightMarginBase = 0;
                    weightSum = 2.0f / 3;
                    break;

                case "TDFieldOptionHalfSize":
                    measuredWidth = 0;
                    leftMarginBase = 0;
                    rightMarginBase = 0;
                    weightSum = 0.5f;
                    break;

                case "TDFieldOptionIndent":
                    leftMarginBase *= 2;
                    rightMarginBase *= 2;
                    break;
            }
            if (param.equals("TDFieldOptionLocked"))
                locked = true;
            // topMarginBase is 0, so a conditional dropdown gets no top margin unless it is marked
            // TDFieldOptionDropdownFirst, which gives it the standard field spacing instead.
            if (param.equals("TDFieldOptionDropdownConditional")) {
                if (!field.params.contains("TDFieldOptionDropdownFirst")) {
                    field.topMargin = topMarginBase;
                } else {
                    field.topMargin = getResources().getDimensionPixelSize(ColorRes2.fieldBottomMargin);
                }

                // Screen-name checks give these conditionals a tighter layout on two named screens
                // only.
                if (field.params.contains("TDFieldOptionSingleConditional")
                        && field.screen.name.equals("ConsultationDermIntake"))
                    bottomMarginBase = 0;

                if (field.params.contains("TDFieldOptionSingleConditional")
                        && field.screen.name.equals("AccountProfileEdit")) {
                    field.topMargin = 0;
                }
            }
        }
        layoutParams = new LinearLayout.LayoutParams(measuredWidth, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = weightSum;

        /* set final margin values */
        layoutParams.setMargins(
                leftMarginBase + Math.round(field.padding.left * density),
                topMarginBase + Math.round(field.padding.top * density) + field.topMargin,
                rightMarginBase + Math.round(field.padding.right * density),
                bottomMarginBase + Math.round(field.padding.bottom * density));
        setLayoutParams(layoutParams);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // The label must exist before the input is built, because addTextInput,
        // addAutocompleteView and setDropdownSelector change its accessibility setting.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) { // show title label
            addTitleLabel();
        }

        topDivider = createDivider(activity);
        addView(topDivider);
        topDivider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        /** field container */
        int heightMargin = getResources().getDimensionPixelSize(ColorRes2.fieldHeight);
        if (field.params.contains("TDFieldOptionRoundCorners")) {
            fieldBackground = Color.WHITE;
            heightMargin = Math.round(32 * density);
        } else
            fieldBackground = getResources().getColor(ColorRes.colorFieldBackground);

        // Holds, from left to right, the left icon, the input view and iconContainer; the order in
        // which the constructor adds them sets their positions.
        LinearLayout fieldContainer = new LinearLayout(activity);
        fieldContainer.setId(AssetRes.fieldContainer);
        fieldContainer.setOrientation(HORIZONTAL);

        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightMargin);

        if (field.params.contains("TDFieldOptionRoundCorners")) {
            layoutParams.leftMargin = getResources().getDimensionPixelSize(ColorRes2.fieldSideMargin);
            layoutParams.rightMargin = Math.round(2.5f * density);
            layoutParams.bottomMargin = Math.round(2.5f * density);
        }

        fieldContainer.setLayoutParams(layoutParams);
        fieldContainer.setBackgroundColor(fieldBackground);
        addView(fieldContainer);
        setLabelFor(fieldContainer.getId());

        /** icon container */
        iconContainer = new FrameLayout(activity);
        layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(ColorRes2.iconContainerWidth), LayoutParams.MATCH_PARENT);
        iconContainer.setLayoutParams(layoutParams);
        iconContainer.setFocusable(false);

        /** close button */
        FrameLayout.LayoutParams imageParams;

        closeButton = new ImageView(activity);
        imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.leftMargin = Math.round(7.5f * density);

        closeButton.setLayoutParams(imageParams);
        closeButton.setVisibility(GONE);
        closeButton.setColorFilter(0xFFC8C8C8);
        closeButton.setImageResource(DrawableIds.clearIcon);

        // Only when the SDK is not ready does the clear button get a spoken label; when it is
        // ready, the block further down gives the inputs automation descriptions instead.
        if (!SdkCore.isReady) {
            closeButton.setContentDescription(SdkCore.sessionListener.getLocalizedString("Clear field."));
            closeButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        iconContainer.addView(closeButton);
        setLabelFor(iconContainer.getId());

        // Clearing the views fires the text watcher, but setText("") is still called so
        // currentText is emptied for every input kind, including a dropdown.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editText != null)
                    editText.setText("");
                if (autocompleteView != null)
                    autocompleteView.setText("");
                setText("");
            }
        });

        /** async check view */
        if (isAsyncValidation()) {
            asyncCheckView = new AnimatedCheckView(activity);
            asyncCheckView.setVisibility(GONE);
            iconContainer.addView(asyncCheckView);
            setLabelFor(asyncCheckView.getId());

            // The check view got default FrameLayout params when it was added to the frame, so its
            // params can be read back and adjusted only after addView.
            imageParams = (FrameLayout.LayoutParams) asyncCheckView.getLayoutParams();
            imageParams.gravity = Gravity.CENTER_VERTICAL;
            imageParams.leftMargin = Math.round(7.5f * density);

            /** async error icon */
            asyncErrorIcon = new ImageView(activity);
            imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.CENTER_VERTICAL;
            imageParams.leftMargin = Math.round(7.0f * density);

            asyncErrorIcon.setLayoutParams(imageParams);
            asyncErrorIcon.setVisibility(GONE);
            asyncErrorIcon.setImageResource(DrawableIds.asyncErrorIcon);
            iconContainer.addView(asyncErrorIcon);
            setLabelFor(asyncErrorIcon.getId());

            // The stored server message is shown on tap; while asyncError is null the tap does
            // nothing.
            asyncErrorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (asyncError != null) {
                        activity.showAlert(asyncError);
                    }
                }
            });
        }

        /** error icon */
        errorIcon = new ImageView(activity);
        imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.leftMargin = Math.round(9.5f * density);

        errorIcon.setLayoutParams(imageParams);
        errorIcon.setVisibility(GONE);
        errorIcon.setImageResource(DrawableIds.errorIcon);
        // The error icon is tinted with the shared error color that showError also uses on the
        // dividers.
        errorIcon.setColorFilter(ColorHelper.getErrorColor(activity));
        iconContainer.addView(errorIcon);
        setLabelFor(errorIcon.getId());

        if (field.params.contains("TDFieldOptionLocked")) {
            iconContainer.setBackgroundColor(Color.WHITE);
            setBackgroundColor(Color.WHITE);
        }

        /** setup left icon on the field */
        setLeftIcon(fieldContainer);

        // Options take precedence over the picker params: a field with options and
        // TDFieldOptionDatePicker becomes a dropdown. After that the checks run in order date
        // picker, calendar, time, autocomplete, and plain text is the fallback.
        if (field.options.size() > 0) {
            setDropdownSelector(fieldContainer); // dropdown/spinner field
            setDownArrow(iconContainer);
        } else if (field.params.contains("TDFieldOptionDatePicker")) {
            setDatePicker(fieldContainer);
            setDownArrow(iconContainer);
        } else if (field.params.contains("TDFieldOptionCalendarPicker")) {
            addTextInput(fieldContainer, iconContainer);
            addCalendarIcon();
        } else if (field.params.contains("TDFieldOptionTimePicker")) {
            addTextInput(fieldContainer, iconContainer);
            addTimeIcon();
        } else if (field.params.contains("TDFieldOptionAutocomplete")) {
            addAutocompleteView(fieldContainer, iconContainer);
        } else {
            /** usually text input type  */
            addTextInput(fieldContainer, iconContainer); // EditText field
        }

        /** automation test accessibility support */
        if (SdkCore.isReady) {
            if (editText != null && field.name != null) {
                String hintText = "";

                if (editText.getHint() != null && editText.getHint().length() > 0)
                    hintText = "|" + editText.getHint();

                editText.setContentDescription("_FormTextField_" + field.name + hintText);
            }
            if (dropdownView != null && field.name != null) {
                dropdownView.setContentDescription("_FormTextField_" + field.name);
            }
            if (autocompleteView != null && field.name != null) {
                autocompleteView.setContentDescription("_FormTextField_" + field.name);
            }
        }

        /** async progress spinner */
        progressSpinner = new TDProgressSpinner(activity);
        int spinnerSize = activity.getResources().getDimensionPixelSize(ColorRes2.progressSpinnerSize);

        imageParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
        imageParams.gravity = Gravity.CENTER_VERTICAL;

        progressSpinner.setLayoutParams(imageParams);
        progressSpinner.setVisibility(GONE);
        iconContainer.addView(progressSpinner);
        setLabelFor(progressSpinner.getId());

        // iconContainer joins the row only after the input view, which puts it at the right edge.
        fieldContainer.addView(iconContainer);

        bottomDivider = createDivider(activity);
        bottomDivider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bottomDivider);

        // Created after the input, so it counts only text changes that happen from now on.
        if (field.params.contains("TDFieldOptionShowCharacterCounter")) {
            characterCounter = new CharacterCounter(activity, field);
        }

        applyFonts();

        /** async validation */
        if (isAsyncValidation()) {
            handler = new Handler();

            if (!field.text.isEmpty())
                handler.postDelayed(new Runnable() {
                    public void run() {
                        validateIfChanged();
                    }
                }, 750);
        }

        if (field.params.contains("TDFieldOptionRoundCorners")) {
            // A LinearLayout does not call onDraw by default; turning this flag off is what lets
            // the custom border be drawn.
            setWillNotDraw(false);

            cornerRadius = 4 * density;

            activePaint = new Paint();
            activePaint.setAntiAlias(true);
            activePaint.setStyle(Paint.Style.STROKE);
            activePaint.setStrokeWidth(density);
            activePaint.setColor(getBorderColor());
            // The active outline is 2 dp thick and the inactive one 1 dp (density pixels);
            // updateBorderPaths insets the paths to match.
            activePaint.setStrokeWidth(2 * density);

            inactivePaint = new Paint();
            inactivePaint.setAntiAlias(true);
            inactivePaint.setStyle(Paint.Style.STROKE);
            inactivePaint.setStrokeWidth(density);
            inactivePaint.setColor(0xFF979797);
            inactivePaint.setStrokeWidth(density);

            // Rounded fields draw their own outline, so the straight dividers are hidden.
            topDivider.setVisibility(GONE);
            bottomDivider.setVisibility(GONE);

            // check for neighbors
            Pair viewPair = SdkUtils.getPreviousFieldAndView(field);

            if (canMergeWith((Field2) viewPair.first, (View) viewPair.second)) {
                if (viewPair.second instanceof FormFieldView2) {
                    ((FormFieldView2) viewPair.second).setNeighborBelow();
                    if (((View) viewPair.second).getLayoutParams() instanceof MarginLayoutParams)
                        ((MarginLayoutParams) ((View) viewPair.second).getLayoutParams()).bottomMargin = Math.round(-density);
                }

                setNeighborAbove();
            }
        }

        /** remove iconContainer children from accessibility */
        iconContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ViewCompat.setAccessibilityDelegate(this, new FormFieldAccessibility(this, field));
    }

    /**
     * Builds the view, records it as the screen's first responder when asked, and leaves placement
     * to FieldLayoutBuilder; ConstraintLayout parents also need margins applied after insertion.
     * Returns whether the builder added it.
     */
    public static boolean addToLayout(BaseActivity activity, ViewGroup group, Field2 field, int index, BaseScreen baseScreen) {
        FormFieldView2 view = new FormFieldView2(activity, baseScreen, field);

        if (field.params.contains("TDFieldOptionFirstResponder")) {
            baseScreen.firstResponder = view;
        }

        FieldLayoutBuilder.Companion builder = FieldLayoutBuilder.Companion;
        boolean added = builder.addFieldToGroup(activity, group, index, view, field);

        if (group instanceof ConstraintLayout) {
            builder.applyFieldMargins(activity, field);
        }

        return added;
    }

    /**
     * Insets the rectangle by strokeWidth on every side and traces the four corner arcs clockwise
     * from the top edge; each arcTo joins the previous point with a straight line, which forms the
     * sides. For example width 200, height 64, stroke 2 and radius 8 give the box 2..198 by 2..62,
     * and a top-right arc oval of 182..198 by 2..18.
     */
    public static Path buildRoundedRectPath(int width, int height, float strokeWidth, float radius) {
        float left = 0f + strokeWidth;
        float top = 0f + strokeWidth;
        float right = (float) width - strokeWidth;
        float bottom = (float) height - strokeWidth;

        Path path = new Path();
        path.moveTo(radius, top);
        //draw the top right corner
        RectF topRight = new RectF(right - (radius * 2), top, right, top + (radius * 2));
        path.arcTo(topRight, 270, 90);
        RectF bottomRight = new RectF(right - (radius * 2), bottom - (radius * 2), right, bottom);
        path.arcTo(bottomRight, 360, 90);
        RectF bottomLeft = new RectF(left, bottom - (radius * 2), left + (radius * 2), bottom);
        path.arcTo(bottomLeft, 90, 90);
        RectF topLeft = new RectF(left, top, left + (radius * 2), top + (radius * 2));
        path.arcTo(topLeft, 180, 90);
        return path;
    }

    /**
     * Square outline for a field that has merged neighbours both above and below.
     */
    public static Path buildRectPath(int width, int height, float strokeWidth) {
        float left = 0f + strokeWidth;
        float top = 0f + strokeWidth;
        float right = (float) width - strokeWidth;
        float bottom = (float) height - strokeWidth;

        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.close();
        return path;
    }

    /**
     * Rounds only the two top corners; used when a merged field sits below, so the shared bottom
     * edge stays straight.
     */
    public static Path buildTopRoundedPath(int width, int height, float strokeWidth, float radius) {
        float left = 0f + strokeWidth;
        float top = 0f + strokeWidth;
        float right = (float) width - strokeWidth;
        float bottom = (float) height - strokeWidth;

        Path path = new Path();
        path.moveTo(radius, top);
        //draw the top right corner
        RectF topRight = new RectF(right - (radius * 2), top, right, top + (radius * 2));
        path.arcTo(topRight, 270, 90);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        RectF topLeft = new RectF(left, top, left + (radius * 2), top + (radius * 2));
        path.arcTo(topLeft, 180, 90);
        return path;
    }

    /**
     * Rounds only the two bottom corners; used when a merged field sits above. The path ends by
     * running up the left edge to y=0.
     */
    public static Path buildBottomRoundedPath(int width, int height, float strokeWidth, float radius) {
        float left = 0f + strokeWidth;
        float top = 0f + strokeWidth;
        float right = (float) width - strokeWidth;
        float bottom = (float) height - strokeWidth;

        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        RectF bottomRight = new RectF(right - (radius * 2), bottom - (radius * 2), right, bottom);
        path.arcTo(bottomRight, 360, 90);
        RectF bottomLeft = new RectF(left, bottom - (radius * 2), left + (radius * 2), bottom);
        path.arcTo(bottomLeft, 90, 90);
        path.lineTo(left, 0);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (field.params.contains("TDFieldOptionRoundCorners")) {
            // The paths are rebuilt lazily here because onMeasure and the neighbour setters only
            // null them.
            if (normalPath == null || activePath == null) {
                updateBorderPaths();
            }

            if (focused) {
                canvas.drawPath(activePath, activePaint);
            } else {
                canvas.drawPath(normalPath, inactivePaint);
            }

            // Drawn across the full width at y=0 with the active paint, so the focused field above
            // appears to outline the shared edge.
            if (showTopLine) {
                canvas.drawLine(0, 0, getWidth(), 0, activePaint);
            }
        }
    }

    /**
     * Only fields inside a RelativeLayout are resized here; LinearLayout parents use the weights
     * set in the constructor.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getParent() != null && getLayoutParams() != null && getLayoutParams() instanceof RelativeLayout.LayoutParams && field != null) {
            // resize fields in parent field container according to their relative size
            int parentWidth = ((View) getParent()).getWidth();
            // Subtracts one and a half side margins. For example a parent 1080 px wide with a 30
            // px margin gives 45 px, so a third-size field becomes round(1080/3) - 45 = 315 px.
            int viewMargins = Math.round(1.5f * ((getParent() instanceof ResponseFieldsView) ? activity.dimenPx(ColorRes2.responseFieldSideMargin) : activity.dimenPx(ColorRes2.fieldSideMargin)));

            if (field.params.contains("TDFieldOptionThirdSize")) {
                int newWidth = Math.round(parentWidth / 3.0f) - viewMargins;
                if (newWidth != measuredWidth) {
                    getLayoutParams().width = newWidth;
                    measuredWidth = newWidth;
                }
            } else if (field.params.contains("TDFieldOptionTwoThirdsSize")) {
                int newWidth = Math.round(parentWidth / 1.5f) - viewMargins;
                if (newWidth != measuredWidth) {
                    getLayoutParams().width = newWidth;
                    measuredWidth = newWidth;
                }
            } else if (field.params.contains("TDFieldOptionHalfSize")) {
                int newWidth = Math.round(parentWidth / 2.0f) - viewMargins;
                if (newWidth != measuredWidth) {
                    getLayoutParams().width = newWidth;
                    measuredWidth = newWidth;
                }
            }
        }
    }

    /**
     * A change in measured size drops both cached outlines so onDraw builds them at the new size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if ((measuredWidth != getMeasuredWidth()) || (measuredHeight != getMeasuredHeight())) {
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
            normalPath = null;
            activePath = null;
        }
    }

    /**
     * True only when an input view exists and the field is neither ignored nor locked.
     */
    public boolean isEditable() {
        /** return true when an object has editable control */
        return (dropdownView != null || editText != null || autocompleteView != null) && field != null && !field.params.contains("TDFieldOptionIgnore") && !field.params.contains("TDFieldOptionLocked");
    }

    /**
     * Every rule the params ask for is ANDed together, and a non-empty value is needed at the end,
     * so a required field with no rules still fails when empty. Only TDFieldOptionIsOptional (or
     * setBypassIsValid) lets an empty value pass.
     */
    public boolean isValid() {
        /** bypass validation if the field is optional and has no data (is empty) */
        if (bypassValid && currentText.equals("")) return true;

        /** validate the field if it has one of the following parameters */
        boolean fieldValid = true;

        if (field.params.contains("TDFieldOptionCreditCard") && !isCreditCardValid()) {
            fieldValid = false;
        }
        if (field.params.contains("TDFieldOptionYear")) {
            fieldValid = fieldValid && isYearValid();
        }
        if (field.params.contains("TDFieldOptionMonth")) {
            fieldValid = fieldValid && isMonthValid();
        }
        if (field.params.contains("TDFieldOptionEmail")) {
            fieldValid = fieldValid && isEmailValid();
        }
        if (field.params.contains("TDFieldOptionZipCode")) {
            fieldValid = fieldValid && isZipValid();
        }
        if (field.params.contains("TDFieldOptionDateOfBirth")) {
            fieldValid = fieldValid && isDateOfBirthValid();
        }
        // The default pattern asks for the exact form "(212) 555-0100" with a first digit from 1
        // to 9; a phonePattern string inside field_data replaces it and must match the whole text.
        if (field.params.contains("TDFieldOptionPhoneNumber")) {
            /** get value from backend if defined regex, else use default pattern */
            String phonePattern = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$";
            Object o = field.data.get("field_data");
            if (o instanceof JSONObject) {
                String patternFromBackend = ((JSONObject) o).optString("phonePattern", null);
                if (patternFromBackend != null) phonePattern = patternFromBackend;
            }

            fieldValid = fieldValid && matchesPattern(phonePattern);

            TdLog.logInfo(this, "Phone pattern" + phonePattern);
        }
        if (field.params.contains("TDFieldOptionAsyncValidation")) {
            fieldValid = fieldValid && isAsyncErrorEmpty();
        }
        if (field.params.contains("TDFieldOptionRegexValidation")) {
            // The Pair's first value is the result; getValidationError reads the second value,
            // which is the message.
            fieldValid = fieldValid && FieldValidationKt.validateRegex(field, currentText).first;
        }
        if (field.params.contains("TDFieldOptionDateRangeValidation")) {
            fieldValid = fieldValid && validateDateRange().first;
        }

        /** an empty field is never valid here */
        return !currentText.isEmpty() && fieldValid;
    }

    /**
     * Closes the spinner popup only if it was opened by a click.
     */
    public void dismissDropdown() {
        if (dropdownView != null && dropdownView.isClicked()) dropdownView.detachFromWindow();
    }

    /**
     * Focus is posted so it runs after the current layout pass, and the caret is placed at the end
     * of the current text.
     */
    public void requestFocusField() {
        /** prevent focus when field is locked */
        if (field.params.contains("TDFieldOptionLocked")) return;

        if (editText != null) {
            // default text input (EditText)
            editText.post(new Runnable() {
                public void run() {
                    editText.requestFocus();
                    editText.setSelection(currentText.length());
                }
            });

        } else if (autocompleteView != null) {
            autocompleteView.post(new Runnable() {
                public void run() {
                    focusTextEdit();
                }
            });
        } else if (dropdownView != null) {
            dropdownView.requestFocus();
        }
    }

    /**
     * Moves focus back into the input without opening its list or a picker, for touch mode.
     */
    public void focusForTouch() {
        View input = autocompleteView != null ? autocompleteView : editText;
        if (input == null || field.params.contains("TDFieldOptionLocked")) return;

        input.setFocusableInTouchMode(true);
        input.requestFocus();
    }

    /**
     * While a screen moves, its fields take no focus; afterwards they take it again.
     */
    public void setInteractive(boolean interactive) {
        setFocusable(interactive);
        setFocusableInTouchMode(interactive);
    }

    /**
     * Puts the field back to the value it was built with and drops any error look.
     */
    public void reset() {
        setFieldValue(field.text);
        errorIcon.setVisibility(View.GONE);
        resetFocusStyle();
    }

    public void handleWindowFocus(boolean hasFocus) {
        /** close an open dropdown, otherwise reset the text field style */
        if (dropdownView != null && dropdownView.isClicked() && hasFocus) {
            dropdownView.onSelectionClosed();
        } else {
            if (editText != null) resetFocusStyle();
        }
    }

    public void setEditTextActionListener(EditActionListener editActionListener) {
        this.editActionListener = editActionListener;
    }

    /**
     * Non-String values are ignored. A date picker stores the value and rebuilds its wheels, a
     * dropdown looks for a matching option, and a text input sets the text directly.
     */
    @Override
    public void setFieldValue(Object value) {
        if (!(value instanceof String)) return;

        if (field.params.contains("TDFieldOptionDatePicker")) {
            dateValue = (String) value;
            restoreDateSelection();
        } else if (dropdownView != null && field.options != null) {
            // dropdown field type
            for (int index = 0; index < field.options.size(); ++index) {
                FieldOption option = field.options.get(index);
                String optionValue = option.value;
                String text = option.text;

                if (optionValue != null && !optionValue.isEmpty() && optionValue.equals(value)) {
                    // use value matching
                    selectedIndex = index;
                } else if (text != null && !text.isEmpty() && text.equals(value)) {
                    // try text matching
                    selectedIndex = index;
                }
            }

            if (selectedIndex != -1)
                setDropdownSelection(selectedIndex);
        } else if (editText != null) {
            // default text input (EditText)
            String textValue = (String) value;

            if (field.params.contains("TDFieldOptionCreditCard")) {
                textValue = formatCardInput(textValue);
            }

            // The watcher is detached so code-set text is not sent through the live formatters,
            // and currentText is then synced with setText by hand.
            editText.removeTextChangedListener(textWatcher);
            editText.setText(textValue);
            setText(textValue);
            editText.setSelection(textValue.length());
            editText.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Marks only the chosen option as selected in the model, stores its text, and moves the
     * spinner; an index past the end of the list is ignored.
     */
    public void setDropdownSelection(int index) {
        if (dropdownView != null) {
            List<FieldOption> options = field.options;

            if (options != null && index < options.size()) {
                FieldOption option = field.options.get(index);

                if (option != null) {
                    // make only the given option selected
                    for (int i = 0; i < field.options.size(); ++i) {
                        FieldOption tempOption = field.options.get(i);

                        if (i == index) {
                            tempOption.selected = true;
                            selectedIndex = index;
                            setText(option.text);
                        } else {
                            tempOption.selected = false;
                        }
                    }

                    dropdownView.setSelection(index, true);
                }
            }
        }
    }

    /**
     * A locked field can never become focusable again, but making it unfocusable is always
     * allowed; the setting is passed on to the input views.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (focusable && field.params.contains("TDFieldOptionLocked")) return;

        if (editText != null)
            editText.setFocusable(focusable);
        if (dropdownView != null)
            dropdownView.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (focusableInTouchMode && field.params.contains("TDFieldOptionLocked")) return;

        if (editText != null)
            editText.setFocusableInTouchMode(focusableInTouchMode);
        if (dropdownView != null)
            dropdownView.setFocusable(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void clearFocus() {
        if (editText != null)
            editText.clearFocus();
        if (dropdownView != null)
            dropdownView.clearFocus();
        super.clearFocus();
    }

    /**
     * Reports the focus of the input view rather than the container, which matters because the
     * inputs hold focus, not this layout.
     */
    @Override
    public boolean hasFocus() {
        if (editText != null)
            return editText.hasFocus();
        if (dropdownView != null)
            return dropdownView.hasFocus();

        return super.hasFocus();
    }

    /**
     * Only the text input is enabled or disabled here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (editText == null) return;
        if (enabled)
            editText.setEnabled(true);
        else
            editText.setEnabled(false);
    }

    @Override
    public void refreshLayout() {
        applyFonts();
    }

    /**
     * Inside the SDK runtime the given right padding is replaced by a fixed 8 dp.
     */
    public void setLeftIconImage(int leftIconId, int leftPadding, int rightPadding) {
        if (SdkUtils.isSdkRuntime()) {
            rightPadding = Math.round(8 * density);
        }
        LinearLayout.LayoutParams layoutParams;

        leftIcon.setVisibility(VISIBLE);
        leftIcon.setImageResource(leftIconId);
        layoutParams = (LayoutParams) leftIcon.getLayoutParams();
        layoutParams.leftMargin = leftPadding;
        layoutParams.rightMargin = rightPadding;
        leftIcon.setLayoutParams(layoutParams);
    }

    public void setDropDownSelectedListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    /**
     * Calendar and time fields show their icon tinted with the screen bar color, and the dividers
     * take the same color.
     */
    public void refreshColors() {
        int barColor = ColorHelper.getNamedColor(activity, field.screen.barColor); // set divider color
        topDivider.setBackgroundColor(barColor);
        bottomDivider.setBackgroundColor(barColor);

        // calendar or clock icon takes the bar color when focused
        if (field.params.contains("TDFieldOptionTimePicker") && timeIcon != null) {
            timeIcon.setColorFilter(barColor);
            timeIcon.setVisibility(VISIBLE);
        } else if (field.params.contains("TDFieldOptionCalendarPicker") && calendarIcon != null) {
            calendarIcon.setColorFilter(barColor);
            calendarIcon.setVisibility(VISIBLE);
        }

        activity.refreshScreen();
    }

    public void removeDownArrow() {
        if (downArrow != null) {
            iconContainer.removeView(downArrow);
        }
    }

    /**
     * Sources in order of precedence: the selected option's non-empty value, the date picker text
     * converted by SdkUtils.formatRelativeDate, the input text with spaces removed for cards (for
     * example "4111 1111" becomes "41111111"), and finally currentText.
     */
    @Override
    public String getFieldValue() {
        String source;
        /** if dropdown field, use the values found in the item selected */
        if (selectedIndex != -1 && this.field.options.size() > 0
                && this.field.options.size() >= selectedIndex
                && !this.field.options.get(selectedIndex).value.isEmpty()) {
            source = this.field.options.get(selectedIndex).value;
        } else if (field.params.contains("TDFieldOptionDatePicker")) {
            source = SdkUtils.formatRelativeDate(currentText, baseScreen.getTimeZone(), use24Hours);
        } else if (editText != null) {
            if (field.params.contains("TDFieldOptionCreditCard")) {
                source = editText.getText().toString().replaceAll(" ", "");
            } else {
                source = editText.getText().toString();
            }
        } else {
            source = currentText;
        }

        // search fields take the value of the matching search entry
        if (currentText != null && field.params.contains("TDFieldOptionSearch")) {
            currentText = currentText.replace(" " + SdkCore.sessionListener.getLocalizedString("current_location"), "");

            Object targetValue = SdkUtils.getFieldDataValue(field, "search_data");
            if (targetValue instanceof JSONArray) {
                JSONArray searchArray = (JSONArray) targetValue;

                for (int index = 0; index < searchArray.length(); ++index) {
                    JSONObject jsonobject = searchArray.optJSONObject(index);
                    if (jsonobject == null) continue;
                    String text = jsonobject.optString("text");

                    if (text.isEmpty() || !currentText.equals(text)) continue;

                    source = jsonobject.optString("value");
                    break;
                }
            }
        }

        /** return null value if field value is empty but needs to include it on the request */
        if (source != null && source.isEmpty() && field.params.contains("TDFieldOptionIncludeIfNotEmpty"))
            return null;

        return source;
    }

    @Override
    public Field2 getField() {
        return field;
    }

    @Override
    public void clearValue() {
    }

    /**
     * Shows the error state. It turns the error icon on, turns the close
     * button and other trailing icons off, and colors the dividers with the error color.
     */
    public void showError() {
        if ((cardIcon != null) && (cardIcon.getVisibility() == View.VISIBLE)) hideCardIcon();

        errorIcon.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);

        int errorColor = ColorHelper.getErrorColor(activity);

        if (topDivider != null)
            topDivider.setBackgroundColor(errorColor);

        if (bottomDivider != null)
            bottomDivider.setBackgroundColor(errorColor);

        if (calendarIcon != null)
            calendarIcon.setVisibility(View.GONE);
        if (timeIcon != null)
            timeIcon.setVisibility(View.GONE);
        if (downArrow != null)
            downArrow.setVisibility(View.GONE);
    }

    /**
     * Returns a message only for an invalid field, checked in the order regex, async,
     * date-of-birth year, date range, phone; null means valid or no specific message. For example
     * "03/14/" gives "Year is missing" and "03/14/99" gives "Year must have 4 digits".
     */
    public String getValidationError() {
        if (!isValid()) {
            if (field.params.contains("TDFieldOptionRegexValidation"))
                return FieldValidationKt.validateRegex(field, currentText).second;

            if (isAsyncValidation())
                return asyncError;

            String value = getFieldValue();

            // check for missing year
            if (field.params.contains("TDFieldOptionDateOfBirth") && SdkUtils.countOccurrences(value, "/") == 2) {
                String year = value.substring(value.lastIndexOf("/") + 1);

                if (year == null || year.isEmpty()) {
                    return SdkCore.sessionListener.getLocalizedString("Year is missing");
                } else if (year.trim().length() != 4) {
                    return SdkCore.sessionListener.getLocalizedString("Year must have 4 digits");
                }
            }

            if (field.params.contains("TDFieldOptionDateRangeValidation"))
                return validateDateRange().second;

            if (field.params.contains("TDFieldOptionPhoneNumber"))
                return SdkCore.sessionListener.getLocalizedString("Expected format %s.", field.placeholder);
        }

        return null;
    }

    /**
     * Every text change goes through here, so listeners, async validation and the counter all
     * follow currentText.
     */
    private void setText(String text) {
        currentText = text;

        if (itemChangedListener != null) {
            itemChangedListener.onItemChanged();
        }

        // A debounce: each change cancels any pending check and schedules a new one 750 ms later,
        // so typing "abc" quickly starts a single validation 750 ms after the last key. An empty
        // value only cancels.
        if (isAsyncValidation() && handler != null) {
            lastSavedValue = "";

            if (getFieldValue() != null && !getFieldValue().isEmpty()) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        validateIfChanged();
                    }
                }, 750);
            } else {
                handler.removeCallbacksAndMessages(null);
            }

        }
        if (characterCounter != null) {
            characterCounter.updateCount(text.length());
        }
    }

    /**
     * Options with empty text are disabled in the list, so a blank placeholder in first place can
     * be shown but not picked, and it is announced as "No option selected".
     */
    private static class DropdownAdapter extends ArrayAdapter<String> {
        DropdownAdapter(Context context, int layout, ArrayList<String> optionLabels) {
            super(context, layout, optionLabels);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v = super.getDropDownView(position, convertView, parent);

            if (position == 0 && v instanceof TextView && TextUtils.isEmpty(((TextView) v).getText())) {
                v.setContentDescription(SdkCore.sessionListener.getLocalizedString("No option selected"));
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return !TextUtils.isEmpty(getItem(position));
        }
    }

    private boolean isEmailValid() {
        return !TextUtils.isEmpty(currentText) && Patterns.EMAIL_ADDRESS.matcher(currentText).matches();
    }

    /**
     * Accepts exactly two characters from 00 to 12; formatMonthInput adds the leading zero while
     * typing.
     */
    private boolean isMonthValid() {
        return Pattern.compile("^(00|01|02|03|04|05|06|07|08|09|10|11|12)$").matcher(currentText).matches();
    }

    /**
     * Four digits starting with 2.
     */
    private boolean isYearValid() {
        return Pattern.compile("^2[0-9]{3}$").matcher(currentText).matches();
    }

    /**
     * Accepts "12345" or "12345-6789"; formatZipCode inserts the dash while typing.
     */
    private boolean isZipValid() {
        return Pattern.compile("^\\d{5}$|^\\d{5}-\\d{4}$").matcher(currentText).matches();
    }

    /**
     * Compiled on every call and matched against the whole text, not a substring.
     */
    private boolean matchesPattern(String checkValue) {
        return Pattern.compile(checkValue).matcher(currentText).matches();
    }

    /**
     * Two-digit month and day, a separator from dash, space, slash or dot, and a year from 1900 to
     * 2099; the international format swaps the day and month groups.
     */
    private boolean isDateOfBirthValid() {
        Pattern pattern = Pattern.compile("^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$"); // MM/dd/yyyy date regexp pattern

        if (field.params.contains("TDFieldOptionInternationalFormat")) // check if international format is needed
            pattern = Pattern.compile("^(0[1-9]|[12][0-9]|3[01])[- \\/.](0[1-9]|1[012])[- \\/.](19|20)\\d\\d$"); // dd/MM/yyyy date regexp pattern

        return pattern.matcher(currentText).matches();
    }

    /**
     * Card spaces added by formatCardNumber are removed before the check digit is tested.
     */
    private boolean isCreditCardValid() {
        return SdkUtils.isValidLuhn(currentText.replaceAll(" ", ""));
    }

    /**
     * The shared blur path: it drops the focused flag, restores the dividers and grey picker
     * icons, hides the caret and close button, and for rounded fields redraws and clears the top
     * line of the field below.
     */
    private void resetFocusStyle() {
        focused = false;
        topDivider.setBackgroundColor(getResources().getColor(ColorRes.colorDivider));
        bottomDivider.setBackgroundColor(getResources().getColor(ColorRes.colorDivider));
        closeButton.setVisibility(View.GONE);

        if (editText != null)
            editText.setCursorVisible(false);
        else if (autocompleteView != null)
            autocompleteView.setCursorVisible(false);

        if (field.params.contains("TDFieldOptionCalendarPicker")) {
            calendarIcon.setColorFilter(ColorHelper.getNamedColor(activity, "gray"));
        } else if (field.params.contains("TDFieldOptionTimePicker")) {
            timeIcon.setColorFilter(ColorHelper.getNamedColor(activity, "gray"));
        }

        if (field.params.contains("TDFieldOptionRoundCorners")) {
            invalidate();
            updateNeighborBorder(false);
        }
    }

    /**
     * The inactive path is inset by half a dp and the active one by a full dp, so the thinner and
     * thicker strokes both stay inside the view bounds. Which corners are rounded depends on the
     * merged neighbours.
     */
    private void updateBorderPaths() {
        if (hasNeighborAbove && hasNeighborBelow) {
            normalPath = buildRectPath(measuredWidth, measuredHeight, density / 2);
            activePath = buildRectPath(measuredWidth, measuredHeight, density);
        } else if (hasNeighborAbove) {
            normalPath = buildBottomRoundedPath(measuredWidth, measuredHeight, density / 2, cornerRadius);
            activePath = buildBottomRoundedPath(measuredWidth, measuredHeight, density, cornerRadius);
        } else if (hasNeighborBelow) {
            normalPath = buildTopRoundedPath(measuredWidth, measuredHeight, density / 2, cornerRadius);
            activePath = buildTopRoundedPath(measuredWidth, measuredHeight, density, cornerRadius);
        } else {
            normalPath = buildRoundedRectPath(measuredWidth, measuredHeight, density / 2, cornerRadius);
            activePath = buildRoundedRectPath(measuredWidth, measuredHeight, density, cornerRadius);
        }
    }

    /**
     * Main focus path for touch and focus events. Calendar and time fields return early after
     * refreshColors, which already colors the dividers, so they never show the close button.
     */
    public void onFieldFocused() {
        /** should set focus event only for inputs */
        focused = true;

        errorIcon.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);

        if (editText != null) {
            editText.setCursorVisible(true);

            if (field.params.contains("TDFieldOptionCalendarPicker") ||
                    field.params.contains("TDFieldOptionTimePicker")) {
                refreshColors();

                if (this.editActionListener != null) {
                    this.editActionListener.onAction();
                }
                activity.refreshScreen();
                return;
            }

            // For cards the formatted result is discarded here; the call runs so the matching card
            // icon is shown again after errors cleared it.
            if (editText.getText().toString().length() > 0) {
                showCloseButton();

                if (field.params.contains("TDFieldOptionCreditCard"))
                    formatCardInput(editText.getText().toString());
            }
        } else if (autocompleteView != null) {
            autocompleteView.setCursorVisible(true);

            if (autocompleteView.getText().toString().length() > 0) {
                showCloseButton();
            }
        }

        // Dividers take the bar color unless the configuration reports the keyboard as hidden.
        if (getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES) {
            // color the lines unless the keyboard is hidden
            int borderColor = getBorderColor();
            topDivider.setBackgroundColor(borderColor);
            bottomDivider.setBackgroundColor(borderColor);
        }

        if (field.params.contains("TDFieldOptionRoundCorners")) {
            invalidate();
            updateNeighborBorder(true);
        }

        if (this.editActionListener != null) {
            this.editActionListener.onAction();
        }

        // Marks a pending focus for the activity before it refreshes the screen.
        this.activity.focusPending = true;
        activity.refreshScreen();
    }

    /**
     * The spinner shares the icon slot, so the close button, arrow and clock icon are hidden while
     * it shows.
     */
    public void showProgress() {
        closeButton.setVisibility(View.GONE);

        if (downArrow != null)
            downArrow.setVisibility(View.GONE);
        if (timeIcon != null)
            timeIcon.setVisibility(GONE);

        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressSpinner.setVisibility(View.GONE);
    }

    /**
     * showCloseButton does nothing for async fields, so for them only the clock icon comes back.
     */
    public void restoreIcons() {
        showCloseButton();

        if (timeIcon != null)
            timeIcon.setVisibility(View.VISIBLE);

        progressSpinner.setVisibility(View.GONE);
    }

    public void onFieldBlurred() {
        closeButton.setVisibility(View.GONE);
        editText.setCursorVisible(false);

        if (hasCalendarIcon || hasTimeIcon) {
            resetFocusStyle();
        }
    }

    /**
     * Many async-only steps depend on this check, because the async views and the handler exist
     * only when it is true.
     */
    public boolean isAsyncValidation() {
        return field != null && field.params.contains("TDFieldOptionAsyncValidation");
    }

    /**
     * Runs from onTextChanged. The inserted characters are s[start, start+count), while
     * currentText still holds the text from before the edit, as beforeTextChanged set it. Typing
     * "3" after "0" gives "03/", and deleting the slash of "03/" also removes the 3, leaving "0".
     */
    private String formatDateOfBirth(String s, int start, int count) {
        String nc = s.substring(start, count + start);

        /** insert the value to StringBuilder to delete incorrect character */
        StringBuilder targetText = new StringBuilder(editText.getText().toString());

        if (nc.isEmpty()) {
            /** a deleted separator also removes the character before it */
            if (currentText.substring(start).equals("/") && targetText.length() > 0) {
                targetText.deleteCharAt(targetText.length() - 1);
            }
        } else if (targetText.length() == 2 || targetText.length() == 5) {
            targetText.append("/");
        }

        String[] splitText = targetText.toString().split("/");
        boolean valid = true;

        int year = Calendar.getInstance().get(Calendar.YEAR);

        String monthString = null;
        String dayString = null;

        if (splitText.length >= 1) {
            if (field.params.contains("TDFieldOptionInternationalFormat")) {
                dayString = splitText[0].trim();
            } else {
                monthString = splitText[0].trim();
            }
        }

        if (splitText.length >= 2) {
            if (field.params.contains("TDFieldOptionInternationalFormat")) {
                monthString = splitText[1].trim();
            } else {
                dayString = splitText[1].trim();
            }
        }

        // The month is checked as typed: a single digit above 1 is rejected because no month
        // starts with it, and two digits must be between 1 and 12.
        if (monthString != null) {
            if (monthString.length() == 1) {
                valid = SdkUtils.parseIntOrDefault(monthString) <= 1;
            } else if (monthString.length() > 2) {
                valid = false;
            } else if (monthString.length() == 2) {
                valid = !(SdkUtils.parseIntOrDefault(monthString) > 12 || SdkUtils.parseIntOrDefault(monthString) < 1);
            }
        }

        // A first day digit above 3 is rejected, and two digits must be between 1 and 31.
        if (dayString != null && !dayString.isEmpty()) {
            if (dayString.length() == 1) {
                if (SdkUtils.parseIntOrDefault(dayString) > 3)
                    valid = false;
            } else if (dayString.length() > 2)
                valid = false;
            else if (SdkUtils.parseIntOrDefault(dayString) > 31 || SdkUtils.parseIntOrDefault(dayString) < 1)
                valid = false;
        }

        // The partial year is compared with the same number of leading digits of the current year;
        // for example, if the current year starts with 2, typing 3 as the first year digit is
        // rejected.
        if (splitText.length >= 3) {
            String yearString = splitText[2].trim();

            if (!yearString.isEmpty()) {
                if (yearString.length() <= 4) {
                    /** validates the year entered is valid */
                    valid = valid && SdkUtils.parseIntOrDefault(yearString) <= SdkUtils.parseIntOrDefault(("" + year).substring(0, yearString.length()));
                    valid = valid && SdkUtils.parseIntOrDefault(yearString) >= 1;
                } else {
                    valid = false;
                }
            }
        }

        /** if value is correct, take the new string to the field and set the cursor at the correct position */
        editText.removeTextChangedListener(textWatcher);

        if (valid) {
            editText.setText(targetText);
            setText(targetText.toString());
            editText.setSelection(targetText.length());
        } else {
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * Blocks any insertion once the text already has four characters after removing punctuation;
     * deletions (count 0) always pass.
     */
    private String formatYear(String s, int start, int count) {
        /** reject further input once four digits are entered */
        boolean operation = countDigits(currentText) == 4 && count != 0;
        String targetText = editText.getText().toString();
        countDigits(targetText);
        boolean valid = !operation;

        editText.removeTextChangedListener(textWatcher);

        if (valid) {
            editText.setText(targetText);
            setText(targetText);
            editText.setSelection(targetText.length());
        } else {
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * A single digit above 1 gets a leading zero ("5" becomes "05"), and a two-digit value above
     * 12 falls back to the earlier text, so "1" then "3" stays "1". Input stops after two digits.
     */
    private String formatMonthInput(String s, int start, int count) {
        /** reject further input once two digits are entered */
        boolean operation = countDigits(currentText) == 2 && count != 0;
        String targetText = editText.getText().toString();
        int length = countDigits(targetText);
        boolean valid = !operation;

        editText.removeTextChangedListener(textWatcher);

        if (valid) {
            targetText = digitsOnly(targetText);

            if (length == 1) {
                if (SdkUtils.parseIntOrDefault(targetText) > 1) targetText = "0" + targetText;
            } else if (SdkUtils.parseIntOrDefault(targetText) > 12) {
                targetText = currentText;
            }

            editText.setText(targetText);
            setText(targetText);
            editText.setSelection(targetText.length());
        } else {
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * Reformats from the digits alone after each change. Domestic: "21" becomes "(21", "21255"
     * becomes "(212) 55", and "2125550" becomes "(212) 555-0". International groups pairs:
     * "12345678" becomes "12 34 56 78". Input stops at 10 digits, or at 8 in international format.
     */
    private String formatPhoneInput(String s, int start, int count) {
        int length = countDigits(currentText);
        String targetText = editText.getText().toString();
        int newLength = countDigits(targetText);

        /** reject further input once the number is complete */
        boolean complete = length == 10 || (field.params.contains("TDFieldOptionPhoneInternationalFormat") && length == 8);
        boolean valid = !(complete && count != 0);

        editText.removeTextChangedListener(textWatcher);

        if (valid) {
            targetText = digitsOnly(targetText);

            if (field.params.contains("TDFieldOptionPhoneInternationalFormat")) {
                if (newLength > 2) {
                    if (newLength <= 4) {
                        targetText = targetText.substring(0, 2) + " " + targetText.substring(2, targetText.length());
                    } else if (newLength <= 6) {
                        targetText = targetText.substring(0, 2) + " " + targetText.substring(2, 4) + " " + targetText.substring(4, targetText.length());
                    } else {
                        targetText = targetText.substring(0, 2) + " " + targetText.substring(2, 4) + " " + targetText.substring(4, 6) + " " + targetText.substring(6, targetText.length());
                    }
                }
            } else {
                if (newLength == 0) {
                    targetText = "";
                } else if (newLength < 4) {
                    targetText = "(" + targetText;
                } else if (newLength < 7) {
                    targetText = "(" + targetText.substring(0, 3) + ") " + targetText.substring(3, targetText.length());
                } else {
                    targetText = "(" + targetText.substring(0, 3) + ") " + targetText.substring(3, 6) + "-" + targetText.substring(6, targetText.length());
                }
            }

            /** if value is correct, take the new string to the field
             * and set the cursor at the correct position */
            editText.setText(targetText);
            setText(targetText);
            editText.setSelection(targetText.length());
        } else {
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * Adds the dash once there are six or more digits ("123456" becomes "12345-6") and blocks
     * insertions once nine digits are present.
     */
    private String formatZipCode(String s, int start, int count) {
        int length = countDigits(currentText);
        String targetText = editText.getText().toString();
        int targetLength = countDigits(targetText);

        /** reject further input once nine digits are entered */
        boolean valid = !(length == 9 && count != 0);

        editText.removeTextChangedListener(textWatcher);

        if (valid) {
            targetText = digitsOnly(targetText);

            if (targetLength >= 6) { // zip with length >= 6
                targetText = targetText.substring(0, 5) + "-" + targetText.substring(5, targetText.length());
            }

            /** if value is correct, take the new string to the field
             * and set the cursor at the correct position */
            editText.setText(targetText);
            setText(targetText);
            editText.setSelection(targetText.length());
        } else {
            editText.setText(currentText);
            editText.setSelection(currentText.length());
        }

        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * Text shorter than two characters is returned unchanged. The labeled block picks a card icon
     * from the leading digits; leaving it with break detect keeps invalid true, which makes
     * formatCardNumber return the bare digits without grouping. A prefix of 34 or 37 reaches the
     * final else branch, which sets the amex flag.
     */
    public String formatCardInput(String targetText) {
        hideCardIcon();

        if (targetText.length() >= 2) {
            boolean amex = false;
            int firstTwoNumbers = SdkUtils.parseIntOrDefault(targetText.substring(0, 2));
            boolean invalid = true;

            detect:
            {
                if (SdkUtils.parseIntOrDefault(targetText.substring(0, 1)) == 4) {
                    showCardIcon(DrawableIds.visa, 9.5f);
                } else if (firstTwoNumbers >= 51 && firstTwoNumbers <= 55) {
                    showCardIcon(DrawableIds.mastercard, 11f);
                } else if (firstTwoNumbers != 34 && firstTwoNumbers != 37) {
                    if (firstTwoNumbers == 65) {
                        showCardIcon(DrawableIds.discover, 8.0f);
                    } else if (targetText.length() >= 3) {
                        int firstThreeNumbers = SdkUtils.parseIntOrDefault(targetText.substring(0, 3));

                        if (firstThreeNumbers >= 644 && firstThreeNumbers <= 649) {
                            showCardIcon(DrawableIds.discover, 8.0f);
                        } else if (targetText.length() >= 4) {
                            if (SdkUtils.parseIntOrDefault(targetText.substring(0, 4)) == 6011) {
                                showCardIcon(DrawableIds.discover, 8.0f);
                            } else {
                                // Six digits are needed before the 622126–622925 range can be
                                // tested, so shorter input in this branch leaves the number
                                // ungrouped.
                                if (targetText.length() < 6) {
                                    break detect;
                                }
                                int firstSixNumbers = SdkUtils.parseIntOrDefault(targetText.substring(0, 6));

                                if (firstSixNumbers < 622126 || firstSixNumbers > 622925) {
                                    break detect;
                                }
                                showCardIcon(DrawableIds.discover, 8.0f);
                            }
                        }
                    }
                } else {
                    showCardIcon(DrawableIds.amex, 11f);
                    amex = true;
                }
                invalid = false;
            }

            targetText = formatCardNumber(targetText, amex, invalid);
        }

        return targetText;
    }

    /**
     * Only the next sibling in the same parent is affected, and only when it is another
     * FormFieldView2; setTopLineVisible ignores fields without rounded corners.
     */
    private void updateNeighborBorder(boolean topLineVisible) {
        if (!(getParent() instanceof ViewGroup))
            return;
        ViewGroup parent = (ViewGroup) getParent();
        int index = parent.indexOfChild(this);
        if (index == -1)
            return;

        View neighbor = parent.getChildAt(index + 1);
        if (!(neighbor instanceof FormFieldView2))
            return;

        ((FormFieldView2) neighbor).setTopLineVisible(topLineVisible);
    }

    /**
     * Returns (valid, message). Age is counted in whole years and then multiplied by 365, and that
     * figure is compared with the lower and upper day limits in date_range_validation. For
     * example, with lower 6570, a date 17 years back gives 17 × 365 = 6205, which is below the
     * limit, so lower_error is returned.
     */
    private Pair<Boolean, String> validateDateRange() {
        Object data = field.data.get("field_data");
        JSONObject validationJson = null;

        if (data instanceof JSONObject) {
            validationJson = ((JSONObject) data).optJSONObject("date_range_validation");
        }

        LocalDate newDate;
        LocalDate now;
        int years;

        try {
            newDate = DateTimeFormat.forPattern(field.params.contains("TDFieldOptionInternationalFormat") ? "dd/MM/yyyy" : "MM/dd/yyyy")
                    .parseDateTime(currentText).toLocalDate();
            now = LocalDate.now();
            years = Years.yearsBetween(newDate, now).getYears();
        } catch (Exception e) {
            // A day past the end of a shorter month (such as 02/30 or 04/31) fails with an upper
            // bound of 28 to 30, and gets invalid_date_error when that key is configured; any
            // other parse failure is invalid without a message.
            if (validationJson != null && validationJson.has("invalid_date_error") && e instanceof IllegalFieldValueException) {
                int upperBound = ((IllegalFieldValueException) e).getUpperBound().intValue();

                if (upperBound >= 28 && upperBound <= 30) {
                    return new Pair<>(false, validationJson.optString("invalid_date_error"));
                }
            }

            return new Pair<>(false, null);
        }

        int days = years * 365;

        if (validationJson != null) {
            if (validationJson.has("lower") && days < validationJson.optInt("lower")) {
                return new Pair<>(false, validationJson.optString("lower_error"));
            }

            if (validationJson.has("upper") && days >= validationJson.optInt("upper")) {
                return new Pair<>(false, validationJson.optString("upper_error"));
            }

            // The future-date rule is applied only when the validation object exists.
            if (field.params.contains("TDFieldOptionPastDate") && Days.daysBetween(newDate, now).isLessThan(Days.ZERO)) {
                if (validationJson.has("future_date_error")) {
                    return new Pair<>(false, validationJson.optString("future_date_error"));
                }
                return new Pair<>(false, null);
            }
        }

        return new Pair<>(true, null);
    }

    /**
     * Skips empty values and values equal to lastSavedValue.
     */
    private void validateIfChanged() {
        String value = getFieldValue();

        if (value != null && !value.isEmpty() && !lastSavedValue.equals(value)) {
            startValidation(value);
        }
    }

    /**
     * Each run hides the check mark, shows the spinner, raises the request id, tells the listener
     * it started, and hands the value and id to a new background thread.
     */
    private void startValidation(String value) {
        asyncCheckView.setVisibility(View.GONE);
        showProgress();

        asyncRequestId = asyncRequestId + 1;

        if (asyncListener != null) {
            asyncListener.onStart();
        }

        new Thread(new FieldValidationTask(this, value, asyncRequestId)).start();
    }

    private boolean isAsyncErrorEmpty() {
        return asyncError == null;
    }

    private void focusTextEdit() {
        autocompleteView.requestFocus();
        autocompleteView.setSelection(currentText.length());
    }

    /**
     * All conditions must hold for both fields: rounded corners, full width, and the earlier field
     * not marked as last.
     */
    private boolean canMergeWith(Field2 other, View otherView) {
        return otherView instanceof FormFieldView2 && !other.params.contains("TDFieldOptionIsLast")
                && !other.params.contains("TDFieldOptionHalfSize") && !other.params.contains("TDFieldOptionThirdSize")
                && !other.params.contains("TDFieldOptionTwoThirdsSize") && other.params.contains("TDFieldOptionRoundCorners")
                && !field.params.contains("TDFieldOptionHalfSize") && !field.params.contains("TDFieldOptionThirdSize")
                && !field.params.contains("TDFieldOptionTwoThirdsSize") && field.params.contains("TDFieldOptionRoundCorners");
    }

    private void setTopLineVisible(boolean visible) {
        if (!field.params.contains("TDFieldOptionRoundCorners")) {
            return;
        }
        showTopLine = visible;

        invalidate();
    }

    public String getAsyncValidationError() {
        return asyncError;
    }

    /**
     * Removes brackets, spaces, dashes and plus signs, then keeps at most 10 characters, which
     * caps phone input at ten digits.
     */
    private String digitsOnly(String s) {
        String targetText = s.replace("(", "").replace(")", "")
                .replace(" ", "").replace("-", "").replace("+", "");

        if (targetText.length() > 10) {
            targetText = targetText.substring(0, 10);
        }

        return targetText;
    }

    /**
     * Counts the characters left after removing the same punctuation as digitsOnly, without the
     * 10-character cap.
     */
    private int countDigits(String s) {
        return s.replace("(", "").replace(")", "")
                .replace(" ", "").replace("-", "").replace("+", "").length();
    }

    /**
     * Widens the icon slot to the card width, and sets the per-brand left offset as dp padding.
     */
    private void showCardIcon(int iconId, float leftMargin) {
        if (cardIcon == null) return;

        ((LinearLayout.LayoutParams) iconContainer.getLayoutParams()).width = getResources().getDimensionPixelSize(ColorRes2.cardIconContainerWidth);

        cardIcon.setVisibility(VISIBLE);

        cardIcon.setPadding(Math.round(leftMargin * density), 0, 0, 0);
        cardIcon.setImageResource(iconId);
    }

    private void hideCardIcon() {
        if (cardIcon == null) return;

        cardIcon.setVisibility(GONE);

        ((LinearLayout.LayoutParams) iconContainer.getLayoutParams()).width = getResources().getDimensionPixelSize(ColorRes2.iconContainerWidth);
    }

    /**
     * beforeTextChanged copies the text from before the edit into currentText so the format
     * methods can undo an edit; onTextChanged then picks a single formatter, in the order date of
     * birth, phone, zip, month, year, card.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (autocompleteView != null)
                autocompleteView.refreshFilter();
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            if (editText != null) {
                setText(editText.getText().toString());
            } else if (autocompleteView != null) {
                String existingText = autocompleteView.getText().toString();
                setText(existingText);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // With tracking disabled, the text is stored as typed and none of the formatters below
            // run.
            if (!SdkCore.trackingEnabled) {
                setText(s.toString());
                return;
            }

            if (field.params.contains("TDFieldOptionDateOfBirth")) {
                setText(formatDateOfBirth(s.toString(), start, count));
            } else if (field.params.contains("TDFieldOptionPhoneNumber")) {
                setText(formatPhoneInput(s.toString(), start, count));
            } else if (field.params.contains("TDFieldOptionZipCode")) {
                setText(formatZipCode(s.toString(), start, count));
            } else if (field.params.contains("TDFieldOptionMonth")) {
                setText(formatMonthInput(s.toString(), start, count));
            } else if (field.params.contains("TDFieldOptionYear")) {
                setText(formatYear(s.toString(), start, count));
            } else if (field.params.contains("TDFieldOptionCreditCard")) {
                setText(onCardTextChanged(s.toString(), start, count));
            } else {
                setText(s.toString());
            }

            if (currentText.length() == 0) {
                closeButton.setVisibility(View.GONE);
            } else {
                showCloseButton();
            }

            // Any edit hides the old async result until the next validation finishes.
            if (isAsyncValidation()) {
                asyncCheckView.setVisibility(View.GONE);
                asyncErrorIcon.setVisibility(View.GONE);

                if (asyncListener != null) {
                    asyncListener.onStart();
                }
            }
        }
    };

    /**
     * Async fields share the slot with the check mark and error icons, so they never show the
     * clear button.
     */
    private void showCloseButton() {
        if (!isAsyncValidation()) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats the whole current text rather than the inserted part, writes it back with the
     * watcher detached, and moves the caret to the end.
     */
    private String onCardTextChanged(String s, int start, int count) {
        String returnSeq = formatCardInput(editText.getText().toString());

        editText.removeTextChangedListener(textWatcher);
        editText.setText(returnSeq);
        setText(returnSeq);
        editText.setSelection(returnSeq.length());
        editText.addTextChangedListener(textWatcher);

        return currentText;
    }

    /**
     * Groups 4-6-5 for the 34/37 prefix, capped at 17 characters (15 digits and 2 spaces), and
     * 4-4-4-4 otherwise, capped at 19 characters. For example "3712345678" becomes "3712 345678",
     * and "41111111111" becomes "4111 1111 111".
     */
    private String formatCardNumber(String targetText, boolean amex, boolean invalid) {
        String cardNumber = targetText.replaceAll(" ", "");
        int len = cardNumber.length();

        if (amex) {
            if (len > 10) {
                targetText = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 10) + " " + cardNumber.substring(10);
            } else if (len > 4) {
                targetText = cardNumber.substring(0, 4) + " " + cardNumber.substring(4);
            }

            if (targetText.length() > 17) {
                return targetText.substring(0, 17);
            }
        } else {
            if (invalid) {
                return cardNumber;
            }

            if (len > 12) {
                targetText = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 8) + " " + cardNumber.substring(8, 12) + " " + cardNumber.substring(12);
            } else if (len > 8) {
                targetText = cardNumber.substring(0, 4) + " " + cardNumber.substring(4, 8) + " " + cardNumber.substring(8);
            } else if (len > 4) {
                targetText = cardNumber.substring(0, 4) + " " + cardNumber.substring(4);
            }

            if (targetText.length() > 19) {
                return targetText.substring(0, 19);
            }
        }

        return targetText;
    }

    private void setDatePicker(LinearLayout fieldContainer) {
        if (field.params.contains("TDFieldOptionNextAvailable"))
            nextAvailable = true;

        if (field.params.contains("TDFieldOption24HoursFormat"))
            use24Hours = true;

        // Action data overrides the time window; optInt gives 0 for missing keys. schedule_delay
        // is read in seconds, like the default of 3600 (one hour).
        if (this.field.action != null && this.field.action.data != null) {
            JSONObject json = this.field.action.data;
            minHour = json.optInt("minHour");
            maxHour = field.action.data.optInt("maxHour");
            timeInterval = field.action.data.optInt("schedule_delay");
            instructionText = field.action.data.optString("instruction_text");
        } else {
            minHour = 7;
            maxHour = 21;
            timeInterval = 3600;
            instructionText = (nextAvailable ? SdkCore.sessionListener.getLocalizedString("ASAP visits are 24/7.") + " " : "")
                    + SdkCore.sessionListener.getLocalizedString("Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.");
        }

        TdLog.logInfo(this, "FormDatePicker, minHour: " + minHour + ", maxHour: " + maxHour + ", timeInterval: "
                + timeInterval);

        // All positions are still -1, so the first updateDisplayText shows each wheel's first
        // entry; with nextAvailable that is ASAP, so the display reads "As soon as possible".
        if (!field.text.isEmpty())
            dateValue = field.text;

        dateDisplay = new FormTextLabelTextView(activity);
        dateDisplay.setGravity(Gravity.CENTER_VERTICAL);

        initPickerArrays();
        updateDisplayText();

        dateDisplay.setPadding(Math.round(12 * density), 0, 0, 0);
        dateDisplay.setOnClickListener(pickerClickListener);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        dateDisplay.setLayoutParams(layoutParams);
        fieldContainer.addView(dateDisplay);
        setLabelFor(dateDisplay.getId());
    }

    /**
     * A locked field keeps an invisible arrow so the layout does not shift, and its icon slot gets
     * no click handler.
     */
    private void setDownArrow(FrameLayout container) {
        downArrow = new ImageView(activity);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = Math.round(7.5f * density);

        downArrow.setLayoutParams(layoutParams);
        downArrow.setColorFilter(getResources().getColor(ColorRes.colorDivider));
        downArrow.setImageResource(DrawableIds.downArrow);

        container.addView(downArrow);
        setLabelFor(downArrow.getId());

        downArrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        downArrow.setFocusable(false);

        if (field.params.contains("TDFieldOptionLocked")) {
            downArrow.setVisibility(INVISIBLE);
        } else {
            container.setOnClickListener(pickerClickListener);
        }
    }

    /**
     * The default choice is the option flagged selected, with the last flagged option winning. A
     * single option is auto-selected when its text is not empty, and several options with none
     * flagged default to the first.
     */
    private void setDropdownSelector(LinearLayout container) {
        /** check for default selection */
        boolean selectionExists = false;

        for (int i = 0; i < field.options.size(); ++i) {
            FieldOption option = field.options.get(i);
            optionLabels.add(option.text);

            if (option.selected) {
                selectedIndex = i;
                setText(option.text);
                selectionExists = true;
            }
        }

        // auto select first option when only one declared
        if (field.options.size() == 1) {
            FieldOption option = field.options.get(0);

            if (!option.text.isEmpty()) {
                selectedIndex = 0;

                setText(option.text);
            }
        } else if (field.options.size() > 1 && !selectionExists) {
            selectedIndex = 0;

            setText(field.options.get(0).text);
        }

        dropdownView = new DropdownSpinnerView(activity, 1, field);

        if (Build.VERSION.SDK_INT >= 26) {
            dropdownView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            dropdownView.setDefaultFocusHighlightEnabled(false);
        }

        if (field.params.contains("TDFieldOptionLocked")) {
            dropdownView.setBackgroundColor(Color.WHITE);
        } else {
            dropdownView.setBackgroundColor(0x00000000);
        }

        // A tap anywhere on the row opens the spinner through pickerClickListener; the two named
        // fields further down replace this with a screen-reader-only handler.
        setOnClickListener(pickerClickListener);

        dropdownView.setSpinnerEventsListener(new DropdownSpinnerView.SpinnerListener() {
            @Override
            public void onClosed() {
                if (dropdownView.isInTouchMode()) {
                    setHighlighted(false);
                }
                // Posted 100 ms later so the closing announcement is spoken after the popup has
                // closed.
                activity.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (!currentText.isEmpty()) {
                            dropdownView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Option selected.") + " " + SdkCore.sessionListener.getLocalizedString("Dropdown Closed."));
                        } else {
                            dropdownView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Nothing selected.") + " " + SdkCore.sessionListener.getLocalizedString("Dropdown Closed."));
                        }
                    }
                }, 100);
            }

            @Override
            public void onOpened() {
                setHighlighted(true);
                // Opening the list clears the error look and brings back the arrow in its place.
                if (errorIcon.getVisibility() == View.VISIBLE) {
                    errorIcon.setVisibility(GONE);
                    downArrow.setVisibility(View.VISIBLE);
                }
                SdkUtils.hideKeyboard(activity);

                dropdownView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                dropdownView.announceForAccessibility(SdkCore.sessionListener.getLocalizedString("Dropdown Open"));
            }
        });

        dropdownView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                onDropdownFocusChange(v, hasFocus);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;

        dropdownView.setLayoutParams(layoutParams);

        ArrayAdapter<String> adapter = new DropdownAdapter(activity, LayoutIds.spinnerItem, optionLabels);
        adapter.setDropDownViewResource(LayoutIds.spinnerDropdownItem);

        dropdownView.setAdapter(adapter);

        // Set before the item listener is attached.
        if (selectedIndex != -1)
            dropdownView.setSelection(selectedIndex);

        if (field.options.size() > 0) {
            dropdownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // setTextValue keeps currentText in step with the chosen label; the value
                    // listener receives the position, and the screen is told which field changed.
                    selectedIndex = position;
                    String text = optionLabels.get(position);

                    setTextValue(text);

                    if (TextUtils.isEmpty(text))
                        selectedItemView.setContentDescription(SdkCore.sessionListener.getLocalizedString("No option selected"));

                    if (valueListener != null)
                        valueListener.onValueChanged(position);

                    if (baseScreen != null) {
                        baseScreen.onFieldValueChanged(baseScreen.getScreenName(), field);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        if (field.params.contains("TDFieldOptionLocked")) {
            dropdownView.setEnabled(false);
        }

        container.addView(dropdownView);
        /** make label and dropdownField focusable in Talkback mode */
        if (labelView != null) {
            labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        if (dropdownView != null) {
            dropdownView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        if (field.name.equalsIgnoreCase("alternative_to_gardafen") || field.name.equalsIgnoreCase("caseType")) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SdkCore.isScreenReaderEnabled()) {
                        dropdownView.performClick();
                    }
                }
            });
        }
    }

    /**
     * downArrow and leftIcon are dereferenced; for dropdowns the constructor creates both before
     * any event can arrive.
     */
    private void setHighlighted(boolean highlight) {
        int lineColor;
        int iconColor;

        if (highlight) {
            lineColor = getBorderColor();
            iconColor = lineColor;
        } else {
            lineColor = getResources().getColor(ColorRes.colorDivider);
            iconColor = Color.BLACK;
        }

        topDivider.setBackgroundColor(lineColor);
        bottomDivider.setBackgroundColor(lineColor);
        downArrow.setColorFilter(lineColor);
        leftIcon.setColorFilter(iconColor);
    }

    /**
     * Prefers the color of the field's own screen, then the bar color of the BaseScreen, then the
     * default bar color resource.
     */
    private int getBorderColor() {
        if (field != null && field.screen != null) {
            return ColorHelper.getNamedColor(activity, field.screen.barColor);
        }

        return baseScreen != null ? baseScreen.barColor : getResources().getColor(ColorRes.colorDefaultBar);
    }

    /**
     * In touch mode the highlight comes from the spinner's onOpened instead, so focus alone
     * highlights only during key or d-pad navigation.
     */
    private void onDropdownFocusChange(View v, boolean hasFocus) {
        SdkUtils.hideKeyboard(activity);

        if (!hasFocus) {
            setHighlighted(false);
        } else if (!v.isInTouchMode()) {
            setHighlighted(true);
        }
    }

    /**
     * Hidden until setLeftIconImage provides an image.
     */
    private void setLeftIcon(LinearLayout fieldContainer) {
        leftIcon = new ImageView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        leftIcon.setVisibility(GONE);
        leftIcon.setLayoutParams(layoutParams);
        leftIcon.setColorFilter(Color.BLACK);

        fieldContainer.addView(leftIcon);
        setLabelFor(leftIcon.getId());

        leftIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public String getTimeZone() {
        if (baseScreen.getTimeZone() != null && !baseScreen.getTimeZone().isEmpty()) {
            return baseScreen.getTimeZone();
        } else {
            return null;
        }
    }

    /**
     * Runs after any wheel moves. Picking ASAP blanks the other wheels; otherwise the earliest
     * allowed time for the chosen day becomes a floor that the wheels are pushed up to, and a pick
     * past maxHour moves to tomorrow at minHour. For example with ASAP, Today and a computed time
     * of 14:20: hour floor "2", minute floor ceil(20/15) + 1 = 3 ("30"), meridiem PM, so the
     * result is "Today, 2:30 PM".
     */
    private void updatePickers() {
        if (nextAvailable && dayPicker.getValue() == 0) {
            if (hourPicker.getValue() != 0)
                hourPicker.setPosition(0);
            if (minutePicker.getValue() != 0)
                minutePicker.setPosition(0);
            if (meridiemPicker.getValue() != 0)
                meridiemPicker.setPosition(0);
        } else {
            int hour;
            int minute;
            int dayDec;

            if ((nextAvailable && dayPicker.getValue() == 1) ||
                    (!nextAvailable && dayPicker.getValue() == 0)) { // selected day is today
                DateTime now = new DateTime(System.currentTimeMillis());
                DateTime dateTime = toLocalTime(now);

                int[] time = nextValidTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
                hour = time[0];
                minute = time[1];

                // If the shifted time falls on another weekday than now, today's slots are gone
                // and the day wheel is pushed to Tomorrow.
                if (dateTime.getDayOfWeek() != now.getDayOfWeek()) {
                    dayDec = indexOfString("Tomorrow", dayValues);
                } else {
                    dayDec = 0;
                }
            } else if ((nextAvailable && dayPicker.getValue() == 2) ||
                    (!nextAvailable && dayPicker.getValue() == 1)) { // selected day is tomorrow
                hour = minHour;
                minute = getDefaultMinuteIndex();
                dayDec = 0;
            } else {
                dayDec = 0;
                minute = 0;
                hour = 0;
            }

            String meridiem = meridiemFor(hour);

            int pickerHour = toPickerHour(hour);
            int hourPos = indexOfNumber(pickerHour, hourValues);

            int minutesDec = (int) Math.ceil(minute / 15.0f);
            int meridiemIndexSelected = meridiemIndexFor(meridiem);

            String maxMeridiem = meridiemFor(maxHour);

            int maxHourPos = indexOfNumber(toPickerHour(maxHour), hourValues);
            int maxMeridiemPos = meridiemIndexFor(maxMeridiem);

            // At or past the last minute slot the floor moves to the next full hour; for example
            // 14:50 becomes 3:00 PM. At the last hour before noon it switches to PM, and at the
            // last hour before midnight it switches to tomorrow at minHour.
            if (minute >= minuteThreshold) {
                hourPos++;

                if (hourPos == hourValues.length) hourPos = indexOfNumber(1, hourValues);

                if (pickerHour == hourCount - 1) { // last hour before noon/midnight
                    if (meridiem.equals("AM")) {
                        hour = hourCount;
                        meridiem = "PM";
                    } else {
                        dayPicker.setPosition(indexOfString("Tomorrow", dayValues));
                        hour = minHour;

                        if (hour > 0) {
                            meridiem = "AM";
                        } else {
                            meridiem = "AM";
                            hour = 0;
                        }
                    }

                    pickerHour = toPickerHour(hour);
                    minute = getDefaultMinuteIndex();
                    hourPos = indexOfNumber(pickerHour, hourValues);
                    minutesDec = (int) Math.ceil(minute / 15.0f);
                    meridiemIndexSelected = meridiemIndexFor(meridiem);
                } else { // otherwise start at the full hour
                    minutesDec = 0;
                }
            }

            if (meridiemPicker.getValue() == getNextAvailableIndex() + 1 && meridiemIndexSelected == 0) {
                hourPos = getNextAvailableIndex();
                minutesDec = 0;
            }

            // Hour 12 sits last on the wheel although it starts its half of the day, so position
            // comparisons do not apply to it; these checks decide separately whether the minute
            // floor still holds.
            if (pickerHour == hourCount) {
                if (hourPicker.getValue() != 0 || minutePicker.getValue() != 0 || meridiemPicker.getValue() != 0 || !nextAvailable) {
                    if (hour == 0) {
                        if (meridiemPicker.getValue() != indexOfString("PM", meridiemValues))
                            hourPos = getNextAvailableIndex();
                    } else if (hour == hourCount && meridiemPicker.getValue() != indexOfString("AM", meridiemValues)) {
                        hourPos = getNextAvailableIndex();
                    }
                }

                if (hourPicker.getValue() != indexOfNumber(12, hourValues)
                        && (hourPicker.getValue() != 0 || minutePicker.getValue() != 0 || meridiemPicker.getValue() != 0 || !nextAvailable)
                        && (!meridiem.equals("PM") || meridiemPicker.getValue() != indexOfString("AM", meridiemValues))) {
                    minutesDec = 0;
                }
            } else if (hourPicker.getValue() > hourPos) {
                minutesDec = 0;
            }

            int minuteDec = minutesDec + getNextAvailableIndex();
            int meridiemPos = meridiemIndexSelected;

            /** past the last available hour today: move to the first hour tomorrow */
            if (maxMeridiemPos == meridiemPos && pickerHour != hourCount && ((hourPos == maxHourPos && minute != 0) || maxHourPos < hourPos)) {
                String minMeridiem = meridiemFor(minHour);
                int minHourValue = minHour;
                dayPicker.setPosition(indexOfString("Tomorrow", dayValues));

                int minHourPos = indexOfNumber(minHourValue, hourValues);
                int minMeridiemIndex = meridiemIndexFor(minMeridiem);
                int min15Dec = getNextAvailableIndex() + 0;
                int minMeridiemPos = minMeridiemIndex;

                hourPicker.setPosition(minHourPos);
                minutePicker.setPosition(min15Dec);
                meridiemPicker.setPosition(minMeridiemPos);

                updateDisplayText();

                return;
            }

            // A pick earlier than the floor hour is raised to it, and the minute starts again at
            // the first real slot.
            if (hourPicker.getValue() < hourPos) {
                hourPicker.setPosition(hourPos);
                minutePicker.setPosition(getNextAvailableIndex());
            } else if (hourPicker.getValue() == hourValues.length - 1) {
                if (meridiem.equals("AM")) {
                    if ((hour != 0 || minute >= minuteThreshold) && meridiemPicker.getValue() == indexOfString("AM", meridiemValues))
                        meridiemPicker.setPosition(indexOfString("PM", meridiemValues));
                } else if (meridiem.equals("PM") && (hour != 12 || minute >= minuteThreshold)) {
                    hourPicker.setPosition(maxHourPos);
                    minutePicker.setPosition(getNextAvailableIndex());
                }
            } else if (hourPicker.getValue() >= maxHourPos && meridiemPicker.getValue() == maxMeridiemPos) {
                hourPicker.setPosition(maxHourPos);
                minutePicker.setPosition(getDefaultMinuteIndex());
            }

            // Wheel positions run in the same order as their values, so comparing positions is
            // enough to enforce each floor.
            if (minutePicker.getValue() < minuteDec)
                minutePicker.setPosition(minuteDec);

            if (meridiemPicker.getValue() < meridiemPos)
                meridiemPicker.setPosition(meridiemPos);

            if (dayPicker.getValue() < dayDec) dayPicker.setPosition(dayDec);
        }

        updateDisplayText();
    }

    /**
     * Takes effect the next time the earliest slot is computed.
     */
    public void setTimeInterval(float timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * An unknown zone id is ignored and the device zone is kept; the result is shifted forward by
     * timeInterval seconds, by default one hour.
     */
    private DateTime toLocalTime(DateTime dateTime) {
        String tz = baseScreen.getTimeZone();

        if (tz != null) {
            DateTimeZone dateTimeZone = null;

            try {
                dateTimeZone = DateTimeZone.forID(tz);
            } catch (Exception ex) {
            }

            if (dateTimeZone != null)
                dateTime = dateTime.withZone(dateTimeZone);
        }

        return dateTime.plusSeconds((int) timeInterval);
    }

    private void initPickerArrays() {
        initDayArrays();
        initTimeArrays();
    }

    /**
     * The fixed keys "ASAP", "Today" and "Tomorrow" are looked up by indexOfString and written
     * into currentText; only the labels are localized.
     */
    private void initDayArrays() {
        if (nextAvailable) {
            dayValues = new String[]{"ASAP", "Today", "Tomorrow"};
            dayLabels = new String[]{SdkCore.sessionListener.getLocalizedString("ASAP"), SdkCore.sessionListener.getLocalizedString("Today"),
                    SdkCore.sessionListener.getLocalizedString("Tomorrow")};
        } else {
            dayValues = new String[]{"Today", "Tomorrow"};
            dayLabels = new String[]{SdkCore.sessionListener.getLocalizedString("Today"), SdkCore.sessionListener.getLocalizedString("Tomorrow")};
        }
    }

    /**
     * Position 0 of every wheel is a blank meaning "not set", so hour values 1 to 12 (or 1 to 23)
     * sit at the position equal to their value. The 24-hour wheel ends with "00" at position 24
     * and uses 20-minute slots.
     */
    private void initTimeArrays() {
        if (use24Hours) {
            hourValues = new String[]{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
                    "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "00"};
            minuteValues = new String[]{" ", "00", "20", "40"};
            meridiemValues = new String[]{" "};
            meridiemLabels = new String[]{" "};

            hourCount = 24;
            minuteThreshold = 40;
        } else {
            hourValues = new String[]{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
            minuteValues = new String[]{" ", "00", "15", "30", "45"};
            meridiemValues = new String[]{" ", "AM", "PM"};
            meridiemLabels = new String[]{" ", SdkCore.sessionListener.getLocalizedString("AM"), SdkCore.sessionListener.getLocalizedString("PM")};

            hourCount = 12;
            minuteThreshold = 45;
        }
    }

    /**
     * Returns a blank in 24-hour mode, matching the only entry of the meridiem wheel.
     */
    private String meridiemFor(int hour) {
        if (use24Hours) {
            return " ";
        }

        return (hour >= 12 ? "PM" : "AM");
    }

    /**
     * Offset that the ASAP entry adds to day positions and to several minute floors.
     */
    private int getNextAvailableIndex() {
        return nextAvailable ? 1 : 0;
    }

    /**
     * Position of "00", which is 1 in both minute arrays.
     */
    private int getDefaultMinuteIndex() {
        return indexOfString("00", minuteValues);
    }

    /**
     * Returns the first position whose parsed value equals the number, or -1; for example 20 is
     * not found among the 12-hour values.
     */
    private int indexOfNumber(int value, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (SdkUtils.parseIntOrDefault(values[i]) == value)
                return i;
        }

        return -1;
    }

    private int indexOfString(String value, String[] values) {
        for (int i = 0; i < values.length; ++i) {
            String text = values[i];
            if (text != null && text.equals(value)) return i;
        }

        return -1;
    }

    /**
     * Matches meridiemValues: 1 for AM and 2 for PM, or 0 when the wheel holds only the blank.
     */
    private int meridiemIndexFor(String meridiem) {
        if (use24Hours) return 0;
        return meridiem.equals("AM") ? 1 : 2;
    }

    /**
     * Times before minHour are raised to minHour, with the "00" slot position as the minute.
     */
    private int[] nextValidTime(int hour, int minute) {
        if (hour < this.minHour) {
            minute = getDefaultMinuteIndex();
            hour = minHour;
        }

        return new int[]{hour, minute};
    }

    /**
     * Reads live wheel positions while a dialog exists and the saved indexes otherwise; -1 or an
     * out-of-range position falls back to the first entry. currentText receives keys such as
     * "Tomorrow, 7:00 AM", while dateDisplay shows the localized day and meridiem.
     */
    private void updateDisplayText() {
        if (dayPicker != null) dayIndex = dayPicker.getValue();

        String day;

        if (dayIndex == -1)
            day = dayValues[0];
        else {
            try {
                day = dayValues[dayIndex];
            } catch (ArrayIndexOutOfBoundsException e) {
                day = dayValues[0];
            }
        }

        if (hourPicker != null) hourIndex = hourPicker.getValue();

        String hour;

        if (hourIndex == -1)
            hour = hourValues[0];
        else {
            try {
                hour = hourValues[hourIndex];
            } catch (ArrayIndexOutOfBoundsException e) {
                hour = hourValues[0];
            }
        }

        if (minutePicker != null) minuteIndex = minutePicker.getValue();

        String minutes;

        if (minuteIndex == -1)
            minutes = minuteValues[0];
        else {
            try {
                minutes = minuteValues[minuteIndex];
            } catch (ArrayIndexOutOfBoundsException e) {
                minutes = minuteValues[0];
            }
        }

        if (meridiemPicker != null) meridiemIndex = meridiemPicker.getValue();

        String meridiem;

        if (meridiemIndex == -1)
            meridiem = meridiemValues[0];
        else {
            try {
                meridiem = meridiemValues[meridiemIndex];
            } catch (ArrayIndexOutOfBoundsException e) {
                meridiem = meridiemValues[0];
            }
        }

        if (nextAvailable && day.equals(dayValues[0])) {
            setText("As soon as possible");
            dateDisplay.setText(SdkCore.sessionListener.getLocalizedString("As soon as possible"));
        } else {
            setText(day + ", " + hour + ":" + minutes + " " + meridiem);
            dateDisplay.setText(SdkCore.sessionListener.getLocalizedString(day) + ", " + hour + ":" + minutes + " " + SdkCore.sessionListener.getLocalizedString(meridiem));
        }
    }

    private int toPickerHour(int hour) {
        if (use24Hours) {
            return hour;
        }
        return toTwelveHour(hour);
    }

    /**
     * Maps 0 to 12, 13 to 1 and 12 to 12.
     */
    private int toTwelveHour(int hour) {
        hour = hour % 12;
        return hour != 0 ? hour : 12;
    }

    /**
     * The wheels are rebuilt on every opening and placed at the saved positions; every wheel
     * change calls updatePickers, which clamps the choice and refreshes the text.
     */
    private void showPickerDialog() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(LayoutIds.pickerDialog);

        dialog.setOnShowListener(dialogInterface -> showDialog(dialog, dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDialogDismissed(dialogInterface));

        dialog.show();

        dialogDoneButton = (TextView) dialog.findViewById(AssetRes.pickerDoneButton);
        dialogDoneButton.setOnClickListener(view -> dismissDialog(dialog, view));

        dialogTitleView = (TextView) dialog.findViewById(AssetRes.pickerTitle);
        dialogTitleView.setText(instructionText);

        dayPicker = (ObservableNumberPicker) dialog.findViewById(AssetRes.dayPicker);
        SdkUtils.setDividerColor(dayPicker, 0xFFE5E5E5);
        dayPicker.setMinValue(0);
        dayPicker.setDisplayedValues(dayLabels);
        dayPicker.setMaxValue(dayValues.length - 1);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setOnNumberPickerActionListener(() -> updatePickers());

        if (this.dayIndex != -1)
            dayPicker.setPosition(this.dayIndex);

        hourPicker = (ObservableNumberPicker) dialog.findViewById(AssetRes.hourPicker);
        SdkUtils.setDividerColor(hourPicker, 0xFFE5E5E5);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(hourValues.length - 1);
        hourPicker.setDisplayedValues(hourValues);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setOnNumberPickerActionListener(() -> updatePickers());

        if (this.hourIndex != -1) {
            hourPicker.setPosition(this.hourIndex);
        }

        minutePicker = (ObservableNumberPicker) dialog.findViewById(AssetRes.minutePicker);
        SdkUtils.setDividerColor(minutePicker, 0xFFE5E5E5);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteValues.length - 1);
        minutePicker.setDisplayedValues(minuteValues);
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setOnNumberPickerActionListener(() -> updatePickers());

        if (this.minuteIndex != -1) {
            minutePicker.setPosition(this.minuteIndex);
        }

        meridiemPicker = (ObservableNumberPicker) dialog.findViewById(AssetRes.meridiemPicker);
        SdkUtils.setDividerColor(meridiemPicker, 0xFFE5E5E5);
        meridiemPicker.setMinValue(0);
        meridiemPicker.setMaxValue(meridiemValues.length - 1);
        meridiemPicker.setDisplayedValues(meridiemLabels);
        meridiemPicker.setWrapSelectorWheel(false);
        meridiemPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        meridiemPicker.setOnNumberPickerActionListener(() -> updatePickers());

        if (this.meridiemIndex != -1) {
            meridiemPicker.setPosition(this.meridiemIndex);
        }
    }

    /**
     * Three cases. A stored date is parsed as UTC and converted to the screen zone to set the
     * wheel positions, while "As soon as possible" keeps them. With no date, ASAP fields show
     * ASAP. Otherwise the earliest slot from now is computed and stored as the default positions.
     */
    public void restoreDateSelection() {
        if (this.dateValue != null && !this.dateValue.isEmpty()) {
            // build the picker positions from the stored date, local time based
            if (!dateValue.equals("As soon as possible")) {
                try {
                    DateTime utcDate = SdkUtils.parseUtcDate(dateValue);
                    String tz = baseScreen.getTimeZone();
                    DateTimeZone dateTimeZone;

                    try {
                        dateTimeZone = DateTimeZone.forID(tz);
                    } catch (Exception e) {
                        dateTimeZone = DateTimeZone.getDefault();
                    }

                    DateTime dateTime = utcDate.withZone(dateTimeZone);
                    DateTime now = new DateTime(System.currentTimeMillis());

                    // The day index is the calendar-day difference plus the ASAP offset: tomorrow
                    // with nextAvailable gives 1 + 1 = 2.
                    int day = Days.daysBetween(now.toLocalDate(), dateTime.toLocalDate()).getDays() + getNextAvailableIndex();
                    int defaultMinute = indexOfString("00", minuteValues);
                    int minute = dateTime.getMinuteOfHour() != 0 ? indexOfNumber(dateTime.getMinuteOfHour(), minuteValues) : defaultMinute;
                    int hour = dateTime.getHourOfDay();

                    String meridiem = meridiemFor(hour);
                    int hourIndex = indexOfNumber(toPickerHour(hour), hourValues);
                    int meridiemIndex = indexOfString(meridiem, meridiemValues);

                    this.dayIndex = day;
                    this.hourIndex = hourIndex;
                    this.minuteIndex = minute;
                    this.meridiemIndex = meridiemIndex;
                } catch (Exception e) {
                }
            }

            updateDisplayText();
        } else if (nextAvailable) {
            updateDisplayText();
        } else {
            // Computes the default like updatePickers does, but stores positions instead of moving
            // wheels, since no dialog exists yet.
            DateTime dateTime = toLocalTime(new DateTime(System.currentTimeMillis()));

            int[] time = nextValidTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
            int minuteDec = 0;
            int hour = time[0];
            int rolledMeridiemIndex = 1;
            int minute = time[1];

            String meridiem = meridiemFor(hour);
            int pickerHour = toPickerHour(hour);
            int hourPos = indexOfNumber(pickerHour, hourValues);

            int minutesDec = (int) Math.ceil(minute / 15.0f);
            int meridiemIndexSelected = meridiemIndexFor(meridiem);

            String maxMeridiem = meridiemFor(maxHour);
            int maxHourPos = indexOfNumber(toPickerHour(maxHour), hourValues);

            /** past the last available hour today: move to the first hour tomorrow */
            if (meridiemIndexFor(maxMeridiem) == meridiemIndexSelected && pickerHour != hourCount && ((hourPos == maxHourPos && minute != 0) || maxHourPos < hourPos)) {
                String minMeridiem = meridiemFor(minHour);
                int minPickerHour = toPickerHour(minHour);
                this.dayIndex = indexOfString("Tomorrow", dayValues);
                hourPos = indexOfNumber(minPickerHour, hourValues);
                meridiemIndexSelected = meridiemIndexFor(minMeridiem);
                minute = getDefaultMinuteIndex();
                minutesDec = 0;
            }

            if (minute >= minuteThreshold) {
                hourPos++;

                if (hourPos == hourValues.length) hourPos = indexOfNumber(1, hourValues);

                if (pickerHour == hourCount - 1) { // last hour before noon/midnight
                    if (!meridiem.equals("AM")) {
                        this.dayIndex = indexOfString("Tomorrow", dayValues);
                        rolledMeridiemIndex = 0;
                    }

                    getDefaultMinuteIndex();

                    meridiemIndexSelected = rolledMeridiemIndex;
                }
            } else {
                minuteDec = minutesDec;
            }

            this.hourIndex = hourPos;
            this.minuteIndex = minuteDec;
            this.meridiemIndex = meridiemIndexSelected;

            updateDisplayText();
        }
    }

    /**
     * Shared by the row, the arrow slot and the date display; non-date fields assume a dropdown
     * exists.
     */
    private View.OnClickListener pickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TdLog.logDebug(this, "Field clicked " + field.name);
            if (field.params.contains("TDFieldOptionDatePicker")) {
                showPickerDialog();
            } else {
                dropdownView.performClick();
            }
        }
    };

    /**
     * Keeps the styled spans in the input, while currentText receives only the plain string; the
     * watcher is detached so the spans are not reformatted.
     */
    public void setDecoratedText(SpannableStringBuilder text) {
        if (editText == null) return;

        setTextValue(text.toString());
        editText.removeTextChangedListener(textWatcher);
        editText.setText(text);
        editText.addTextChangedListener(textWatcher);
    }

    /**
     * Updates currentText and the spinner or autocomplete when the text is one of the labels, then
     * rewrites the input as plain text and hides the clear button.
     */
    public void setTextValue(String text) {
        setText(text);
        if (dropdownView != null && optionLabels.contains(text)) {
            dropdownView.setSelection(optionLabels.indexOf(text));
        }

        if (autocompleteView != null && optionLabels.contains(text)) {
            autocompleteView.setText(text);
        }

        if (editText != null) {
            editText.removeTextChangedListener(textWatcher);
            editText.setText(currentText);
            editText.addTextChangedListener(textWatcher);
            closeButton.setVisibility(GONE);
        }
    }

    /**
     * A null list becomes an empty one.
     */
    public void setAutocompleteFieldData(ArrayList<String> data) {
        this.optionLabels = data == null ? new ArrayList<String>() : data;
    }

    /**
     * Fired on every setText call, including ones made by code.
     */
    public interface ItemChangedListener {
        void onItemChanged();
    }

    /**
     * The initial text is placed before the watcher is attached, so it is not sent through the
     * formatters. A 9-digit zip is shown with a dash while currentText keeps the raw field text.
     */
    private void addTextInput(LinearLayout fieldContainer, FrameLayout iconContainer) {
        editText = new FormEditText(activity, baseScreen, this);

        /** hide the label from talkback */
        if (labelView != null) labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (field.params.contains("TDFieldOptionCalendarPicker") ||
                field.params.contains("TDFieldOptionTimePicker")) {
            // Calendar and time fields take no typed input. super.setFocusable is called directly
            // so only this container stops being focusable, not the input, which the override
            // would also change.
            editText.setInputType(InputType.TYPE_NULL);
            editText.setMovementMethod(null);
            super.setFocusable(false);
        }

        editText.setCursorVisible(false);
        editText.setSingleLine(true);

        if (field.params.contains("TDFieldOptionRoundCorners") || field.params.contains("TDFieldOptionLocked"))
            editText.setBackgroundColor(Color.WHITE);
        else
            editText.setBackgroundColor(getResources().getColor(ColorRes.colorFieldBackground));

        String text = field.text;
        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            text = text.toUpperCase();
        } else if (field.params.contains("TDFieldOptionZipCode") && text.length() == 9) {
            text = text.substring(0, 5) + "-" + text.substring(5);
        }

        editText.setText(text);
        editText.setSelection(!TextUtils.isEmpty(text) ? text.length() : 0);

        if (field.params.contains("TDFieldOptionAutoCorrectNone"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        setText(field.text); // store the field text

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        editText.setLayoutParams(layoutParams);

        int defaultLeftMargin = getResources().getDimensionPixelSize(ColorRes2.textPadding);
        int targetLeftMargin = field.params.contains("TDFieldOptionRoundCorners") ? Math.round(density * 2) : defaultLeftMargin;
        editText.setPadding(targetLeftMargin, 0, defaultLeftMargin, 0);

        // Locked inputs are disabled and get no listeners, so they never format, validate or take
        // focus styling.
        if (locked) {
            editText.setEnabled(false);
        } else {
            // attach listeners only for unlocked fields
            editText.addTextChangedListener(textWatcher);

            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    return onFieldTouch(v, me);
                }
            });

            editText.setOnDeactivatedListener(new FormEditText.DeactivatedListener() {
                @Override
                public void onDeactivated() {
                    onEditDeactivated();
                }
            });

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onEditFocusChange(v, hasFocus);
                }
            });

            /** add specific parameters according to input type */
            if (field.params.contains("TDFieldOptionDateOfBirth")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionPassword")) {
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            } else if (field.params.contains("TDFieldOptionEmail")) {
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            } else if (field.params.contains("TDFieldOptionPhoneNumber")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionZipCode")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionMonth")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionYear")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionCreditCard")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                addCardIconView();
            } else if (field.params.contains("TDFieldOptionDecimalNumber")) {
                editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionNumber")) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (field.params.contains("TDFieldOptionCapitalizeWords")) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            }
        }

        fieldContainer.addView(editText);
        // The container is hidden from accessibility so the input itself carries the field
        // description.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        editText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Unlike the text input, the placeholder is written as real text after the watcher is
     * attached, so it passes through setText into currentText.
     */
    private void addAutocompleteView(LinearLayout fieldContainer, FrameLayout iconContainer) {
        autocompleteView = new FieldAutocompleteView(activity, baseScreen, field, this);

        /** hide the label from talkback */
        if (labelView != null) labelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (field.params.contains("TDFieldOptionCalendarPicker") ||
                field.params.contains("TDFieldOptionTimePicker")) {
            autocompleteView.setHintTextColor(ColorHelper.getNamedColor(activity, "darkGray"));
        }

        autocompleteView.setCursorVisible(false);
        autocompleteView.setSingleLine(true);

        if (field.params.contains("TDFieldOptionLocked") || field.params.contains("TDFieldOptionRoundCorners"))
            autocompleteView.setBackgroundColor(Color.WHITE);
        else
            autocompleteView.setBackgroundColor(getResources().getColor(ColorRes.colorFieldBackground));

        if (field.params.contains("TDFieldOptionAutoCorrectNone"))
            autocompleteView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1.0f;
        int defaultLeftMargin = getResources().getDimensionPixelSize(ColorRes2.textPadding);

        autocompleteView.setPadding(defaultLeftMargin, 0, defaultLeftMargin, 0);
        autocompleteView.setLayoutParams(layoutParams);

        if (locked) {
            autocompleteView.setActivated(false);
        } else {
            autocompleteView.addTextChangedListener(textWatcher);

            autocompleteView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent me) {
                    // Returning false leaves normal handling of the touch to the autocomplete
                    // view; the focus style is applied when the finger is lifted.
                    if ((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        onFieldFocused();
                    }
                    return false;
                }
            });

            autocompleteView.setOnDeactivatedListener(new FieldAutocompleteView.DeactivatedListener() {
                @Override
                public void onDeactivated() {
                    resetFocusStyle();
                }
            });

            autocompleteView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        resetFocusStyle();
                    } else {
                        onFieldFocused();
                    }
                }
            });
        }

        if (field.placeholder != null && !field.placeholder.isEmpty()) {
            autocompleteView.setText(field.placeholder);
        }

        fieldContainer.addView(autocompleteView);
        setLabelFor(autocompleteView.getId());
    }

    /**
     * The icon fills the slot with an opaque background over the other icons; a touch applies
     * focus styling and returns false so the event continues.
     */
    private void addCalendarIcon() {
        hasCalendarIcon = true;

        calendarIcon = new ImageView(activity);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        calendarIcon.setLayoutParams(imageParams);
        calendarIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        calendarIcon.setVisibility(View.VISIBLE);
        if (field.params.contains("TDFieldOptionRoundCorners"))
            calendarIcon.setBackgroundColor(Color.WHITE);
        else
            calendarIcon.setBackgroundColor(getResources().getColor(ColorRes.colorFieldBackground));

        calendarIcon.setImageResource(DrawableIds.calendarIcon);
        calendarIcon.setColorFilter(ColorHelper.getNamedColor(activity, "gray"));

        calendarIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                onFieldFocused();
                return false;
            }
        });

        iconContainer.addView(calendarIcon);
        setLabelFor(calendarIcon.getId());
    }

    /**
     * Hidden until formatCardInput recognises a card prefix.
     */
    private void addCardIconView() {
        cardIcon = new ImageView(activity);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;

        cardIcon.setLayoutParams(imageParams);
        cardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cardIcon.setVisibility(View.GONE);

        if (field.params.contains("TDFieldOptionRoundCorners"))
            cardIcon.setBackgroundColor(Color.WHITE);
        else
            cardIcon.setBackgroundColor(getResources().getColor(ColorRes.colorFieldBackground));

        iconContainer.addView(cardIcon);
        setLabelFor(cardIcon.getId());
    }

    private void addTimeIcon() {
        hasTimeIcon = true;

        timeIcon = new ImageView(activity);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        timeIcon.setLayoutParams(imageParams);
        timeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        timeIcon.setVisibility(View.VISIBLE);
        if (field.params.contains("TDFieldOptionRoundCorners"))
            timeIcon.setBackgroundColor(Color.WHITE);
        else
            timeIcon.setBackgroundColor(getResources().getColor(ColorRes.colorFieldBackground));

        timeIcon.setImageResource(DrawableIds.clockIcon);
        timeIcon.setColorFilter(ColorHelper.getNamedColor(activity, "gray"));

        timeIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                onFieldFocused();
                return false;
            }
        });

        iconContainer.addView(timeIcon);
        setLabelFor(timeIcon.getId());
    }

    /**
     * Leaving the input starts async validation at once, without the 750 ms wait.
     */
    private void onEditFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            resetFocusStyle();

            if (isAsyncValidation()) {
                validateIfChanged();
            }
        } else {
            onFieldFocused();
        }
    }

    private void onEditDeactivated() {
        resetFocusStyle();

        if (isAsyncValidation()) validateIfChanged();
    }

    /**
     * The row's own touch handling runs first and its result is returned, which decides whether
     * the input also gets the event. A lift while the input already has focus re-applies the
     * focused style, since no focus change will fire.
     */
    private boolean onFieldTouch(View v, MotionEvent me) {
        if (field != null && field.params.contains("TDFieldOptionLocked")) {
            return false;
        }
        boolean actionHandled = super.onTouchEvent(me);

        if (me.getAction() == MotionEvent.ACTION_UP && editText.hasFocus()) {
            onFieldFocused();
        }

        return actionHandled;
    }

    /**
     * Replaces the listener stored on the input; needs a text input to exist.
     */
    public void setOnDeactivatedListener(FormEditText.DeactivatedListener listener) {
        editText.deactivatedListener = listener;
    }

    public void setBypassIsValid(boolean bypass) {
        bypassValid = bypass;
    }

    public boolean getBypassIsValid() {
        return bypassValid;
    }

    /**
     * Changes which corners are rounded, so both cached paths are dropped for the next draw.
     */
    public void setNeighborBelow() {
        hasNeighborBelow = true;
        normalPath = null;
        activePath = null;
    }

    public void setNeighborAbove() {
        hasNeighborAbove = true;
        normalPath = null;
        activePath = null;
    }

    public void setItemChangedListener(ItemChangedListener listener) {
        this.itemChangedListener = listener;
    }

    public void setOnAsyncValidationListener(AsyncValidationListener listener) {
        this.asyncListener = listener;
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    private View createDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(ColorRes.colorDivider));
        divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(ColorRes2.dividerHeight)));

        return divider;
    }

    /**
     * The helper text depends on the field kind: a date format for dates of birth, a digit mask
     * for domestic phones, "MM" or "YYYY", and the placeholder otherwise.
     */
    private void addTitleLabel() {
        labelView = new FormTextLabelTextView(activity);
        labelView.setText(field.title);

        int titleBottomPadding = field.params.contains("TDFieldOptionRoundCorners") ? 0 : getResources().getDimensionPixelSize(ColorRes2.titleBottomPadding);

        labelView.setPadding(0, 0, 0, titleBottomPadding);

        if (field.params.contains("TDFieldOptionDateOfBirth")) {
            if (field.params.contains("TDFieldOptionInternationalFormat")) {
                labelView.setHelperText(SdkCore.sessionListener.getLocalizedString("DD/MM/YYYY"));
            } else {
                labelView.setHelperText(SdkCore.sessionListener.getLocalizedString("MM/DD/YYYY"));
            }
        } else if (field.params.contains("TDFieldOptionPhoneNumber") && !field.params.contains("TDFieldOptionPhoneInternationalFormat")) {
            // The three spans cover the digit groups at positions 1–3, 6–8 and 10–13, leaving the
            // brackets, the space and the dash in the label's own color.
            SpannableStringBuilder str = new SpannableStringBuilder("(000) 000-0000");
            str.setSpan(new ForegroundColorSpan(fieldBackground), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(fieldBackground), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new ForegroundColorSpan(fieldBackground), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            labelView.setHelperText(str);
        } else if (field.params.contains("TDFieldOptionMonth")) {
            labelView.setHelperText("MM");
        } else if (field.params.contains("TDFieldOptionYear")) {
            labelView.setHelperText("YYYY");
        } else {
            labelView.setHelperText(field.placeholder);
        }

        labelView.setTextColor(Color.BLACK);

        addView(labelView);
        setLabelFor(labelView.getId());

        LinearLayout.LayoutParams objParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        if (field.params.contains("TDFieldOptionRoundCorners")) {
            objParams.topMargin = Math.round(12 * density);
            objParams.leftMargin = getResources().getDimensionPixelSize(ColorRes2.fieldSideMargin);
        }
        labelView.setLayoutParams(objParams);
    }

    /**
     * Also run again by refreshLayout; the dialog and wheel styles apply only after a picker
     * dialog has been opened.
     */
    private void applyFonts() {
        if (labelView != null) {
            if (field.params.contains("TDFieldOptionRoundCorners") && !SdkUtils.isLargeFontScale(getContext())) {
                FontStyle.setFont(labelView, FontStyles.roundCornersTitle());
            } else if (getParent() instanceof ResponseFieldsView) {
                ResponseFieldsView.setRegularFontLocked(labelView);
            } else {
                FontStyle.setFont(labelView, FontStyles.fieldTitle());
            }
        }

        if (characterCounter != null)
            characterCounter.applyStyle();

        if (dialogDoneButton != null)
            FontStyle.setFont(dialogDoneButton, FontStyles.pickerButton());

        if (dialogTitleView != null)
            FontStyle.setFont(dialogTitleView, FontStyles.pickerText());

        if (dayPicker != null)
            dayPicker.refreshFont();
        if (hourPicker != null)
            hourPicker.refreshFont();
        if (minutePicker != null)
            minutePicker.refreshFont();
        if (meridiemPicker != null)
            meridiemPicker.refreshFont();
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * Accessibility focus moves to the title 500 ms after showing, so the instructions are read
     * first.
     */
    private void showDialog(final Dialog dialog, DialogInterface dialogInterface) {
        getHandler().postDelayed(new Runnable() {
            public void run() {
                dialog.findViewById(AssetRes.pickerTitle).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Tells the screen about the change 500 ms after the dialog closes; self is passed because
     * this inside the Runnable would be the Runnable.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        getHandler().postDelayed(new Runnable() {
            public void run() {
                baseScreen.onViewEvent(self);
            }
        }, 500);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Called from onFieldFocused whenever the field gains focus.
     */
    public interface EditActionListener {
        void onAction();
    }
}
