/*
 * Keeps AR marker and deep-model data in step between a cloud service, a local record store and
 * native recognition code. Each public execute method builds a small request object and hands it
 * to the cloud service as its own callback. That callback saves what came back locally and then
 * reports to the listener given at construction. A per-operation boolean makes each operation
 * single-flight until its completion path clears the flag. `_cachedMarker` and `_cachedDeepModel`
 * answer repeated lookups for the same id or code. Batch syncs download markers one at a time,
 * with each response starting the request for the next id.
 */
package com.bradavan.ar.recognition.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.data.models.CloudResponse;
import com.bradavan.ar.recognition.data.models.DeepModel;
import com.bradavan.ar.recognition.data.models.Marker;
import com.bradavan.ar.recognition.data.models.MarkerSyncRequestData;
import com.bradavan.ar.recognition.data.models.MarkerSyncResponse;
import com.bradavan.net.DownloadRequestInfo;
import com.bradavan.net.DownloadResponseInfo;
import com.bradavan.net.DownloadTask;
import com.bradavan.net.IDownloadManagerCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in the outer instance: the running flags, the two caches and the services.
 * Inner request classes read and write these fields directly, so a request's callback changes what
 * later calls on the same provider see.
 */
public class RecognitionDataProvider {
    /**
     * Last marker that `GetMarker` delivered, or null. A later `executeGetMarker` with the same id
     * is answered from here without touching the local store or the cloud.
     */
    protected Marker _cachedMarker;
    /**
     * Each of these flags is set when its operation starts, and the matching `execute*` call
     * returns without any callback while the flag is true. Every completion path must reset the
     * flag, or later calls for that operation are dropped silently.
     */
    private boolean _findMarkerRequestRunning = false;
    private boolean _findSimilarMarkerRequestRunning = false;
    private boolean _executeGetMarkerRequestRunning = false;
    private boolean _executeSyncLocalMarkersRunning = false;
    private boolean _executeGetCameraParamFromServerRunning =false;
    private boolean _executeGetDeepModelRequestRunning = false;
    /**
     * Set at the end of each `GetDeepModel` response. `executeGetDeepModel` for the same code then
     * completes from this value at once.
     */
    protected DeepModel _cachedDeepModel=null;
    private boolean _executeDownloadDeepModelRequestRunning = false;
    /**
     * Can be null: the static `SyncMarkers` builds an instance with no listener. That instance
     * only runs paths that never read this field.
     */
    protected IRecognitionDataProviderListener _dataProviderListener;
    protected CloudRecognitionService _cloudRecognitionService;
    protected LocalRecognitionService _localRecognitionService;
    protected Context _context;
    protected String _deviceId;

    /**
     * Leaves every reference field null. A subclass using it must assign the services, context and
     * listener before calling any method that uses them.
     */
    protected RecognitionDataProvider() {
    }

    /**
     * Builds both services at once, so the instance is ready for cloud and local calls. The device
     * id is kept so `SetCloudRecognitionInfo` can rebuild the cloud service later.
     */
    public RecognitionDataProvider(Context context, CloudRecognitionInfo authInfo, IRecognitionDataProviderListener recognitionDataProviderListener, String deviceId) {
        _context = context;
        _dataProviderListener = recognitionDataProviderListener;
        _cloudRecognitionService = new CloudRecognitionService(authInfo, deviceId, _context);
        _localRecognitionService = new LocalRecognitionService(context);
        _cachedMarker = null;
        _deviceId = deviceId;
    }

    /**
     * Updates the existing cloud service in place. It creates a service only when there is none,
     * which can happen after the protected constructor.
     */
    public void SetCloudRecognitionInfo(CloudRecognitionInfo authInfo) {
        if (_cloudRecognitionService != null)
            _cloudRecognitionService.SetCloudRecognitionInfo(authInfo);
        else
            _cloudRecognitionService = new CloudRecognitionService(authInfo, _deviceId, _context);
    }


    public boolean isFindMarkerRequestRunning() { return _findMarkerRequestRunning; }

    /**
     * Only one find request runs at a time. A call made while one is pending is ignored and gets
     * no `findMarkerCallback`.
     */
    public void executeFindMarkerRequest(StringBuilder imageBase64) {
        if (!_findMarkerRequestRunning) {
            _findMarkerRequestRunning = true;
            new FindMarkerRequest(imageBase64).execute();
        }
    }

    /**
     * Sends one camera frame for cloud recognition. It stores any match on this device and always
     * reports back, with null when nothing matched.
     */
    private class FindMarkerRequest implements IDownloadCallback {
        private StringBuilder _imageBase64;

        FindMarkerRequest(StringBuilder imageBase64) {
            _imageBase64 = imageBase64;
        }

        public void execute() {
            _cloudRecognitionService.findMarker(_imageBase64.toString(), this);
        }

        @Override
        public void onRensponse(CloudResponse response) {
            Marker marker = null;
            // A null response, a failed response and a success without a marker all lead to a null
            // marker for the listener.
            if (response != null && response.isSuccess()) {
                marker = (Marker) response.getDataObject();
                // The arguments true, true store the descriptor through the native wrapper and
                // overwrite any existing local copy of this marker.
                if (marker != null)
                    saveLocalMarker(marker,true,true);
            }
            _dataProviderListener.findMarkerCallback(marker);
            // The flag is cleared only after the listener returns. A new find started from inside
            // `findMarkerCallback` is therefore dropped.
            _findMarkerRequestRunning=false;
        }
    }

