/*
 * Stacks the child screens in one scroll view and, when a child is marked as the top card,
 * animates that card's consult button out of the card and into a blurred header bar as the user
 * scrolls. bindScreen inflates the children, then a layout listener builds an overlay container
 * inside the top card and a blur container on this screen's root, makes a floating copy of the
 * button and computes the scrollStart..scrollEnd band. On each scroll change,
 * applyScrollTransition compares scrollY with that band and picks one of three states. The top
 * card's background is snapshotted into a bitmap held on the activity, which resetTransition drops
 * and retakes.
 */
package app.screens;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.base.BaseScreen;
import app.events.AppEvent;
import app.events.EventSource;
import app.header.RefreshTarget;
import app.res.ColorRes;
import app.res.DimenRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.ui.ColorHelper;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.BlurTextureView;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.Completable;
import com.gardafen.members.sdk.views.NoLayerFrameLayout;
import com.gardafen.members.sdk.views.ScrollingBitmapView;

import java.util.ArrayList;
import java.util.HashMap;

public final class ParallaxHeaderScreen extends BaseScreen {
    /**
     * Recreated on each layout-listener run and added to the top card's root view; holds the
     * bitmap background, the blur view and, until docking, the floating button.
     */
    private NoLayerFrameLayout overlayContainer;
    /**
     * The child whose params contain "TDScreenOptionIsTopCard"; if several do, the last one
     * inflated wins. While it is null, floatingButton stays null and no transition is drawn.
     */
    private BaseScreen topCardScreen;
    /**
     * Sized to blurHeaderHeight and shifted up by (blurHeaderHeight − toolbarHeight), so only its
     * bottom toolbar-high strip shows in the blur container; the blur view is given it as its
     * companion.
     */
    private ImageView companionImage;
    /**
     * The original button view inside the top card; it is hidden whenever the floating copy is
     * shown.
     */
    private CallToActionView consultButton;

    /**
     * Height of the top card's root, captured on the first layout where it is nonzero.
     */
    private float headerHeight;
    private float scrollEnd;
    private float scrollStart;
    /**
     * Background of the original button; its alpha is faded to zero across the band.
     */
    private int buttonColor;
    private int buttonTextColor;
    /**
     * Built from the same field as consultButton; applyScrollTransition moves it between
     * overlayContainer and blurContainer.
     */
    private CallToActionView floatingButton;
    /**
     * Shows the cached top-card bitmap, offset by scrollY; it is visible whenever the blur view is
     * not.
     */
    private ScrollingBitmapView blurBackground;
    /**
     * Level last applied in the middle band, with 0 meaning none; it lets setBlurLevel run only on
     * a change, and is reset to 0 outside the band so the next entry applies the level again.
     */
    private int blurLevel;
    /**
     * Created only when the top card has a background view, so every use checks it for null.
     */
    private BlurTextureView blurView;
    /**
     * Controllers in the order their containers were added; cleared on each inflate.
     */
    private ArrayList<BaseScreen> childScreenList = new ArrayList<>();

    /**
     * Added to this screen's root view rather than to the scrolling content; holds the companion
     * image and, when docked, the floating button.
     */
    public FrameLayout blurContainer;

