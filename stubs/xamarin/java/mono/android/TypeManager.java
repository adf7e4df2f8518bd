// Stand-in for the Xamarin.Android runtime's TypeManager, which creates the managed peer of a Java
// callable wrapper. It is not rebuilt: it only records each activation.
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {
    /** Activations so far, in order: the managed type name and the Java instance. */
    public static final List<Object[]> activations = new ArrayList<Object[]>();

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
        activations.add(new Object[] { typeName, instance, signature, parameters });
    }
}
