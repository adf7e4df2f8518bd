package com.bradavan.ar.geo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * @class AugmentedView
 * @brief The view over the camera that draws each geo element's marker where the element lies,
 * seen from the user's location with the device orientation computed by the geo engine.
 *
 */
class AugmentedView extends View {

    /**
     * Fields of view of the camera, as CameraManager fixes them: 60 degrees across the long side of
     * the picture and 48 across the short side.
     */
    private static final double LONG_SIDE_FOV = Math.toRadians(60);
    private static final double SHORT_SIDE_FOV = Math.toRadians(48);

    private MarkerViewAdapter _markerViewAdapter;
    private ArrowView _arrowView;
    private IMarkerClickListener _markerClickListener;

    private Set<GeoElement> _geoElements = null;
    private Location _userLocation = null;
    private GeoElement _selectedElement = null;
    /**
     * GeoLocationManager hides the arrow when it switches to the map and shows it when it switches
     * back to the camera; while the map is shown, taps are left to the map.
     */
    private boolean _arrowShown = true;

    private Matrixf _rotation = new Matrixf();
    /**
     * Markers drawn by the last onDraw, from the farthest to the nearest, with their bounds.
     */
    private List<GeoElement> _drawnElements = new ArrayList<>();
    private List<Rect> _drawnBounds = new ArrayList<>();

    AugmentedView(Context context, MarkerViewAdapter markerViewAdapter, ArrowView arrowView, IMarkerClickListener markerClickListener) {
        super(context);
        _markerViewAdapter = markerViewAdapter;
        _arrowView = arrowView;
        _markerClickListener = markerClickListener;
        updateArrowView();
    }

    void updateUI(Set<GeoElement> geoElements) {
        _geoElements = geoElements;
        invalidate();
    }

    void onLocationChanged(Location location) {
        _userLocation = location;
        invalidate();
    }

    void selectMarker(GeoElement geoElement) {
        _selectedElement = geoElement;
        updateArrowView();
        invalidate();
    }

    void deselectMarker() {
        _selectedElement = null;
        updateArrowView();
        invalidate();
    }

    void showArrowView() {
        _arrowShown = true;
        updateArrowView();
    }

    void hideArrowView() {
        _arrowShown = false;
        updateArrowView();
    }

    void onDestroy() {
        _geoElements = null;
        _selectedElement = null;
        _drawnElements.clear();
        _drawnBounds.clear();
        _markerViewAdapter.destroy();
    }

    /**
     * The arrow is visible while it is shown and an element is selected.
     */
    private void updateArrowView() {
        _arrowView.setVisibility(_arrowShown && _selectedElement != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _drawnElements.clear();
        _drawnBounds.clear();
        if (_geoElements == null || _userLocation == null)
            return;

        GeoNativeWrapper.GetRotationMatrix(_rotation.M);
        int width = getWidth();
        int height = getHeight();
        // Focal lengths in pixels, the camera's long side along the view's long side.
        float longFocal = (float) (Math.max(width, height) / 2 / Math.tan(LONG_SIDE_FOV / 2));
        float shortFocal = (float) (Math.min(width, height) / 2 / Math.tan(SHORT_SIDE_FOV / 2));
        float focalX = width >= height ? longFocal : shortFocal;
        float focalY = width >= height ? shortFocal : longFocal;
        int markerWidth = _markerViewAdapter.getWidth();
        int markerHeight = _markerViewAdapter.getHeight();
        Rect viewBounds = new Rect(0, 0, width, height);

        // The nearest markers are drawn last, over the farther ones.
        List<GeoElement> elements = new ArrayList<>(_geoElements);
        Collections.sort(elements, new Comparator<GeoElement>() {
            @Override
            public int compare(GeoElement a, GeoElement b) {
                return Float.compare(_userLocation.distanceTo(b.getGeoLocation()), _userLocation.distanceTo(a.getGeoLocation()));
            }
        });

        Point3F point = new Point3F();
        for (GeoElement geoElement : elements) {
            toScreenAxes(geoElement.getGeoLocation(), point);
            boolean selected = geoElement.equals(_selectedElement);
            if (selected)
                _arrowView.setDirection((float) Math.toDegrees(Math.atan2(point.X, point.Y)));
            // Behind the camera
            if (point.Z >= 0)
                continue;

            int x = Math.round(width / 2f + focalX * point.X / -point.Z);
            int y = Math.round(height / 2f - focalY * point.Y / -point.Z);
            Rect bounds = new Rect(x - markerWidth / 2, y - markerHeight / 2, x - markerWidth / 2 + markerWidth, y - markerHeight / 2 + markerHeight);
            if (!Rect.intersects(bounds, viewBounds))
                continue;

            View markerView = selected ? _markerViewAdapter.getSelectedView(geoElement) : _markerViewAdapter.getView(geoElement);
            markerView.measure(View.MeasureSpec.makeMeasureSpec(markerWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(markerHeight, View.MeasureSpec.EXACTLY));
            markerView.layout(0, 0, markerWidth, markerHeight);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            markerView.draw(canvas);
            canvas.restore();
            _drawnElements.add(geoElement);
            _drawnBounds.add(bounds);
        }
    }

    /**
     * Where the location lies from the user, in meters along the screen's axes: X to the right, Y
     * up, Z out of the screen, so a point ahead of the camera has a negative Z.
     */
    private void toScreenAxes(Location location, Point3F point) {
        double distance = _userLocation.distanceTo(location);
        double bearing = Math.toRadians(_userLocation.bearingTo(location));
        float east = (float) (distance * Math.sin(bearing));
        float north = (float) (distance * Math.cos(bearing));
        float up = (location.hasAltitude() && _userLocation.hasAltitude()) ? (float) (location.getAltitude() - _userLocation.getAltitude()) : 0;

        // The rotation takes the device axes to the world axes; its transpose takes them back.
        float[] m = _rotation.M;
        float x = m[0] * east + m[4] * north + m[8] * up;
        float y = m[1] * east + m[5] * north + m[9] * up;
        point.Z = m[2] * east + m[6] * north + m[10] * up;

        // The device axes turned as the screen is turned from the device's natural orientation
        switch (((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: point.X = -y; point.Y = x; break;
            case Surface.ROTATION_180: point.X = -x; point.Y = -y; break;
            case Surface.ROTATION_270: point.X = y; point.Y = -x; break;
            default: point.X = x; point.Y = y; break;
        }
    }

    /**
     * A tap on a marker selects it, a tap elsewhere deselects; either is told to the listener with
     * this view's class. Taps away from the markers go on to the views below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !_arrowShown)
            return false;
        for (int i = _drawnBounds.size() - 1; i >= 0; i--) {
            if (_drawnBounds.get(i).contains((int) event.getX(), (int) event.getY())) {
                GeoElement geoElement = _drawnElements.get(i);
                selectMarker(geoElement);
                _markerClickListener.onAugmentedOrMapClickListener(geoElement, getClass());
                return true;
            }
        }
        deselectMarker();
        _markerClickListener.onAugmentedOrMapMarkerDeselected(getClass());
        return false;
    }
}