    private void applyScrollTransition() {
        overlayContainer.setAlpha(1);
        overlayContainer.setVisibility(View.VISIBLE);
        overlayContainer.setTranslationX(0);
        // The overlay sits inside the scrolling top card, so moving it down by scrollY keeps it
        // fixed against the viewport.
        overlayContainer.setTranslationY(scrollView.getScrollY());

        // The floating button exists only once the top card has a height and a CallToActionView
        // consult button; until then only the overlay is positioned.
        if (floatingButton == null) return;

        // offsetX is the shift that centres the label-plus-icon group in the scroll view, less the
        // label margin. Example: width 1080, label 300, icon 60, a 10-unit gap of 30 and a margin
        // of 48 give total 390 and offsetX round(690 / 2) − 48 = 297.
        int totalSize = floatingButton.label.getWidth() + floatingButton.icon.getWidth() + Math.round(10 * SdkCore.defaultFontSize);
        int offsetX = Math.round((scrollView.getWidth() - totalSize) / 2.0F) - activity.dimenPx(DimenRes.buttonLabelMargin);

        // Both ends of the band are inclusive, so the middle state wins exactly at scrollStart and
        // at scrollEnd.
        if (scrollView.getScrollY() >= scrollStart && scrollView.getScrollY() <= scrollEnd) {
            // The button is moving from the top card into the header bar
            blurContainer.setVisibility(View.INVISIBLE);

            if (topCardScreen != null && topCardScreen.rootView != null) {
                topCardScreen.rootView.setVisibility(View.VISIBLE);
            }

            // Checking the parent first avoids adding a view that already has a parent, which
            // Android rejects with an exception; this branch runs when scrolling back up out of
            // the docked state.
            if (floatingButton.getParent() == blurContainer) {
                blurContainer.removeView(floatingButton);
                overlayContainer.addView(floatingButton);
            }

            navigator.setNavBarVisibility(View.GONE);

            consultButton.setVisibility(View.INVISIBLE);
            floatingButton.setVisibility(View.VISIBLE);

            // 0 at scrollStart and 1 at scrollEnd; with a band of 595..743, scrollY 669 gives 74 /
            // 148 = 0.5.
            float ratio = (scrollView.getScrollY() - scrollStart) / (scrollEnd - scrollStart);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingButton.getLayoutParams();

            int d = Math.round(activity.dimenPx(DimenRes.buttonSlideOffset) * ratio);
            // The −scrollY term cancels the overlay's translation, so the button keeps scrolling
            // up with the content, while d adds up to the full buttonSlideOffset by the end of the
            // band.
            lp.topMargin = -scrollView.getScrollY() + (int) scrollStart + consultButton.getHeight() + d;
            // The side margin shrinks from buttonHorizontalMargin at ratio 0 to about zero at
            // ratio 1, leaving the docked state's zero margins.
            int m = activity.dimenPx(DimenRes.buttonHorizontalMargin) - Math.round(activity.getResources().getDimension(DimenRes.buttonHorizontalMargin) * ratio);
            lp.leftMargin = m;
            lp.rightMargin = m;
            floatingButton.setLayoutParams(lp);

            // Only the alpha changes; at ratio 0.5 an alpha of 255 becomes round(127.5) = 128, and
            // at ratio 1 the background is fully transparent, as in the docked state.
            int currentColor = Color.argb(Math.round((1 - ratio) * Color.alpha(buttonColor)), Color.red(buttonColor), Color.green(buttonColor), Color.blue(buttonColor));
            floatingButton.setBackgroundColor(currentColor);

            // Label and icon slide in opposite directions; at ratio 1, where m is about zero, they
            // reach +offsetX and −offsetX, the docked values.
            floatingButton.label.setTranslationX((offsetX - m) * ratio);
            floatingButton.icon.setTranslationX((-offsetX - m) * ratio);

            // Both parts drop by up to 5 font units at the band's end; the docked state instead
            // uses a top margin of 4 units and no translation.
            float offsetY = 5 * SdkCore.defaultFontSize;

            floatingButton.label.setTranslationY(offsetY * ratio);
            floatingButton.icon.setTranslationY(offsetY * ratio);

            // Blended by ratio between the button's own text color and white, the plain color used
            // when docked.
            int textColor = ColorHelper.blendColors(buttonTextColor, Color.WHITE, ratio);
            floatingButton.label.setTextColor(textColor);
            floatingButton.icon.setColorFilter(textColor);

            // How much of the top card still shows below the top of the viewport.
            int blurEnd = topCardScreen.rootView.getHeight() - scrollView.getScrollY();
            // Once less than blurHeaderHeight of the card remains, the live blur replaces the
            // bitmap. Example: blurHeaderHeight 200, blurEnd 170 and font size 3 give distance −30
            // and level floor(30 / 3 / 3) = 3, so setBlurLevel(2).
            if (blurView != null && blurEnd < activity.dimenPx(DimenRes.blurHeaderHeight)) {
                float distance = blurEnd - activity.dimenPx(DimenRes.blurHeaderHeight);
                int level = (int) Math.floor(-distance / SdkCore.defaultFontSize / 3.0F);
                // Clamped so the stored level is never 0, the value meaning "none applied", and
                // setBlurLevel never gets a negative level.
                if (level < 1) {
                    level = 1;
                }
                if (blurLevel != level) {
                    blurLevel = level;
                    blurView.setBlurLevel(blurLevel - 1);
                    blurView.setVisibility(View.VISIBLE);
                    blurBackground.setVisibility(View.GONE);
                }
                // Applied on every call, not only when the level changes, so the blur tracks the
                // card's bottom edge.
                blurView.setTranslationY(distance);
            } else {
                if (blurView != null) blurView.setVisibility(View.INVISIBLE);
                blurLevel = 0;
                blurBackground.setVisibility(View.VISIBLE);
            }
        } else if (scrollView.getScrollY() <= scrollStart) {
            // The button still sits on the top card
            blurContainer.setVisibility(View.INVISIBLE);

            if (topCardScreen != null && topCardScreen.rootView != null) {
                topCardScreen.rootView.setVisibility(View.VISIBLE);
            }

            if (floatingButton.getParent() == blurContainer) {
                blurContainer.removeView(floatingButton);
                overlayContainer.addView(floatingButton);
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingButton.getLayoutParams();
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            floatingButton.setLayoutParams(lp);

            // While the button is on the card, only the nav background is hidden; the other two
            // states hide the whole nav bar.
            navigator.getNavBackground().setVisibility(View.INVISIBLE);
            consultButton.setVisibility(View.VISIBLE);
            // The real button is shown in place and the copy is hidden, so the user sees the card
            // unchanged.
            floatingButton.setVisibility(View.INVISIBLE);
            if (blurView != null) blurView.setVisibility(View.INVISIBLE);
            blurLevel = 0;
            blurBackground.setVisibility(View.VISIBLE);
        } else {
            // The button is docked in the blurred header bar
            blurContainer.setVisibility(View.VISIBLE);

            if (topCardScreen != null && topCardScreen.rootView != null) {
                // Hiding the top card's root also hides the overlay inside it, which is why the
                // button is moved into blurContainer on this screen's root.
                topCardScreen.rootView.setVisibility(View.INVISIBLE);
            }

            if (floatingButton.getParent() == overlayContainer) {
                overlayContainer.removeView(floatingButton);
                blurContainer.addView(floatingButton);
            }

            navigator.setNavBarVisibility(View.GONE);

            consultButton.setVisibility(View.INVISIBLE);
            floatingButton.setVisibility(View.VISIBLE);
            if (blurView != null) {
                // Maximum blur while docked; blurLevel goes back to 0 so that re-entering the band
                // applies a level again.
                blurView.setBlurLevel(blurView.getMaxBlurLevel());
                blurLevel = 0;
                blurView.setVisibility(View.VISIBLE);
                blurBackground.setVisibility(View.GONE);

                // Moved up by the same (blurHeaderHeight − toolbarHeight) as the companion image,
                // so the two line up in the toolbar strip.
                blurView.setTranslationY(-activity.dimenPx(DimenRes.blurHeaderHeight) + activity.dimenPx(DimenRes.toolbarHeight));
            }

            floatingButton.setBackgroundColor(Color.TRANSPARENT);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) floatingButton.getLayoutParams();
            lp.topMargin = Math.round(SdkCore.defaultFontSize * 4);
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            floatingButton.setLayoutParams(lp);

            floatingButton.label.setTranslationX(offsetX);
            floatingButton.icon.setTranslationX(-offsetX);
            floatingButton.label.setTranslationY(0);
            floatingButton.icon.setTranslationY(0);
            floatingButton.label.setTextColor(Color.WHITE);
            floatingButton.icon.setColorFilter(Color.WHITE);
        }

        // Runs in all three states, keeping the bitmap background aligned with the scrolled card.
        blurBackground.setScrollOffset(scrollView.getScrollY());
    }

