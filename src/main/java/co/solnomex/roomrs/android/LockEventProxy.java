/*
 * Turns calls on a nested listener interface of DoorController, found at runtime, into calls on
 * two overridable methods. createListenerProxy looks the interface up and builds a dynamic proxy
 * whose handler is the given instance. invoke then routes each call by method name, passing the
 * first argument to onLockDetected or onLockLost. Subclasses override those two methods, which do
 * nothing here.
 */
package co.solnomex.roomrs.android;

import app.booking.DoorController;

import strings.StringLookup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class LockEventProxy implements InvocationHandler {

    private static final String FIRST_LOOKUP_NAME = StringLookup.a(84);
    private static final String SECOND_LOOKUP_NAME = StringLookup.a(85);
    private static final String THIRD_LOOKUP_NAME = StringLookup.a(86);

    public LockEventProxy() {}

    // Finds the library's nested listener interface by the end of its name.
    public static Class<?> findListenerInterface() {
        for (Class<?> cls : DoorController.class.getDeclaredClasses()) {
            if (cls.getName().endsWith(StringLookup.a(80))) {
                return cls;
            }
        }

        // Null when no nested class matches, and createListenerProxy then returns null as well.
        return null;
    }

    public static Object createListenerProxy(LockEventProxy handler) {
        Class<?> proxyInterface = findListenerInterface();
        if (proxyInterface == null) {
            return null;
        }

        // The proxy implements only that one interface and uses its class loader, so it can be
        // passed where the library expects that listener type.
        return Proxy.newProxyInstance(proxyInterface.getClassLoader(),
                new Class[] { proxyInterface }, handler);
    }

    public void onLockDetected(Object event) {
    }

    public void onLockLost(Object event) {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            // Calls with any other method name fall through and get null back, which suits void
            // listener methods. Both matched branches read args[0], so they expect at least one
            // argument.
            if (method.getName().equals(StringLookup.a(81))) {
                this.onLockDetected(args[0]);
            } else if (method.getName().equals(StringLookup.a(82))) {
                this.onLockLost(args[0]);
            }
        } catch (Exception e) {
            // Any exception from a handler is rethrown unchecked, keeping only its message after a
            // fixed prefix.
            throw new RuntimeException(StringLookup.a(83) + e.getMessage());
        }

        return null;
    }
}
