/*
 * Shows a list of pharmacies that can be switched with a Google map of the same stores. The
 * pharmacies come from the screen's "pharmacies_list_data" entry or from the parsed cells, and the
 * rows are built when the list is first shown. A segment control calls showMapView and
 * showListView, which slide the map and the rows sideways together through slideListener, using
 * isAnimating and isMapShown to ignore switches mid-slide. Tapping a marker builds a
 * SelectedPharmacyScreen in a panel added to the activity's content frame. That panel's select
 * button submits the pharmacy's raw data, and pendingRequest keeps the button loading until an API
 * error or a fields update arrives.
 */
package app.screens;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.events.AppEvent;
import app.events.EventSource;
import app.res.AssetRes;
import app.api.ApiError;
import app.api.FieldsUpdateEvent;
import app.cells.ListRow;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.PharmacyStore;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JsonUtils;
import com.gardafen.members.sdk.utils.LocationHelper;
import com.gardafen.members.sdk.utils.SdkUtils;
import com.gardafen.members.sdk.views.BlankView;
import com.gardafen.members.sdk.views.CallToActionView;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.MapFieldView;
import com.gardafen.members.sdk.views.OnActionListener;
import com.gardafen.members.sdk.views.SegmentControlView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class PharmacyMapFragment extends DistanceFormat {
    /**
     * Shared with the detail panel's height animation, which rewrites its height on every frame.
     * configureDetailLayout replaces it with a fresh wrap-content object.
     */
    private FrameLayout.LayoutParams detailLayoutParams;
    private GoogleMap googleMap;
    private MapFieldView mapView;
    private DrawableLinearLayout detailLayout;
    private FrameLayout detailContainer;
    private SelectedPharmacyScreen detailFragment;
    /**
     * True while the map is the visible view. It starts true only when bindScreen sets up the map,
     * and it flips only when a slide ends.
     */
    private boolean isMapShown;
    /**
     * Set while a slide runs, so a second switch is ignored until the first one finishes.
     */
    private boolean isAnimating;
    /**
     * Every pharmacy the screen knows about, used for the markers, the camera bounds and the list.
     * listItems points at it only once the list is shown.
     */
    private ArrayList<PharmacyStore> pharmacies = new ArrayList<>();
    /**
     * Zoom for the first camera move, before fitMapToPharmacies reframes the camera around the
     * markers.
     */
    private int zoomLevel = 15;
    /**
     * The detail panel's select button. handleFieldAction shows its loading indicator, and an
     * error or a fields update hides it.
     */
    private CallToActionView pendingRequest;
    /**
     * Attached to the detail panel's touch listener. The vertical speed is divided by the font
     * size, so the threshold scales with it: with a font size of 2, a downward fling faster than
     * 1000 slides the panel out and deletes it.
     */
    private GestureDetector flingDetector =
        new GestureDetector(PharmacyMapFragment.this.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if ((velocityY / SdkCore.defaultFontSize) > 500) {
                    hideDetailLayout(true);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the panel's touch listener return true, so the
                // panel keeps receiving the move and up events that a fling is detected from.
                return true;
            }
        });

    /**
     * Moves the map and every child after it in step. The map sits at the animated value and those
     * rows at the content width plus that value: with a width of 1000 and a value of -400, the map
     * is at -400 and the rows at 600, so the rows stay just right of the map.
     */
    private ValueAnimator.AnimatorUpdateListener slideListener =
        new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mapView.setTranslationX((float) animation.getAnimatedValue());

                float translation = contentLayout.getWidth() + (float) animation.getAnimatedValue();

                // If the map is not a child, indexOfChild gives -1 and index becomes 0, so every
                // child is moved.
                int index = contentLayout.indexOfChild(mapView) + 1;
                if (index <= contentLayout.getChildCount()) {

                    for (int i = index; i < contentLayout.getChildCount(); i++) {
                        View view = contentLayout.getChildAt(i);
                        view.setTranslationX(translation);
                    }
                }
            }
        };

    private void zoomToMarker(Marker marker) {
        // we don't want to spin out of control too much, so we make sure it zooms
        // to at least level 14. if it's larger than that then maintain the number.
        float cameraZoom = googleMap.getCameraPosition().zoom;
        cameraZoom = (cameraZoom <= 14) ? 14.0f : cameraZoom;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraZoom));
    }

    private void hideDetailLayout(boolean delete) {
        // There is nothing to hide when no panel exists or it is already gone.
        if (detailLayout == null || detailLayout.getVisibility() == View.GONE) return;

        // Slides the panel down by its own measured height, out of view at the bottom. Without
        // delete the panel stays attached and translated until resetDetailTranslation brings it
        // back.
        ValueAnimator slideAnimation = ValueAnimator.ofFloat(0, detailLayout.getMeasuredHeight());
        slideAnimation.setDuration(250);
        slideAnimation.start();

        slideAnimation.addUpdateListener(
            new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    detailLayout.setTranslationY((float) animation.getAnimatedValue());
                }
            });

        slideAnimation.addListener(
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (delete) removeDetailLayout();
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
    }

    private void showListView() {
        // This is a no-op while a slide is running, when the list is already showing, or on a
        // screen without a map.
        if (isAnimating || !isMapShown) return;
        if (mapView == null) return;

        // The my-location layer is turned off while the map is hidden; showMapView turns it back
        // on.
        if (LocationHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }

        if (detailLayout != null) {
            detailLayout.setVisibility(View.GONE);
        }

        // prevent from resizing fragment
        mapView.getLayoutParams().height = mapView.getHeight();

        // load pharmacies on demand
        if (listItems.size() == 0) {
            // listItems is empty after parseCells, so the first switch to the list builds and
            // renders rows from pharmacies. Later switches only unhide the rows that showMapView
            // set to GONE.
            listItems = pharmacies;
            prepareRows();
            renderRows();
        } else {
            // make sure child rows are visible
            for (int i = 0; i < contentLayout.getChildCount(); i++) {
                View view = contentLayout.getChildAt(i);
                if (view instanceof TableRow || view instanceof BlankView) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

        // The rows start over the map's spot and one width to the right, so the slide brings them
        // in from the right into the place the map held.
        translateRowsBelowMap();

        // Runs from 0 to minus the content width: the map leaves to the left while the rows arrive
        // at 0.
        ValueAnimator slideAnimation = ValueAnimator.ofFloat(0, -contentLayout.getWidth());
        slideAnimation.setDuration(250);
        slideAnimation.addUpdateListener(slideListener);
        slideAnimation.start();

        isAnimating = true;

        slideAnimation.addListener(
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    // State flips only once the slide completes, which is why both switch methods
                    // check isAnimating before isMapShown changes.
                    isMapShown = false;
                    isAnimating = false;

                    // move rows to their default parent position
                    int index = contentLayout.indexOfChild(mapView) + 1;
                    if (index <= contentLayout.getChildCount()) {
                        for (int i = index; i < contentLayout.getChildCount(); i++) {
                            View view = contentLayout.getChildAt(i);
                            // Once the map is set to GONE below, the rows take its space in the
                            // layout, so their translations go back to 0.
                            view.setTranslationY(0);
                            view.setTranslationX(0);
                        }
                    }

                    mapView.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
    }

    private static Boolean isTableRow(View view) {
        return view instanceof TableRow;
    }

    private static void sendFocusEvent(View view) {
        // Used after the list opens with a screen reader on, so the first row is announced as
        // focused.
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    private void measureDetailLayout() {
        if (detailLayout != null && detailContainer != null) {
            // Measures with the container's exact width and an unbounded height. getMeasuredHeight
            // then gives the panel's natural height, which is used as the slide distance and the
            // height animation target.
            detailLayout.measure(
                View.MeasureSpec.makeMeasureSpec(detailContainer.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
    }

    private void translateRowsBelowMap() {
        // move available rows to below map
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mapView.getLayoutParams();

        // The distance the rows are shifted up. A 600 px map with 16 px top and bottom margins
        // gives 632, which puts the first row where the map's top margin begins.
        int offsetY = mapView.getHeight() + params.topMargin + params.bottomMargin;

        int index = contentLayout.indexOfChild(mapView) + 1;
        if (index <= contentLayout.getChildCount()) {

            for (int i = index; i < contentLayout.getChildCount(); i++) {
                View view = contentLayout.getChildAt(i);

                view.setTranslationY(-offsetY);
                // The rows are also pushed one content width to the right, the starting point
                // slideListener expects when the list slides in.
                view.setTranslationX(contentLayout.getWidth());
            }
        }
    }

    private void removeDetailLayout() {
        if (detailLayout != null) {
            // The panel is removed only if it is actually in the container; an index of -1 means
            // it was never added or is already removed.
            int index = detailContainer.indexOfChild(detailLayout);
            if (index != -1) detailContainer.removeViewAt(index);
        }
    }

    private void configureDetailLayout() {
        if (detailLayout == null) return;

        // Full width and content height, pinned to the bottom of the content frame.
        detailLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        detailLayoutParams.gravity = Gravity.BOTTOM;
        detailLayout.setLayoutParams(detailLayoutParams);
    }

    private void fitMapToPharmacies() {
        if (googleMap == null) return;

        LatLngBounds.Builder markersBounds = new LatLngBounds.Builder();
        PharmacyStore pharmacy;
        // The running extremes: north holds the smallest latitude, west the largest latitude,
        // south the smallest longitude and east the largest longitude. Each starts at the opposite
        // end of its range, so the first valid pharmacy replaces it.
        double north = 90;
        double south = 180;
        double west = -90;
        double east = -180;

        for (int i = 0; i < pharmacies.size(); i++) {
            pharmacy = pharmacies.get(i);

            // A coordinate of -1 marks a pharmacy without a location, and that pharmacy is left
            // out of the bounds.
            if (pharmacy.lat == -1 || pharmacy.lng == -1) {
                continue;
            }

            markersBounds.include(new LatLng(pharmacy.lat, pharmacy.lng));

            if (pharmacy.lat < north) {
                north = pharmacy.lat;
            }

            if (pharmacy.lng < south) {
                south = pharmacy.lng;
            }

            if (pharmacy.lat > west) {
                west = pharmacy.lat;
            }

            if (pharmacy.lng > east) {
                east = pharmacy.lng;
            }
        }

        // Adds two points 0.00625 degrees (50 × 0.000125) either side of the centre, so the bounds
        // span at least 0.0125 degrees. For latitudes 40.70 and 40.80 the centre is 40.75 and the
        // added latitudes are 40.74375 and 40.75625. If no pharmacy has both coordinates, the
        // extremes keep their start values and the centre is 0, 0.
        if (pharmacies.size() > 0) {
            double midLat = (north + west) / 2;
            double midLng = (south + east) / 2;

            double offsetLat = midLat - 50 * 0.000125;
            double offsetLng = midLng - 50 * 0.000125;
            markersBounds.include(new LatLng(offsetLat, offsetLng));

            offsetLat = midLat + 50 * 0.000125;
            offsetLng = midLng + 50 * 0.000125;
            markersBounds.include(new LatLng(offsetLat, offsetLng));
        }

        try {
            // build throws IllegalStateException when no point was included, so an empty pharmacy
            // list also ends in the catch and the camera stays where it was. The padding is the
            // font size times 42.5, rounded to pixels.
            googleMap.moveCamera(
                CameraUpdateFactory.newLatLngBounds(markersBounds.build(), Math.round(SdkCore.defaultFontSize * 42.5f)));
        } catch (IllegalStateException e) {
            // can occur inconsistently when quickly switching views. may be that the layout
            // isn't ready by the time we try to set the size of the camera.
        }
    }

    /**
     * Undoes the downward offset that hideDetailLayout(false) leaves, so a panel hidden when the
     * screen was covered reappears when the screen is shown again or an app event arrives.
     */
    private void resetDetailTranslation() {
        // reset the slide offset of the detail panel
        if (detailLayout != null && detailLayout.getVisibility() != View.GONE)
            detailLayout.setTranslationY(0);
    }

    private void showMapView() {
        // Mirrors showListView: this is a no-op while a slide is running, when the map is already
        // shown, or without a map.
        if (isAnimating || isMapShown) return;
        if (mapView == null) return;

        if (LocationHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }

        // The map must be visible before the rows are translated, since translateRowsBelowMap uses
        // its height.
        mapView.setVisibility(View.VISIBLE);

        translateRowsBelowMap();

        // Runs from minus the content width to 0. The map comes in from the left, and the rows, at
        // the width plus the value, leave to the right.
        ValueAnimator slideAnimation = ValueAnimator.ofFloat(-contentLayout.getWidth(), 0);
        slideAnimation.setDuration(250);
        slideAnimation.addUpdateListener(slideListener);
        slideAnimation.start();

        isAnimating = true;

        slideAnimation.addListener(
            new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    isMapShown = true;
                    isAnimating = false;

                    // Once the map is in place, the rows and blank spacers are hidden so they take
                    // no layout space below it. The detail panel, hidden by showListView, is shown
                    // again.
                    for (int i = 0; i < contentLayout.getChildCount(); i++) {
                        View view = contentLayout.getChildAt(i);
                        if (view instanceof TableRow || view instanceof BlankView) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    footerView.setVisibility(View.GONE);
                    if (detailLayout != null) detailLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
    }

    /**
     * The parsed pharmacies are the map's, unless the screen's data gave them; their rows are
     * built when the list is first shown.
     */
    @Override
    public void parseCells() {
        super.parseCells();
        // The parsed list becomes the pharmacies only when the screen data did not supply a list.
        if (screen.data.get("pharmacies_list_data") == null) pharmacies = listItems;
        // With listItems and cells emptied, nothing renders yet; showListView sees the empty list
        // and builds the rows at that point.
        listItems = new ArrayList<>();
        cells.clear();
    }

    @Override
    public void updateFooterVisibility() {
        // The footer is visible only in list mode.
        if (isMapShown) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindScreen(Screen screenData) {
        // Read before the base binding so the supplied list is already in place. The cast assumes
        // the entry holds PharmacyStore objects.
        Object pharmaciesDataList = screenData.data.get("pharmacies_list_data");
        if (pharmaciesDataList != null) {
            pharmacies = (ArrayList<PharmacyStore>) pharmaciesDataList;
        }

        super.bindScreen(screenData);

        final View selectorView = views.get("viewSelector");
        View mapLabel = views.get("pharmacyMap");

        // The map is used only when the view is a MapFieldView, the SDK flag is on and a geo API
        // key exists. Otherwise the screen starts in list mode with the selector hidden.
        if (mapLabel instanceof MapFieldView && SdkUtils.isEnabledByDefault() && SdkUtils.hasGeoApiKey(activity)) {
            isMapShown = true;
            mapView = (MapFieldView) mapLabel;
            // A MapView needs its lifecycle calls forwarded. onCreate and onResume are called
            // here, and onPause, onResume, onStop and onScreenLowMemory below forward the rest.
            mapView.onCreate(null);
            mapView.onResume();

            final PharmacyMapFragment self = this;

            mapView.getMapAsync(
                new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        PharmacyMapFragment.this.googleMap = googleMap;
                        // normal map type
                        PharmacyMapFragment.this.googleMap.setMapType(1);

                        if (LocationHelper.hasFineLocationPermission(activity)) {
                            PharmacyMapFragment.this.googleMap.setMyLocationEnabled(true);
                            PharmacyMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        }

                        PharmacyMapFragment.this.googleMap.setBuildingsEnabled(true);
                        PharmacyMapFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
                        // A fixed starting camera, which fitMapToPharmacies replaces once the
                        // markers are added.
                        PharmacyMapFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.748368, -73.985809), zoomLevel));

                        PharmacyMapFragment.this.googleMap.clear();

                        for (int i = 0; i < pharmacies.size(); i++) {
                            PharmacyStore pharmacy = pharmacies.get(i);

                            // A marker is added unless both coordinates are -1. Its title is the
                            // pharmacy id, so a tap can be matched back to the store.
                            if (pharmacy.lat != -1 || pharmacy.lng != -1) {
                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(new LatLng(pharmacy.lat, pharmacy.lng));

                                markerOptions.title(pharmacy.pharmacy_id);
                                pharmacy.marker = PharmacyMapFragment.this.googleMap.addMarker(markerOptions);
                            }
                        }

                        fitMapToPharmacies();

                        PharmacyMapFragment.this.googleMap.setOnMarkerClickListener(
                            new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(Marker marker) {
                                    // Every known marker is reset to the default icon. The tapped
                                    // store is found by its stored marker, or, for a store without
                                    // one, by comparing pharmacy_id with the marker's title.
                                    PharmacyStore pharmacyStore = null;

                                    activity.onUserInteraction();

                                    // loop through all your markers and perform required task
                                    for (PharmacyStore pharmacy : PharmacyMapFragment.this.pharmacies) {

                                        if (pharmacy.marker != null) {

                                            pharmacy.marker.setIcon(BitmapDescriptorFactory.defaultMarker());

                                            if (pharmacy.marker.equals(marker)) {
                                                pharmacyStore = pharmacy;
                                            }
                                        } else if (pharmacy.pharmacy_id.equals(marker.getTitle())) {

                                            marker.setIcon(BitmapDescriptorFactory.defaultMarker());
                                            pharmacyStore = pharmacy;
                                        }
                                    }

                                    zoomToMarker(marker);

                                    // The tapped marker is then tinted by hue according to the bar
                                    // color, with 180 for any color other than green or purple.
                                    if (screen.barColor.equals("green")) {
                                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(120.0f));
                                    } else if (screen.barColor.equals("purple")) {
                                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(260.0f));
                                    } else {
                                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(180.0f));
                                    }

                                    // display screen now with new pharmacy info
                                    if (pharmacyStore != null && detailContainer != null) {
                                        // always remove before adding new screen
                                        removeDetailLayout();

                                        // A fresh panel is built for every tap, after the previous
                                        // one has been removed from the container.
                                        detailLayout =
                                                new DrawableLinearLayout(PharmacyMapFragment.this.activity);
                                        detailLayout.setOrientation(LinearLayout.VERTICAL);
                                        detailLayout.setBackgroundColor(Color.WHITE);

                                        configureDetailLayout();

                                        // Touches on the panel go to flingDetector, so a downward
                                        // fling dismisses it.
                                        detailLayout.setOnTouchListener(
                                            new View.OnTouchListener() {
                                                @Override
                                                public boolean onTouch(View v, MotionEvent event) {
                                                    return flingDetector.onTouchEvent(event);
                                                }
                                            });

                                        final Screen detailScreen =
                                            SdkCore.sdkHelper.findByName("PharmacyMapDetail");

                                        detailScreen.data.put("pharmacy_data", pharmacyStore);
                                        detailFragment = new SelectedPharmacyScreen();

                                        // set up screen fragment
                                        detailFragment.attachTo(navigator, detailLayout);

                                        // The detail screen renders straight into the panel. The
                                        // panel is then measured before being added, so its
                                        // natural height is known for the animation.
                                        detailFragment.contentLayout = detailLayout;
                                        detailFragment.bindScreen(detailScreen);

                                        measureDetailLayout();
                                        detailContainer.addView(detailLayout);

                                        // Grows the panel's height from 0 to its measured height,
                                        // with an overshoot that briefly passes the final height
                                        // before settling.
                                        ValueAnimator slideAnimation =
                                            ValueAnimator.ofFloat(0, detailLayout.getMeasuredHeight());
                                        slideAnimation.setDuration(250);
                                        slideAnimation.setInterpolator(new OvershootInterpolator(0.75f));

                                        slideAnimation.start();

                                        slideAnimation.addUpdateListener(
                                            new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    detailLayoutParams.height =
                                                        Math.round((float) animation.getAnimatedValue());
                                                    detailLayout.setLayoutParams(detailLayoutParams);
                                                }
                                            });

                                        final JSONObject rawData = pharmacyStore.rawData;

                                        if (detailFragment.selectButton != null) {
                                            // Remembered so its loading indicator can be cleared
                                            // on an API error or a fields update.
                                            pendingRequest = detailFragment.selectButton;

                                            detailFragment
                                                .selectButton
                                                .getField()
                                                .clickActionListener =
                                                new OnActionListener() {
                                                    @Override
                                                    public void onAction(Field2 f) {
                                                        // Builds the selection as if a list row had been
                                                        // chosen: the raw JSON becomes selectedRow's tag
                                                        // data, selectedValues, and selectedData in the
                                                        // screen action, and then submit sends it.
                                                        // Conversion failures are swallowed, so submit still
                                                        // runs when the map or the action data could not be
                                                        // filled.
                                                        ListRow data = new ListRow(rawData, self);
                                                        selectedRow = new TableRow(activity);
                                                        selectedRow.setTag(AssetRes.rowDataTag, data);

                                                        try {
                                                            selectedValues.clear();
                                                            selectedValues = JsonUtils.toMap(data.rawData);
                                                        } catch (Exception err) {
                                                        }

                                                        try {
                                                            screen.action.data = new JSONObject();
                                                            screen.action.data.put("selectedData", data.rawData);
                                                        } catch (Exception err) {
                                                        }

                                                        submit();
                                                    }
                                                };
                                        }
                                    }

                                    /* It prevents the default behavior of re-centering the current marker to
                                     * the center of the map after a user taps on it. */
                                    return true;
                                }
                            });
                    }
                });
        } else {
            // Without a map, the rows are built at once and the selector that would switch to the
            // map is hidden.
            listItems = pharmacies;
            prepareRows();
            renderRows();

            if (selectorView != null) selectorView.setVisibility(View.GONE);
        }


        if (selectorView != null && selectorView instanceof SegmentControlView) {

            SegmentControlView selector = (SegmentControlView) selectorView;
            selector.setOnSelectionChangeListener(
                new SegmentControlView.OnSelectionChangeListener() {
                    @Override
                    public void onSelectionChanged() {

                        // A null value is the selector's initial state and changes nothing. "MAP"
                        // shows the map, and any other value shows the list.
                        if (selector.getFieldValue() == null) {
                            // default state
                            return;
                        }

                        if (selector.getFieldValue().equals("MAP")) {
                            showMapView();
                        } else {
                            showListView();
                        }
                    }
                });
        }

        // save the content frame to use later
        if (activity.contentFrame != null && activity.contentFrame instanceof FrameLayout) {
            // The activity's content frame hosts the detail panel. If the frame is not a
            // FrameLayout, detailContainer stays null and marker taps show no panel.
            detailContainer = (FrameLayout) activity.contentFrame;
        }

        // With a screen reader on or SdkCore.isReady set, the selector is hidden and the list is
        // forced. showListView returns early when there is no map or the list is already shown.
        if (SdkCore.isScreenReaderEnabled() || SdkCore.isReady) {
            if (selectorView != null) {
                selectorView.setVisibility(View.GONE);
            }

            showListView();

            if (SdkCore.isScreenReaderEnabled() && !SdkCore.isReady) {
                // Finds the first TableRow among contentLayout's children and, 600 ms later, sends
                // it an accessibility focus event.
                View childToFocus =
                    kotlin.sequences.SequencesKt.firstOrNull(androidx.core.view.ViewGroupKt.getChildren(contentLayout), view -> isTableRow(view));
                if (childToFocus != null) {
                    childToFocus.postDelayed(() -> sendFocusEvent(childToFocus), 600L);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mapView != null) mapView.onDestroy();
    }

    public void onScreenLowMemory() {

        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onApiError(ApiError apiError) {
        // An error ends the select request, so its loading indicator is cleared before the base
        // handling runs.
        if (pendingRequest != null) {
            pendingRequest.hideLoading();
            pendingRequest = null;
        }

        super.onApiError(apiError);
    }

    @Override
    public void onFieldsUpdated(FieldsUpdateEvent event) {
        if (pendingRequest != null) {
            // hide pending request activity indicator
            pendingRequest.hideLoading();
            pendingRequest = null;
        }

        // The top screen is refreshed unless this is the SDK runtime, and then the my-location
        // layer is turned off.
        if (!SdkUtils.isSdkRuntime()) {
            activity.navigator.refreshTopScreen();
        }

        if (LocationHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }

        super.onFieldsUpdated(event);
    }

    @Override
    public void onShown() {
        super.onShown();
        resetDetailTranslation();
    }

    @Override
    public void onLayoutChanged() {
        super.onLayoutChanged();

        // A layout change gives the panel fresh wrap-content params and remeasures it against the
        // container's current width.
        configureDetailLayout();
        measureDetailLayout();
    }

    @Override
    public boolean hasMoreItems() {
        // Compares the full pharmacy list rather than listItems, so the answer holds before the
        // rows are built.
        return pharmacies.size() > visibleItemLimit;
    }

    @Override
    public String handleFieldAction(Field2 callerField) {
        // With a select request pending, loading shows while the base class handles the action. A
        // non-null event name ends the request here; a null one keeps the indicator until an error
        // or a fields update clears it.
        if (pendingRequest != null) {
            pendingRequest.showLoading();
            String eventName = super.handleFieldAction(callerField);

            if (eventName != null) {
                pendingRequest.hideLoading();
                pendingRequest = null;
                return eventName;
            }
            return eventName;
        }

        return super.handleFieldAction(callerField);
    }

    @Override
    public String getNotFoundPrompt() {
        return SdkCore.sessionListener.getLocalizedString("Don't see the one you want?");
    }

    @Override
    public String getAddManuallyTitle() {
        return SdkCore.sessionListener.getLocalizedString("Add a pharmacy manually");
    }

    @Override
    public void onAppEvent(AppEvent event, HashMap<EventSource, Object> source) {
        super.onAppEvent(event, source);

        // Re-enables the my-location layer only when the map is the current view.
        if (isMapShown && LocationHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }

        resetDetailTranslation();
    }

    @Override
    public void prepareHide() {
        super.prepareHide();

        // Slides the panel down but keeps it attached, so resetDetailTranslation can restore it
        // when the screen is shown again.
        hideDetailLayout(false);
    }

    @Override
    public void onHide() {
        super.onHide();

        // Does the same as prepareHide and also turns off the my-location layer. hideDetailLayout
        // returns early if the panel is already gone.
        if (LocationHelper.hasFineLocationPermission(activity) && googleMap != null) {
            googleMap.setMyLocationEnabled(false);
        }

        hideDetailLayout(false);
    }
}
