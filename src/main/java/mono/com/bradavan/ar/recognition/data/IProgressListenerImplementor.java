/*
 * Connects IProgressListener callbacks for download completion, errors and progress to a managed
 * .NET object. Each public method forwards its arguments unchanged to a native method bound when
 * the class is initialised. The constructor attaches a managed peer, and refList keeps objects
 * reachable on its behalf.
 */
package mono.com.bradavan.ar.recognition.data;

public class IProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.recognition.data.IProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// For example, (DILjava/lang/String;)V means a double, then an int, then a String, with a
		// void return. This matches n_onProgressUpdate(double, int, String) in that order.
		__md_methods = 
			"n_onDownloadCompleted:(ILjava/lang/String;)V:GetOnDownloadCompleted_ILjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onError:(ILjava/lang/String;Ljava/lang/String;)V:GetOnError_ILjava_lang_String_Ljava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressUpdate:(DILjava/lang/String;)V:GetOnProgressUpdate_DILjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Recognition.Data.IProgressListenerImplementor, Com.Bradavan.AR.Recognition", IProgressListenerImplementor.class, __md_methods);
	}


	public IProgressListenerImplementor ()
	{
		// Only an instance of exactly this class activates its managed peer; subclass instances
		// skip this step.
		if (getClass () == IProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Recognition.Data.IProgressListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}


	public void onDownloadCompleted (int p0, java.lang.String p1)
	{
		n_onDownloadCompleted (p0, p1);
	}

	private native void n_onDownloadCompleted (int p0, java.lang.String p1);


	public void onError (int p0, java.lang.String p1, java.lang.String p2)
	{
		n_onError (p0, p1, p2);
	}

	private native void n_onError (int p0, java.lang.String p1, java.lang.String p2);


	/**
	 * The arguments keep their declared order when forwarded, because the bound signature is
	 * positional.
	 */
	public void onProgressUpdate (double p0, int p1, java.lang.String p2)
	{
		n_onProgressUpdate (p0, p1, p2);
	}

	private native void n_onProgressUpdate (double p0, int p1, java.lang.String p2);

	/**
	 * Created on the first add and kept until cleared. While the list holds an object, that object
	 * stays reachable from Java.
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
