package com.bradavan.ar.geo;

import android.location.Location;

import java.util.List;

/**
 * @interface IArGeoListener
 * @brief Listener for the Geolocation practice
 * 
 */
public interface IArGeoListener {


    /**
     * Receives the missing sensors as a list of strings. onMapReady below takes an Object, so
     * implementers cast it to the map class their configuration produces.
     */
    public void sensorsMissing(List<String> sensors);

    /**
     * This function is called when the compass accuracy changes
     * @param accuracy The {@code int} value of the accuracy
     */
    public void onCompassAccuracyChanged(int accuracy);

    /**
     * A callback function that is called the interface is visible
     */
    public void onGeoBringInterfaceOnTop();

    /**
     * This function is called when a geoelement is clicked
     * @param element a {@see GeoElement} object of the geoelement related to the clicked marker
     */
    public void onGeoElementClicked(GeoElement element);

    /**
     * This function is called when the map or the camera view is clicked
     */
    public void onMapOrCameraClicked();


    /**
     * This function is called when the user's location changes
     * @param location The new location
     */
    public void onGeolocationChanged(Location location);

    /**
     * This function is called when the map is ready
     * @param googleMap The Google Map object, or the SupportMap, depends on the configurations
     */
    void onMapReady(Object googleMap);
}