    /**
     * Snapshots the top card's background through its drawing cache. The copy is made before the
     * cache is disabled, because the cache bitmap belongs to the view. It is stored on the
     * activity together with the card's scrollY. If there is no cache bitmap, nothing is stored.
     */
    private void cacheTopCardBitmap() {
        if (topCardScreen == null || topCardScreen.backgroundView == null) return;
        topCardScreen.backgroundView.setDrawingCacheEnabled(true);
        topCardScreen.backgroundView.buildDrawingCache();
        Bitmap bitmap = topCardScreen.backgroundView.getDrawingCache();
        if (bitmap != null) {
            activity.topCardBitmap = bitmap.copy(bitmap.getConfig(), false);
            blurBackground.setBitmap(activity.topCardBitmap);
            topCardScreen.backgroundView.setDrawingCacheEnabled(false);
            activity.topCardScrollY = topCardScreen.scrollY;
        }
    }

    /**
     * Order matters: the old bitmap is recycled and the view's reference to it cleared before a
     * fresh snapshot is taken, so blurBackground never holds a recycled bitmap. The scroll view
     * then returns to the top.
     */
    private void resetTransition() {
        if (topCardScreen != null) {
            topCardScreen.scrollY = 0;
        }

        // −1 marks that no snapshot position has been recorded yet; cacheTopCardBitmap overwrites
        // it on success.
        activity.topCardScrollY = -1;
        if (activity.topCardBitmap != null && !activity.topCardBitmap.isRecycled()) {
            activity.topCardBitmap.recycle();
        }
        activity.topCardBitmap = null;
        if (blurBackground != null) blurBackground.setBitmap(null);
        cacheTopCardBitmap();
        scrollView.scrollTo(0, 0);
    }

