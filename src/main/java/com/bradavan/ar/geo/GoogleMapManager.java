/*
 * Builds a Google Map, as a MapView or as a map fragment, and keeps one marker per geo element in
 * step with the element set it is given. Marker icons are bitmaps drawn from the marker view
 * adapter, with a separate look for the selected marker; _geoElementChecker maps each marker id to
 * its geo element id, while _customMarkerList holds the marker objects. onMapReady stores the map,
 * wires map and marker click listeners that report to the IArMapListener, checks location
 * permission and providers, replays any stored location and creates markers if none exist yet.
 * onLocationChanged moves the camera onto the user, either on every update or only once. Markers
 * can only be added after onMapReady has supplied the map, so element sets given earlier are held
 * and turned into markers there.
 */
package com.bradavan.ar.geo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bradavan.geo.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * @class GoogleMapManager
 * @brief The class that manages the creation of the GoogleMap
 *
 */

class GoogleMapManager implements OnMapReadyCallback {

    /**
     * Used for views, dialogs, resources and system services; createBitmapFromView casts it to
     * Activity, so anything else makes that cast throw.
     */
    private Context _context;

    public static final int REQUEST_CODE_LOCATION = 2;
    private boolean _createdMap = false;

    // Map Fragment
    private SupportMapFragment _supportMapFragment;

    // Google Map To Return
    private GoogleMap _googleMapToReturn;
    private String TAG = "GoogleMapManager";
    // Boolean values for managing GPS and USER Inputs
    private Double _userLongitude = -1.0;
    /**
     * Overwritten together with _userLongitude on every onLocationChanged call and used as the
     * camera target.
     */
    private Double _userLatitude = -1.0;
    /**
     * Kept so onMapReady can replay it through onLocationChanged, letting a fix that came before
     * the map existed still move the camera.
     */
    private Location _userLocation = null;
    private Boolean _gps_enabled;
    private Boolean _network_enabled;
    /**
     * Lets setGeoElements allocate a new _geoElementChecker only on its first call; later calls
     * keep the existing marker-to-element mapping.
     */
    private Boolean _isFirstTime = true;

    @SuppressLint("NewApi")
    private MapFragment _mapFragment = null;
    private MapView _mapView;

    // Location Manager and markers
    private LocationManager _locationManager;
    private Marker _lastPressedMarker,_customMarker;
    private String _lastPressedMarkerGeoId;
    /**
     * Set true whenever a marker is given the selected icon, false after deselectMarker.
     */
    private boolean _thereIsAMarkerClicked = false;
    private LatLng _markerLatLng;
    private long _minTime = 0;
    private float _minDistance = 0;
    /**
     * Used only when auto zoom is off; it is set only once a map exists, so a location that
     * arrives early does not use up the single zoom.
     */
    private boolean _zoomed = false;
    private boolean _autoZoomOnUser = false;
    /**
     * True from the end of onMapReady until getMapFragmentAsync or onDestroy clears it.
     */
    private boolean _isReady = false;

    // Size Handlers
    private int _height,_width;

    private MarkerViewAdapter _markerViewAdapter;

    /**
     * The element set that currently has markers; updateUI compares new sets against it, so it
     * must match the markers on the map.
     */
    private Set<GeoElement> _geoElements;
    private Set<Marker> _customMarkerList;
    /**
     * Marker id to geo element id; the reverse lookup goes through getKeyFromValue, a linear scan
     * over all entries.
     */
    private HashMap<String,String> _geoElementChecker;
    private Timer _timer;
    private ProgressDialog _progress;
    private IArMapListener _arMapListener = null;

    /**
     * Only display sizes are read here; the map itself arrives later through onMapReady.
     */
    GoogleMapManager(Context context, MarkerViewAdapter markerViewAdapter, IArMapListener arMapListener) {
        _context = context;
        _arMapListener = arMapListener;
        _markerViewAdapter = markerViewAdapter;
        _customMarkerList = new HashSet<>();
        _geoElementChecker = new HashMap<>();
        getDisplayDimensions();
        _isReady = false;
    }

    public boolean isReady() {
        return _isReady;
    }

    private Context getContext () {return _context;}

    @SuppressLint("NewApi")
    public Bitmap getBitmapFromCache(GeoElement geoElement, boolean selectedView) {
        // Chooses the adapter's selected or normal view for the element, then renders it into the
        // bitmap used as a marker icon.
        View view = selectedView ? _markerViewAdapter.getSelectedView(geoElement) : _markerViewAdapter.getView(geoElement);
        return createBitmapFromView(_context,view);
    }

    public MapView createMap() {
        MapView mapView;
        // Only the first call builds a MapView and requests the map; later calls return the same
        // view, so the map is requested once per MapView.
        if (_mapView!=null) {
            mapView = _mapView;
        }  else {
            mapView = new MapView(_context, getGoogleMapOptions());
            mapView.getMapAsync(this);
            _mapView = mapView;
        }
        return mapView;
    }

