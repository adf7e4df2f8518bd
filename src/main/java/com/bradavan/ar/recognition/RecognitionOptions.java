package com.bradavan.ar.recognition;

import com.bradavan.ar.recognition.data.CloudRecognitionInfo;

//////////////////////////////////////////////////////////////////////////
//////////////Options of Search configuration for RecognitionManager//////
/////////////////////////////////////////////////////////////////////////
public class RecognitionOptions {
    /**
     * Read by RecognitionManager to decide whether timeouts are armed.
     */
    public enum RecognitionMode {

        TAP_TO_SCAN,          //search stops as soon as one or more markers are found
        CONTINUOUS_SCAN     //keeps searching for all markers detected in the frame

    }
    /**
     * Each value is mapped to a native mode code in RecognitionManager. Adding a value needs a
     * mapping there.
     */
    public enum RecognitionStorage {
        LOCAL,         //local marker search on embedded marker database
        GLOBAL,      //global scale search locally (without cloud)
        DATABASE,  //local matching against multiple markers databases in the local storage
        PUREDATABASE, //works like DATABASE search but keeps scanning the same frame continuously, to allow multiple markers detection
        DISCOVER,
        DEEPRECOGNITION
    }

    private RecognitionStorage _storage;   //current search mode (local or global, physical ecc.)
    private RecognitionMode _mode;      //tap to scan or continuous scan
    private CloudRecognitionInfo _cloudInfo; //Info for cloud recognition (token, subscriptionId, ecc.)

    //costructor
    public RecognitionOptions(RecognitionStorage storage,RecognitionMode mode, CloudRecognitionInfo cloudInfo)
    {
        // Nothing is validated, and cloudInfo may be null, as in forceMarkerSearch.
        _storage = storage;
        _mode = mode;
        _cloudInfo = cloudInfo;
    }

    //getters
    public RecognitionStorage getStorage() { return _storage; }
    public RecognitionMode getMode() {return _mode; }
    public CloudRecognitionInfo getCloudInfo() { return _cloudInfo; }
}
