/*
 * Owns a RecognitionManager, created lazily by whichever runs first of the context constructor,
 * init or onCreate, and ties it to the fragment lifecycle. onResume resumes the manager and
 * repeats the last stored start request, onPause stops and disables recognition before pausing the
 * manager, and onDestroy shuts it down and drops it. startRecognition records its options and
 * listener so a later onResume can restart recognition. Touches on the inflated view go to the
 * manager. Static accessors read tracking state, the current marker and matrices straight from
 * ARNativeWrapper.
 */
package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.CloudRecognitionInfo;
import com.bradavan.ar.recognition.items.Marker;

/**
 * A {@link android.app.Fragment} subclass that allows to use AR functionalities.
 * Hosts a {@link RecognitionManager} and wraps its public API
 */
public class RecognitionFragment extends Fragment implements View.OnTouchListener {

    protected RecognitionManager _recognitionManager = null;
    protected View _fragmentView = null;
    protected AssetManager asset_manager = null;

    protected RecognitionOptions requestedRecognitionOptions = null;
    protected IRecognitionListener requestedRecognitionCallback = null;

    public RecognitionFragment() {
    }

    /**
     * Runs the same setup as init; the platform recreates fragments through the no-argument
     * constructor, so setup must not depend only on this one.
     */
    public RecognitionFragment(Context context)
    {
        if(_recognitionManager==null)
        {
            if (asset_manager==null) asset_manager = context.getAssets();
            _recognitionManager = new RecognitionManager(context,this,asset_manager);
        }
        // Local markers are loaded at startup only if the native wrapper was already initialized;
        // otherwise this step is skipped.
        if (RecognitionManager.NativeWrapperInitialized) _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    public void init(Context context)
    {
        if(_recognitionManager==null)
        {
            if (asset_manager==null) asset_manager = context.getAssets();
            _recognitionManager = new RecognitionManager(context,this,asset_manager);
        }
        if (RecognitionManager.NativeWrapperInitialized) _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();
    }

    /**
     * Override methods from Fragment
    */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the constructor or init already built the manager; the manager's onCreate
        // below still runs.
        if(_recognitionManager==null)
        {
            if (asset_manager==null) asset_manager = getActivity().getAssets();
            _recognitionManager = new RecognitionManager(getActivity(),this,asset_manager);
        }
        if (RecognitionManager.NativeWrapperInitialized) _recognitionManager.loadLocalMarkersOnStartup(true);
        _recognitionManager.onCreate();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        _fragmentView = inflater.inflate(R.layout.fragment_bradavan_ar, container, false);
        _fragmentView.setOnTouchListener(this);
        return _fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        _recognitionManager.onResume();
        // Both values come from the last startRecognition call; recognition is enabled again first
        // because onPause disabled it.
        if (requestedRecognitionOptions!=null && requestedRecognitionCallback!=null)
        {
            _recognitionManager.EnableRecognition();
            startRecognition(requestedRecognitionOptions,requestedRecognitionCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each step is guarded here, unlike onDestroy, which calls stop and disable
        // unconditionally.
        if (_recognitionManager.isRecognitionRunning()) _recognitionManager.stopRecognition();
        if (_recognitionManager.IsRecognitionEnabled()) _recognitionManager.DisableRecognition();
        _recognitionManager.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _recognitionManager.stopRecognition();
        _recognitionManager.DisableRecognition();
        _recognitionManager.onDestroy();
        // After this, instance methods other than onTouch and loadMarkerDatabase throw
        // NullPointerException.
        _recognitionManager = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no manager the event is still reported as consumed.
        if (_recognitionManager != null)
        {
            return _recognitionManager.onTouch(v,event);
        }
        else return true;
    }

    /**
     * Other public methods
     */

    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback)
    {
        // Stored even when either argument is null; a null then both skips the start here and
        // stops onResume from restarting, clearing any pending request.
        requestedRecognitionOptions = recognitionOptions;
        requestedRecognitionCallback = recognitionCallback;
        if (requestedRecognitionOptions!=null && requestedRecognitionCallback!=null)
        {
            _recognitionManager.startRecognition(recognitionOptions,recognitionCallback);
        }
    }

    public void startRecognition(RecognitionOptions.RecognitionMode rec_mode,RecognitionOptions.RecognitionStorage storage,CloudRecognitionInfo cloud_info,IRecognitionListener recognitionCallback)
    {
        // The RecognitionOptions constructor takes storage before mode, the reverse of this
        // method's parameter order.
        startRecognition(new RecognitionOptions(storage,rec_mode,cloud_info),recognitionCallback);
    }

    public void stopRecognition()
    {
        _recognitionManager.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions)
    {
        _recognitionManager.changeRecognitionOptions(recognitionOptions);
    }

    public void changeRecognitionOptions(RecognitionOptions.RecognitionMode rec_mode,RecognitionOptions.RecognitionStorage storage,CloudRecognitionInfo cloud_info)
    {
        changeRecognitionOptions(new RecognitionOptions(storage,rec_mode,cloud_info));
    }

    public void setMarkerCacheSize(int markerCacheSize)
    {
        // Writes a static field of RecognitionManager, so it affects every manager and works even
        // before one exists.
        RecognitionManager.MarkerCacheSize = markerCacheSize;
    }

    public boolean isRecognitionActive(){
        // Asks the manager whether recognition runs, while IsRecognitionEnabled asks the native
        // wrapper.
        return _recognitionManager.isRecognitionRunning();
    }

    public static boolean isTracking()
    {
        return ARNativeWrapper.IsTracking();
    }

    public static Marker getCurrentMarker()
    {
        return ARNativeWrapper.CurrentMarker();
    }

    public static float[] getCurrentProjectionMatrix()
    {
        return ARNativeWrapper.ProjectionMatrix();
    }

    public static float[] getCurrentModelViewMatrix()
    {
        return ARNativeWrapper.ModelViewMatrix();
    }

    public static void renderCamera(int viewportWidth, int viewportHeight, int angle)
    {
        ARNativeWrapper.RenderCameraGL(viewportWidth,viewportHeight,angle);
    }

    public boolean enableTorch(){
        return _recognitionManager.enableTorch();
    }

    public boolean disableTorch(){
        return _recognitionManager.disableTorch();
    }

    public void setFocusMode(String mode){
        _recognitionManager.setFocusMode(mode);
    }

    public String getFocusMode(){
        return _recognitionManager.getFocusMode();
    }

    public String GetAppPath()
    {
        // getActivity returns null when the fragment is not attached, so call this only while
        // attached.
        return RecognitionManager.getAppDataPath(getActivity());
    }

    public boolean IsRecognitionEnabled()
    {
        return ARNativeWrapper.RecognitionRunning();
    }

    public int getCameraOrientation()
    {
        return  _recognitionManager.getCameraOrientation();
    }

    public boolean loadMarkerDatabase(String database_name)
    {
        // Returns false instead of throwing when the manager is absent, such as after onDestroy.
        if (_recognitionManager!=null)
        {
            return _recognitionManager.loadMarkerDatabase(database_name);
        }
        return false;
    }
}
