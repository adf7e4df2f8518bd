package com.bradavan.ar.geo;

/**
 * @interface IMarkerClickListener
 * @brief Listener of the markers of the map and of the AR view
 *
 */
public interface IMarkerClickListener {

    /**
     * This function is called when a marker is selected
     * @param geoElement the {@see GeoElement} of the selected marker
     * @param caller the class of the view that raised the selection
     */
    void onAugmentedOrMapClickListener(GeoElement geoElement, Class caller);

    /**
     * This function is called when the map or the camera view is clicked away from any marker
     * @param caller the class of the view that raised the deselection
     */
    void onAugmentedOrMapMarkerDeselected(Class caller);
}