    public boolean isFindSimilarMarkerRequestRunning() { return _findSimilarMarkerRequestRunning; }

    public void executeFindSimilarMarkerRequest(StringBuilder imageBase64) {
        if (!_findSimilarMarkerRequestRunning) {
            _findSimilarMarkerRequestRunning = true;
            new FindSimilarMarkersRequest(imageBase64).execute();
        }
    }

    /**
     * Converts the builder to a string when constructed. Later changes to the caller's builder do
     * not affect this request.
     */
    private class FindSimilarMarkersRequest implements IDownloadCallback {
        private String _imageBase64;

        FindSimilarMarkersRequest(StringBuilder imageBase64) {
            _imageBase64 = imageBase64.toString();
        }

        public void execute() {
            _cloudRecognitionService.findSimilarMarker(_imageBase64, this);
        }

        @Override
        public void onRensponse(CloudResponse response) {
            // The listener is called only on success with a non-null id array. Failures and empty
            // results just clear the flag, with no callback.
            if (response.isSuccess()) {
                String[] similarMarkersId = (String[]) response.getDataObject();
                if (similarMarkersId != null)
                    _dataProviderListener.findSimilarMarkerCallback(similarMarkersId);
            }
            _findSimilarMarkerRequestRunning=false;
        }
    }