    MapFragment createMapFragment() {
        // Must run before getMapFragmentAsync, which calls into _mapFragment.
        _mapFragment = MapFragment.newInstance(getGoogleMapOptions());
        return _mapFragment;
    }

    @SuppressLint("NewApi")
    MapFragment getMapFragmentAsync() {
        // Readiness stays false until the onMapReady callback for this request arrives.
        _isReady = false;
        _mapFragment.getMapAsync(this);
        return _mapFragment;
    }

    public SupportMapFragment createSupportMapFragment() {
        // Must run before getSupportMapFragmentAsync, which calls into _supportMapFragment.
        _supportMapFragment = SupportMapFragment.newInstance(getGoogleMapOptions());
        return _supportMapFragment;
    }

    public SupportMapFragment getSupportMapFragmentAsync() {
        _supportMapFragment.getMapAsync(this);
        return _supportMapFragment;
    }

    /**
     * Shared by all three map creation paths: normal map type, no compass or zoom buttons, rotate
     * and tilt gestures on, and the map lifecycle tied to the fragment's view.
     */
    private GoogleMapOptions getGoogleMapOptions() {
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMapOptions.compassEnabled(false);
        googleMapOptions.rotateGesturesEnabled(true);
        googleMapOptions.tiltGesturesEnabled(true);
        googleMapOptions.zoomControlsEnabled(false);
        googleMapOptions.useViewLifecycleInFragment(true);
        return googleMapOptions;
    }

    public GoogleMap getGoogleMap() {
        return _googleMapToReturn;
    }

    public void setLocationUpdatesParameters(long milliseconds, float meters) {
        _minTime = milliseconds;
        _minDistance = meters;
    }