    /**
     * Only while SdkCore.isReady is false, stores a runnable on the activity that focuses the
     * title for accessibility, sending the event a second time if the title is still not focused.
     * When the flag is true, any runnable stored earlier is left in place.
     */
    private void installFocusRunnable() {
        if (!SdkCore.isReady) {
            activity.pendingFocusRunnable = new Runnable() {
                @Override
                public void run() {
                    navigator.titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    if (!navigator.titleText.isFocused()) {
                        navigator.titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            };
        }
    }

    /**
     * Appends a full-width divider of dividerHeight to the container's content parent;
     * inflateChildScreens calls it for every child except the first, so dividers fall between
     * children.
     */
    private void addDivider(FrameLayout screenContainer) {
        View v = new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dimenPx(DimenRes.dividerHeight)));
        v.setBackgroundColor(activity.getResources().getColor(ColorRes.divider));
        ViewGroup content = screenContainer.findViewById(ViewIds.contentParent);
        content.addView(v);
    }

    /**
     * The position is ignored; any page selection resets the transition.
     */
    private void onScrollTriggered(int position) {
        resetTransition();
    }

    /**
     * Rebuilds the content from screen.childScreens. Each child gets its own inflated container
     * and a controller chosen by its osController, shares this screen's fieldsUpdate and is bound.
     * Along the way the top card and its consult button are recorded.
     */
    public void inflateChildScreens() {
        contentLayout.removeAllViews();
        childScreenList.clear();
        for (int index = 0; index < screen.childScreens.size(); index++) {
            Screen childScreen = screen.childScreens.get(index);
            // Inflated against contentLayout only to get its layout params; it is attached
            // explicitly on the next lines.
            FrameLayout screenContainer = (FrameLayout) activity.getLayoutInflater().inflate(LayoutIds.screenContainer, contentLayout, false);
            if (SdkCore.isReady) {
                screenContainer.setContentDescription(activity.getString(StringIds.screenDescription));
            }
            contentLayout.addView(screenContainer);

            if (index != 0) {
                addDivider(screenContainer);
            }

            BaseScreen childScreenInstance = activity.screenFactory.createController(childScreen.osController);
            childScreenList.add(childScreenInstance);

            childScreenInstance.attachTo(navigator, screenContainer);
            // Set before bindScreen so that it is already in place while the child binds.
            childScreenInstance.fieldsUpdate = fieldsUpdate;
            childScreenInstance.bindScreen(childScreen);
            screenContainer.setBackgroundColor(childScreenInstance.backgroundColor);

            if (childScreenInstance.screen.params.contains("TDScreenOptionIsTopCard")) {
                topCardScreen = childScreenInstance;
                // On a re-inflate, the blur view built by the layout listener is pointed at the
                // new card's background.
                if (blurView != null && childScreenInstance.backgroundView != null) {
                    blurView.setSource(childScreenInstance.backgroundView);
                }

                for (Field2 field : topCardScreen.screen.fields) {
                    if (field.name.equals("requestConsultButton")) {
                        if (field.view != null && field.view instanceof CallToActionView) {
                            consultButton = (CallToActionView) field.view;
                        }
                    }
                }
            }

            if (index == 0) {
                // Top padding of the first child, in font units: negative without a title, pulling
                // the content up, and large with one. With a font size of 3, this gives −75 or
                // 270.
                int topSpacing = childScreenInstance.screen.title.isEmpty() ? -25 : 90;
                topSpacing = Math.round(topSpacing * SdkCore.defaultFontSize);
                childScreenInstance.contentLayout.setPadding(0, topSpacing, 0, childScreenInstance.contentLayout.getPaddingBottom());
            }
        }
    }