    /**
     * Single-flight like the find requests. A second call for any id while one is pending is
     * ignored, not queued.
     */
    public void executeGetMarker(String markerId, boolean getDescriptor) {
        if (!_executeGetMarkerRequestRunning) {
            _executeGetMarkerRequestRunning = true;
            new GetMarker(markerId,getDescriptor).execute();
        }
    }
    /**
     * Writes raw descriptor bytes to the markers folder under the app data path, as
     * `<markerId>.dat`. An id whose resolved path leaves that folder, such as one starting with
     * "../", is logged and nothing is written.
     */
    public static void saveLocalMarkerFile(final Context context, String markerId, byte[] markerContent) {

        String filename = markerId + ".dat";
        // The app data path is joined with no separator here, in `saveLocalMarker` and in the
        // deep-model paths. These paths therefore assume it ends with one.
        String markersPath = RecognitionManager.getAppDataPath(context)+"markers";

        File markerPathFile = new File(markersPath);
        if(!markerPathFile.exists())
            markerPathFile.mkdirs();

        File markerFile = new File(markersPath + "/" + filename);
        try {
            if (!isInsideFolder(markerPathFile, markerFile)) {
                Log.w("saveLocalMarkerFile", "invalid marker id: " + markerId);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Any existing file is removed and rewritten in full. Write errors are only printed, so
        // the caller cannot tell whether the file was stored.
        if (markerFile.exists())
            markerFile.delete();
        try (FileOutputStream outputStream = new FileOutputStream(markerFile, false)) {
            outputStream.write(markerContent);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Canonical paths resolve "." and ".." parts before the prefix test. The trailing separator
     * stops a sibling from passing: for a folder /d/markers, the file /d/markers2/a.dat fails the
     * test for "/d/markers/".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * With `replace` false, nothing happens when `<id>.dat` already exists in the markers folder.
     * That keeps startup asset loads from overwriting downloaded markers. Otherwise the descriptor
     * is stored and then the marker record is inserted or updated.
     */
    public void saveLocalMarker(final Marker marker, boolean isRecognitionManagerRunning, boolean replace) {
        if(replace || !new File(RecognitionManager.getAppDataPath(_context)+"markers/"+marker.getMarkerId()+".dat").exists()) {
            // When the recognition manager is running, the Base64 descriptor string goes to native
            // code as is. Otherwise it is decoded here and written to disk with
            // `saveLocalMarkerFile`.
            if (isRecognitionManagerRunning)
                ARNativeWrapper.SaveLocalMarker(marker.getMarkerId(), marker.getMarkerDescriptor());
            else
                saveLocalMarkerFile(_context, marker.getMarkerId(), Base64.decode(marker.getMarkerDescriptor(), Base64.NO_WRAP));
            // the marker record is saved synchronously on the calling thread
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The second argument is true when a record with this id already exists, so an
                    // existing entry is updated rather than added again.
                    _localRecognitionService.saveMarker(marker, !(_localRecognitionService.getMarker(marker.getMarkerId()) == null));
                }
            };
            r.run();
        }
    }

    /**
     * Looks a marker up in this order: the in-memory cache, then the local store, then the cloud.
     * The cloud is used only when a connection is available and the local copy is missing or needs
     * a sync.
     */
    private class GetMarker implements IDownloadCallback {
        private String _markerId;
        private boolean _getDescriptor=false;

        GetMarker(String markerId, boolean getDescriptor) {
            _markerId = markerId;
            _getDescriptor=getDescriptor;
        }

        public void execute() {
            // A cache hit reports at once and clears the flag, without checking whether the stored
            // marker has since changed.
            if(_cachedMarker!=null && _markerId!=null && _markerId.equals(_cachedMarker.getMarkerId())) {
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning=false;
                return;
            }

            Marker localMarker = _localRecognitionService.getMarker(_markerId);

            // With no connection, the local marker is returned even when it is null or marked as
            // needing a sync.
            if (!_dataProviderListener.isConnectionAvailable(_context) || (localMarker != null && !localMarker.needToSync())) {
                _cachedMarker = localMarker;
                _dataProviderListener.getMarkerCallback(_cachedMarker);
                _executeGetMarkerRequestRunning = false;
            } else {
                _cloudRecognitionService.getMarker(_markerId,_getDescriptor, this);
            }
        }

        @Override
        public void onRensponse(CloudResponse response) {
            Marker localMarker = _localRecognitionService.getMarker(_markerId);
            if (response.isSuccess()) {
                Marker cloudMarker = (Marker) response.getDataObject();
                if(cloudMarker != null && cloudMarker.isPublished()) {
                    if(_getDescriptor){
                        // A descriptor was requested, so the full marker is stored through native
                        // code as well as the record.
                        saveLocalMarker(cloudMarker,true,true);
                    } else{
                        // Without a descriptor, only the record is saved. Any existing `.dat` file
                        // for this id is left as it is.
                        _localRecognitionService.saveMarker(cloudMarker, !(localMarker == null));
                    }
                    localMarker = cloudMarker;
                }
                else {
                    if(localMarker != null)
                        _localRecognitionService.deleteMarker(_context, localMarker.getMarkerId());
                    localMarker = null;
                }
            }
            _cachedMarker = localMarker;
            _dataProviderListener.getMarkerCallback(_cachedMarker);
            _executeGetMarkerRequestRunning = false;
        }
    }

    /**
     * Each asset under "markers" is read as one JSON marker and saved with `replace` false, so
     * markers already on disk are kept. The try block wraps the whole loop, so the first
     * unreadable or malformed asset stops the rest from loading.
     */
    public void loadLocalMarkersOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assetManager = _context.getAssets();
        String path = "markers";
        // This folder under external storage is created here on its own, without reference to the
        // app data path that `saveLocalMarker` writes to.
        File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString() , "/Android/data");
        File appDirectory = new File( SDCardRoot, _context.getPackageName());
        File markersDirectory = new File(appDirectory, path);
        appDirectory.mkdirs();
        markersDirectory.mkdirs();

        String[] files = null;
        try {
            files = assetManager.list(path);
            for(String file : files) {
                InputStream in = assetManager.open(path+"/"+file);
                ByteArrayOutputStream markerJson = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    markerJson.write(buffer, 0, length);
                }
                in.close();
                // `ByteArrayOutputStream.toString()` decodes with the platform default charset
                // before the JSON is parsed.
                JSONObject json = new JSONObject(markerJson.toString());
                Marker marker = _cloudRecognitionService.getMarkerFromJSON(json);
                saveLocalMarker(marker,isRecognitionManagerRunning,false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies each asset under "markers3D" byte for byte into the matching external folder,
     * replacing any file of the same name. A write failure skips only that file, but a read
     * failure ends the loop.
     */
    public void loadLocalMarkers3DOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assetManager = _context.getAssets();
        String path = "markers3D";
        File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString() , "/Android/data");
        File appDirectory = new File( SDCardRoot, _context.getPackageName());
        File markersDirectory = new File(appDirectory, path);
        appDirectory.mkdirs();
        markersDirectory.mkdirs();

        String[] files = null;
        try {
            files = assetManager.list(path);
            for(String file : files) {
                InputStream in = assetManager.open(path+"/"+file);
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    fileContent.write(buffer, 0, length);
                }
                in.close();
                // The asset name becomes the file name as it is, with no containment check like
                // the one in `saveLocalMarkerFile`.
                File markerFile = new File(markersDirectory+"/"+file);
                if (markerFile.exists())
                    markerFile.delete();
                try {
                    FileOutputStream outputStream = new FileOutputStream(markerFile, false);
                    outputStream.write(fileContent.toByteArray());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does the same byte-for-byte copy as `loadLocalMarkers3DOnStartup`, but from the
     * "markers_dataset" assets into the folder of that name.
     */
    public void loadLocalMarkerDatabaseOnStartup(boolean isRecognitionManagerRunning) {
        AssetManager assetManager = _context.getAssets();
        String path = "markers_dataset";
        File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString() , "/Android/data");
        File appDirectory = new File( SDCardRoot, _context.getPackageName());
        File markersDirectory = new File(appDirectory, path);
        appDirectory.mkdirs();
        markersDirectory.mkdirs();

        String[] files = null;
        try {
            files = assetManager.list(path);
            for(String file : files) {
                InputStream in = assetManager.open(path+"/"+file);
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    fileContent.write(buffer, 0, length);
                }
                in.close();
                File markerFile = new File(markersDirectory+"/"+file);
                if (markerFile.exists())
                    markerFile.delete();
                try {
                    FileOutputStream outputStream = new FileOutputStream(markerFile, false);
                    outputStream.write(fileContent.toByteArray());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Single-flight: the flag stays set across the whole sync, including every per-marker
     * download. It is cleared only by `onComplete` paths in `SyncLocalMarkers` or
     * `SyncLocalMarkersProcessMarkers`.
     */
    public void executeSyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
        if (!_executeSyncLocalMarkersRunning) {
            _executeSyncLocalMarkersRunning = true;
            new SyncLocalMarkers(isRecognitionManagerRunning, listener).execute();
        }
    }

    /**
     * First stage of a local sync. It sends the server what this device holds, applies the
     * deletions that come back, and then hands the ids to update and download to the per-marker
     * chain.
     */
    private class SyncLocalMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;

        SyncLocalMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
        }

        public void execute() {
            try {
                //rimuovo eventuali modelli e marker obsoleti.
                LocalRecognitionService.deleteObsoleteLocalData(_context, true, false);
                if (!_dataProviderListener.isConnectionAvailable(_context)) {
                    if (_listener != null) _listener.onComplete(false,"SyncLocalMarkers: Connection not available!");
                    _executeSyncLocalMarkersRunning=false;
                } else {
                    //: get local marker info for using in sync process request.
                    HashMap<String, MarkerSyncRequestData> markerInfo = _localRecognitionService.getMarkersSyncRequestData();
                    //: Num dei marker da scaricare e aggiornare
                    int markerToSyncCount = (RecognitionManager.MarkerCacheSize+markerInfo.size()) - _localRecognitionService.getLocalMarkersCount();
                    // The limit is the cache size plus the markers already known, minus those
                    // stored. For example, a cache size of 50 with 30 known and 40 stored gives
                    // 40. A negative result is clamped to 0.
                    markerToSyncCount=Math.max(markerToSyncCount,0);
                    // A limit of zero ends the sync as a failure, and the server is never
                    // contacted.
                    if(markerToSyncCount==0) {
                        if (_listener != null) _listener.onComplete(false,"SyncLocalMarkers: Too many markers to sync!");
                        _executeSyncLocalMarkersRunning=false;
                    }else{
                        _cloudRecognitionService.getMarkersToSync(markerInfo, markerToSyncCount, this);
                    }
                }
            }catch (Exception ee) {
                StringWriter sw = new StringWriter();
                ee.printStackTrace(new PrintWriter(sw));
                String errorMessage=ee.getMessage()+sw.toString();
                if (_listener != null) _listener.onComplete(false,errorMessage);
                _executeSyncLocalMarkersRunning = false;
            }
        }

        @Override
        public void onRensponse(CloudResponse cloudResponse) {
            List<Marker> newMarkerList = new ArrayList<Marker>();
            if (cloudResponse.isSuccess()) {
                MarkerSyncResponse response = (MarkerSyncResponse) cloudResponse.getDataObject();
                // Progress is measured against this total of downloads plus updates. Deleted
                // markers do not count.
                int operationsCount=response.getMarkersToDownload().length+response.getMarkersToUpdate().length;
                _localRecognitionService.deleteMarkers(_context, response.getMarkersToDelete(), _isRecognitionManagerRunning);
                //:Scarico i marker da aggiungere e aggiornare.
                List<String> markersIds =new ArrayList<>();
                if(response.getMarkersToUpdate() != null) for(int i=0;i<response.getMarkersToUpdate().length;i++) {
                    markersIds.add(response.getMarkersToUpdate()[i]);
                }
                //:AGGIUNGO I MARKER DA DOWNLOADARE per processarli ricorsivamente(scaricare, salvare, inviare loading status, scaricare il prossimo ecc..)
                if(response.getMarkersToDownload() != null) for(int i=0;i<response.getMarkersToDownload().length;i++) {
                    markersIds.add(response.getMarkersToDownload()[i]);
                }
                //:Invio i dati da insermire al metodo ricorsivo (processare me, poi se ce ne è ancora ricursione)
                if(markersIds.size()>0)
                    new SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, markersIds, 0, operationsCount).execute();
                else {
                    if (_listener != null) _listener.onComplete(true,null);
                    _executeSyncLocalMarkersRunning = false;
                }
            } else {
                // A failed sync request reports the server's error message and clears the flag,
                // with no per-marker progress.
                if (_listener != null) _listener.onComplete(false,cloudResponse.getErrorMessage());
                _executeSyncLocalMarkersRunning = false;
            }
        }
    }
    /**
     * Handles one marker of a local sync per instance. Each response saves the marker, reports
     * progress, then starts a new instance at the next index over the same shared list. The chain
     * is sequential, not parallel.
     */
    private class SyncLocalMarkersProcessMarkers implements IDownloadCallback {
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;
        private int _operationsCount;
        private List<String> _markersIds;
        private int _operationIndex;

        SyncLocalMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            _operationsCount=operationsCount;
            _markersIds = markersIds;
            _operationIndex=operationIndex;
        }

        public void execute() {
            // Always asks for the descriptor, so `saveLocalMarker` can store it in full.
            _cloudRecognitionService.getMarker(_markersIds.get(_operationIndex),true, this);
        }

        @Override
        public void onRensponse(CloudResponse markerResponse) {
            Marker marker = null;
            if (markerResponse.isSuccess()) {
                marker = (Marker) markerResponse.getDataObject();
                // A response without a marker saves nothing, and progress is reported with null.
                if (marker != null)
                    saveLocalMarker(marker, _isRecognitionManagerRunning, true);
            } else {
                // The listener can set `cancelExecution.Value` to true to stop the chain. Left
                // false, the failed id is skipped and progress is reported with a null marker.
                IMarkerProgressListener.Ref<Boolean> cancelExecution = new IMarkerProgressListener.Ref<Boolean>(false);
                if (_listener != null) _listener.onProgressError(markerResponse.getErrorMessage(), cancelExecution);
                if (cancelExecution.Value) {
                    if (_listener != null) _listener.onComplete(false,"[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    _executeSyncLocalMarkersRunning = false;
                    return;
                }
            }

            // Progress is taken before the index moves on, so it reports the share already
            // finished. With 4 operations the values are 0, 25, 50 and 75. Reaching the end is
            // signalled by `onComplete`, not by 100.
            double progress = ((double) _operationIndex / (double) _operationsCount) * 100;
            if (_listener != null) _listener.onProgressChange(progress, marker);

            //RECURSIVE FUNCTION!!
            _operationIndex++;
            if(_operationIndex<_markersIds.size()) {
                new SyncLocalMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount).execute();
            }else {
                if (_listener != null) _listener.onComplete(true,null);
                _executeSyncLocalMarkersRunning = false;
            }
        }
    }

    /**
     * Deletes as many of the oldest markers as the store is over the cache size, keeping
     * `markerToKeepId`. For example, 55 stored with a cache of 50 removes 5. At or below the cache
     * size, the count is 0.
     */
    public void checkLocalMarkerCache(String markerToKeepId, boolean isRecognitionRunning, Context context)
    {
        _localRecognitionService.deleteOldestMarkers(Math.max( _localRecognitionService.getLocalMarkersCount() - RecognitionManager.MarkerCacheSize, 0),markerToKeepId,isRecognitionRunning, context);
    }


    /**
     * Uses cloud credentials built from an empty array, then runs the full sync below.
     */
    public static void SyncMarkers(final Context context, final String[] markerIds, final String[] markerIds_to_delete, IMarkerProgressListener progress_listener) throws Exception
    {
        CloudRecognitionInfo authInfo = new CloudRecognitionInfo(new String[0]);
        SyncMarkers(context,markerIds,markerIds_to_delete,authInfo,progress_listener);
    }

    /**
     * Runs on a temporary provider with no listener. It checks the license through native code
     * first, deletes the listed ids, then downloads the rest one at a time. No running flag guards
     * this path, so overlapping calls each run their own chain.
     */
    public static void SyncMarkers(final Context context, final String[] markerIds, final String[] markerIds_to_delete, CloudRecognitionInfo authInfo, IMarkerProgressListener progress_listener) throws Exception
    {

        final RecognitionDataProvider dataProvider = new RecognitionDataProvider(context, authInfo, null, RecognitionManager.getDeviceId(context));
        final AssetManager asset_manager = context.getAssets();
        ARNativeWrapper.CheckLicense(asset_manager);
        // Deletion is called with `isRecognitionManagerRunning` false, matching the file-based
        // save used for downloads below.
        dataProvider._localRecognitionService.deleteMarkers(context, markerIds_to_delete, false);

        List<String> markersIds = new ArrayList<>();
        for(String id : markerIds)
            markersIds.add(id);
        // An empty id list reports success at once, once the deletions are done.
        if (markersIds.isEmpty()) {
            if (progress_listener != null) progress_listener.onComplete(true, null);
            return;
        }
        // Passing false makes `saveLocalMarker` decode each descriptor and write it to disk rather
        // than calling native code.
        new SyncMarkersProcessMarkers(false, progress_listener, markersIds, 0, markerIds.length, dataProvider).execute();
    }

    /**
     * Static twin of `SyncLocalMarkersProcessMarkers` for `SyncMarkers`. It reaches the services
     * through the stored provider and has no running flag to clear.
     */
    private static class SyncMarkersProcessMarkers implements IDownloadCallback
    {
        private boolean _isRecognitionManagerRunning;
        private IMarkerProgressListener _listener;
        private int _operationsCount;
        private List<String> _markersIds;
        private int _operationIndex;
        private RecognitionDataProvider _dataProvider;

        SyncMarkersProcessMarkers(boolean isRecognitionManagerRunning, IMarkerProgressListener listener, List<String> markersIds, int operationIndex, int operationsCount, RecognitionDataProvider dataProvider) {
            _isRecognitionManagerRunning = isRecognitionManagerRunning;
            _listener = listener;
            _operationsCount=operationsCount;
            _markersIds = markersIds;
            _operationIndex=operationIndex;
            _dataProvider=dataProvider;
        }

        public void execute() {
            _dataProvider._cloudRecognitionService.getMarker(_markersIds.get(_operationIndex),true, this);
        }

        @Override
        public void onRensponse(CloudResponse markerResponse) {
            Marker marker = null;
            if (markerResponse.isSuccess()) {
                marker = (Marker) markerResponse.getDataObject();
                if (marker != null)
                    _dataProvider.saveLocalMarker(marker, _isRecognitionManagerRunning, true);
            } else {
                IMarkerProgressListener.Ref<Boolean> cancelExecution = new IMarkerProgressListener.Ref<Boolean>(false);
                if (_listener != null) _listener.onProgressError(markerResponse.getErrorMessage(), cancelExecution);
                if (cancelExecution.Value) {
                    if (_listener != null) _listener.onComplete(false,"[syncLocalMarkers] downloadMarkerError: cancelled execution of download task!");
                    return;
                }
            }

            // Uses the same before-increment progress as the instance chain, so the last marker
            // reports less than 100.
            double progress = ((double) _operationIndex / (double) _operationsCount) * 100;
            if (_listener != null) _listener.onProgressChange(progress, marker);

            //RECURSIVE FUNCTION!!
            _operationIndex++;
            if(_operationIndex<_markersIds.size()) {
                new SyncMarkersProcessMarkers(_isRecognitionManagerRunning, _listener, _markersIds, _operationIndex, _operationsCount,_dataProvider).execute();
            }else {
                if (_listener != null) _listener.onComplete(true,null);
            }
        }
    }

    /**
     * Has no single-flight guard: every call starts its own request and gets its own callback.
     */
    public void executeSyncMarker(String markerId,ISyncMarkerCallback syncMarkerCallback) {
        new SyncMarker(markerId, syncMarkerCallback).execute();
    }

    private class SyncMarker implements IDownloadCallback {
        private String _markerId;
        private ISyncMarkerCallback _syncMarkerCallback;

        SyncMarker(String markerId, ISyncMarkerCallback syncMarkerCallback) {
            _markerId = markerId;
            _syncMarkerCallback = syncMarkerCallback;
        }

        /**
         * With no connection, the error goes straight to the caller's callback and no request is
         * sent.
         */
        public void execute() {
            if (_dataProviderListener.isConnectionAvailable(_context)) {
                _cloudRecognitionService.getMarker(_markerId,true, this);
            }else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Connection not available!");
            }
        }

        @Override
        public void onRensponse(CloudResponse response) {
            if (response.isSuccess()) {
                Marker cloudMarker = (Marker) response.getDataObject();
                if(cloudMarker != null) {
                    saveLocalMarker(cloudMarker,true,true);
                    _syncMarkerCallback.onSyncMarkerSuccess(cloudMarker);
                }else {
                    _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: Response dont't have a marker!");
                }
            } else {
                _syncMarkerCallback.onSyncMarkerError("SyncMarker Error: " + response.getErrorMessage());
            }
        }
    }

