// Stand-in for the hidden string table: returns an opaque token per index (the index as text)
// and decodes nothing.
package strings;

public class StringLookup {
    public static String get(int index) {
        return String.valueOf(index);
    }

    public static String a(int index) {
        return get(index);
    }
}
