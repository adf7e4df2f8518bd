/*
 * Bridges an Android fragment to a Mono-managed implementation: every lifecycle, rendering,
 * recognition, geo, network and sensor callback this class receives is passed unchanged to a
 * private native method. The static initializer registers those native methods with the Mono
 * runtime, and the constructors create the paired managed object. No Java method here holds logic
 * of its own, so the real behaviour of each callback lives on the managed side. The refList field
 * and its two methods let the runtime pin Java objects to this instance and release them again.
 */
package md5d7fcacc9470a35370baaa73bfa7d4ade;


public class PKRenderingFragment
	extends com.bradavan.ar.rendering.GeoRenderingFragment
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.rendering.IRenderingListener,
		com.bradavan.ar.recognition.IRecognitionListener,
		com.bradavan.ar.recognition.INetworkInfoProvider,
		com.bradavan.ar.geo.IArGeoListener,
		android.hardware.SensorEventListener
{
	/**
	 * Newline-separated binding table passed to Runtime.register; each entry holds the native
	 * method name, its JNI signature and a handler name, and interface entries add the managed
	 * invoker type and assembly, so any new native method here needs a matching entry.
	 */
	public static final String __md_methods;
	static {
		// Lifecycle overrides have three colon fields and resolve against this class's own managed
		// type, while listener methods carry a fourth field naming the interface invoker that
		// supplies the handler.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onActivityCreated:(Landroid/os/Bundle;)V:GetOnActivityCreated_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_arEventHandler:(Ljava/lang/String;Lcom/bradavan/ar/rendering/RenderingManager$ArEventType;Ljava/lang/String;)V:GetArEventHandler_Ljava_lang_String_Lcom_bradavan_ar_rendering_RenderingManager_ArEventType_Ljava_lang_String_Handler:Com.Bradavan.AR.Rendering.IRenderingListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"n_sceneEngineToUpdate:()V:GetSceneEngineToUpdateHandler:Com.Bradavan.AR.Rendering.IRenderingListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"n_sceneInfoLoaded:(Lcom/bradavan/ar/rendering/data/SceneInfo;)V:GetSceneInfoLoaded_Lcom_bradavan_ar_rendering_data_SceneInfo_Handler:Com.Bradavan.AR.Rendering.IRenderingListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"n_sceneRenderReady:()V:GetSceneRenderReadyHandler:Com.Bradavan.AR.Rendering.IRenderingListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"n_tooMuchRAM:(Ljava/lang/String;)V:GetTooMuchRAM_Ljava_lang_String_Handler:Com.Bradavan.AR.Rendering.IRenderingListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"n_ARLogoFound:(Ljava/lang/String;I)V:GetARLogoFound_Ljava_lang_String_IHandler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_cloudMarkerNotFound:()V:GetCloudMarkerNotFoundHandler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_executingCloudSearch:()V:GetExecutingCloudSearchHandler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_internetConnectionNeeded:()V:GetInternetConnectionNeededHandler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_markerEngineToUpdate:(Ljava/lang/String;)V:GetMarkerEngineToUpdate_Ljava_lang_String_Handler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_markerFound:(Lcom/bradavan/ar/recognition/items/Marker;)V:GetMarkerFound_Lcom_bradavan_ar_recognition_items_Marker_Handler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_markerNotFound:()V:GetMarkerNotFoundHandler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_markerTrackingLost:(Ljava/lang/String;)V:GetMarkerTrackingLost_Ljava_lang_String_Handler:Com.Bradavan.AR.Recognition.IRecognitionListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_isConnectionAvailable:(Landroid/content/Context;)Z:GetIsConnectionAvailable_Landroid_content_Context_Handler:Com.Bradavan.AR.Recognition.INetworkInfoProviderInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onCompassAccuracyChanged:(I)V:GetOnCompassAccuracyChanged_IHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeoBringInterfaceOnTop:()V:GetOnGeoBringInterfaceOnTopHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeoElementClicked:(Lcom/bradavan/ar/geo/GeoElement;)V:GetOnGeoElementClicked_Lcom_bradavan_ar_geo_GeoElement_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeolocationChanged:(Landroid/location/Location;)V:GetOnGeolocationChanged_Landroid_location_Location_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onMapOrCameraClicked:()V:GetOnMapOrCameraClickedHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onMapReady:(Ljava/lang/Object;)V:GetOnMapReady_Ljava_lang_Object_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_sensorsMissing:(Ljava/util/List;)V:GetSensorsMissing_Ljava_util_List_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onAccuracyChanged:(Landroid/hardware/Sensor;I)V:GetOnAccuracyChanged_Landroid_hardware_Sensor_IHandler:Android.Hardware.ISensorEventListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onSensorChanged:(Landroid/hardware/SensorEvent;)V:GetOnSensorChanged_Landroid_hardware_SensorEvent_Handler:Android.Hardware.ISensorEventListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		// Runs once at class initialization, before any instance exists, so every n_ method is
		// bound before a callback can reach it; the first string names the managed type and
		// assembly that own the handlers.
		mono.android.Runtime.register ("BradavanAppTemplate.Droid.Classes.PKRenderingFragment, BradavanAppTemplate.Droid", PKRenderingFragment.class, __md_methods);
	}


	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay;
	 * it activates the managed peer with an empty argument list.
	 */
	public PKRenderingFragment ()
	{
		super ();
		// A Java subclass instance fails this check and skips activation here, so this constructor
		// only ever creates the PKRenderingFragment managed peer for an object of exactly this
		// class.
		if (getClass () == PKRenderingFragment.class)
			mono.android.TypeManager.Activate ("BradavanAppTemplate.Droid.Classes.PKRenderingFragment, BradavanAppTemplate.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The superclass receives no arguments, so p0 reaches only the managed constructor, which
	 * Activate picks by the "Android.Content.Context, Mono.Android" signature string.
	 */
	public PKRenderingFragment (android.content.Context p0)
	{
		super ();
		if (getClass () == PKRenderingFragment.class)
			mono.android.TypeManager.Activate ("BradavanAppTemplate.Droid.Classes.PKRenderingFragment, BradavanAppTemplate.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	/**
	 * None of the lifecycle overrides call super from Java, so the superclass versions run only if
	 * the managed implementation invokes them.
	 */
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	/**
	 * Whatever view the managed side builds is returned as is; by Android's fragment contract a
	 * null result means the fragment shows no UI.
	 */
	public android.view.View onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2)
	{
		return n_onCreateView (p0, p1, p2);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater p0, android.view.ViewGroup p1, android.os.Bundle p2);


	public void onActivityCreated (android.os.Bundle p0)
	{
		n_onActivityCreated (p0);
	}

	private native void n_onActivityCreated (android.os.Bundle p0);


	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	/**
	 * The event source string, the ArEventType and the payload string are forwarded unchanged, in
	 * that order.
	 */
	public void arEventHandler (java.lang.String p0, com.bradavan.ar.rendering.RenderingManager.ArEventType p1, java.lang.String p2)
	{
		n_arEventHandler (p0, p1, p2);
	}

	private native void n_arEventHandler (java.lang.String p0, com.bradavan.ar.rendering.RenderingManager.ArEventType p1, java.lang.String p2);


	public void sceneEngineToUpdate ()
	{
		n_sceneEngineToUpdate ();
	}

	private native void n_sceneEngineToUpdate ();


	/**
	 * The SceneInfo object reaches managed code without any copy or check made on the Java side.
	 */
	public void sceneInfoLoaded (com.bradavan.ar.rendering.data.SceneInfo p0)
	{
		n_sceneInfoLoaded (p0);
	}

	private native void n_sceneInfoLoaded (com.bradavan.ar.rendering.data.SceneInfo p0);


	public void sceneRenderReady ()
	{
		n_sceneRenderReady ();
	}

	private native void n_sceneRenderReady ();


	public void tooMuchRAM (java.lang.String p0)
	{
		n_tooMuchRAM (p0);
	}

	private native void n_tooMuchRAM (java.lang.String p0);


	/**
	 * The string and the int are forwarded exactly as received.
	 */
	public void ARLogoFound (java.lang.String p0, int p1)
	{
		n_ARLogoFound (p0, p1);
	}

	private native void n_ARLogoFound (java.lang.String p0, int p1);


	public void cloudMarkerNotFound ()
	{
		n_cloudMarkerNotFound ();
	}

	private native void n_cloudMarkerNotFound ();


	public void executingCloudSearch ()
	{
		n_executingCloudSearch ();
	}

	private native void n_executingCloudSearch ();


	public void internetConnectionNeeded ()
	{
		n_internetConnectionNeeded ();
	}

	private native void n_internetConnectionNeeded ();


	public void markerEngineToUpdate (java.lang.String p0)
	{
		n_markerEngineToUpdate (p0);
	}

	private native void n_markerEngineToUpdate (java.lang.String p0);


	/**
	 * The Marker passes through as the same object reference, with no check on the Java side.
	 */
	public void markerFound (com.bradavan.ar.recognition.items.Marker p0)
	{
		n_markerFound (p0);
	}

	private native void n_markerFound (com.bradavan.ar.recognition.items.Marker p0);


	public void markerNotFound ()
	{
		n_markerNotFound ();
	}

	private native void n_markerNotFound ();


	public void markerTrackingLost (java.lang.String p0)
	{
		n_markerTrackingLost (p0);
	}

	private native void n_markerTrackingLost (java.lang.String p0);


	/**
	 * The result is entirely the managed answer; no fallback value exists here if managed code
	 * cannot decide.
	 */
	public boolean isConnectionAvailable (android.content.Context p0)
	{
		return n_isConnectionAvailable (p0);
	}

	private native boolean n_isConnectionAvailable (android.content.Context p0);


	public void onCompassAccuracyChanged (int p0)
	{
		n_onCompassAccuracyChanged (p0);
	}

	private native void n_onCompassAccuracyChanged (int p0);


	public void onGeoBringInterfaceOnTop ()
	{
		n_onGeoBringInterfaceOnTop ();
	}

	private native void n_onGeoBringInterfaceOnTop ();


	/**
	 * The clicked GeoElement passes through as the same object reference.
	 */
	public void onGeoElementClicked (com.bradavan.ar.geo.GeoElement p0)
	{
		n_onGeoElementClicked (p0);
	}

	private native void n_onGeoElementClicked (com.bradavan.ar.geo.GeoElement p0);


	public void onGeolocationChanged (android.location.Location p0)
	{
		n_onGeolocationChanged (p0);
	}

	private native void n_onGeolocationChanged (android.location.Location p0);


	public void onMapOrCameraClicked ()
	{
		n_onMapOrCameraClicked ();
	}

	private native void n_onMapOrCameraClicked ();


	/**
	 * Typed as Object, so the concrete map object type is left to the managed handler to
	 * interpret.
	 */
	public void onMapReady (java.lang.Object p0)
	{
		n_onMapReady (p0);
	}

	private native void n_onMapReady (java.lang.Object p0);


	/**
	 * A raw List is forwarded; its element type is known only to the caller and the managed
	 * handler.
	 */
	public void sensorsMissing (java.util.List p0)
	{
		n_sensorsMissing (p0);
	}

	private native void n_sensorsMissing (java.util.List p0);


	/**
	 * Sensor callbacks can arrive at sensor rate, and each one crosses into managed code before it
	 * returns.
	 */
	public void onAccuracyChanged (android.hardware.Sensor p0, int p1)
	{
		n_onAccuracyChanged (p0, p1);
	}

	private native void n_onAccuracyChanged (android.hardware.Sensor p0, int p1);


	/**
	 * The SensorEvent is passed straight through, so any read of its values happens in the managed
	 * handler.
	 */
	public void onSensorChanged (android.hardware.SensorEvent p0)
	{
		n_onSensorChanged (p0);
	}

	private native void n_onSensorChanged (android.hardware.SensorEvent p0);

	/**
	 * Strong Java-side references kept alive for as long as this fragment is reachable; it stays
	 * null until the first add.
	 */
	private java.util.ArrayList refList;
	/**
	 * Created on first use; the same object may be added more than once, and the list grows until
	 * monodroidClearReferences runs.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added; otherwise it empties the list but keeps the
	 * list object for later adds.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
