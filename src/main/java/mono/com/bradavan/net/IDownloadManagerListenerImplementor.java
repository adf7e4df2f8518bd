/*
 * Forwards download events from Java to native methods that the Mono runtime binds to managed
 * handlers: completion passes a response object and progress passes an int. Registration happens
 * once at class load, before the constructor activates the managed peer for exact instances. The
 * reference list holds added objects until it is cleared.
 */
package mono.com.bradavan.net;

public class IDownloadManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.net.IDownloadManagerListener
	{


	public static final String __md_methods;
	static {
		// Each newline-separated entry reads native name, JNI signature, handler getter, then
		// managed type; the signature must match the native method's parameters.
		__md_methods = 
			"n_onDownloadCompleted:(Lcom/bradavan/net/DownloadResponseInfo;)V:GetOnDownloadCompleted_Lcom_bradavan_net_DownloadResponseInfo_Handler:Com.Bradavan.Net.IDownloadManagerListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onDownloadProgress:(I)V:GetOnDownloadProgress_IHandler:Com.Bradavan.Net.IDownloadManagerListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition", IDownloadManagerListenerImplementor.class, __md_methods);
	}


	public IDownloadManagerListenerImplementor ()
	{
		super ();
		if (getClass () == IDownloadManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}


	public void onDownloadCompleted (com.bradavan.net.DownloadResponseInfo p0)
	{
		n_onDownloadCompleted (p0);
	}

	private native void n_onDownloadCompleted (com.bradavan.net.DownloadResponseInfo p0);


	public void onDownloadProgress (int p0)
	{
		n_onDownloadProgress (p0);
	}

	private native void n_onDownloadProgress (int p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so clearing before any add does nothing.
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
