package com.bradavan.discover;

import android.os.Bundle;

import com.bradavan.ar.recognition.IRecognitionListener;
import com.bradavan.ar.recognition.RecognitionFragment;
import com.bradavan.ar.recognition.RecognitionOptions;
import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;

/**
 * Manages the discover logic
 */
public class DiscoverFragment extends RecognitionFragment {
    /**
     * Stores if we started the discover phase or not
     */
    boolean _discoverEnabled = false;

    /**
     * Listener for the discover mode
     */
    IDiscoverListener _discoverListener = null;

    /**
     * Stashed recognition options
     */
    RecognitionOptions _recognitionOptions = null;

    /**
     * Stashed recognition callback
     */
    IRecognitionListener _recognitionListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager is set before super.onCreate runs; every cast to DiscoverManager in this
        // class depends on it.
        if (_recognitionManager == null) {
            if (asset_manager == null)
                asset_manager = getActivity().getAssets();
            this._recognitionManager = new DiscoverManager(getActivity(),
                    this, asset_manager);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the discover model
     *
     * @param modelname the name of the discover model to load
     * @return the result reported by the native loader
     */
    public boolean LoadDiscoverModel(String modelname) {
        return ((DiscoverManager) _recognitionManager).LoadDiscoverModel(modelname);
    }

    /**
     * Returns the current list of all active interest points,
     * with their positions updated
     *
     * @return the interest point array list
     */
    public ArrayList<InterestPoint> GetInterestPointList() {
        return ((DiscoverManager) _recognitionManager).GetInterestPointList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discover restarts only if an earlier start stashed all three parameters; otherwise it is
        // marked off.
        if (_discoverEnabled && _discoverListener != null && _recognitionOptions != null && _recognitionListener != null)
            this.startRecognition(_recognitionOptions, _recognitionListener, _discoverListener);
        else
            _discoverEnabled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recognition stops on every pause while _discoverEnabled stays set, so onResume can
        // restart it.
        this.stopRecognition();
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy, which drops the manager.
        this.stopRecognition();
        super.onDestroy();
    }


    /**
     * Starts the discover (with recognition also active)
     *
     * @param recognitionOptions the passed recognition options
     * @param recognitionCallback the callback for recognition events
     * @param discoverCallback the callback for discover events
     */
    public void startRecognition(RecognitionOptions recognitionOptions, IRecognitionListener recognitionCallback, IDiscoverListener discoverCallback) {
        ((DiscoverManager) _recognitionManager).startRecognition(recognitionOptions, recognitionCallback, discoverCallback);
        // The flag and the stashed parameters are set only after the manager call returns.
        _discoverEnabled = true;
        //stash all passed parameters, necessary when suspending and resuming the recognition service
        _discoverListener = discoverCallback;
        _recognitionOptions = recognitionOptions;
        _recognitionListener = recognitionCallback;
    }

    /**
     * Uses the discover manager's stop; it does not clear _discoverEnabled, so a later resume
     * restarts discover.
     */
    @Override
    public void stopRecognition() {
        ((DiscoverManager) _recognitionManager).stopRecognition();
    }
}