    public void executeGetCameraParamFromServer()
    {
        if(!_executeGetCameraParamFromServerRunning) {
            _executeGetCameraParamFromServerRunning = true;
            new GetCameraParamFromServer().execute();
        }
    }

    /**
     * Asks the server for calibration data for this device's model name, then turns the reply into
     * four camera parameters for the listener.
     */
    private class GetCameraParamFromServer implements IDownloadCallback{

        public void execute() {
             _cloudRecognitionService.getCalibrationData(Build.MODEL,this);
        }

        @Override
        public void onRensponse(CloudResponse response) {
            // All four values set to -1 is the result the listener gets when the request fails,
            // the "data" field is missing, or the payload size is not 20.
            double[] cameraParams = new double[4];
            cameraParams[0]=cameraParams[1]=cameraParams[2]=cameraParams[3]=-1;
            JSONObject dataObject;

            if (response.isSuccess()) {
                dataObject = (JSONObject) response.getDataObject();
                try {
                    byte[] calibrationData = Base64.decode(dataObject.getString("data"),Base64.NO_WRAP);

                    // Only a payload of exactly 20 decoded bytes goes to native decryption. The
                    // four floats it fills are widened to doubles.
                    if(calibrationData.length==20) {// encrypted calibration data is expected to be 20 bytes
                        float[] decryptedParams = new float[4];
                        ARNativeWrapper.DecryptCalibParams(calibrationData,decryptedParams);
                        cameraParams[0]=decryptedParams[0];
                        cameraParams[1]=decryptedParams[1];
                        cameraParams[2]=decryptedParams[2];
                        cameraParams[3]=decryptedParams[3];
                    }

                } catch (JSONException e) {
                    Log.e("GetCameraParams", "exception: " + e.getStackTrace().toString());
                }
            }
            else{
                Log.e("GetCameraParams", "device not calibrated");
            }
            // The flag is cleared before the callback. `getCameraParamCallback` can therefore
            // start a new request itself.
            _executeGetCameraParamFromServerRunning = false;
            _dataProviderListener.getCameraParamCallback(cameraParams);

        }
    }

