package com.bradavan.ar.recognition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.data.IProgressListener;
import com.bradavan.ar.recognition.data.IRecognitionDataProviderListener;
import com.bradavan.ar.recognition.data.RecognitionDataProvider;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.items.MarkerDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

//////////////////////////////////////////////////////////////////////////
/////////////////// Main class for Marker Recognition ////////////////////
              //Extends CameraManager to get camera fbo frame//
//////////////////////////////////////////////////////////////////////////
public class RecognitionManager extends CameraManager implements IRecognitionDataProviderListener {
    /**
     * Delay in ms (10 s) before the main timer fires. It stops recognition and reports
     * markerNotFound only if storage is LOCAL or a cloud search has already come back empty.
     */
    private static final int MAIN_INTERVAL = 10000;
    /**
     * Delay in ms (15 s) before the server-response timer fires. It stops recognition and reports
     * markerNotFound unconditionally, unless stopTimers runs first.
     */
    private static final int SERVER_RESPONSE_INTERVAL = 15000;
    /**
     * Static, so it is shared by every instance. It is set only after the licence check passes, so
     * a failed check leaves it false and the next constructor retries native initialisation.
     */
    public static boolean NativeWrapperInitialized = false; //ensures that native wrapper is intialized just once
    private static boolean LicenceChecked = false;
    private static final int LocalMarkerNotFoundEventMinIntervalMillisecs = 1000;

    public static int MarkerCacheSize = 9999;

    /**
     * Filled by native code. localMarkerNotFound reads it with relative get() calls and must reset
     * its position to 0 afterwards.
     */
    private static ByteBuffer CloudRecognitionFrame; //tiny image buffer to pass to the add-on for the cloud recognition search
    /**
     * Reused for every cloud request. Capacity is ProcessWidth*ProcessHeight*2 chars.
     */
    private static StringBuilder ImageDescriptor;    //image descriptor string for cloud search request
    protected IRecognitionListener _recognitionListener;
    protected  RecognitionOptions _currentRecognitionOptions;
    /**
     * Ids whose data has arrived through getMarkerCallback. A detected id found here is reported
     * directly; any other id is fetched first. Cleared on every startRecognition, and an id is
     * removed when its tracking is lost.
     */
    protected HashSet<String> _markerIds = new HashSet<String>();

    protected Context _context; //pointer to the android context of our app
    protected RecognitionDataProvider _dataProvider; //data provider for recognition (new markers, camera params, etc)
    protected String _deviceId; //device id

    private Timer _mainTimer = new Timer();
    private Timer _serverResponseTimer = new Timer();
    private boolean _recognitionRunning; //recognition started/stopped
    /**
     * Reset to 0 by stopTimers. Any value above 0 lets the main timer stop the search.
     */
    private int _cloudMarkerNotFoundCount = 0; //number of markernotfound events sent by cloud search action (if number > 0 we want the cloud search to stop)
    private boolean _recognitionEnabled = true;

    //add-on/lib root folder where to store markers, markers3d, etc. ("Android/data/com.yourapp/" directory)
    public static String getAppDataPath(Context context)
    {
        // The result ends with "/", and callers append sub-folder names to it.
        return Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/";
    }

