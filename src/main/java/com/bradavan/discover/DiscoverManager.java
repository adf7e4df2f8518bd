/*
 * Extends the recognition manager with discover support and routes interest point work to static
 * native wrappers. Construction registers the native found and lost callbacks. startRecognition
 * gives the discover listener to DiscoverNativeWrapper before it starts ordinary recognition, and
 * GetInterestPointList refreshes positions before it returns the shared static list.
 */
package com.bradavan.discover;

import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;

public class DiscoverManager extends RecognitionManager {
    IDiscoverListener _discoverListener = null;

    public DiscoverManager(Context context, Fragment fragment, AssetManager assetManager) {
        this(context, fragment, assetManager, true);
    }

    public DiscoverManager(Context context, Fragment fragment, AssetManager assetManager, boolean load_markers) {
        super(context, fragment, assetManager, load_markers);
        //register the native interest point callbacks
        ARNativeWrapper.SetInterestPointFoundCallback();
        ARNativeWrapper.SetInterestPointLostCallback();
    }

    public boolean LoadDiscoverModel(String modelname) {
        return DiscoverNativeWrapper.LoadDiscoverModel(modelname);
    }

    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionListener, IDiscoverListener discoverListener) {
        //first init our discover listener
        DiscoverNativeWrapper.SetDiscoverListener(discoverListener);
        // The listener is set before recognition starts, so it is already in place when
        // recognition begins.
        _discoverListener = discoverListener;
        //start all the rest
        this.startRecognition(recognitionOptions, recognitionListener);
    }

    /**
     * Returns the live static list, not a copy; the native found and lost callbacks add and remove
     * its entries.
     */
    public ArrayList<InterestPoint> GetInterestPointList() {
        //update position for each interest point
        DiscoverNativeWrapper.UpdateInterestPointPositions();
        //return our interest point list
        return DiscoverNativeWrapper.interest_points;
    }
}
