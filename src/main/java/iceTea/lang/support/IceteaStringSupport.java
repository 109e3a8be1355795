package iceTea.lang.support;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the bytes of the strings that natives exchange as int references.
 */
public final class IceteaStringSupport {

    /**
     * The UTF-8 bytes of each interned string, at the index its reference names.
     */
    private static final List<byte[]> stringBytes = new ArrayList<>();
    /**
     * The reference already given to each interned string, so that equal strings share one.
     */
    private static final Map<String,Integer> references = new HashMap<>();

    /**
     * Keeps the bytes of a string and returns the reference that names them.
     * @param s the string to intern, must not be {@code null}.
     * @return the reference of the string's bytes, the same one for an equal string.
     */
    public static synchronized int internString(String s) {
        return references.computeIfAbsent(s, k -> {
            stringBytes.add(k.getBytes(StandardCharsets.UTF_8));
            return stringBytes.size() - 1;
        });
    }

    /**
     * Gives back the string whose bytes a reference names.
     * @param reference a reference returned by {@link #internString(String)}.
     * @return the string decoded from the referenced bytes.
     */
    public static synchronized String toStringFromBytes(int reference) {
        return new String(stringBytes.get(reference), StandardCharsets.UTF_8);
    }

}
