package com.bradavan.ar.geo;

import com.google.android.gms.maps.GoogleMap;

/**
 * @interface IArMapListener
 * @brief Map listener for Geo
 *
 */
public interface IArMapListener extends IMarkerClickListener{

    /**
     * This function is called when the map is ready
     * @param googleMap The Google Map object, or by the SupportMap, which class extends it
     *                  which depends on the configurations
     */
    void onMapReady(GoogleMap googleMap);

}