    /**
     * Requests with the file download enabled. A second call while one is pending is ignored,
     * whatever the model code.
     */
    public void executeGetDeepModel(String code, IProgressListener modelDownloadProgressListener)
    {
        if(!_executeGetDeepModelRequestRunning ) {
            _executeGetDeepModelRequestRunning = true;
            new GetDeepModel(_context, code, true, modelDownloadProgressListener).execute();
        }
    }


    /**
     * Resolves a deep model by code in this order: the in-memory cache, then the cloud when
     * online, then a local record with its `.tflite` file when offline. The outcome reaches the
     * progress listener either here or through `DownloadDeepModel`.
     */
    private class GetDeepModel implements IDownloadCallback {
        private String _modelCode;
        private boolean _download_file;
        private IProgressListener _modelDownloadProgressListener;
        private Context _context;

        GetDeepModel(Context context, String modelCode, boolean download_file, IProgressListener modelDownloadProgressListener) {
            _modelCode = modelCode;
            _download_file = download_file;
            _modelDownloadProgressListener = modelDownloadProgressListener;
            _context=context;
        }


        public void execute() {
            // A cached model with the same code completes at once. No check is made that its file
            // still exists.
            if(_cachedDeepModel!=null && _modelCode!=null && _modelCode.equals(_cachedDeepModel.getCode())) {
                _modelDownloadProgressListener.onDownloadCompleted(_cachedDeepModel.getId(),_cachedDeepModel.getCode());
                _executeGetDeepModelRequestRunning=false;

            }else {
                DeepModel localModel = _localRecognitionService.getDeepModel(_modelCode);

                boolean fileExists=false;

                String path= RecognitionManager.getAppDataPath(_context)+"deepModels/";
                String downloadedFile=path+_modelCode+".tflite";
                File modelFile = new File(downloadedFile);
                if(modelFile.exists())
                    fileExists=true;

                // When online, the cloud is always asked, even if a matching local model and file
                // exist. Any decision to download is made in `onRensponse`.
                if (_dataProviderListener.isConnectionAvailable(_context)) {
                    _cloudRecognitionService.getDeepModel(_modelCode,this);
                } else {
                    // Offline use needs both the local record and the file. If either is missing,
                    // the listener gets an error with id 0.
                    if(fileExists && localModel!=null) {
                        _executeGetDeepModelRequestRunning = false;
                        _modelDownloadProgressListener.onDownloadCompleted(localModel.getId(), localModel.getCode());

                    }else {
                        _executeGetDeepModelRequestRunning = false;
                        _modelDownloadProgressListener.onError(0,_modelCode,"Connection NOT available");
                    }
                }
            }
        }

