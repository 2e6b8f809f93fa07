/*
 * Wraps an opaque lock-event object from the lock library and reads its serial, status and label
 * by invoking declared no-argument methods, named by lookups 93, 97 and 100, through reflection.
 * Each getter makes its method accessible so non-public methods can be called. On any failure
 * (missing method, wrong return type, null target) it returns a fallback: a lookup string for
 * text, or Integer.MIN_VALUE for the status. TESAManager builds one per detected or lost lock and
 * calls every getter.
 */
package co.solnomex.stoop.android;

import java.lang.reflect.Method;

import strings.StringLookup;

public final class LockEventData {
    private static final String SERIAL_METHOD = StringLookup.get(104);
    private static final String TARGET_FIELD = StringLookup.get(105);
    private static final String STATUS_METHOD = StringLookup.get(106);
    private static final String LABEL_METHOD = StringLookup.get(107);

    private Object lockTarget;

    public LockEventData(Object target) {
        lockTarget = target;
    }

    public final String getLockSerial() {
        try {
            // getDeclaredMethod searches only the target's own class, not its superclasses. A
            // method inherited from a parent therefore falls through to the fallback.
            Method serial = lockTarget.getClass().getDeclaredMethod(StringLookup.get(93));
            serial.setAccessible(true);

            return (String) serial.invoke(lockTarget);
        } catch (Exception e) {
            StringLookup.get(94);
            StringLookup.get(95);
            (new Object[1])[0] = e.getMessage();
        }

        return StringLookup.get(96);
    }

    final int getLockStatus() {
        try {
            Method status = lockTarget.getClass().getDeclaredMethod(StringLookup.get(97));
            status.setAccessible(true);

            return (int) status.invoke(lockTarget);
        } catch (Exception e) {
            StringLookup.get(98);
            StringLookup.get(99);
            (new Object[1])[0] = e.getMessage();
        }
        // Callers receive Integer.MIN_VALUE as the status whenever the reflective call fails,
        // including when the method returns null and unboxing throws.
        return Integer.MIN_VALUE;
    }

    final String getLockLabel() {

        try {
            Method label = lockTarget.getClass().getDeclaredMethod(StringLookup.get(100));
            label.setAccessible(true);

            return (String) label.invoke(lockTarget);
        } catch (Exception e) {
            StringLookup.get(101);
            StringLookup.get(102);
            (new Object[1])[0] = e.getMessage();
        }

        return StringLookup.get(103);
    }
}