    public void clearContentPadding() {
        contentLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void bindScreen(Screen screen) {
        super.bindScreen(screen);

        // With no footer fields, both the secondary container and the content padding are zeroed.
        if (this.screen.footerFields.size() == 0) {
            secondaryContainer.setPadding(0, 0, 0, 0);
            clearContentPadding();
        }

        inflateChildScreens();

        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Runs on every layout until the top card has a nonzero height, or once when there is no
        // top card, then removes itself. Each run replaces the overlay and blur containers.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each run detaches the containers from the previous run, so repeated layouts do
                // not stack copies.
                if (overlayContainer != null && overlayContainer.getParent() != null) {
                    ((ViewGroup) overlayContainer.getParent()).removeView(overlayContainer);
                }
                if (blurContainer != null && blurContainer.getParent() != null) {
                    ((ViewGroup) blurContainer.getParent()).removeView(blurContainer);
                }
                overlayContainer = new NoLayerFrameLayout(activity);
                overlayContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                blurContainer = new FrameLayout(activity);
                // Stays hidden until applyScrollTransition reaches the docked state.
                blurContainer.setVisibility(View.INVISIBLE);

                companionImage = new ImageView(activity);
                companionImage.setScaleType(ImageView.ScaleType.FIT_XY);
                companionImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(DimenRes.blurHeaderHeight)));
                int offset = activity.getResources().getDimensionPixelSize(DimenRes.blurHeaderHeight) - activity.getResources().getDimensionPixelSize(DimenRes.toolbarHeight);
                companionImage.setTranslationY(-offset);
                blurContainer.addView(companionImage);

                if (topCardScreen != null && topCardScreen.rootView != null) {
                    ((ViewGroup) topCardScreen.rootView).addView(overlayContainer);
                }
                if (rootView != null) {
                    ((ViewGroup) rootView).addView(blurContainer);
                }
                overlayContainer.removeAllViews();
                // Kept invisible until the first applyScrollTransition sets the alpha to 1.
                overlayContainer.setAlpha(0);

                blurBackground = new ScrollingBitmapView(activity);
                overlayContainer.addView(blurBackground);

                // Without a top card there is nothing to animate, so the listener stops after
                // building the empty containers.
                if (topCardScreen == null) {
                    scrollView.removeOnLayoutChangeListener(this);
                    return;
                }
                if (topCardScreen.backgroundView != null) {
                    blurView = new BlurTextureView(activity);
                    blurView.setSource(topCardScreen.backgroundView);
                    blurView.setCompanionImageView(companionImage);
                    overlayContainer.addView(blurView);
                }

