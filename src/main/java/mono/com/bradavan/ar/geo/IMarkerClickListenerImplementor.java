/*
 * Connects IMarkerClickListener callbacks to a managed .NET object. Its two public methods pass
 * their arguments unchanged to native methods, which are bound during class initialisation. A
 * managed peer is attached on construction, and refList keeps objects alive on that peer's behalf.
 */
package mono.com.bradavan.ar.geo;

public class IMarkerClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.geo.IMarkerClickListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// "(Lcom/bradavan/ar/geo/GeoElement;Ljava/lang/Class;)V" takes a GeoElement and a Class and
		// returns void. It must match n_onAugmentedOrMapClickListener exactly.
		__md_methods = 
			"n_onAugmentedOrMapClickListener:(Lcom/bradavan/ar/geo/GeoElement;Ljava/lang/Class;)V:GetOnAugmentedOrMapClickListener_Lcom_bradavan_ar_geo_GeoElement_Ljava_lang_Class_Handler:Com.Bradavan.AR.Geo.IMarkerClickListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onAugmentedOrMapMarkerDeselected:(Ljava/lang/Class;)V:GetOnAugmentedOrMapMarkerDeselected_Ljava_lang_Class_Handler:Com.Bradavan.AR.Geo.IMarkerClickListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"";
		// Binds the managed type to this class using the two descriptor lines above. Without this
		// call, the native methods have no implementation to reach.
		mono.android.Runtime.register ("Com.Bradavan.AR.Geo.IMarkerClickListenerImplementor, Com.Bradavan.AR.Geo", IMarkerClickListenerImplementor.class, __md_methods);
	}


	public IMarkerClickListenerImplementor ()
	{
		// Only an exact instance of this class activates its managed peer here; subclass instances
		// skip the call.
		if (getClass () == IMarkerClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Geo.IMarkerClickListenerImplementor, Com.Bradavan.AR.Geo", "", this, new java.lang.Object[] {  });
	}


	public void onAugmentedOrMapClickListener (com.bradavan.ar.geo.GeoElement p0, java.lang.Class p1)
	{
		n_onAugmentedOrMapClickListener (p0, p1);
	}

	/**
	 * The parameter order, GeoElement then Class, must stay as written in the descriptor
	 * signature.
	 */
	private native void n_onAugmentedOrMapClickListener (com.bradavan.ar.geo.GeoElement p0, java.lang.Class p1);


	public void onAugmentedOrMapMarkerDeselected (java.lang.Class p0)
	{
		n_onAugmentedOrMapMarkerDeselected (p0);
	}

	private native void n_onAugmentedOrMapMarkerDeselected (java.lang.Class p0);

	/**
	 * Created on the first add, so a peer that never adds a reference allocates no list. Cleared
	 * by monodroidClearReferences.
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
		if (refList != null)
			refList.clear ();
	}
}
