// Stand-in for the Xamarin.Android runtime's IGCUserPeer: the references a Java callable wrapper
// keeps alive for the managed garbage collector.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
