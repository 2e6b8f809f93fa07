/*
 * Reads fields from a lock event object of unknown type by reflectively calling no-argument
 * methods declared on its runtime class. Each getter looks up one method by name, makes it
 * accessible and casts its result. On any failure it returns a fixed fallback instead of throwing,
 * so callers building event payloads get a value either way.
 */
package co.solnomex.roomrs.android;

import strings.StringLookup;

import java.lang.reflect.Method;

public final class LockEventWrapper {

    private static final String FIRST_LOOKUP_NAME = StringLookup.a(104);
    private static final String SECOND_LOOKUP_NAME = StringLookup.a(105);
    private static final String THIRD_LOOKUP_NAME = StringLookup.a(106);
    private static final String FOURTH_LOOKUP_NAME = StringLookup.a(107);

    /**
     * Held as Object because the event type is not visible at compile time; every getter reads it
     * only through reflection.
     */
    private Object event;

    public LockEventWrapper(Object myEvent) {
        event = myEvent;
    }

    public final String getLockAddress() {
        try {
            // getDeclaredMethod finds only methods declared on the event's own class, not
            // inherited ones; a null event also ends up in the catch block.
            Method m = event.getClass().getDeclaredMethod(StringLookup.a(93));
            m.setAccessible(true);
            return (String) m.invoke(event);
        } catch (Exception e) {
            StringLookup.a(94);
            StringLookup.a(95);
            Object[] logArgs = {e.getMessage()};
            return StringLookup.a(96);
        }
    }

    final int getSignalStrength() {
        try {
            Method m = event.getClass().getDeclaredMethod(StringLookup.a(97));
            m.setAccessible(true);
            // Unboxing fails if the method returns null or a non-Integer; that exception is caught
            // like any other.
            return (Integer) m.invoke(event);
        } catch (Exception e) {
            StringLookup.a(98);
            StringLookup.a(99);
            Object[] logArgs = {e.getMessage()};
            // Integer.MIN_VALUE marks a signal strength that could not be read; callers put it
            // into payloads unchanged.
            return Integer.MIN_VALUE;
        }
    }

    final String getLockName() {
        try {
            Method m = event.getClass().getDeclaredMethod(StringLookup.a(100));
            m.setAccessible(true);
            return (String) m.invoke(event);
        } catch (Exception e) {
            StringLookup.a(101);
            StringLookup.a(102);
            Object[] logArgs = {e.getMessage()};
            return StringLookup.a(103);
        }
    }
}
