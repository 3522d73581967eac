/*
 * Abstract vertical layout that shows a field's pages in a PageCarousel, with a row of page dots
 * below it. The constructor registers itself as the field's view and sets its margins from the
 * field's padding, scaled by screen density, plus its top margin. A subclass must then call
 * setUpCarousel with its page count before any of the three listener setters, because those
 * setters forward to the carousel that the call creates. The carousel gets its pages from the
 * subclass through getPageViews. As a field it holds no value: getFieldValue returns null, and
 * setFieldValue and clearValue do nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.res.ColorRes2;
import app.ui.ColorHelper;
import app.ui.FieldWidget;

import com.gardafen.members.sdk.data.Field2;

import java.util.ArrayList;

public abstract class CarouselFieldView extends LinearLayout implements FieldWidget {
    /**
     * Holds one page's title, author and text color; the fields are package-private, so views in
     * this package read them directly.
     */
    public static class CarouselItem {
        CharSequence title;
        CharSequence author;
        int textColor;

        CarouselItem(CharSequence title, CharSequence author, int textColor) {
            // A null title or author becomes an empty string.
            this.title = (title != null) ? title : "";
            this.author = (author != null) ? author : "";
            this.textColor = textColor;
        }
    }

    public interface OnScrollListener {
        void onScroll();
    }


    public interface OnPageSwitchedListener {
        void onPageSwitched(int item);
    }


    public interface OnPositionChangedListener {
        void onPositionChanged(float positionOffset);

        void onPositionCleared();
    }

    /**
     * Used by setUpCarousel and by subclasses to build child views and read resources.
     */
    protected Activity activity;
    private Field2 model;
    protected PageCarousel carousel;
    private PageDotsView pageIndicator;

    public CarouselFieldView(Activity activity, Field2 field) {
        super(activity);
        this.activity = activity;
        this.model = field;
        // Back-link so code that holds the Field2 can reach this view.
        this.model.view = this;

        setOrientation(LinearLayout.VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding values are in dp and are converted to pixels, so padding.left 16 at density 2.0
        // gives 32 px; topMargin is added as is, with no density scaling.
        layoutParams.setMargins(Math.round(model.padding.left * density), Math.round(model.padding.top * density) + model.topMargin, Math.round(model.padding.right * density), Math.round(model.padding.bottom * density));
        setLayoutParams(layoutParams);
    }

    @Override
    public Field2 getField() {
        return model;
    }

    /**
     * carousel exists only after setUpCarousel has run with a nonzero count, so this setter and
     * the two below must be called after that.
     */
    public void setOnPageSwitchedListener(OnPageSwitchedListener listener) {
        carousel.setOnPageSwitchedListener(listener);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        carousel.setOnPositionChangedListener(listener);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        carousel.setOnScrollListener(listener);
    }

    void setUpCarousel(final int pageCount) {
        // With zero pages neither the carousel nor the indicator is created, and both stay null.
        if (pageCount == 0) {
            return;
        }

        // The one option supplies both boolean arguments of the carousel.
        final boolean shouldAutoScroll = model.params.contains("TDFieldOptionAutoScroll");

        // The method reference lets the carousel ask the subclass for its page views, instead of
        // receiving a fixed list here.
        carousel = new PageCarousel(activity, shouldAutoScroll, shouldAutoScroll, this::getPageViews);
        addView(carousel);

        pageIndicator = new PageDotsView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = activity.getResources().getDimensionPixelSize(ColorRes2.pageIndicatorTopMargin);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicator.setLayoutParams(layoutParams);
        pageIndicator.setPagesCount(pageCount);
        addView(pageIndicator);
        carousel.setPageIndicator(pageIndicator);

        // A single page still has its indicator added, but GONE hides it and takes away its space.
        if (pageCount < 2) {
            pageIndicator.setVisibility(GONE);
        }

        // An empty color or "white" in any case keeps the indicator's default dot color; any other
        // name is resolved through ColorHelper.
        if (!model.color.isEmpty()
            && !model.color.equalsIgnoreCase("white")) {
            pageIndicator.setDotColor(ColorHelper.getNamedColor(activity, model.color));
        }
    }

    abstract ArrayList<View> getPageViews();

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public String getFieldValue() {
        return null;
    }

    @Override
    public void clearValue(){

    }

    @Override
    public void setFieldValue(Object value) {

    }
}
