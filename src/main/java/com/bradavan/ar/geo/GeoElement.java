package com.bradavan.ar.geo;

import android.location.Location;

/**
 * @class GeoElement
 * @brief A geolocated element shown as a marker on the map and in the AR view
 *
 */
public class GeoElement {

    private String _id;
    private String _name;
    private Location _geoLocation;

    public GeoElement(String id, String name, Location geoLocation) {
        _id = id;
        _name = name;
        _geoLocation = geoLocation;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public Location getGeoLocation() {
        return _geoLocation;
    }

    /**
     * Two elements are equal when id, name and position (latitude, longitude, altitude) match, so
     * the set differences in GoogleMapManager.updateUI keep an unchanged element and replace one
     * that was renamed or moved. Android's Location has no value equality, hence the coordinates.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GeoElement))
            return false;
        GeoElement other = (GeoElement) o;
        return equal(_id, other._id) && equal(_name, other._name) && sameLocation(_geoLocation, other._geoLocation);
    }

    @Override
    public int hashCode() {
        return 31 * (_id == null ? 0 : _id.hashCode()) + (_name == null ? 0 : _name.hashCode());
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameLocation(Location a, Location b) {
        if (a == null || b == null)
            return a == b;
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()
                && a.getAltitude() == b.getAltitude();
    }
}