    public static String getDeviceId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
    }


    /**
     * Diagonal size in inches from pixel counts and dpi. For example, 1080x1920 px at 480 dpi
     * gives 2.25 and 4.0 inches, so sqrt(5.0625+16) ≈ 4.59.
     */
    public static float getScreenInches(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        return (float) Math.sqrt(x+y);
    }

    //Constructor
    public RecognitionManager(Context context, Fragment fragment, AssetManager assetManager, boolean load_markers)
    {
        super(fragment); //CameraManager constructor
        _context = context; //store app pointer
        _recognitionRunning = false;
        _deviceId = getDeviceId(context); // get device id

        //initialize native wrapper if not done already
        if(!NativeWrapperInitialized)
        {
            // A result greater than 0 means the licence is valid. The callbacks are registered
            // before the result is checked.
            int result = ARNativeWrapper.InitRecognition(assetManager,getAppDataPath(context), ARNativeWrapper.CameraFrameWidth(), ARNativeWrapper.CameraFrameHeight(), getScreenInches(context), ARNativeWrapper.ProcessWidth(),ARNativeWrapper.ProcessHeight(),1);
            ARNativeWrapper.SetMarkerNotFoundCallback();
            ARNativeWrapper.SetMarkerFoundCallback();
            ARNativeWrapper.SetMarkerLostCallback();
            ARNativeWrapper.SetMarkerEngineToUpdateCallback();
            ARNativeWrapper.SetMarkerARLogoFoundCallback();
            ARNativeWrapper.SetDownloadMarkerCallback();

            if(result>0)
                LicenceChecked=true;
            else
                LicenceChecked=false;

            // On an invalid licence the activity is finished and the constructor returns, so no
            // data provider is created and NativeWrapperInitialized stays false.
            if(!LicenceChecked) {
                close();
                return;
            }
            NativeWrapperInitialized = true; //DONE!
            // mkdir creates only the last path component. It returns false, with no error, if the
            // folder already exists.
            new File(getAppDataPath(_context) + "/markers").mkdir(); // create folder where to put markers
            new File(getAppDataPath(_context) + "/log").mkdir(); // create folder where to put logs
            //Cloud Recognition
            CloudRecognitionFrame = ARNativeWrapper.GetServerBuffer(); //buffer for cloud search
            ImageDescriptor = new StringBuilder(ARNativeWrapper.ProcessWidth()*ARNativeWrapper.ProcessHeight()*2); //String builder for image descriptor for server search
            // Only the instance that completes the first successful initialisation is registered
            // for native callbacks. Later instances only resync the marker folder.
            ARNativeWrapper.SetRecognitionManager(this);

        }
        else {
            ARNativeWrapper.SyncMarkersWithFolder();
        }

        //RecognitionDataProvider for communicating with the web services
            if (_dataProvider == null)
                _dataProvider = new RecognitionDataProvider(context, null, this, getDeviceId(context)); //create just if we don't have it
    }

    /**
     * Toggles native recognition without touching _recognitionRunning or the timers.
     */
    public void DisableRecognition(){
        ARNativeWrapper.StopRecognition();
        _recognitionEnabled = false;
    }

    public void EnableRecognition(){
        ARNativeWrapper.StartRecognition();
        _recognitionEnabled = true;
    }

    public boolean IsRecognitionEnabled(){
        return _recognitionEnabled;
    }

    public RecognitionManager(Context context, Fragment fragment, AssetManager assetManager)  {
        this(context,fragment,assetManager,true);
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each timer is replaced with a new
     * one. Both tasks run on the timers' background threads, so the listener is called off the UI
     * thread.
     */
    public void scheduleTimers(){
        _mainTimer.cancel();
        _mainTimer = new Timer();
        _mainTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.LOCAL||_cloudMarkerNotFoundCount>0) {
                        stopRecognition();
                    //then stop recognition and call the markerNotFoundMethod of our listener
                    _recognitionListener.markerNotFound();
                }
            }
        }, MAIN_INTERVAL);
        _serverResponseTimer.cancel();
        _serverResponseTimer = new Timer();
        _serverResponseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //if we don't get a server response in time simulate a marker not found
                stopRecognition();
                    //then stop recognition and call the markerNotFoundMethod of our listener
                _recognitionListener.markerNotFound();
            }
        }, SERVER_RESPONSE_INTERVAL);

    }

    /**
     * Clearing the counter means the next session's main timer needs a new empty cloud result
     * before it stops the search.
     */
    public void stopTimers(){
        _mainTimer.cancel();
        _serverResponseTimer.cancel();
        _cloudMarkerNotFoundCount = 0;
    }

    /**
     * All four keys must be present, otherwise the server is asked. The values are written by
     * getCameraParamCallback.
     */
    private boolean getCameraParamsFromSharedPref(){
        SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName()+"camera_pref", Context.MODE_PRIVATE);
        if( sharedPref.contains("camParam1") && sharedPref.contains("camParam2") && sharedPref.contains("camParam3") && sharedPref.contains("camParam4")) {
            float fx = sharedPref.getFloat("camParam1", -1);
            float fy = sharedPref.getFloat("camParam2", -1);
            float cx = sharedPref.getFloat("camParam3", -1);
            float cy = sharedPref.getFloat("camParam4", -1);
            ARNativeWrapper.InitProjectionMatrix(fx, fy, cx, cy);
            return true;
        }
        return false;
    }

    //starts/changes recognition options and search
    public void startRecognition(RecognitionOptions recognitionOptions,final IRecognitionListener recognitionListener) {
        // Without a valid licence the activity is closed instead of starting.
        if (!LicenceChecked) {
            close();
            return;
        }
        // A running search is stopped first, so its timers and native state do not carry over into
        // the new options.
        if(_recognitionRunning)
            stopRecognition();
        _recognitionRunning = true;
        _currentRecognitionOptions = recognitionOptions; //store current options
        _recognitionListener = recognitionListener; //pointer to our listener to call its methods to communicate search events to user of this class
        // An existing provider is kept, and only its cloud info is replaced.
        if(_dataProvider==null)
            _dataProvider = new RecognitionDataProvider(_context, recognitionOptions.getCloudInfo(), this,_deviceId); //new recognition data provider for the new operation we are requesting
        else {
            _dataProvider.SetCloudRecognitionInfo(recognitionOptions.getCloudInfo());
        }
        //Check the camera parameters
        //Rather load the camera params from the shared prefs or from the server
        if(!getCameraParamsFromSharedPref())
            _dataProvider.executeGetCameraParamFromServer();

        //now change local/global/physical UI/etc search option on the native c++ side as well
        if ( recognitionOptions.getStorage()== RecognitionOptions.RecognitionStorage.LOCAL) {
            // Native mode codes: LOCAL 0, GLOBAL 1, DATABASE 2, PUREDATABASE 3, DISCOVER 4,
            // DEEPRECOGNITION 99. This mapping must stay identical to the one in
            // changeRecognitionOptions.
            ARNativeWrapper.SetRecognitionMode(0, true, 1000000);
        }
        else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.GLOBAL) {
            ARNativeWrapper.SetRecognitionMode(1, true, LocalMarkerNotFoundEventMinIntervalMillisecs);
        }  //global
        else if ( recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DATABASE) {
            ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
        }
        else if ( recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.PUREDATABASE) {
            ARNativeWrapper.SetRecognitionMode(3, true, 1000000);
        }  //database
        else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DISCOVER) {

            ARNativeWrapper.SetRecognitionMode(4, false, 1000000);
        }
        else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DEEPRECOGNITION) {
            ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
        }

        //finally start recognition

        ARNativeWrapper.StartRecognition();

        // Emptied so that every marker detected in this session is fetched again before being
        // reported.
        _markerIds.clear();

        // Here timers are armed only for TAP_TO_SCAN with GLOBAL storage.
        if(_currentRecognitionOptions.getMode()== RecognitionOptions.RecognitionMode.TAP_TO_SCAN ) {
            if(_currentRecognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.GLOBAL)
                scheduleTimers();
        }

    }
    /**
     * Switches to LOCAL continuous scanning with no cloud info. If the previous mode was
     * TAP_TO_SCAN, this also cancels the timers.
     */
    public void forceMarkerSearch(String markerId){//force local matching of a specific marker
        RecognitionOptions recognitionOptions = new RecognitionOptions(RecognitionOptions.RecognitionStorage.LOCAL, RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN,null);
        changeRecognitionOptions(recognitionOptions);
        ARNativeWrapper.ForceMarkerSearchName(markerId);
    }
    /**
     * When recognition is not running, the options are only stored. Native mode and timers are
     * left unchanged.
     */
    public void changeRecognitionOptions(RecognitionOptions recognitionOptions)
    {
        if(_recognitionRunning) {
            if (_currentRecognitionOptions.getStorage() != recognitionOptions.getStorage()) {
                //change  stop current search
                ARNativeWrapper.StopRecognition();

                //now change local/global/physical UI/etc search option on the native c++ side as well
                if ( recognitionOptions.getStorage()== RecognitionOptions.RecognitionStorage.LOCAL) {
                    ARNativeWrapper.SetRecognitionMode(0, true, 1000000);

                }
                else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.GLOBAL) {
                    ARNativeWrapper.SetRecognitionMode(1, true, LocalMarkerNotFoundEventMinIntervalMillisecs);
                }  //global
                else if ( recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DATABASE) {
                    ARNativeWrapper.SetRecognitionMode(2, true, 1000000);
                }
                else if ( recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.PUREDATABASE) {
                    ARNativeWrapper.SetRecognitionMode(3, true, 1000000);

                }  //database
                else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DISCOVER) {

                    ARNativeWrapper.SetRecognitionMode(4, false, 1000000);

                }
                else if (recognitionOptions.getStorage()==RecognitionOptions.RecognitionStorage.DEEPRECOGNITION) {
                    ARNativeWrapper.SetRecognitionMode(99, false, 1000000);
                }

                //finally start recognition
                ARNativeWrapper.StartRecognition();


            }
            // Switching into TAP_TO_SCAN here arms the timers whatever the storage is.
            if (_currentRecognitionOptions.getMode() != recognitionOptions.getMode()) {
                //test if the new options is tap to scan and the prev one was not
                if (recognitionOptions.getMode() != RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                    stopTimers(); //in this case cancel timers
                else scheduleTimers();
            }
        }
        // Must come after both comparisons, which read the previous options.
        _currentRecognitionOptions = recognitionOptions;
    }


    //stops search
    public void stopRecognition() {
        // Also called from the timer threads when a timeout fires.
        stopTimers();
        ARNativeWrapper.StopRecognition();
        _recognitionRunning = false;
    }
    @Override
    public boolean isRecognitionRunning() { return _recognitionRunning; }

    //handles the just found local marker, needs a remote call to download if is a new local marker to keep in cache
    public void localMarkerFound(String markerId) {
        // Any local match ends the timeout countdown.
        stopTimers(); //cancels cloudsearch and recognition stop timers
        // An unknown id is fetched first, and getMarkerCallback reports it once its data arrives.
        // A known id is reported straight away.
        if(_markerIds!=null&&!_markerIds.contains(markerId))   {
            if(_dataProvider!=null) {
                _dataProvider.executeGetMarker(markerId,false);
            }
            // In TAP_TO_SCAN the search is narrowed to continuous local tracking of this marker.
            if(_currentRecognitionOptions!=null&&_currentRecognitionOptions.getMode()== RecognitionOptions.RecognitionMode.TAP_TO_SCAN)
                forceMarkerSearch(markerId);

        }
        else if(_recognitionListener!=null) {
            _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        }
        // In PUREDATABASE the listener is notified here as well for an id that is still unknown; a
        // known id has already been reported above.
        if(_currentRecognitionOptions!=null&&_currentRecognitionOptions.getStorage() == RecognitionOptions.RecognitionStorage.PUREDATABASE && _recognitionListener != null && !_markerIds.contains(markerId)) {
            _recognitionListener.markerFound(ARNativeWrapper.GetMarkerByDatabaseId(markerId));
        }
        Log.d("Bradavan","Local marker found "+markerId);
    }

    //local marker/physical not found, so we try a cloud search when the storage is not local
    public void localMarkerNotFound()
    {
        // With LOCAL storage, or before any options are set, a miss triggers no cloud search.
        if(_currentRecognitionOptions==null||_currentRecognitionOptions.getStorage()== RecognitionOptions.RecognitionStorage.LOCAL)
            return; //do nothing in that case (it can be a disturb or a non recognized physical marker)
        if(!isConnectionAvailable(_context)) //we have no internet connection
        {
            if(_recognitionListener!=null) //warn user of the missing internet connection if we have no network and we want to do a cloud search
                _recognitionListener.internetConnectionNeeded();
            return; //do nothing here
        }
        // Only one cloud request may be in flight, and only while recognition is running.
        if(_dataProvider!=null&&!_dataProvider.isFindMarkerRequestRunning()&&_recognitionRunning) //if cloud recognition has never been tried OR just the previous request has termine its execution so as to avoid sending multiple requests
        {
            // Returns the descriptor length in bytes. Zero means nothing to send.
            int length = ARNativeWrapper.UpdateServerBuffer(); //get current camera tiny image buffer and caluclate the image descriptor
            if(length!=0)
            {
                ImageDescriptor.setLength(length); //set length of the descriptor stringbuilder
                //and put into the string the characters of the current image descriptor
                for(int i=0;i<length;i++)
                    ImageDescriptor.setCharAt(i,(char)CloudRecognitionFrame.get());
                // Rewinds the buffer so the next request reads from index 0.
                CloudRecognitionFrame.position(0);
                //then ask to the data provider to send the image desctiptor as a cloud search request
                _dataProvider.executeFindMarkerRequest(ImageDescriptor);
                _recognitionListener.executingCloudSearch(); //and warn the user
            }
        }
    }

    /**
     * The listener is told first. Removing the id means a later detection fetches the marker data
     * again.
     */
    public void markerTrackingLost(String markerId){
        //remove the lost marker from the ids of the already discovered markers
        _recognitionListener.markerTrackingLost(markerId);
        _markerIds.remove(markerId);
    }


    public void markerEngineToUpdate(String markerId){
        _recognitionListener.markerEngineToUpdate(markerId);
    }



    public void ARLogoFound(String markerId,final int code)
    {
        //notify the system of a tap on the AR logo
        if(_recognitionListener!=null)
            _recognitionListener.ARLogoFound(markerId,code);
    }


