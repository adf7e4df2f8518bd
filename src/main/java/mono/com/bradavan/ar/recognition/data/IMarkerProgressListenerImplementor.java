/*
 * Connects IMarkerProgressListener callbacks to a managed .NET object. Completion, progress and
 * error calls each pass their arguments unchanged to a native method bound during class
 * initialisation. The constructor attaches a managed peer, and refList keeps Java objects
 * reachable for it.
 */
package mono.com.bradavan.ar.recognition.data;

public class IMarkerProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.bradavan.ar.recognition.data.IMarkerProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signatures use single letters for primitives. For example,
		// (ZLjava/lang/String;)V is a boolean and a String, and (DL...Marker;)V is a double and a
		// Marker. The nested Ref type is written IMarkerProgressListener$Ref, which is how JNI
		// names an inner class.
		__md_methods = 
			"n_onComplete:(ZLjava/lang/String;)V:GetOnComplete_ZLjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressChange:(DLcom/bradavan/ar/recognition/data/models/Marker;)V:GetOnProgressChange_DLcom_bradavan_ar_recognition_data_models_Marker_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressError:(Ljava/lang/String;Lcom/bradavan/ar/recognition/data/IMarkerProgressListener$Ref;)V:GetOnProgressError_Ljava_lang_String_Lcom_bradavan_ar_recognition_data_IMarkerProgressListener_Ref_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		// Runs at class initialisation and registers the three descriptor lines against the
		// managed type named in the first argument.
		mono.android.Runtime.register ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition", IMarkerProgressListenerImplementor.class, __md_methods);
	}


	public IMarkerProgressListenerImplementor ()
	{
		// Activation happens only when the object's class is exactly this one.
		if (getClass () == IMarkerProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition", "", this, new java.lang.Object[] {  });
	}


	public void onComplete (boolean p0, java.lang.String p1)
	{
		n_onComplete (p0, p1);
	}

	private native void n_onComplete (boolean p0, java.lang.String p1);


	public void onProgressChange (double p0, com.bradavan.ar.recognition.data.models.Marker p1)
	{
		n_onProgressChange (p0, p1);
	}

	private native void n_onProgressChange (double p0, com.bradavan.ar.recognition.data.models.Marker p1);


	public void onProgressError (java.lang.String p0, com.bradavan.ar.recognition.data.IMarkerProgressListener.Ref p1)
	{
		// The Ref object is forwarded as the same reference, so any change the managed side makes
		// to it is seen by the Java caller.
		n_onProgressError (p0, p1);
	}

	private native void n_onProgressError (java.lang.String p0, com.bradavan.ar.recognition.data.IMarkerProgressListener.Ref p1);

	/**
	 * Keeps added objects alive as long as this peer is. The list is allocated lazily on the first
	 * add.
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
