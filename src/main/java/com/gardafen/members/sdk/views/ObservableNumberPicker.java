package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.ui.FontStyles;

import com.gardafen.members.sdk.data.FontStyle;

/**
 * Number picker that tells its listener when the user has picked a value (the wheel came to rest
 * on a new one), and can be moved to a position from code.
 */
public class ObservableNumberPicker extends NumberPicker {

    public interface OnNumberPickerActionListener {
        void onNumberPickerAction();
    }

    private OnNumberPickerActionListener actionListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean valueChanged;

    public ObservableNumberPicker(Context context) {
        this(context, null);
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnValueChangedListener((picker, oldVal, newVal) -> {
            valueChanged = true;
            // Taps on the arrows and key presses change the value without any scrolling.
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                notifyAction();
        });
        setOnScrollListener((view, state) -> {
            scrollState = state;
            if (state == OnScrollListener.SCROLL_STATE_IDLE && valueChanged)
                notifyAction();
        });
    }

    public void setOnNumberPickerActionListener(OnNumberPickerActionListener listener) {
        this.actionListener = listener;
    }

    /** Moves the wheel to position; the listener is not told, since the user did not pick it. */
    public void setPosition(int position) {
        setValue(Math.max(getMinValue(), Math.min(getMaxValue(), position)));
    }

    public void refreshFont() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText)
                FontStyle.setFont((EditText) child, FontStyles.pickerText());
        }
        invalidate();
    }

    private void notifyAction() {
        valueChanged = false;
        if (actionListener != null)
            actionListener.onNumberPickerAction();
    }
}