                // A zero height means the card is not laid out yet; the listener stays registered
                // and retries on the next layout.
                if (topCardScreen.rootView.getHeight() != 0) {
                    headerHeight = topCardScreen.rootView.getHeight();
                    for (Field2 field : topCardScreen.screen.fields) {
                        if (field.name.equals("requestConsultButton")) {
                            if (field.view != null && field.view instanceof CallToActionView) {
                                consultButton = (CallToActionView) field.view;
                                buttonColor = consultButton.getColor();
                                buttonTextColor = ColorHelper.getNamedColor(activity, field.textColor);
                                floatingButton = new CallToActionView(activity, field);
                                overlayContainer.addView(floatingButton);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, consultButton.getHeight());
                                lp.rightMargin = lp.leftMargin = activity.dimenPx(DimenRes.buttonHorizontalMargin);
                                lp.topMargin = 0;
                                lp.height = activity.dimenPx(DimenRes.floatingButtonHeight);
                                floatingButton.setLayoutParams(lp);

                                // The label is centred vertically, with a left margin, so that its
                                // horizontal translation starts from a known spot.
                                if (floatingButton.label != null) {
                                    RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    r.leftMargin = activity.dimenPx(DimenRes.buttonLabelMargin);
                                    r.addRule(RelativeLayout.CENTER_VERTICAL);
                                    floatingButton.label.setLayoutParams(r);
                                }
                                // Hidden until scrolling reaches the band.
                                floatingButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // Without a background view, the bitmap from an earlier snapshot kept on the
                    // activity is reused.
                    if (topCardScreen.backgroundView != null) {
                        cacheTopCardBitmap();
                    } else {
                        blurBackground.setBitmap(activity.topCardBitmap);
                    }

                    scrollView.removeOnLayoutChangeListener(this);
                }

                // Recomputed on every run. Example: header 800, toolbar 56, divider 1 give
                // scrollEnd 743; a 48-pixel button whose bottom is at 700 gives scrollStart 743 −
                // 48 − 100 = 595.
                scrollEnd = headerHeight - activity.dimenPx(DimenRes.toolbarHeight) - activity.dimenPx(DimenRes.dividerHeight);
                if (consultButton != null) {
                    scrollStart = scrollEnd - consultButton.getHeight() - (headerHeight - consultButton.getBottom());
                }
            }
        });

        // The back button and nav bar are hidden here; onHide shows them again.
        navigator.setTitle(screen.title, screen.barColor);
        navigator.getBackButton().setVisibility(View.GONE);
        navigator.getNavBar().setVisibility(View.INVISIBLE);

        scrollView.setOnScrollChangeListener(new Completable() {
            @Override
            public void onCompleted() {
                applyScrollTransition();
            }
        });

        // Selecting a page resets the transition and snapshot.
        activity.setOnPageSelected(position -> {
            ParallaxHeaderScreen.this.onScrollTriggered(position);
        });

        installFocusRunnable();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run again on each resume, so the focus runnable is set again while the SDK is not ready.
        installFocusRunnable();
    }

    @Override
    public void onApiError(ApiError apiError) {
        // The refresh indicator is stopped before the base class handles the error.
        refreshTarget.setRefreshing(false);
        super.onApiError(apiError);
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent updateEvent) {
        refreshTarget.setRefreshing(false);
        super.onFieldsUpdated(updateEvent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Frees the cached bitmap, takes a new snapshot and scrolls to the top, so the screen
        // comes back untransformed.
        resetTransition();
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> userData) {
        super.onAppEvent(event, userData);

        // Applies the same nav bar split at scrollStart as applyScrollTransition.
        if (scrollView.getScrollY() <= scrollStart) {
            navigator.getNavBackground().setVisibility(View.INVISIBLE);
        } else {
            navigator.setNavBarVisibility(View.GONE);
        }

        RefreshTarget target = refreshTarget;
        if (target != null) {
            target.setRefreshEnabled(true);
            refreshTarget.stopRefresh();
            refreshTarget.setOnRefreshListener(this::onRefresh);
        }

        // Focuses the title for accessibility only when the activity is running, no user is logged
        // in, this is the top screen and the navigator is idle; the event is sent again if focus
        // did not land.
        if (!activity.isPaused && !SdkCore.isLoggedIn && navigator.getTopScreen() == this && !navigator.isBusy()) {
            navigator.titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            if (!navigator.titleText.isFocused()) {
                navigator.titleText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    @Override
    public void onHide() {
        // Restores the nav elements hidden in bindScreen and by the scroll transition.
        navigator.setNavBarVisibility(View.VISIBLE);
        navigator.getNavBar().setVisibility(View.VISIBLE);
        navigator.getBackButton().setVisibility(View.VISIBLE);
    }
}
