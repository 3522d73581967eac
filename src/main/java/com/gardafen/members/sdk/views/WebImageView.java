/*
 * Shows a field-driven image either clipped to a circle through a bitmap shader or drawn with a
 * scale-and-translate matrix, with an optional initials placeholder and a loading spinner on top.
 * The field constructor parses a pixel size from the field text, derives margins and gravity from
 * option strings, and then starts the URL load. The attribute constructor reads the size from
 * layout attributes and defaults to circle shape. Loaded bitmaps pass through refreshBitmap into
 * updateShader or updateMatrix, and the inner ImageDrawView paints from these shared fields.
 * Edge-to-edge fields recompute their size after each layout.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.FontStyle;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import app.fieldfactory.FieldLayoutBuilder;
import app.image.ImageCallback;
import app.images.ImageLoadCallback;
import app.res.ColorRes2;
import app.ui.ColorHelper;
import app.ui.FieldHost;
import app.ui.FieldWidget;
import app.ui.FontStyles;
import app.ui.TdLog;

@Instrumented
public final class WebImageView
extends FrameLayout
implements FieldWidget,
FieldHost {
    protected Matrix imageMatrix = new Matrix();
    protected Bitmap bitmap;
    protected Paint bitmapPaint;
    protected TDProgressSpinner spinner;
    protected Context context;
    /**
     * The smaller of viewWidth and viewHeight in pixels, kept by updateCircleSize. It sets the
     * circle radius and the scale that crops the image.
     */
    protected float circleDiameter;
    protected int viewHeight;
    protected int viewWidth;
    public boolean centerCrop;
    /**
     * Set only by a successful URL load. updateMatrix uses it to choose between centering the
     * fitted image and offsetting the crop.
     */
    boolean imageLoaded;
    /**
     * Set once the posted layout-params update for an edge-to-edge field has run. Until then, load
     * callbacks skip the redraw for such fields.
     */
    private boolean layoutDone;
    public boolean hasBorder;
    protected OnImageLoadedListener loadedListener;
    private Paint borderPaint = new Paint(1);
    private Paint fillPaint = new Paint(1);
    private Paint textPaint = new Paint(1);
    /**
     * An empty string means no placeholder. ImageDrawView tests isEmpty on it, so it must not be
     * null.
     */
    protected String placeholderText = "";
    private ImageDrawView imageView;
    boolean circleShape;
    private Field2 field;
    private LinearLayout.LayoutParams layoutParams;
    public static String TAG_NAME = "webImage";

    /**
     * Builds the view and hands it to FieldLayoutBuilder for insertion at index. Field margins are
     * applied only when the parent is a ConstraintLayout. The method returns true in every case.
     */
    public static boolean attachTo(Context context, ViewGroup parent, Field2 field, int index) {
        WebImageView imageView = new WebImageView(context, field);
        FieldLayoutBuilder.Companion companion = FieldLayoutBuilder.Companion;
        companion.addFieldView(imageView, parent, index);
        if (parent instanceof ConstraintLayout) {
            companion.applyFieldMargins(context, field);
        }
        return true;
    }

    public WebImageView(Context _context, Field2 _field) {
        super(_context);
        this.bitmapPaint = new Paint(1);
        this.hasBorder = false;
        field = _field;
        // The field keeps a back reference to this view.
        _field.view = this;
        this.initViews(_context);
        int paddingSize = 0;
        float scale = this.getResources().getDisplayMetrics().density;
        try {
            // field.text holds a size such as "{100,50}", which at density 2 becomes a 200×100 px
            // view with a circle diameter of 100. If the text does not parse, width and height
            // stay 0.
            String[] size = _field.text.replace("{", "").replace("}", "").split(",");
            viewWidth = Math.round(Integer.parseInt(size[0]) * scale);
            viewHeight = Math.round(Integer.parseInt(size[1]) * scale);
            updateCircleSize();
        }
        catch (Exception size) {
            // empty catch block
        }
        final Field2 finalField = _field;

        if (_field.action != null) {
            this.setOnClickListener(view -> {
                    WebImageView.onFieldClicked(finalField, view);
            });
        }
        int sideMargin = this.getResources().getDimensionPixelSize(ColorRes2.imageSideMargin);
        // Edge-to-edge fields start with a height of 0 and fill the parent's width. Their real
        // height is set after layout from the parsed aspect ratio.
        if (_field.params.contains("TDFieldOptionEdgeToEdge")) {
            this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            this.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The ratio comes from the size parsed earlier. For example, a 200×100 size
                    // laid out 360 px wide becomes 360×180. The params update is posted to the
                    // handler, not applied inside the layout callback.
                    float aspectRatio = (float)WebImageView.this.viewWidth / (float)WebImageView.this.viewHeight;
                    WebImageView.this.viewWidth = v.getWidth();
                    WebImageView.this.viewHeight = Math.round((float)WebImageView.this.viewWidth / aspectRatio);
                    WebImageView.this.layoutParams.width = WebImageView.this.viewWidth;
                    WebImageView.this.layoutParams.height = WebImageView.this.viewHeight;
                    WebImageView.this.getHandler().post(new Runnable(){

                        @Override
                        public void run() {
                            WebImageView.this.setLayoutParams(WebImageView.this.layoutParams);
                            WebImageView.this.layoutDone = true;
                        }
                    });
                    WebImageView.this.refreshBitmap();
                }
            });
        } else {
            this.layoutParams = new LinearLayout.LayoutParams(this.viewWidth, this.viewHeight);
            // Only non-edge-to-edge views get the side-margin resource added to their left or
            // right padding.
            paddingSize = sideMargin;
        }
        if (_field.params.contains("TDFieldOptionLeft")) {
            this.layoutParams.leftMargin = paddingSize + Math.round(_field.padding.left * scale);
            this.layoutParams.gravity = 3;
        } else if (_field.params.contains("TDFieldOptionRight")) {
            this.layoutParams.rightMargin = paddingSize + Math.round(_field.padding.right * scale);
            this.layoutParams.gravity = 5;
        } else {
            this.layoutParams.gravity = 1;
        }
        // The top margin adds the field's extra topMargin, which is already in pixels, to its
        // scaled top padding.
        this.layoutParams.topMargin = Math.round(_field.padding.top * scale) + _field.topMargin;
        this.layoutParams.bottomMargin = Math.round(_field.padding.bottom * scale);
        this.setLayoutParams(this.layoutParams);
        if (_field.params.contains("TDFieldOptionIsCircleShape")) {
            this.circleShape = true;
        }
        // A URL load starts only for a non-empty image string. The public flag comes from the
        // field options.
        if (!_field.image.isEmpty()) {
            this.loadImageUrl(_field.image, _field.params.contains("TDFieldOptionIsPublicUrl"));
        }
        if (_field.data.get("available_now") != null) {
            // Green border when the field data marks it as available now
            this.setBorderWithWidth("green", 4);
        }
    }

    public WebImageView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        this.bitmapPaint = new Paint(1);
        this.hasBorder = false;
        this.circleShape = true;
        this.initViews(_context);
        try {
            // A failure while reading the attributes leaves the size at 0, which makes
            // updateShader return without doing anything.
            TypedArray a = _context.getTheme().obtainStyledAttributes(_attrs, new int[]{16842996, 16842997}, 0, 0);
            this.viewWidth = a.getLayoutDimension(0, 0);
            this.viewHeight = a.getLayoutDimension(1, 0);
            a.recycle();
            this.updateCircleSize();
        }
        catch (Exception _a) {
            // empty catch block
        }
    }

    /**
     * Only bitmap and vector drawables are supported. Any other drawable type throws
     * IllegalArgumentException.
     */
    private Bitmap loadResourceBitmap(int resId) {
        Bitmap bitmap;
        Drawable drawable = ContextCompat.getDrawable(this.context, resId);
        if (drawable instanceof BitmapDrawable) {
            bitmap = BitmapFactoryInstrumentation.decodeResource(this.context.getResources(), resId);
        } else if (drawable instanceof VectorDrawable) {
            bitmap = this.vectorToBitmap((VectorDrawable)drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
        return bitmap;
    }

    private Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // The bitmap takes the drawable's intrinsic size, and the vector is drawn into it at full
        // bounds.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * ImageDrawView is added first, so the spinner added after it sits on top. The spinner is
     * centered at a fixed resource size and starts hidden.
     */
    private void initViews(Context context) {
        this.context = context;
        this.imageView = new ImageDrawView(context);
        this.addView(this.imageView);
        this.spinner = new TDProgressSpinner(context);
        this.spinner.setAlpha(0.5f);
        int size = this.getResources().getDimensionPixelSize(ColorRes2.spinnerSize);
        LayoutParams spinnerLayoutParams = new LayoutParams(size, size);
        spinnerLayoutParams.gravity = 17;
        this.addView(this.spinner, spinnerLayoutParams);
        this.spinner.setVisibility(View.GONE);
    }

    private static void onFieldClicked(Field2 finalField, View view) {
        if (finalField.clickActionListener != null) {
            finalField.clickActionListener.onAction(finalField);
        }
    }

    private void updateCircleSize() {
        // Keeps the smaller dimension: a 200×100 view gets a diameter of 100.
        this.circleDiameter = this.viewWidth;
        if (this.circleDiameter > (float)this.viewHeight) {
            this.circleDiameter = this.viewHeight;
        }
    }

    /**
     * Only prepares paints and text. The placeholder takes priority over the bitmap when drawn,
     * and this method does not invalidate.
     */
    public void setPlaceholder(String _text, int bgColor) {
        this.textPaint.setColor(ColorHelper.getNamedColor(this.context, "white"));
        FontStyle.setFont(this.textPaint, FontStyles.initialsFont());
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.placeholderText = _text;
        this.fillPaint.setColor(bgColor);
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void showLoading() {
        this.spinner.setColorScheme(this.field);
        this.spinner.setVisibility(View.VISIBLE);
        this.announceForAccessibility("Loading.");
    }

    @Override
    public void hideLoading() {
        this.spinner.setVisibility(View.GONE);
    }

    @Override
    public void clearValue() {
    }

    @Override
    public Field2 getField() {
        return this.field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * Does nothing until a bitmap exists. Circle shape rebuilds the shader, which itself calls
     * updateMatrix. Other shapes update only the matrix before redrawing.
     */
    public void refreshBitmap() {
        if (this.bitmap == null) {
            return;
        }
        if (this.circleShape) {
            this.updateShader();
        } else {
            this.updateMatrix();
        }
        this.imageView.invalidate();
    }

    @Override
    public void refreshLayout() {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object fieldValue) {
    }

    /**
     * The spinner is shown first and hidden on the failure paths and after a non-null bitmap
     * arrives. A load only starts when the context is a MainActivity and the URL is non-empty;
     * otherwise _callback is told about the failure straight away.
     */
    public void loadImage(String _url, final ImageCallback _callback, final boolean isPublic) {
        TdLog.logInfo(this, " loading image for url: " + _url + " isPublic:" + isPublic);
        this.spinner.setVisibility(View.VISIBLE);
        if (_url != null && !_url.isEmpty()) {
            if (this.context instanceof MainActivity) {
                ((MainActivity)this.context).loadImage(_url, null, new ImageLoadCallback() {

                    @Override
                    public void onBitmapLoaded(Bitmap _bitmap) {
                        if (_bitmap == null) {
                            return;
                        }
                        WebImageView.this.bitmap = _bitmap;
                        WebImageView.this.imageLoaded = true;
                        // Edge-to-edge fields redraw here only after layoutDone. Before that, the
                        // layout-change listener calls refreshBitmap itself.
                        if (WebImageView.this.field == null || !WebImageView.this.field.params.contains("TDFieldOptionEdgeToEdge")) {
                            WebImageView.this.refreshBitmap();
                        } else if (WebImageView.this.layoutDone) {
                            WebImageView.this.refreshBitmap();
                        }
                        if (WebImageView.this.loadedListener != null) {
                            WebImageView.this.loadedListener.onImageLoaded();
                        }
                        WebImageView.this.spinner.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure() {
                        if (_callback != null) {
                            _callback.onLoadFailed();
                        }
                        WebImageView.this.spinner.setVisibility(View.GONE);
                    }
                }, isPublic);
            } else {
                if (_callback != null) {
                    _callback.onLoadFailed();
                }
                this.spinner.setVisibility(View.GONE);
            }
        } else {
            if (_callback != null) {
                _callback.onLoadFailed();
            }
            this.spinner.setVisibility(View.GONE);
        }
    }

    public void setBorder(String colorName) {
        this.setBorderWithWidth(colorName, 1);
    }

    /**
     * Only stores the bitmap. Callers must call refreshBitmap to rebuild the shader or matrix and
     * redraw.
     */
    public void setImage(Bitmap img) {
        this.bitmap = img;
    }

    public void setOnImageLoadedListener(OnImageLoadedListener _listener) {
        this.loadedListener = _listener;
    }

    public void loadImageUrl(String url, boolean isPublic) {
        this.loadImage(url, null, isPublic);
    }

    public void setImageResource(int resId) {
        this.setImage(this.loadResourceBitmap(resId));
        this.refreshBitmap();
    }

    /**
     * Turns the border on and sets it as a stroke. applyDimension converts widthDp into pixels for
     * the stroke width using the display metrics.
     */
    public void setBorderWithWidth(String colorName, int widthDp) {
        this.hasBorder = true;
        this.borderPaint.setColor(ColorHelper.getNamedColor(this.context, colorName));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        float widthPx = TypedValue.applyDimension(1, widthDp, this.context.getResources().getDisplayMetrics());
        this.borderPaint.setStrokeWidth(widthPx);
    }

    protected void updateShader() {
        // Returns without a shader while the size is unknown or no bitmap is set, so a circle view
        // draws nothing in that state.
        if (this.circleDiameter == 0.0f || this.viewWidth == 0 || this.viewHeight == 0 || this.bitmap == null) {
            return;
        }
        this.updateMatrix();
        Bitmap bitmapCopy = Bitmap.createBitmap(this.bitmap);
        BitmapShader shader = new BitmapShader(bitmapCopy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // The shader reuses the matrix that updateMatrix just computed, so the circle shows the
        // image scaled and shifted the same way.
        shader.setLocalMatrix(this.imageMatrix);
        this.bitmapPaint.setShader(shader);
    }

    protected void updateMatrix() {
        float dx;
        float scale;
        float dy;
        // set when the scaled image had to be shrunk to fit the view's width / height
        boolean fittedToWidth = false;
        boolean fittedToHeight = false;
        // centerCrop draws the bitmap unscaled and centers it on a square the size of
        // circleDiameter.
        if (this.centerCrop) {
            scale = 1.0f;
            dx = (this.circleDiameter - (float)this.bitmap.getWidth()) / 2.0f;
            dy = (this.circleDiameter - (float)this.bitmap.getHeight()) / 2.0f;
        } else if (this.field != null && this.field.params.contains("TDFieldOptionEdgeToEdge")) {
            // Edge-to-edge fits the width exactly and centers vertically. A 720×480 bitmap in a
            // 360-wide view gets a scale of 0.5, dx 0, and dy equal to (viewHeight − 240) / 2.
            scale = (float)this.viewWidth / (float)this.bitmap.getWidth();
            dx = ((float)this.viewWidth - (float)this.bitmap.getWidth() * scale) / 2.0f;
            dy = ((float)this.viewHeight - (float)this.bitmap.getHeight() * scale) / 2.0f;
        } else {
            float cropOffsetX;
            // The scale makes the short side equal the diameter, then shrinks the image if the
            // long side would overflow the view. A 100×200 bitmap with diameter 100 and height 100
            // starts at scale 1, is refitted to 0.5, and gets dy = −25.
            if (this.bitmap.getHeight() > this.bitmap.getWidth()) {
                scale = this.circleDiameter / (float)this.bitmap.getWidth();
                if ((float)this.bitmap.getHeight() * scale > (float)this.viewHeight) {
                    fittedToHeight = true;
                    scale = (float)this.viewHeight / (float)this.bitmap.getHeight();
                }
                dy = -((float)(this.bitmap.getHeight() - this.bitmap.getWidth()) / 2.0f) * scale;
                cropOffsetX = 0.0f;
            } else {
                scale = this.circleDiameter / (float)this.bitmap.getHeight();
                if ((float)this.bitmap.getWidth() * scale > (float)this.viewWidth) {
                    fittedToWidth = true;
                    scale = (float)this.viewWidth / (float)this.bitmap.getWidth();
                }
                // A landscape 200×100 bitmap with diameter 100 in a 100-wide view is refitted to
                // scale 0.5, giving cropOffsetX = −25.
                cropOffsetX = -((float)(this.bitmap.getWidth() - this.bitmap.getHeight()) / 2.0f) * scale;
                dy = 0.0f;
            }
            // Once loaded from a URL, the fitted image is centered on the axis it was not fitted
            // to. In the landscape example with a height of 100, dy becomes 25. Before a load, the
            // crop offset shifts the image instead.
            if (this.imageLoaded) {
                dx = 0.0f;
                if (fittedToWidth) {
                    dy = ((float)this.viewHeight - (float)this.bitmap.getHeight() * scale) / 2.0f;
                } else {
                    if (fittedToHeight) {
                        dx = ((float)this.viewWidth - (float)this.bitmap.getWidth() * scale) / 2.0f;
                    }
                    dy = 0.0f;
                }
            } else {
                dx = cropOffsetX;
            }
        }
        this.imageMatrix.setScale(scale, scale);
        this.imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Sets only the stored size and the diameter derived from it. It neither relayouts nor
     * rebuilds the shader.
     */
    public void setSize(int newHeight, int newWidth) {
        this.viewHeight = newHeight;
        this.viewWidth = newWidth;
        this.updateCircleSize();
    }

    public interface OnImageLoadedListener {
        void onImageLoaded();
    }

    private class ImageDrawView
    extends View {
        public ImageDrawView(Context _context) {
            super(_context);
        }

        @Override
        protected void onDraw(Canvas _canvas) {
            super.onDraw(_canvas);
            // With neither a bitmap nor placeholder text there is nothing to draw.
            if (WebImageView.this.bitmap == null && WebImageView.this.placeholderText.isEmpty()) {
                return;
            }
            // The placeholder radius is one pixel inside half the diameter.
            float radius = WebImageView.this.circleDiameter / 2.0f - 1.0f;
            int textX = _canvas.getWidth() / 2;
            // Subtracting half of descent + ascent moves the baseline so the glyphs sit centered
            // vertically.
            int textY = (int)((float)(_canvas.getHeight() / 2) - (WebImageView.this.textPaint.descent() + WebImageView.this.textPaint.ascent()) / 2.0f);
            if (!WebImageView.this.placeholderText.isEmpty()) {
                _canvas.drawCircle((float)WebImageView.this.viewWidth / 2.0f, (float)WebImageView.this.viewHeight / 2.0f, radius, WebImageView.this.fillPaint);
                _canvas.drawCircle((float)WebImageView.this.viewWidth / 2.0f, (float)WebImageView.this.viewHeight / 2.0f, radius, WebImageView.this.borderPaint);
                _canvas.drawText(WebImageView.this.placeholderText, (float)textX, (float)textY, WebImageView.this.textPaint);
            } else if (WebImageView.this.circleShape) {
                _canvas.drawCircle((float)WebImageView.this.viewWidth / 2.0f, (float)WebImageView.this.viewHeight / 2.0f, WebImageView.this.circleDiameter / 2.0f, WebImageView.this.bitmapPaint);
                if (WebImageView.this.hasBorder) {
                    // The border radius is reduced by half the stroke width so the whole stroke
                    // stays inside the image circle.
                    _canvas.drawCircle((float)WebImageView.this.viewWidth / 2.0f, (float)WebImageView.this.viewHeight / 2.0f, WebImageView.this.circleDiameter / 2.0f - WebImageView.this.borderPaint.getStrokeWidth() / 2.0f, WebImageView.this.borderPaint);
                }
            } else {
                // Non-circle views draw the bitmap with the matrix from updateMatrix.
                _canvas.drawBitmap(WebImageView.this.bitmap, WebImageView.this.imageMatrix, WebImageView.this.bitmapPaint);
            }
        }
    }

}