        @Override
        public void onRensponse(CloudResponse response) {
            DeepModel localModel = _localRecognitionService.getDeepModel(_modelCode);

            boolean fileExists=false;

            String path= RecognitionManager.getAppDataPath(_context)+"deepModels/";
            String downloadedFile=path+_modelCode+".tflite";
            File modelFile = new File(downloadedFile);
            if(modelFile.exists())
                fileExists=true;


            if (response.isSuccess()) {
                DeepModel cloudModel = (DeepModel) response.getDataObject();
                // A download is needed when the cloud returns a model and the local record is
                // missing, the hashes differ, or the file is gone. For example, a local hash "a"
                // and a server hash "b" give a nonzero `compareTo`, so it downloads.
                if(cloudModel != null &&
                        (localModel == null ||
                                cloudModel.getServerHash().compareTo(localModel.getLocalHash()) != 0 ||
                                !fileExists )) {
                    if(_download_file) {

                        // `replace` is true when a local record exists, so the saved record
                        // updates it rather than adding one. If a download is already running,
                        // `executeDownloadDeepModel` ignores this call and the listener hears
                        // nothing.
                        executeDownloadDeepModel(_context, cloudModel, (localModel != null),
                                cloudModel.getUrl(), cloudModel.getId(), cloudModel.getCode(), cloudModel.getServerHash(),
                                _modelDownloadProgressListener);
                    }else
                        _localRecognitionService.saveDeepModel(cloudModel, localModel != null);
                    // The cache below takes the cloud record even while its file is still
                    // downloading. A later `executeGetDeepModel` for this code then completes from
                    // the cache.
                    localModel = cloudModel;
                }
                else if(cloudModel == null && localModel != null){
                    // The server answered but returned no model for this code, so the local entry
                    // is removed and the cache is cleared.
                    _localRecognitionService.deleteModel(_context, localModel.getCode());
                    localModel = null;
                }else if(localModel != null)
                {
                    // The model is up to date locally, so completion is reported without a
                    // download. A model that neither side knows gets no callback either.
                    _modelDownloadProgressListener.onDownloadCompleted(localModel.getId(), localModel.getCode());
                }
            } else {
                // Errors from the cloud use model id 0, because no model record is available on
                // this path.
                _modelDownloadProgressListener.onError(0,_modelCode,response.getErrorMessage());
            }
            // Cleared on every response path, including those that hand the outcome to
            // `DownloadDeepModel`. A new `executeGetDeepModel` can start while that download is
            // still running.
            _executeGetDeepModelRequestRunning = false;

            //I save our deepModels in the cacheData
            _cachedDeepModel=localModel;

        }
    }

