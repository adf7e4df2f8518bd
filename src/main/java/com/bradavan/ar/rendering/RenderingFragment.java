/*
 * Builds on RecognitionFragment with a RenderingManager as its recognition manager and a
 * BradavanTextureView kept only from resume to pause. On create it copies the assets, media and
 * files asset folders. On resume it adds a new view to the root layout after the base class
 * resumes, and on pause it removes the view, nulls it and stops all videos natively. Touches,
 * configuration changes and image processing start or stop go to the view only while it exists.
 */
package com.bradavan.ar.rendering;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.Commons;
import com.bradavan.ar.recognition.RecognitionFragment;

public class RenderingFragment extends RecognitionFragment implements IRenderStateListener{
	
	protected BradavanTextureView _textureView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        asset_manager = getActivity().getAssets();
        // Created before super.onCreate, so the base class sees an existing manager.
        _recognitionManager = new RenderingManager(getActivity(), this, asset_manager);
        super.onCreate(savedInstanceState);
        Commons.copyFolderFromAssets("assets", getActivity());
        Commons.copyFolderFromAssets("media", getActivity());
        Commons.copyFolderRecursivelyFromAssets("files", getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        _textureView = new BradavanTextureView(getActivity(), this);
        ((ViewGroup)getView()).addView(_textureView);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((ViewGroup)getView()).removeView(_textureView);
        _textureView.setVisibility(View.INVISIBLE);
        _textureView = null;
        RenderingNativeWrapper.StopAllVideos2();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean managerHandled = false;
        boolean viewHandled = false;
        if(_recognitionManager!=null){
            managerHandled = _recognitionManager.onTouch(v, event);
        }
        if(_textureView!=null){
            viewHandled = _textureView.onTouch(v,event);
        }
        return managerHandled || viewHandled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(_textureView!=null){
            _textureView.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Casts to RenderingManager, which holds as long as the assignment made in onCreate stands.
     */
    public void SetFreeRAM(long freeRam) {
        ((RenderingManager)_recognitionManager).setFreeRAM(freeRam);
    }

    public void StartImageProcessing()
    {
        if(_textureView != null){
            _textureView.StartImageProcessing();
        }
    }

    /**
     * Does nothing while paused, since the view is null then.
     */
    public void StopImageProcessing()
    {
        if(_textureView != null){
            _textureView.StopImageProcessing();
        }
    }

    @Override
    public void onCameraRenderReady() {

    }
}
