/*
 * Forwards discovery callbacks, each carrying an int, from Java to native methods that the Mono
 * runtime binds to managed handlers. The static block registers the method table when the class
 * loads. The constructor then activates the managed peer, and the reference list keeps added
 * objects reachable until it is cleared.
 */
package mono.com.bradavan.discover;

public class IDiscoverListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.discover.IDiscoverListener
	{


	public static final String __md_methods;
	static {
		__md_methods = 
			"n_InterestPointFound:(I)V:GetInterestPointFound_IHandler:Com.Bradavan.Discover.IDiscoverListenerInvoker, Com.Bradavan.AR.Discover\n" +
			"n_InterestPointLost:(I)V:GetInterestPointLost_IHandler:Com.Bradavan.Discover.IDiscoverListenerInvoker, Com.Bradavan.AR.Discover\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.Discover.IDiscoverListenerImplementor, Com.Bradavan.AR.Discover", IDiscoverListenerImplementor.class, __md_methods);
	}


	public IDiscoverListenerImplementor ()
	{
		super ();
		// Only an exact instance activates here; for a subclass this check fails, and this
		// constructor does no activation.
		if (getClass () == IDiscoverListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.Discover.IDiscoverListenerImplementor, Com.Bradavan.AR.Discover", "", this, new java.lang.Object[] {  });
	}


	public void InterestPointFound (int p0)
	{
		n_InterestPointFound (p0);
	}

	private native void n_InterestPointFound (int p0);


	public void InterestPointLost (int p0)
	{
		n_InterestPointLost (p0);
	}

	private native void n_InterestPointLost (int p0);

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
