/*
 * Hosts the recognition fragment declared in this activity's layout and forwards recognition,
 * torch and focus calls to it, passing itself as the listener when recognition starts. The static
 * accessors call the fragment's static methods, so they need no activity instance. All listener
 * callbacks are empty except the connection check, so a subclass overrides only the events it
 * needs. Instance forwarding methods rely on the fragment reference set in onCreate and fail with
 * a NullPointerException before then.
 */
package com.bradavan.ar.recognition;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bradavan.ar.R;
import com.bradavan.ar.recognition.items.Marker;
import com.bradavan.net.InternetConnection;

/**
 * This {@link AppCompatActivity} subclass
 * and is responsible for hosting the {@link RecognitionFragment}
 * and wrapping its public API. Extend this activity to use AR functionalities.
 */
public class RecognitionActivity extends AppCompatActivity implements IRecognitionListener
{
    /**
     * Set once in onCreate; null before that, and null if the layout has no fragment under
     * R.id.fragment.
     */
    RecognitionFragment _recognitionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bradavan_ar);
        // The cast succeeds only if the layout's R.id.fragment entry is a RecognitionFragment; the
        // platform fragment manager is used because the fragment extends android.app.Fragment.
        _recognitionFragment = (RecognitionFragment) getFragmentManager().findFragmentById(R.id.fragment);

    }

    public void startRecognition(RecognitionOptions recognitionOptions)
    {
        // Passing this activity as the callback routes every recognition event to the listener
        // methods below.
        _recognitionFragment.startRecognition(recognitionOptions,this);
    }

    public void stopRecognition()
    {
        _recognitionFragment.stopRecognition();
    }

    public void changeRecognitionOptions(RecognitionOptions recognitionOptions)
    {
        _recognitionFragment.changeRecognitionOptions(recognitionOptions);
    }

    public void setMarkerCacheSize(int markerCacheSize)
    {
        _recognitionFragment.setMarkerCacheSize(markerCacheSize);
    }

    public boolean isRecognitionActive(){
        return _recognitionFragment.isRecognitionActive();
    }

    /**
     * Static accessors do not touch the fragment instance, so they work even before onCreate.
     */
    public static boolean isTracking()
    {
        return RecognitionFragment.isTracking();
    }

    public static Marker getCurrentMarker()
    {
        return RecognitionFragment.getCurrentMarker();
    }

    public static float[] getCurrentProjectionMatrix()
    {
        return RecognitionFragment.getCurrentProjectionMatrix();
    }

    public static float[] getCurrentModelViewMatrix()
    {
        return RecognitionFragment.getCurrentModelViewMatrix();
    }

    public static void renderCamera(int viewportWidth, int viewportHeight, int angle)
    {
        RecognitionFragment.renderCamera(viewportWidth,viewportHeight,angle);
    }

    public boolean enableTorch(){
        return _recognitionFragment.enableTorch();
    }

    public boolean disableTorch(){
        return _recognitionFragment.disableTorch();
    }

    public void setFocusMode(String mode){
        _recognitionFragment.setFocusMode(mode);
    }

    public String getFocusMode(){
        return _recognitionFragment.getFocusMode();
    }

    @Override
    public void markerFound(Marker currentMarker) {

    }

    @Override
    public void markerNotFound() {

    }

    @Override
    public void ARLogoFound(String markerId, int code) {

    }

    @Override
    public void executingCloudSearch() {

    }

    @Override
    public void cloudMarkerNotFound() {

    }

    @Override
    public void markerTrackingLost(String markerId) {

    }

    @Override
    public void internetConnectionNeeded() {

    }

    /**
     * The only callback with a default body; it asks the InternetConnection helper, so a subclass
     * need not override it to report connectivity.
     */
    @Override
    public boolean isConnectionAvailable(Context context) {
        return InternetConnection.isInternetAvailable(context);
    }

    @Override
    public void markerEngineToUpdate(String markerid) {

    }
}