//Data provider callbacks
    //when Get Marker call is over it is own callback is called to notify the system and update local structures
    @Override
    public void getMarkerCallback(Marker marker)
    {
        // A null result is ignored. The native marker for this id has its custom data, database
        // and AR logo flag filled from the server copy; a marker may belong to no database.
        if(marker!=null){ //add new marker to marker cache
            com.bradavan.ar.recognition.items.Marker nativeMarker = ARNativeWrapper.GetMarkerByDatabaseId(marker.getMarkerId());
            nativeMarker.setCustomData(marker.getCustomData()); //the customdata of the marker in the local cache is not set by the method present in the native wrapper
            if(marker.getDatabase()!=null) nativeMarker.setDatabase(new MarkerDatabase(marker.getDatabase().getCode(),marker.getDatabase().getCustomData()));
            nativeMarker.setArLogoEnabled(marker.isArLogoEnabled());
            // After this, local detections of the id are reported directly by localMarkerFound.
            _markerIds.add(marker.getMarkerId());
            _recognitionListener.markerFound(nativeMarker);
        }

    }
    //called from dataprovider when it has finished get-camera-param server api call
    @Override
    public void getCameraParamCallback(double[] params)
    {
        //set the camera parameters into native wrapper
        if(params[0] != -1) //if so we got valid params from server
        {
            // params[0] == -1 marks a failed server call. Valid values are cached so later
            // startRecognition calls skip the server.
            ARNativeWrapper.InitProjectionMatrix((float)params[0],(float)params[1],(float)params[2],(float)params[3]);
            Log.e("CAMERAMATRIX","CAMERAMATRIX: "+params[0]+","+params[1]+","+params[2]+","+params[3]);
            SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName()+"camera_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("camParam1", (float)params[0]);
            editor.putFloat("camParam2", (float)params[1]);
            editor.putFloat("camParam3", (float)params[2]);
            editor.putFloat("camParam4", (float)params[3]);
            // commit writes synchronously and blocks until the values are stored.
            editor.commit();
        }
    }
    //when find marker call is over, we notify if a marker was found or not
    @Override
    public void findMarkerCallback(Marker marker)
    {
    if(marker==null)
    {
        // Counting an empty result lets the main timer stop the search when it fires.
        _cloudMarkerNotFoundCount++;
        //finally we signal that nothing was found in cloud
        _recognitionListener.cloudMarkerNotFound();
    }
    else {
        // The found marker is resolved through the local cache and not reported here.
        _dataProvider.checkLocalMarkerCache(marker.getMarkerId(), true, _context); //check in local cache what is needed to do, and then get the marker from there

    }
    }
    //similar markers are not handled here
    @Override
    public void findSimilarMarkerCallback(String[] markersId)
    {

    }

    //We check if there is any connection at the moment
    @Override
    public boolean isConnectionAvailable(final Context context) {

        // Delegated to the listener, so a listener must already be set.
        return _recognitionListener.isConnectionAvailable(context);
    }


    /**
     * The same flag is forwarded to the marker, 3D marker and marker database loaders.
     */
    public void loadLocalMarkersOnStartup(boolean isRecognitionManagerRunning) { //useful to avoid double loading when recognition manager is running
        _dataProvider.loadLocalMarkersOnStartup(isRecognitionManagerRunning);
        _dataProvider.loadLocalMarkers3DOnStartup(isRecognitionManagerRunning);
        _dataProvider.loadLocalMarkerDatabaseOnStartup(isRecognitionManagerRunning);
    }

    public static void syncMarkersWithFolder() {
        ARNativeWrapper.SyncMarkersWithFolder();
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void close(){
        ((Activity)_context).finish();
    }

    /**
     * Finishes the activity only after the user presses Ok.
     */
    public void closeWithAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

        // Setting Dialog Title
        alertDialog.setTitle(R.string.invalid_licence_title);

        // Setting Dialog Message
        alertDialog.setMessage(R.string.invalid_licence_message);

        // Setting Positive "Ok" Button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity)_context).finish();

            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * ".dat" is appended, so pass the name without extension.
     */
    public boolean loadMarkerDatabase(String database_name) {
        return ARNativeWrapper.LoadGlobalDataset(database_name+".dat");
    }
    /**
     * Ids already fetched this session are skipped.
     */
    public void getMarkerFromCloud(String markerId) {
        if(_markerIds!=null&&!_markerIds.contains(markerId) && _dataProvider!=null) {
            Log.d("Bradavan","Get Marker From Cloud "+markerId);
            _dataProvider.executeGetMarker(markerId, true);
        }
    }
    public void getDeepRecognitionModelFromCloud(String code, IProgressListener modelDownloadProgressListener) {
        if(_dataProvider!=null) {
            _dataProvider.executeGetDeepModel(code, modelDownloadProgressListener);
        }
    }
    /**
     * Returns null when no data provider exists.
     */
    public DeepModel getDeepRecognitionModelData(String databaseName) {
        if(_dataProvider!=null) {
            return _dataProvider.getDeepRecognitionModelData(databaseName);
        }
        return null;
    }
}
