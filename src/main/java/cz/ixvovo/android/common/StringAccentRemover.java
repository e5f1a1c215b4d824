/*
 * Replaces each character found in a fixed lookup table with the plain ASCII letter it maps to and
 * leaves every other character as it is.
 */
package cz.ixvovo.android.common;

import java.util.HashMap;

public class StringAccentRemover {

    /**
     * Keys are the characters to replace and values their single replacement letters. The table is
     * filled once by an instance initializer of an anonymous subclass and is only read afterwards,
     * in removeAccents.
     */
    private static final HashMap<Character, Character> accents = new HashMap<Character, Character>() {
        {
            this.put('\u011a', 'E');
            this.put('\u0160', 'S');
            this.put('\u010C', 'C');
            this.put('\u0158', 'R');
            this.put('\u017D', 'Z');
            this.put('\u00DD', 'Y');
            this.put('\u00C1', 'A');
            this.put('\u00CD', 'I');
            this.put('\u00C9', 'E');
            this.put('\u0147', 'N');
            this.put('\u0164', 'T');
            this.put('\u010E', 'D');
            this.put('\u00DA', 'U');
            this.put('\u016E', 'U');
            this.put('\u011B', 'e');
            this.put('\u0161', 's');
            this.put('\u010D', 'c');
            this.put('\u0159', 'r');
            this.put('\u017E', 'z');
            this.put('\u00FD', 'y');
            this.put('\u00E1', 'a');
            this.put('\u00ED', 'i');
            this.put('\u00E9', 'e');
            this.put('\u0148', 'n');
            this.put('\u0165', 't');
            this.put('\u010F', 'd');
            this.put('\u00FA', 'u');
            this.put('\u016F', 'u');
        }
    };

    /**
     * Works on a char array copy, so the result always has the same length as source, and a string
     * with no listed character comes back equal to it. A null source throws NullPointerException
     * from toCharArray.
     */
    public static String removeAccents(String source) {
        char[] charArray = source.toCharArray();

        for (int i = 0; i < charArray.length; ++i) {
            Character src = accents.get(charArray[i]);
            if (src != null)
                charArray[i] = src;
        }
        return new String(charArray);
    }
}
