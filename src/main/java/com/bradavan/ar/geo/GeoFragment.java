package com.bradavan.ar.geo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.geo.R;

import java.util.List;

/**
 * @class GeoFragment
 * @brief The class that manages AR on the map and on the camera
 *
 */
public class GeoFragment extends RecognitionFragment {

    /**
     * Created in onCreate and set to null in onDestroy. Geo listener, elements and marker adapters
     * set while it is null are stored and applied later. setLocationUpdateParameters and
     * setCameraTextureView keep no copy, so calls made then have no effect.
     */
    private GeoLocationManager _geoLocationManager = null;
    private IArGeoListener _geoListener = null;
    private List<GeoElement> _geoElements = null;

    private MarkerViewAdapter _customAugmentedMarkerViewAdapter = null;
    private MarkerViewAdapter _customMapMarkerViewAdapter = null;

    /**
     * Static, so StartGeolocation runs once per process rather than once per fragment; a recreated
     * fragment skips it.
     */
    private static boolean NativeWrapperInitialized = false;

    public void setGeoListener(IArGeoListener geoListener) {
        _geoListener = geoListener;
        if(_geoLocationManager != null) {
            _geoLocationManager.setGeoListener(geoListener);
        }

    }

    /**
     * The stored list is also applied in onStart, after the manager is initialised.
     */
    public void setGeoElements(List<GeoElement> geoElements) {
        _geoElements = geoElements;
        if(_geoLocationManager != null) {
            _geoLocationManager.setGeoElements(_geoElements);
        }
    }

    public void setMarkerViewAdapters(MarkerViewAdapter augmentedMarkerViewAdapter, MarkerViewAdapter mapMarkerViewAdapter) {
        _customAugmentedMarkerViewAdapter = augmentedMarkerViewAdapter;
        _customMapMarkerViewAdapter = mapMarkerViewAdapter;
        if(_geoLocationManager != null) {
            _geoLocationManager.setMarkerViewAdapters(_customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter);
        }
    }

    public void setLocationUpdateParameters(long minTime, float minChange) {
        if(_geoLocationManager != null) {
            _geoLocationManager.setLocationUpdateParameters(minTime, minChange);
        }
    }

    public void setCameraTextureView(View cam) {
        if(_geoLocationManager != null) {
            _geoLocationManager.SetCameraTextureView(cam);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing manager is kept, so a repeated onCreate without onDestroy reuses it.
        if(_geoLocationManager == null)
            _geoLocationManager = new GeoLocationManager();

        // Applies a listener that was set before the manager existed.
        if(_geoListener != null) {
            _geoLocationManager.setGeoListener(_geoListener);
        }

        if(!NativeWrapperInitialized) {
            GeoNativeWrapper.StartGeolocation();
            NativeWrapperInitialized = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_geo, container, false);
        // Touches on the root view go to onTouch below.
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart ();
        if(_geoLocationManager != null) {
            // Custom adapters are used only when both are set; if only one is set, the default
            // init runs and both are ignored.
            if(_customAugmentedMarkerViewAdapter != null && _customMapMarkerViewAdapter != null) {
                _geoLocationManager.init(this.getActivity(),
                        _customAugmentedMarkerViewAdapter, _customMapMarkerViewAdapter, (ViewGroup) _fragmentView);
            }else {
                _geoLocationManager.init(this.getActivity(), (ViewGroup) _fragmentView);
            }
            // Runs after init so elements stored earlier reach the initialised manager.
            if(_geoElements != null)
                _geoLocationManager.setGeoElements(_geoElements);
        }
    }

    /**
     * Refresh a set of geolocated data
     */
    public void refreshGeoElements() {
        if(_geoLocationManager != null) {
           _geoLocationManager.refreshGeoElements();
        }
    }

    /**
     * Deselection of markers
     */
    public void deselectMarkers() {
        if(_geoLocationManager != null) {
            _geoLocationManager.deselectMarkers();
            _geoLocationManager.deselectMarkers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(_geoLocationManager != null)
            _geoLocationManager.onResume();
        if(_geoListener != null) {
            // Called on every resume, not only the first.
            _geoListener.onGeoBringInterfaceOnTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(_geoLocationManager != null)
            _geoLocationManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(_geoLocationManager != null) {
            _geoLocationManager.onDestroy();
            // Cleared so later setters, onStart and onResume skip the destroyed manager.
            _geoLocationManager = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a recognition manager the touch is reported as consumed.
        if (_recognitionManager != null)
            return _recognitionManager.onTouch(v, event);
        else
            return true;
    }

    /**
     * Sets the Geo AR functionality disabled
     */
    public void DisableGeoAR() {
        // These Geo AR and map toggles call the manager directly, so they require it to exist,
        // between onCreate and onDestroy.
        _geoLocationManager.DisableGeoAR();
    }

    /**
     * Sets the Geo AR functionality enabled
     */
    public void EnableGeoAR() {
        _geoLocationManager.EnableGeoAR();
    }

    /**
     * Check whether the Geo AR functionality is enabled
     * @return <code>boolean</code> which states whether Geo AR is enabled
     */
    public boolean IsGeoAREnabled() {
        return _geoLocationManager.IsGeoAREnabled();
    }

    /**
     * Sets the Geo Map functionality disabled
     */
    public void DisableGeoMap() {
        _geoLocationManager.DisableGeoMap();
    }

    /**
     * Sets the Geo Map functionality enabled
     */
    public void EnableGeoMap() {
        _geoLocationManager.EnableGeoMap();
    }

    /**
     * Check whether the Geo Map functionality is enabled
     * @return <code>boolean</code> which states whether Geo Map is enabled
     */
    public boolean IsGeoMapEnabled() {
        return _geoLocationManager.IsGeoMapEnabled();
    }

    /**
     * @param autoZoomOnUser a {@code boolean} value <code>true</code> if the map zooms on the user's position at every location update, <code>false</code> if it zooms only once
     * */
    public void setAutoZoomOnUser(boolean autoZoomOnUser) {
        // Not stored here; calls before onCreate or after onDestroy are dropped.
        if(_geoLocationManager != null)
            _geoLocationManager.setAutoZoomOnUser(autoZoomOnUser);
    }

    /**
     * @return a {@code boolean} value <code>true</code> if the map zooms on the user's position at every location update, <code>false</code> otherwise
     */
    public boolean isAutoZoomOnUser() {return (_geoLocationManager != null && _geoLocationManager.isAutoZoomOnUser());}
}
