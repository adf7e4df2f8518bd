package com.bradavan.ar.geo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bradavan.geo.R;

import java.util.HashMap;
import java.util.Map;

/**
 * @class MarkerViewAdapter
 * @brief Gives the views of the markers, normal and selected, at the adapter's size. Extend it and
 * override getView and getSelectedView for custom markers.
 *
 */
public class MarkerViewAdapter {

    private Context _context;
    private int _width;
    private int _height;

    /**
     * Views made so far, by geo element id, so a marker drawn on every frame is inflated once.
     */
    private Map<String, View> _views = new HashMap<>();
    private Map<String, View> _selectedViews = new HashMap<>();

    /**
     * @param context the context the views are inflated with
     * @param width width of the marker views in pixels
     * @param height height of the marker views in pixels
     */
    public MarkerViewAdapter(Context context, int width, int height) {
        _context = context;
        _width = width;
        _height = height;
    }

    /**
     * @return the view of the element's marker when it is not selected: an ImageView with id image
     */
    public View getView(GeoElement geoElement) {
        return getView(geoElement, _views, R.drawable.bradavan_geo_marker_normal);
    }

    /**
     * @return the view of the element's marker when it is selected: an ImageView with id image
     */
    public View getSelectedView(GeoElement geoElement) {
        return getView(geoElement, _selectedViews, R.drawable.bradavan_geo_marker_selected);
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Releases the views made so far; later calls make new ones.
     */
    public void destroy() {
        _views.clear();
        _selectedViews.clear();
    }

    private View getView(GeoElement geoElement, Map<String, View> views, int imageId) {
        View view = views.get(geoElement.getId());
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(R.layout.bradavan_geo_marker, null);
            ImageView image = view.findViewById(R.id.image);
            image.setImageResource(imageId);
            image.setLayoutParams(new FrameLayout.LayoutParams(_width, _height));
            views.put(geoElement.getId(), view);
        }
        return view;
    }
}
