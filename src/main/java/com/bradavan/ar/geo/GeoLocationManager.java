/*
 * Coordinates motion sensors, location updates and two marker displays for a set of geolocated
 * elements: a camera overlay (AugmentedView with its ArrowView) and a Google map fragment. init
 * gets the system services and runs initGeoAR, which registers the accelerometer, magnetometer and
 * gyroscope, builds the map manager and the augmented view, and starts network and GPS location
 * updates. Each sensor event is passed to GeoNativeWrapper, and the computed orientation brings
 * the map to the front when the device looks down and the camera view otherwise. Location fixes go
 * to both views and to the IArGeoListener, and a marker picked in one view is selected in the
 * other. The lifecycle methods register, release and tear down these resources, and the
 * _listenersSet and _locListenerSet flags keep repeated register or release calls from acting
 * twice.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.bradavan.ar.geo.math.Matrixf;
import com.bradavan.ar.geo.math.Point3F;
import com.bradavan.geo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is used to handle GeoLocation features in this library.
 * Not meant to be used by third-party developers. Callbacks are delivered through IArGeoListener.
 */
class GeoLocationManager implements SensorEventListener, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, IArMapListener {


    private static Matrixf _rotationMatrix = new Matrixf(); //TODO: why static?
    /**
     * Static, so the static getters getDeviceOrientationAngle and getDeviceOrientationAngleRadians
     * can read these values without an instance, and every instance shares them.
     */
    private static float _orientationAngle = 0;
    private static float _orientationAngleRadians = 0;

    /**
     * Static last fix stored by onLocationChanged; refreshGeoElements passes it to both views
     * again, so they can receive null before any fix has arrived.
     */
    private static Location _location = null;
    private IArGeoListener _geoListener = null;
    /**
     * True while the map has been switched in and false while the camera view has. The first
     * computed orientation overrides it through _isFirstTime, so exactly one switch always happens
     * at start-up.
     */
    private Boolean _faceUp = false;

    private Context _context = null;

    private GoogleMapManager _googleMapManager = null;
    private ArrowView _arrowView = null;
    /**
     * Cleared after the first orientation computation in onSensorChanged.
     */
    private Boolean _isFirstTime = true;
    /**
     * Stored as a HashSet, so duplicates in the list given to setGeoElements collapse according to
     * GeoElement equality.
     */
    private Set<GeoElement> _geoElements = null;
    private MarkerViewAdapter _augmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _mapMarkerViewAdapter = null;
    private MapFragment _mapFragment = null;
    private ViewGroup _viewsContainer = null;
    private long _last_sensor_update_time = 0;

    /**
     * Latest raw readings per sensor. Each event overwrites them and forwards them to
     * GeoNativeWrapper.
     */
    private float[] _vLookAt = new float[4];
    private Point3F _vAccelerometer = new Point3F();
    private Point3F _vMagnetometer = new Point3F();
    private Point3F _vAngularVelocity = new Point3F();

    private LocationManager _locationManager = null;
    private SensorManager _sensorManager = null;
    private Sensor _accelerometer = null;
    private Sensor _magnetometer = null;
    private Sensor _gyroscope = null;
    /**
     * Starts true and becomes false when gyroscope registration fails. From then on, orientation
     * no longer waits for gyroscope readings.
     */
    private boolean _hasGyro = true;

    private int _default_orientation;
    private AugmentedView _augmentedView = null;
    /**
     * Cleared by the first showGeoElements call whether or not that call reached the augmented
     * view, so the initial deselect happens at most once.
     */
    private boolean _firstDeselect = true;

    private Location _userLocation = null;
    /**
     * Defaults for requestLocationUpdates: at most one update every 60000 ms and every 10 m of
     * movement. setLocationUpdateParameters can change them.
     */
    private float _minDistance = 10;
    private long _minTime = 60000; // miliseconds, 1 minute
    private boolean _arEnabled = true;
    private boolean _mapEnabled = true;

    /**
     * Make setListeners/unsetListeners and requestLocation/stopRequestLocation idempotent: each
     * call returns early when the state already matches.
     */
    private boolean _listenersSet = false;
    private boolean _locListenerSet = false;

    /**
     * Lets switchToMap commit the map fragment only once. removeGoogleMapFragment clears it again.
     */
    private boolean _mapFragmentAdded = false;
    View _cameraTextureView = null;

