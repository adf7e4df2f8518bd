/*
 * Checks the Java side of the Mono.Android bridge through the Runtime and TypeManager classes,
 * which keep lists of registrations and activations. Each wrapper is built with its default
 * constructor. The newest activation must name its managed type and hold the new object, that type
 * must map to the wrapper class, and every name:signature line of its method table must match a
 * native method the wrapper declares. PKRenderingFragment is then checked for its Context
 * constructor and for a subclass.
 */
package com.bradavan.ar.rendering;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import md5d7fcacc9470a35370baaa73bfa7d4ade.PKRenderingFragment;
import mono.android.TypeManager;

/**
 * The Java callable wrappers register their method tables with the Xamarin runtime and activate
 * their managed peers.
 */
@RunWith(RobolectricTestRunner.class)
public class XamarinGlueTest {
    /**
     * These are the classes whose construction and method tables the test checks.
     */
    private static final String[] WRAPPERS = {
            "md5d7fcacc9470a35370baaa73bfa7d4ade.PKRenderingFragment",
            "mono.com.bradavan.ar.rendering.IRenderStateListenerImplementor",
            "mono.com.bradavan.ar.geo.IArGeoListenerImplementor",
            "mono.com.bradavan.ar.geo.IMarkerClickListenerImplementor",
            "mono.com.bradavan.ar.recognition.data.IMarkerProgressListenerImplementor",
            "mono.com.bradavan.ar.recognition.data.IProgressListenerImplementor",
            "mono.com.bradavan.discover.IDiscoverListenerImplementor",
            "mono.com.bradavan.net.IDownloadManagerListenerImplementor",
    };

    /**
     * The JNI letter for each primitive type and for void, as used in method signatures.
     */
    private static final Map<String, String> PRIMITIVES = Map.of("void", "V", "boolean", "Z", "byte", "B", "char", "C",
            "short", "S", "int", "I", "long", "J", "float", "F", "double", "D");

    /** The JNI form of a type, as the method tables spell it. */
    private static String descriptor(Class<?> type) {
        // Arrays put '[' before the form of their element and recurse, so int[] gives "[I" and
        // String[][] gives "[[Ljava/lang/String;". Classes become L, then the name with slashes,
        // then a semicolon.
        if (type.isArray()) return "[" + descriptor(type.getComponentType());
        return type.isPrimitive() ? PRIMITIVES.get(type.getName()) : "L" + type.getName().replace('.', '/') + ";";
    }

    @Test
    public void wrappersRegisterTablesOfTheirNativesAndActivateTheirPeers() throws Exception {
        for (String name : WRAPPERS) {
            Class<?> wrapper = Class.forName(name);
            Object peer = wrapper.getConstructor().newInstance();
            // Element 0 of the newest activation is the managed type name, and element 1 is the
            // peer object.
            String managedType = (String) TypeManager.activations.get(TypeManager.activations.size() - 1)[0];
            assertSame(peer, TypeManager.activations.get(TypeManager.activations.size() - 1)[1]);
            assertEquals(wrapper, mono.android.Runtime.registeredClasses.get(managedType));
            for (String entry : mono.android.Runtime.registeredMethods.get(managedType).split("\n")) {
                String[] fields = entry.split(":");
                boolean bound = false;
                for (Method method : wrapper.getDeclaredMethods()) {
                    StringBuilder signature = new StringBuilder("(");
                    for (Class<?> parameter : method.getParameterTypes())
                        signature.append(descriptor(parameter));
                    signature.append(')').append(descriptor(method.getReturnType()));
                    // An entry counts as bound when some native method has the entry's name and a
                    // JNI signature, built from its parameter and return types, equal to the
                    // entry's, e.g. (Ljava/lang/String;I)V.
                    bound |= Modifier.isNative(method.getModifiers()) && method.getName().equals(fields[0]) && signature.toString().equals(fields[1]);
                }
                assertTrue(name + " " + entry, bound);
            }
        }

        int activations = TypeManager.activations.size();
        Context context = RuntimeEnvironment.getApplication();
        // The Context constructor activates with the managed signature string in element 2 and its
        // arguments in element 3.
        PKRenderingFragment fragment = new PKRenderingFragment(context);
        Object[] activation = TypeManager.activations.get(activations);
        assertEquals("Android.Content.Context, Mono.Android", activation[2]);
        assertArrayEquals(new Object[]{context}, (Object[]) activation[3]);
        // An anonymous subclass adds no activation, so the count stays one above the mark taken
        // before the Context constructor.
        new PKRenderingFragment() { };
        assertEquals(activations + 1, TypeManager.activations.size());
    }
}
