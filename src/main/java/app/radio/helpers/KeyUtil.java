/*
 * Turns free text into a key; for example, "Radio 1!" becomes "Radio_1_".
 */
package app.radio.helpers;

public class KeyUtil {

    /** Keeps letters and digits and turns every other character into '_', so the key is a safe file name. */
    public static String toKey(String text) {
        return text.replaceAll("[^\\p{L}\\p{N}]", "_");
    }
}