    static boolean _useMarkerAutoRotate = true;
    static boolean _useCollisionDetection = true;
    /**
     * Set by init and never reset here; onResume registers sensors and location again only when it
     * is true.
     */
    static boolean _GeoLocAugmentationActive=false;

    /**
     * Disables Augmented Reality mode
     */
    public void DisableGeoAR()
    {
        // Only hides the overlay. Sensors and location stay active while map mode is on, and are
        // released only once both modes are off.
        _arEnabled = false;
        if (_augmentedView!=null){
            _augmentedView.setVisibility(View.INVISIBLE);
        }
        if (!_arEnabled && !_mapEnabled)
        {
            unsetListeners();
            stopRequestLocation();
        }
    }

    /**
     * Enables Augmented Reality mode
     */
    public void EnableGeoAR()
    {
        StringBuilder messageSensor = new StringBuilder();
        _arEnabled = true;
        if (_augmentedView!=null){
            _augmentedView.setVisibility(View.VISIBLE);
        }
        // setListeners returns true at once if the sensors are already registered. On failure the
        // dialog lists the missing required sensors, and location updates start only when the
        // button is pressed. The overlay is made visible either way.
        if (!setListeners(messageSensor))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context).
                    setTitle(R.string.unusable_sensors_message).
                    setMessage(messageSensor).
                    setPositiveButton(R.string.ok_sensors_message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestLocation();
                                }
                            }
                    );
            alertDialogBuilder.show();
        }
        else
        {
            requestLocation();
        }
    }

    /**
     * Returns true if augmented reality mode is enabled
     */
    public boolean IsGeoAREnabled()
    {
        return _arEnabled;
    }

    /**
     * Disables Map mode
     */
    public void DisableGeoMap()
    {
        // Does not hide the map. The cleared flag stops onSensorChanged from switching to the map
        // when the device looks down, and releases resources when AR is also off.
        _mapEnabled = false;
        if (!_arEnabled && !_mapEnabled)
        {
            unsetListeners();
            stopRequestLocation();
        }
    }

    /**
     * Enables Map mode
     */
    public void EnableGeoMap()
    {
        StringBuilder messageSensor = new StringBuilder();
        _mapEnabled = true;
        // Same flow as EnableGeoAR: register the sensors, warn through a dialog on failure, then
        // start location updates.
        if (!setListeners(messageSensor))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context).
                    setTitle(R.string.unusable_sensors_message).
                    setMessage(messageSensor).
                    setPositiveButton(R.string.ok_sensors_message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestLocation();
                                }
                            }
                    );
            alertDialogBuilder.show();
        }
        else
        {
            requestLocation();
        }
    }

    /**
     * Returns true if map mode is enabled
     */
    public boolean IsGeoMapEnabled()
    {
        return _mapEnabled;
    }

    /**
     * switchToMap hides this view when the map is shown (API 24 and later), and switchToCam shows
     * it again.
     */
    public void SetCameraTextureView(View cam){

        _cameraTextureView = cam;
    }

    /**
     * Default initialization of GeoLocationManager
     * @param context application context
     * @param viewsContainer relative layout that will contain every GUI (TextureView containing the camera, Map and AR views)
     */
    void init(Context context, ViewGroup viewsContainer){

        // Builds default adapters, one for the augmented view and one for the map, and delegates
        // to the four-argument init.
        init(context, new MarkerViewAdapter(context,51,73), new MarkerViewAdapter(context,30,43), viewsContainer);
    }

    /**
     * Initialization with custom MarkerViewAdapters for AR and Map views.
     * @param context application context
     * @param customAugmentedMarkerViewAdapter custom MarkerViewAdapters for AR views
     * @param customMapMarkerViewAdapter custom MarkerViewAdapters for Map views
     * @param viewsContainer relative layout that will contain every GUI (TextureView containing the camera, Map and AR views)
     */
    void init(Context context, MarkerViewAdapter customAugmentedMarkerViewAdapter, MarkerViewAdapter customMapMarkerViewAdapter, ViewGroup viewsContainer) {

        // Zeroes the per-sensor counters so orientation waits for fresh readings from each sensor.
        updated[0] = updated[1] = updated[2] = 0;

        _context = context;
        _augmentedMarkerViewAdapter = customAugmentedMarkerViewAdapter;
        _mapMarkerViewAdapter = customMapMarkerViewAdapter;
        _viewsContainer = viewsContainer;

        // Services and views are built only on the first call. Later calls only replace the
        // context, adapter and container fields; views built earlier keep the adapters they were
        // constructed with.
        if(_sensorManager == null) {
            _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            _gyroscope = _sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            _magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            // Computed before initGeoAR, while the context is known to be set.
            _default_orientation = getDeviceDefaultOrientation();
            initGeoAR();
        }

        _GeoLocAugmentationActive=true;
    }

    /**
     * Pushes the current element set to each view that exists. A null or empty set leaves both
     * views as they were.
     */
    private void showGeoElements() {

        if (_googleMapManager != null && _geoElements != null && !_geoElements.isEmpty()) {

            _googleMapManager.updateUI(_geoElements);
        }

        if (_augmentedView != null && _geoElements != null && !_geoElements.isEmpty()) {

            _augmentedView.updateUI(_geoElements);
            if (_firstDeselect) _augmentedView.deselectMarker();
        }

        _firstDeselect = false;
    }

    /**
     * Redraws the elements and replays the last stored location without waiting for a new fix. The
     * replayed location is null until one has arrived.
     */
    public void refreshGeoElements()
    {
        showGeoElements();

        if (_augmentedView != null)
            _augmentedView.onLocationChanged(_location);

        if (_googleMapManager != null) {
            _googleMapManager.onLocationChanged(_location);

        }
    }

    public void deselectMarkers()
    {
        // The map's selection is cleared only once its manager reports ready; otherwise nothing
        // happens.
        if(_googleMapManager != null && _googleMapManager.isReady()) {
            _googleMapManager.deselectMarker();
        }
    }

    /**
     * The flag is set before any registration. On a required-sensor failure unsetListeners resets
     * it, so a later call tries again. Example: with no magnetometer and no gyroscope, the
     * required list is [magnetometer] and the full list is [magnetometer, gyroscope]. error_msg
     * gets "magnetometer" plus a newline, the listener receives only the required list, and the
     * method returns false.
     */
    private boolean setListeners(StringBuilder error_msg)
    {
        if (_listenersSet)
            return true;
        else
            _listenersSet = true;

        // The system service is fetched again on every call rather than reused from init.
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);

        if (_sensorManager == null)
            return false;

        List<String> unusableRequiredSensors = new ArrayList<String>();
        List<String> unusableSensors = new ArrayList<String>();

        if (!_sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_GAME)) {
            unusableRequiredSensors.add(_context.getResources().getString(R.string.sensor_accelerometer));
            unusableSensors.add(_context.getResources().getString(R.string.sensor_accelerometer));
        }

        if (!_sensorManager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_GAME)){

            unusableRequiredSensors.add(_context.getResources().getString(R.string.sensor_magnetometer));
            unusableSensors.add(_context.getResources().getString(R.string.sensor_magnetometer));
        }
        // The gyroscope is optional. Its failure is recorded in _hasGyro and reported to the
        // listener, but it does not make this method return false.
        if (!_sensorManager.registerListener(this, _gyroscope, SensorManager.SENSOR_DELAY_GAME))
        {
            _hasGyro = false;
            _sensorManager.unregisterListener(this,_gyroscope);
            _gyroscope = null;
            unusableSensors.add(_context.getResources().getString(R.string.sensor_gyroscope));
        }

        // Any missing accelerometer or magnetometer undoes all registrations, so no partial set of
        // sensors keeps delivering events.
        if (!unusableRequiredSensors.isEmpty())
        {
           unsetListeners();
            for (String sensorName : unusableRequiredSensors)
                error_msg.append(sensorName).append("\n");

                _geoListener.sensorsMissing(unusableRequiredSensors);
            return false;
        }
        else
        {
            if (!unusableSensors.isEmpty())
                _geoListener.sensorsMissing(unusableSensors);
            return true;
        }
    }

    /**
     * Does nothing unless setListeners has registered the sensors; otherwise it unregisters each
     * of the three sensors.
     */
    private void unsetListeners()
    {
        if (!_listenersSet)
            return;
        _listenersSet = false;
        _sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
        if (_sensorManager != null){
            _sensorManager.unregisterListener(this, _accelerometer);
            _sensorManager.unregisterListener(this, _gyroscope);
            _sensorManager.unregisterListener(this, _magnetometer);
        }
    }

    /**
     * Registers the same listener for the network and GPS providers with the current thresholds. A
     * missing permission is only logged.
     */
    private void requestLocation()
    {
        if (_locListenerSet)
            return;
        _locListenerSet = true;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager != null){
            try {
                // Register the listener with the Location Manager to receive location updates
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
            } catch (SecurityException e){
                Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            }

            // Runs even after a SecurityException. Because _locListenerSet is already true, it
            // requests updates again for the enabled providers and pushes any cached fix through
            // onLocationChanged straight away.
            getUserCurrentLocation();
        }
    }

    private void stopRequestLocation()
    {
        if (!_locListenerSet)
            return;
        _locListenerSet = false;
        _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (_locationManager != null){
            try {
                // removeUpdates detaches this listener from every provider in one call.
                _locationManager.removeUpdates(this);
            } catch (SecurityException e){
                Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            }
        }
    }

    private void createMap()
    {
        // The map manager and fragment are created here, but the fragment is attached only later,
        // on the first switchToMap. The second assignment keeps the fragment returned by
        // getMapFragmentAsync.
        _googleMapManager = new GoogleMapManager(_context, _mapMarkerViewAdapter, this);
        _mapFragment = _googleMapManager.createMapFragment();
        _mapFragment = _googleMapManager.getMapFragmentAsync();

        _arrowView = new ArrowView(_context);
        _augmentedView = new AugmentedView(_context, _augmentedMarkerViewAdapter, _arrowView, this);

        // The augmented view fills the container. It is added after the arrow view, so it is drawn
        // above it.
        RelativeLayout.LayoutParams augLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (_viewsContainer != null){
            _viewsContainer.addView(_arrowView);
            _viewsContainer.addView(_augmentedView, augLayout);
        }
    }

    /**
     * Inits AR and Map view.
     */
    private void initGeoAR() {
        StringBuilder messageSensor = new StringBuilder();
        // When sensors fail, createMap runs only after the dialog button is pressed. Until then
        // _googleMapManager and _augmentedView stay null, which the null checks in the callbacks
        // allow for.
        if (!setListeners(messageSensor))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context).
                    setTitle(R.string.unusable_sensors_message).
                    setMessage(messageSensor).
                    setPositiveButton(R.string.ok_sensors_message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createMap();
                                    requestLocation();
                                }
                            }
                    );
            alertDialogBuilder.show();
        }
        else
        {
            createMap();
            requestLocation();
        }
    }

    /**
     * Sets the interface to be used to handle GeoLocation callbacks
     * @param geoListener listener called interface
     */
    public void setGeoListener(IArGeoListener geoListener)
    {
        _geoListener = geoListener;
    }

    /**
     * Sets a list of geolocated elements
     * @param geoElements a list of geolocated elements
     */
    public void setGeoElements(List<GeoElement> geoElements) {

        // A null list is ignored and the previous set is kept. A new set is not drawn until the
        // next location change or refreshGeoElements.
        if(geoElements != null) {

            _geoElements = new HashSet<GeoElement>(geoElements);
        }
    }

    /**
     * Set maker view adapters
     * @param customAugmentedMarkerViewAdapter MarkerViewAdapters for AR view
     * @param customMapMarkerViewAdapter MarkerViewAdapters for Map view
     */
    public void setMarkerViewAdapters(MarkerViewAdapter customAugmentedMarkerViewAdapter, MarkerViewAdapter customMapMarkerViewAdapter) {

        // Only stores the adapters. createMap reads these fields when it builds the views, so
        // views that already exist are not given them.
        _augmentedMarkerViewAdapter = customAugmentedMarkerViewAdapter;
        _mapMarkerViewAdapter = customMapMarkerViewAdapter;
    }

    // readings received per sensor (accelerometer, magnetometer, gyroscope) since the last orientation update
    private int[] updated = new int[3];

    /**
     * Each event stores one reading and bumps that sensor's counter in updated. Orientation is
     * computed only when the required sensors have all reported since the last reset and at least
     * one mode is on.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            _vAccelerometer.X = sensorEvent.values[0];
            _vAccelerometer.Y = sensorEvent.values[1];
            _vAccelerometer.Z = sensorEvent.values[2];
            GeoNativeWrapper.SetAcceleromenter(_vAccelerometer.X, _vAccelerometer.Y, _vAccelerometer.Z);
            updated[0]++;

        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            _vMagnetometer.X = sensorEvent.values[0];
            _vMagnetometer.Y = sensorEvent.values[1];
            _vMagnetometer.Z = sensorEvent.values[2];
            GeoNativeWrapper.SetMagnetic(_vMagnetometer.X, _vMagnetometer.Y, _vMagnetometer.Z);
            updated[1]++;

        } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            _vAngularVelocity.X = sensorEvent.values[0];
            _vAngularVelocity.Y = sensorEvent.values[1];
            _vAngularVelocity.Z = sensorEvent.values[2];
            GeoNativeWrapper.SetGyro(_vAngularVelocity.X, _vAngularVelocity.Y, _vAngularVelocity.Z);
            updated[2]++;
        }

        // Example: the events accelerometer, accelerometer, magnetometer give counters [2,1,0].
        // Without a gyroscope, the computation runs at the magnetometer event and the counters
        // return to zero; with one, it waits for a gyroscope event.
        if (updated[0]>0 && updated[1]>0 && (!_hasGyro || updated[2]>0) && (_arEnabled || _mapEnabled))
        {
            // Compute the device orientation from the collected sensor data
            GeoNativeWrapper.ComputeOrientation(sensorEvent.timestamp);

            // Looking down shows the map only when map mode is on; otherwise the camera branch is
            // taken. Comparing against _faceUp makes switchToMap or switchToCam run once per
            // change rather than on every event.
            if (GeoNativeWrapper.IsLookingDown() && _mapEnabled)
            {
                if (_isFirstTime) _faceUp = false;
                if (!_faceUp)
                {
                    _faceUp = true;
                    switchToMap();
                    if (_augmentedView != null)
                    {
                        _augmentedView.hideArrowView();
                    }

                }
            }
            else {
                if (_isFirstTime) _faceUp = true;
                if (_faceUp)
                {
                    _faceUp = false;
                    switchToCam();
                    if (_augmentedView != null)
                    {
                        _augmentedView.showArrowView();
                    }
                }
            }

            _isFirstTime = false;
            // The next computation needs a fresh reading from each required sensor.
            updated[0] = updated[1] = updated[2] = 0;

            // Raises the overlay and its container after every computation and asks the listener
            // to raise its own interface, so these stay above the map and camera views.
            if (_augmentedView != null && _arEnabled)
            {
                _augmentedView.invalidate();
                _augmentedView.bringToFront();
                if (_viewsContainer != null) _viewsContainer.bringToFront();
                if(_geoListener != null)
                    _geoListener.onGeoBringInterfaceOnTop();
            }

        }
    }

    /**
     *
     * @param minTime in miliseconds
     * @param minDistance in meters
     */
    void setLocationUpdateParameters(long minTime, float minDistance){

        _minTime = minTime;
        _minDistance = minDistance;

        // When location updates are active, both providers are re-registered at once with the new
        // values. Otherwise, the values are only stored and take effect at the next
        // requestLocation.
        if(_locListenerSet && _locationManager != null) {
            // Old registrations are removed first so that they do not stay active alongside the
            // new thresholds.
            _locationManager.removeUpdates(this);
            try{
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
            } catch (SecurityException e){
                Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
            }
        }
    }

    private void switchToMap() {

        // Fragment transactions need an Activity context. The fragment is committed on the first
        // switch to the map.
        if(_context instanceof Activity && _faceUp) {

            if(!_mapFragmentAdded)
                addGoogleMapFragment();

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
            fadeIn.setDuration(600);

            // The map is shown only when its fragment already has a view and the manager reports
            // ready. Otherwise this call changes nothing visible.
            if(_mapFragment != null && _mapFragment.getView() != null && _googleMapManager.isReady()) {

                _mapFragment.getView().bringToFront();
                _mapFragment.getView().setVisibility(View.VISIBLE);
                _mapFragment.getView().startAnimation(fadeIn);

                // The camera view is hidden only from API 24 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    if (_cameraTextureView!=null)
                        _cameraTextureView.setVisibility(View.GONE);
                    else if(_cameraTextureView != null)
                        _cameraTextureView.setBackgroundColor(View.GONE);
                }
            }
        }
    }

    private void switchToCam() {

        // The fade-out is started and then the view is set to GONE right away. The camera view is
        // restored at any API level.
        if(_context instanceof Activity) {

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
            fadeOut.setDuration(600);

            if(_mapFragment != null && _mapFragment.getView() != null && _googleMapManager.isReady()) {

                _mapFragment.getView().startAnimation(fadeOut);
                _mapFragment.getView().setVisibility(View.GONE);
                if (_cameraTextureView!=null)
                    _cameraTextureView.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is forwarded, as compass accuracy. Changes for other sensors
        // are ignored.
        switch (sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                _geoListener.onCompassAccuracyChanged(accuracy);
                break;
        }
    }

    private void addGoogleMapFragment() {

        FragmentManager fragmentManager = ((Activity)_context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Places the fragment in the container through the container's id, so the container needs
        // an id and the context must be an Activity.
        fragmentTransaction.add(_viewsContainer.getId(), _mapFragment).commit();
        _mapFragmentAdded = true;
    }

    private void removeGoogleMapFragment() {

        // Skipped when the fragment or context is missing, or when the Activity is already
        // destroyed (checked only from API 17). A visible fragment is hidden before it is removed.
        if (_mapFragment != null && _context != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ((Activity)_context).isDestroyed())) {
            FragmentManager fragmentManager = ((Activity)_context).getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if (_mapFragment.isVisible())
                fragmentTransaction.hide(_mapFragment);

            fragmentTransaction.remove(_mapFragment).commit();
            _mapFragmentAdded = false;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        // Also reached directly from getUserCurrentLocation with a cached fix. Each fix updates
        // both views and the listener, then redraws the element set.
        _location = location;

        if (_augmentedView != null) {
            _augmentedView.onLocationChanged(location);
        }

        if (_googleMapManager != null) {

            _googleMapManager.onLocationChanged(location);
        }

        if (_geoListener != null)
            _geoListener.onGeolocationChanged(location);

        showGeoElements();
    }

    /**
     * Provider status changes are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // The map manager exists only once createMap has run; with a missing sensor, location
        // updates may start before that (the dialog of onResume).
        if (_googleMapManager != null)
            _googleMapManager.onProviderEnabled(provider);
    }

    /**
     * Skipped until createMap has built the map manager, as in onProviderEnabled.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (_googleMapManager != null)
            _googleMapManager.onProviderDisabled(provider);
    }


    /**
     * Read-only static access to the shared orientation values.
     */
    static float getDeviceOrientationAngleRadians() {
        return _orientationAngleRadians;
    }

    static float getDeviceOrientationAngle() {
        return _orientationAngle;
    }

    /**
     * These GoogleApiClient callbacks do nothing.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Works out the display's natural orientation from its current rotation and configuration.
     * Example: at rotation 90 with a portrait configuration, the natural orientation is landscape.
     * At rotation 0 with a portrait configuration, it is portrait.
     */
    private int getDeviceDefaultOrientation() {

        WindowManager windowManager =  (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = _context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        return ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) ) ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The caller's class identifies the view that was clicked. Only the other view selects the
     * same element, so a selection is not echoed back to its source, and the listener is told
     * last.
     */
    @Override
    public void onAugmentedOrMapClickListener(GeoElement geoElement, Class caller) {

        if (_googleMapManager != null && !caller.equals(_googleMapManager.getClass())) {
            _googleMapManager.selectMarker(geoElement);
        }

        if (_augmentedView != null && !caller.equals(_augmentedView.getClass())) {
            _augmentedView.selectMarker(geoElement);
        }

        if(_geoListener != null) {

            _geoListener.onGeoElementClicked(geoElement);
        }
    }

    /**
     * Mirrors a deselection into whichever view did not start it, then reports it to the listener
     * as a map or camera click.
     */
    @Override
    public void onAugmentedOrMapMarkerDeselected(Class caller) {

        if (_googleMapManager != null && !caller.equals(_googleMapManager.getClass())) _googleMapManager.deselectMarker();
        if (_augmentedView != null && !caller.equals(_augmentedView.getClass())) _augmentedView.deselectMarker();

        if(_geoListener != null) {

            _geoListener.onMapOrCameraClicked();
        }
    }

    void onResume() {
        // Counters are reset so that readings taken before the pause do not trigger an orientation
        // computation.
        updated[0] = updated[1] = updated[2] = 0;
        if (_viewsContainer!=null){
            // Views that have lost their parent are attached again. The augmented view is added
            // here with default layout parameters.
            if(_arrowView != null && _arrowView.getParent() == null) {
                _viewsContainer.addView(_arrowView);
            }
            if(_augmentedView != null && _augmentedView.getParent() == null) {
                _viewsContainer.addView(_augmentedView);
            }
        }

        if (_GeoLocAugmentationActive){
            StringBuilder messageSensor = new StringBuilder();
            // When a required sensor fails, the method returns after showing the dialog. Location
            // starts from the button, and the map manager is not brought to the front.
            if (!setListeners(messageSensor))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context).
                        setTitle(R.string.unusable_sensors_message).
                        setMessage(messageSensor).
                        setPositiveButton(R.string.ok_sensors_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestLocation();
                                    }
                                }
                        );
                alertDialogBuilder.show();
                return;
            }
            else
            {
                requestLocation();
            }
        }


        if(_googleMapManager != null) {
            _googleMapManager.bringToFront();
        }
    }

    void onPause() {

        // Releasing sensors and location here stops updates while paused. onResume registers them
        // again.
        updated[0] = updated[1] = updated[2] = 0;

        if(_googleMapManager != null)
            _googleMapManager.onPause();

        unsetListeners();
        stopRequestLocation();
    }

    void onDestroy(){

        updated[0] = updated[1] = updated[2] = 0;

        // Listeners are removed first, so that no callback reaches views that are being torn down.
        unsetListeners();
        stopRequestLocation();

        // Reset all the graphics
        if(_viewsContainer != null) {
            // Removes every child of the container, including the arrow and augmented views and
            // any map fragment view.
            _viewsContainer.removeAllViews();
        }

        if (_geoElements!=null){
            _geoElements.clear();
            _geoElements = null;
        }

        // The fragment is removed before its manager is destroyed and set to null.
        removeGoogleMapFragment();

        if (_googleMapManager != null){
            _googleMapManager.onDestroy();
            _googleMapManager = null;
        }

        if (_augmentedView != null) {

            _augmentedView.onDestroy();
            _augmentedView = null;
        }

        System.gc();
    }

    /**
     *
     * @return last known location of the user
     */
    public Location getUserCurrentLocation() {

        try {

            _locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

            // Get GPS and network status
            boolean isGPSEnabled = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // No provider is enabled

            } else {

                // Get local network data if network location is active
                if (isNetworkEnabled) {
                    // Updates are registered only while requestLocation's are active, so that
                    // stopRequestLocation removes them.
                    try {
                        // Updates are registered only while requestLocation's registration is
                        // active, so stopRequestLocation removes them.
                        if (_locListenerSet)
                            _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, _minTime, _minDistance, this);
                    } catch (SecurityException e){
                        Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                    }

                    if (_locationManager != null) {
                        try {
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        } catch (SecurityException e){
                            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                        }
                    }

                    if (_userLocation != null) {
                        onLocationChanged(_userLocation);
                    }

                }
                // Get local GPS data if GPS reception is active
                if (isGPSEnabled && _userLocation == null) {
                    try {
                        if (_locListenerSet)
                            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTime, _minDistance, this);
                    } catch (SecurityException e){
                        Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                    }

                    if (_locationManager != null) {
                        try {
                            _userLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        } catch (SecurityException e){
                            Log.e("BradavanGeo","Privacy ERROR! Location access permission not granted!");
                        }
                    }

                    if (_userLocation != null) {
                        onLocationChanged(_userLocation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return _userLocation;
    }

    /**
     * Without a map manager the setting is dropped, and isAutoZoomOnUser then returns false.
     */
    public void setAutoZoomOnUser(boolean autoZoomOnUser) {

        if(_googleMapManager != null) {
            _googleMapManager.setAutomaticZoomOnUser(autoZoomOnUser);
        }
    }

    public boolean isAutoZoomOnUser() {

        return _googleMapManager != null && _googleMapManager.isAutomaticZoomOnUser();
    }

    /**
     * Passes the ready GoogleMap to the listener when one is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        if (_geoListener != null){

            _geoListener.onMapReady(googleMap);
        }
    }
}
