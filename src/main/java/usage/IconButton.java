/*
 * Builds a square touch target from three stacked image layers: a translucent background, a
 * centered face half the target's width, and a centered icon at its natural size. Touches recolor
 * only the face, using the pressed color while a finger is down or moving and the resting color
 * otherwise. Lifting the finger also fires the click listener. The color setters only store or
 * apply filters, so they can be called in any order after construction.
 */
package usage;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import res.Drawables;

public final class IconButton extends FrameLayout {

    public ImageView icon;
    private ImageView button;

    private int buttonColor = 0;
    private int pressedColor = Color.LTGRAY;

    public IconButton(Context context, int iconImage) {
        super(context);

        final int buttonSize = getButtonSize(context);
        // Both sizes scale with screen density: at density 2.0 the face is 100 px and
        // getButtonSize gives 200 px.
        final int iconSize = Math.round(50f * context.getResources().getDisplayMetrics().density);
        final ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(buttonSize, buttonSize);

        setLayoutParams(iconParams);

        ImageView bg = new ImageView(context);
        bg.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        bg.setImageResource(Drawables.buttonBackground);
        bg.setAlpha(0.315f);
        addView(bg);

        button = new ImageView(context);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        button.setImageResource(Drawables.buttonFace);
        addView(button);

        icon = new ImageView(context);
        FrameLayout.LayoutParams iconButtonParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        iconButtonParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconButtonParams);
        icon.setImageResource(iconImage);
        addView(icon);
    }

    public static int getButtonSize(Context context) {
        return Math.round(100f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Any other action, including cancel, restores the resting color.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            button.setColorFilter(pressedColor);
        } else {
            button.setColorFilter(buttonColor);
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
            button.setColorFilter(buttonColor);
        }

        // Consuming every event keeps the down, move and up sequence coming to this view.
        return true;
    }

    public void setButtonColor(int color) {
        // Stored so that touches which end go back to this color rather than the initial zero.
        buttonColor = color;
        button.setColorFilter(color);
    }

    public void setIconTint(int tint) {
        icon.setColorFilter(tint);
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
    }
}