    @SuppressLint("NewApi")
    void selectMarker(GeoElement geoElement) {
        // Finds the marker whose id maps to this element's id; with {m1→A, m2→B} and element B the
        // loop stops at m2. If no marker matches, nothing changes.
        for(Marker singlemarker:_customMarkerList) {
            if (singlemarker.getId().equals(getKeyFromValue(_geoElementChecker,geoElement.getId()))) {
                // Selecting the marker that is already selected skips both icon swaps but still
                // sets the selection flag.
                if (_lastPressedMarker != singlemarker ) {
                    if (_lastPressedMarker != null) {
                        // The previous marker goes back to its normal icon before the new one gets
                        // the selected icon, so only one marker shows as selected.
                        Bitmap bitmap = this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                    _lastPressedMarker = singlemarker;
                    Bitmap bitmap = this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    _lastPressedMarkerGeoId = geoElement.getId();
                }
                _thereIsAMarkerClicked = true;
                break;
            }
        }
    }

    // Restores the selected icon on the marker of the last selected geo element
    public void resetSelected() {
        // Matches by the stored geo element id instead of the marker object, so a marker created
        // again for the same element gets its selected icon back.
        if (_lastPressedMarker != null) {
            for(Marker singlemarker:_customMarkerList) {
                if (_lastPressedMarkerGeoId != null && _lastPressedMarkerGeoId.equals(_geoElementChecker.get(singlemarker.getId()))) {
                    _lastPressedMarker = singlemarker;
                    Bitmap bitmap = this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),true);
                    _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    _thereIsAMarkerClicked = true;
                }
            }
        }
    }

    void deselectMarker() {
        if (_lastPressedMarker != null) {
            Bitmap bitmap = this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
            _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            _lastPressedMarker = null;
            _lastPressedMarkerGeoId = "";
        }
        // Cleared even when no marker was selected.
        _thereIsAMarkerClicked = false;
    }

    @SuppressLint("NewApi")
    private void createMarkers(Set<GeoElement> geoElements) {
        // A null set is skipped; without a map no marker is made and both lookup tables stay
        // untouched, which lets onMapReady build the markers later.
        if (geoElements != null) {
            for (GeoElement singleGeoElement : geoElements) {
                Bitmap bitmap = this.getBitmapFromCache(singleGeoElement,false);
                _markerLatLng = new LatLng(singleGeoElement.getGeoLocation().getLatitude(),singleGeoElement.getGeoLocation().getLongitude());
                if (_googleMapToReturn != null) {
                    // Each new marker is recorded in both _customMarkerList and
                    // _geoElementChecker; selection, removal and click handling need both entries.
                    _customMarker = _googleMapToReturn.addMarker(new MarkerOptions().position(_markerLatLng).title(singleGeoElement.getName()));
                    _customMarkerList.add(_customMarker);
                    _geoElementChecker.put(_customMarker.getId(), singleGeoElement.getId());
                    _customMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void removeMarkers(Set<GeoElement> geoElements){
        if (geoElements!=null) {
            for (GeoElement singleGeoElement: geoElements) {
                // When no marker maps to this element the id is null, the inner loop matches
                // nothing and only the null key removal runs.
                String markerId = (String) getKeyFromValue(_geoElementChecker,singleGeoElement.getId());
                _geoElementChecker.remove(markerId);
                for (Marker singlemarker : _customMarkerList) {
                    if (singlemarker.getId().equals(markerId)) {
                        singlemarker.remove();
                        // The break right after removing from the set ends the loop before the
                        // iterator advances again.
                        _customMarkerList.remove(singlemarker);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called by the map library once the map requested through createMap or one of the fragment
     * getters is available.
     */
    public void onMapReady(GoogleMap googleMap) {
        _googleMapToReturn = googleMap;
        // A tap on empty map clears the selection and tells the listener, passing this class as
        // the source.
        _googleMapToReturn.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                GoogleMapManager.this.deselectMarker();
                GoogleMapManager.this._arMapListener.onAugmentedOrMapMarkerDeselected(GoogleMapManager.this.getClass());
            }
        });
        // A non-modal bottom dialog without dimming; it stays until a location fix, a provider
        // change, onPause or one of the error dialogs below dismisses it.
        _progress = new ProgressDialog(_context);

        Window window = _progress.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);
        _progress.setIndeterminate(true);
        _progress.setMessage(_context.getResources().getString(R.string.searching_for_position));
        _progress.show();
        _progress.onStart();
        _locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        _gps_enabled    = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        _network_enabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        try {
            // Without location permission this throws SecurityException, and a dialog offering the
            // location settings screen is shown instead.
            _googleMapToReturn.setMyLocationEnabled(true);
        } catch(SecurityException e) {
            _progress.dismiss();
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(_context.getResources().getString(R.string.location_disabled));
            alert.setMessage(_context.getResources().getString(R.string.activate_location));
            alert.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    _context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        // Runs whether or not the permission dialog appeared, so both dialogs can show; this one
        // opens the general settings screen.
        if (!_gps_enabled && !_network_enabled ) {
            _progress.dismiss();
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(_context.getResources().getString(R.string.provider_disabled));
            alert.setMessage(_context.getResources().getString(R.string.activate_provider));
            alert.setPositiveButton(_context.getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    _context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                    dialog.dismiss();
                }
            });
            alert.show();
        }

        _googleMapToReturn.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker clickedMarker) {
                // Same icon swap as selectMarker; returning true consumes the click, so the map's
                // own default marker behaviour does not run.
                if (_lastPressedMarker != clickedMarker ) {
                    if (_lastPressedMarker != null) {
                        Bitmap bitmap = GoogleMapManager.this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),false);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                    _lastPressedMarker = clickedMarker;

                    if (_lastPressedMarker != null) {
                        Bitmap bitmap = GoogleMapManager.this.getBitmapFromCache(getGeoElementFromHashMap(_lastPressedMarker),true);
                        _lastPressedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        _lastPressedMarkerGeoId = _geoElementChecker.get(_lastPressedMarker.getId());
                    }
                }
                _thereIsAMarkerClicked = true;
                // The listener gets the clicked marker's element, or an empty GeoElement when the
                // marker has no mapping.
                GoogleMapManager.this._arMapListener.onAugmentedOrMapClickListener(getGeoElementFromHashMap(clickedMarker), GoogleMapManager.this.getClass());
                return true;
            }
        });
        // Set before the location replay and marker creation that follow.
        _isReady = true;
        if (_userLocation!= null) {
            onLocationChanged(_userLocation);
        }
        // Markers are built only while the id map is empty, covering elements handed over before
        // the map existed without creating duplicates.
        if (_geoElementChecker != null && _geoElementChecker.size() == 0)
            createMarkers(_geoElements);
        _arMapListener.onMapReady(_googleMapToReturn);
    }

    /**
     * Returns the first key whose value equals value, or null; with {m1→A, m2→B} and value B it
     * returns m2.
     */
    public static Object getKeyFromValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            if (map.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    private Location convertLatLngToLocation(LatLng latLng) {
        Location loc = new Location("");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * This function sets whether the map zooms on the user automatically
     * @param autoZoom a {@code boolean} value <code>true</code> if the map zooms on the user's position at every location update, <code>false</code> if it zooms only once
     * */
    public void setAutomaticZoomOnUser(boolean autoZoom) {
        _autoZoomOnUser = autoZoom;
    }

    public boolean isAutomaticZoomOnUser() {return _autoZoomOnUser;}

    /**
     * Example with auto zoom off: a first fix before the map exists is stored and dismisses the
     * dialog, but _zoomed stays false, so the replay in onMapReady zooms to zoom level 15 once.
     * With auto zoom on, every fix animates the camera.
     */
    public void onLocationChanged(Location location) {
        _userLatitude = location.getLatitude();
        _userLongitude = location.getLongitude();
        _userLocation = location;

        if (_autoZoomOnUser) {
            if (_progress != null )
                _progress.dismiss();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(_userLatitude, _userLongitude)).zoom(15).build();
            if (_googleMapToReturn != null)
                _googleMapToReturn.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }else {
            if (!_zoomed) {
                if (_progress != null)
                    _progress.dismiss();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(_userLatitude, _userLongitude)).zoom(15).build();
                if (_googleMapToReturn != null) {
                    _googleMapToReturn.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    _zoomed = true;
                }
            }

        }
    }

    /**
     * Any provider change ends the searching-for-position dialog.
     */
    public void onProviderDisabled(String provider) {
        if (_progress!= null)
            _progress.dismiss();
    }

    public void onProviderEnabled(String provider) {
        if (_progress!= null)
            _progress.dismiss();
    }


    /**
     * Never returns null: if no element matches it returns a new empty GeoElement, and if several
     * share the id the last one wins.
     */
    public GeoElement getGeoElementFromHashMap(Marker markerElement) {
        String geoElementId = _geoElementChecker.get(markerElement.getId());
        GeoElement geoElem = new GeoElement(null,null,null);
        // Assumes _geoElements has been set; it is not checked for null here.
        for (GeoElement element : _geoElements) {
            if (geoElementId != null && geoElementId.equals(element.getId()))
                geoElem = element;
        }
        return geoElem;
    }

    public void setGeoElements(Set<GeoElement> geoElements) {
        _geoElements = geoElements;
        if (_isFirstTime) {
            // The first set's size only sizes the map; this needs a non-null set on the first
            // call.
            _geoElementChecker = new HashMap<>(_geoElements.size());
            _isFirstTime = false;
        }
    }

    /**
     * Elements only in the old set lose their markers, elements only in the new set get markers,
     * shared ones keep theirs; old {A,B} and new {B,C} removes A and creates C. Matching relies on
     * GeoElement equality and hashing.
     */
    public void updateUI (Set<GeoElement> geoElements) {
        if (geoElements!=null) {
            if (_geoElements != null) {
                Set<GeoElement> markerToDelete = new HashSet<>(_geoElements);
                markerToDelete.removeAll(geoElements);
                removeMarkers(markerToDelete);
                Set<GeoElement> markerToCreate = new HashSet<>(geoElements);
                markerToCreate.removeAll(_geoElements);
                createMarkers(markerToCreate);
            } else
                createMarkers(geoElements);
            _geoElements = geoElements;
        }

    }

    private void getDisplayDimensions() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        _height = metrics.heightPixels;
        _width = metrics.widthPixels;
    }

    @SuppressLint("NewApi")
    private Bitmap createBitmapFromView(Context context, View view) {

        DisplayMetrics dm = new DisplayMetrics();
        android.view.Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Measures and lays out the view at its current size so its measured size can decide which
        // path below is taken.
        view.measure(view.getWidth(), view.getHeight());
        view.layout(0, 0, view.getWidth(), view.getHeight());

        Bitmap bitmap;
        // In the case in which the view has already been laid down
        if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
            ImageView image = view.findViewById(R.id.image);
            BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
            Bitmap source = drawable.getBitmap();
            bitmap = Bitmap.createScaledBitmap(source, _markerViewAdapter.getWidth(), _markerViewAdapter.getHeight(), false);
        } else {
            bitmap = view.getDrawingCache();
        }
        return bitmap;
    }

    /**
     * _mapView is assigned only by createMap.
     */
    public void setVisibility(int visibility) {
        _mapView.setVisibility(visibility);
    }

    public void bringToFront() {
        if (_mapView != null)
            _mapView.bringToFront();
    }

    /**
     * Empties and drops the element set, markers, id map, map and adapter and drops the listener,
     * so later calls that use them find null.
     */
    public void onDestroy() {
        _isReady = false;
        if (_geoElements != null) {
            _geoElements.clear();
            _geoElements = null;
        }
        if (_customMarkerList != null) {
            _customMarkerList.clear();
            _customMarkerList = null;
        }
        if (_geoElementChecker != null) {
            _geoElementChecker.clear();
            _geoElementChecker = null;
        }
        if (_googleMapToReturn != null) {
            _googleMapToReturn.clear();
            _googleMapToReturn = null;
        }
        if (_markerViewAdapter != null) {
            _markerViewAdapter.destroy();
            _markerViewAdapter = null;
        }
        _arMapListener = null;
    }

    /**
     * Only dismisses the progress dialog if it is still showing.
     */
    public void onPause() {
        if (_progress!= null && _progress.isShowing())
            _progress.dismiss();
    }
}
