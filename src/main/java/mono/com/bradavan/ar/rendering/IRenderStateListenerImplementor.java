/*
 * Connects IRenderStateListener's single callback, onCameraRenderReady, to a managed .NET object
 * through a native method bound at class initialisation. The constructor attaches a managed peer,
 * and refList keeps Java objects alive for it.
 */
package mono.com.bradavan.ar.rendering;

public class IRenderStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.rendering.IRenderStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// ()V means no arguments and a void return, matching n_onCameraRenderReady.
		__md_methods = 
			"n_onCameraRenderReady:()V:GetOnCameraRenderReadyHandler:Com.Bradavan.AR.Rendering.IRenderStateListenerInvoker, Com.Bradavan.AR.Rendering\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Rendering.IRenderStateListenerImplementor, Com.Bradavan.AR.Rendering", IRenderStateListenerImplementor.class, __md_methods);
	}


	public IRenderStateListenerImplementor ()
	{
		// Activation runs only when the runtime class is exactly this one.
		if (getClass () == IRenderStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Rendering.IRenderStateListenerImplementor, Com.Bradavan.AR.Rendering", "", this, new java.lang.Object[] {  });
	}


	public void onCameraRenderReady ()
	{
		n_onCameraRenderReady ();
	}

	private native void n_onCameraRenderReady ();

	/**
	 * Allocated lazily on the first add. The list keeps its contents until
	 * monodroidClearReferences is called.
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