    /**
     * Guarded by its own flag, separate from `GetDeepModel`'s. A call while another download runs
     * is dropped without notifying this call's listener.
     */
    public void executeDownloadDeepModel(Context context, DeepModel cloud_model, boolean replace, String url, int model_id, String model_code ,String server_hash, IProgressListener modelDownloadProgressListener)
    {
        if(!_executeDownloadDeepModelRequestRunning ) {
            _executeDownloadDeepModelRequestRunning = true;
            new DownloadDeepModel(context, cloud_model, replace, url, model_id, model_code, server_hash, modelDownloadProgressListener).execute();
        }
    }

    /**
     * Downloads one model file to `deepModels/<code>.tflite` under the app data path. On success
     * it records the server hash as the local hash, and on failure it deletes the file.
     */
    private class DownloadDeepModel implements IDownloadManagerCallback
    {
        private String _url;
        private int _model_id;
        private String _model_code;
        private String _server_hash;
        private IProgressListener _modelDownloadProgressListener;
        private DeepModel _cloudModel;
        private boolean _replace;
        private Context _context;

        DownloadDeepModel(Context context, DeepModel cloud_model, boolean replace, String url, int model_id, String model_code, String server_hash, IProgressListener modelDownloadProgressListener)
        {
            _url = url;
            _model_id=model_id;
            _model_code=model_code;
            _server_hash=server_hash;
            _modelDownloadProgressListener = modelDownloadProgressListener;
            _cloudModel=cloud_model;
            _replace=replace;
            _context=context;
        }

