/*
 * Connects the Java listener interface IArGeoListener to a managed .NET object: each callback is
 * handed unchanged to a private native method that the runtime binds to managed code. The static
 * block sets up those bindings when the class is initialised, so they exist before any instance
 * does. The constructor then attaches a managed peer, and refList holds Java objects for as long
 * as that peer needs them.
 */
package mono.com.bradavan.ar.geo;

public class IArGeoListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.geo.IArGeoListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line reads name:JNI signature:handler getter:assembly-qualified invoker type and
		// ends in a newline. For example, (I)V means one int argument and a void return, which
		// matches n_onCompassAccuracyChanged(int). Each signature must match its native
		// declaration exactly.
		__md_methods = 
			"n_onCompassAccuracyChanged:(I)V:GetOnCompassAccuracyChanged_IHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeoBringInterfaceOnTop:()V:GetOnGeoBringInterfaceOnTopHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeoElementClicked:(Lcom/bradavan/ar/geo/GeoElement;)V:GetOnGeoElementClicked_Lcom_bradavan_ar_geo_GeoElement_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeolocationChanged:(Landroid/location/Location;)V:GetOnGeolocationChanged_Landroid_location_Location_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onMapOrCameraClicked:()V:GetOnMapOrCameraClickedHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onMapReady:(Ljava/lang/Object;)V:GetOnMapReady_Ljava_lang_Object_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_sensorsMissing:(Ljava/util/List;)V:GetSensorsMissing_Ljava_util_List_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"";
		// This runs once, at class initialisation, so every native method below is bound before
		// any constructor or callback can reach it.
		mono.android.Runtime.register ("Com.Bradavan.AR.Geo.IArGeoListenerImplementor, Com.Bradavan.AR.Geo", IArGeoListenerImplementor.class, __md_methods);
	}


	public IArGeoListenerImplementor ()
	{
		// A managed peer is activated here only when the runtime class is exactly this one, with
		// an empty constructor signature and no arguments. Subclass instances skip this call.
		if (getClass () == IArGeoListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Geo.IArGeoListenerImplementor, Com.Bradavan.AR.Geo", "", this, new java.lang.Object[] {  });
	}


	public void onCompassAccuracyChanged (int p0)
	{
		n_onCompassAccuracyChanged (p0);
	}

	/**
	 * There is no Java body here; the implementation comes from the registration in the static
	 * block.
	 */
	private native void n_onCompassAccuracyChanged (int p0);


	public void onGeoBringInterfaceOnTop ()
	{
		n_onGeoBringInterfaceOnTop ();
	}

	private native void n_onGeoBringInterfaceOnTop ();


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


	public void onMapReady (java.lang.Object p0)
	{
		n_onMapReady (p0);
	}

	private native void n_onMapReady (java.lang.Object p0);


	public void sensorsMissing (java.util.List p0)
	{
		n_sensorsMissing (p0);
	}

	private native void n_sensorsMissing (java.util.List p0);

	/**
	 * Holds strong references so the added objects stay reachable from Java while this peer is.
	 * The list is created only on the first add, and duplicates and nulls are kept as given.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Does nothing if no reference was ever added. Otherwise it empties the list but keeps it
		// for later adds.
		if (refList != null)
			refList.clear ();
	}
}
