// Stand-in for the Xamarin.Android runtime (Mono.Android), which hosts the managed peers of the
// Java callable wrappers. It is not rebuilt: it only records what the wrappers register, so that
// they load and can be constructed outside a Xamarin app.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {
    /** Method tables registered so far, by managed type name. */
    public static final Map<String, String> registeredMethods = new HashMap<String, String>();
    /** Java classes registered so far, by managed type name. */
    public static final Map<String, Class> registeredClasses = new HashMap<String, Class>();

    public static void register(String managedType, Class javaClass, String methods) {
        registeredClasses.put(managedType, javaClass);
        registeredMethods.put(managedType, methods);
    }
}