        public void execute()
        {
            String path= RecognitionManager.getAppDataPath(_context)+"deepModels/";
            File modelFolder = new File(path);
            if (!modelFolder.exists())
                modelFolder.mkdirs();

            URL fileUrl;

            try
            {
                // A malformed URL is reported to the listener and ends the download before
                // anything is created except the folder.
                fileUrl = new URL(_url);
            }catch (Exception ee) {
                Log.w("downloadMediaFile" ,"url error: "+_url +" error:"+ee.getMessage());
                _modelDownloadProgressListener.onError(_model_id, _model_code,ee.getMessage());
                _executeDownloadDeepModelRequestRunning = false;
                return;
            }

            String downloadedFile=path+_model_code+".tflite";
            try {
                // Uses the same containment check as for marker files. A code that resolves
                // outside `deepModels`, such as "../x", is refused.
                if (!isInsideFolder(modelFolder, new File(downloadedFile))) {
                    Log.w("downloadMediaFile", "invalid model code: " + _model_code);
                    _modelDownloadProgressListener.onError(_model_id, _model_code, "invalid model code");
                    _executeDownloadDeepModelRequestRunning = false;
                    return;
                }
            } catch (IOException ee) {
                Log.w("downloadMediaFile", "path error:" + ee.getMessage());
                _modelDownloadProgressListener.onError(_model_id, _model_code, ee.getMessage());
                _executeDownloadDeepModelRequestRunning = false;
                return;
            }
            DownloadRequestInfo requestInfo = new DownloadRequestInfo(fileUrl, null,
                    DownloadRequestInfo.DownloadFileMode.WriteTempFile, downloadedFile);

            // Only URLs containing "gettype=download" get the request headers built by
            // `CloudRecognitionService`. All other URLs are fetched without them.
            if(fileUrl.toString().contains("gettype=download")) {
                requestInfo.setHeaders(CloudRecognitionService.getRequestHeaders(fileUrl, "GET", ""));
            }
            try {
                new DownloadTask(_context,downloadedFile ,requestInfo, this).execute();
            }catch (Exception ee) {
                Log.w("downloadMediaFile","download error:"+ee.getMessage());
                File modelFile = new File(downloadedFile);
                if(modelFile.exists())
                    modelFile.delete();
                _modelDownloadProgressListener.onError(_model_id, _model_code,ee.getMessage());
                _executeDownloadDeepModelRequestRunning = false;

            }

        }


        @Override
        public void onSuccess(DownloadResponseInfo responseInfo) {
            if(responseInfo!=null && !responseInfo.isSuccess()){
                String path= RecognitionManager.getAppDataPath(_context)+"deepModels/";
                String downloadedFile=path+_model_code+".tflite";
                File modelFile = new File(downloadedFile);
                if(modelFile.exists())
                    modelFile.delete();
                _executeDownloadDeepModelRequestRunning = false;
                _modelDownloadProgressListener.onError(_model_id, _model_code,responseInfo.getInnerException().getMessage());
            }
            else {
                // The listener is notified before the record is saved. A
                // `getDeepRecognitionModelData` call made inside `onDownloadCompleted` therefore
                // still sees the previous record.
                _modelDownloadProgressListener.onDownloadCompleted(_model_id, _model_code);
                _executeDownloadDeepModelRequestRunning = false;
                _cloudModel.setDownloadDate(new Date());
                // Making the local hash equal the server hash means the next `GetDeepModel`
                // comparison matches, so the same version is not downloaded again while its file
                // exists.
                _cloudModel.setLocalHash(_cloudModel.getServerHash());
                _localRecognitionService.saveDeepModel(_cloudModel, _replace);
            }
        }

        @Override
        public void onError(Exception ex) {
            String path= RecognitionManager.getAppDataPath(_context)+"deepModels/";
            String downloadedFile=path+_model_code+".tflite";
            Log.w("downloadMediaFile" ,"download error:"+ex.getMessage());
            File modelFile = new File(downloadedFile);
            if(modelFile.exists())
                modelFile.delete();
            _modelDownloadProgressListener.onError(_model_id, _model_code, ex.getMessage());
            _executeDownloadDeepModelRequestRunning = false;
        }

        @Override
        public void onProgress(int progress) {
            _modelDownloadProgressListener.onProgressUpdate(progress, _model_id, _model_code);
        }
    }

    /**
     * Reads only the local store, ignoring both `_cachedDeepModel` and the cloud.
     */
    public DeepModel getDeepRecognitionModelData(String code)
    {
        return _localRecognitionService.getDeepModel(code);
    }
}
