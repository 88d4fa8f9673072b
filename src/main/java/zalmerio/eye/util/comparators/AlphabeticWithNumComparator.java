package zalmerio.eye.util.comparators;

import java.util.Comparator;

/**
 * Compares strings run by run: runs of digits are compared by their numeric
 * value, other runs are compared as plain text.
 */
public class AlphabeticWithNumComparator implements Comparator<Object> {

    /**
     * Compares it arguments for order. Returns a negative integer,
     * zero, or a positive integer as the first argument is less than,
     * equal to, or greater than the second. Returns zero if either
     * argument is not a string.
     *
     * @param o1 - the first object to be compared
     * @param o2 - the second object to be compared
     * @return a negative integer, zero, or a positive integer as the
     *         first argument is less than, equal to, or greater than the second.
     * @see java.util.Comparator
     */
    public int compare(Object o1, Object o2) {

        // If either argument is null or not a String, the pair counts as equal and no exception is
        // thrown.
        if (!(o1 instanceof String) || (!(o2 instanceof String))) {
            return 0;
        } else {
            String s1 = (String) o1;
            String s2 = (String) o2;
            int thisMarker = 0;
            int thatMarker = 0;
            int result = 0;
            int s1Length = s1.length();
            int s2Length = s2.length();

            // Runs are taken in pairs, one from each string. Each marker moves by its own run's
            // length, and the loop stops when either string is used up.
            while (thisMarker < s1Length && thatMarker < s2Length) {
                String o1buffer = getBuffer(s1, s1Length, thisMarker);
                thisMarker += o1buffer.length();

                String o2buffer = getBuffer(s2, s2Length, thatMarker);
                thatMarker += o2buffer.length();

                result = 0;

                // A digit run paired with a text run falls through to the plain string compare
                // below.
                if (isDigit(o1buffer.charAt(0)) && isDigit(o2buffer.charAt(0))) {
                    // Both runs are numbers. A longer run of digits is the
                    // greater number; runs of the same length are compared
                    // digit by digit, returning as soon as a difference is found.

                    int thisBufferLength = o1buffer.length();
                    // Example: "12" against "9" gives 2 - 1 = 1, so 12 sorts after 9. Leading
                    // zeros count toward the length, so "007" is greater than "10".
                    result = thisBufferLength - o2buffer.length();

                    if (result == 0) {
                        for (int i = 0; i < thisBufferLength; i++) {
                            result = (int) o1buffer.charAt(i) -
                                    (int) o2buffer.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }
                }
                else {
                    // otherwise, we do a simple string compare
                    result = o1buffer.compareTo(o2buffer);
                }

                if (result != 0) {
                    return result;
                }
            }

            // Every compared run was equal, so the shorter string sorts first. Example: "a1"
            // against "a1b" gives 2 - 3 = -1.
            return s1Length - s2Length;
        }
    }

    /**
     * Collects the run of digits or non-digits (depending on the
     * first character) that starts at the given index.
     * @param s the string to read from
     * @param slength the length of the string
     * @param marker the current index into the string
     * @return the run starting at marker
     */
    private final String getBuffer(String s, int slength, int marker) {
        // Precondition: marker is below slength, which the loop in compare guarantees. The run
        // always holds at least one character, so the markers always advance.
        StringBuilder buffer = new StringBuilder();

        // put the first char into the string
        char c = s.charAt(marker);
        buffer.append(c);
        marker++;

        if (isDigit(c)) {
            // if this first char is a digit,
            // keep looking until either the string ends
            // of we reach a non-digit
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c)) break;
                buffer.append(c);
                marker++;
            }
        }
        else {
            // if something else, keep looking until either the string ends
            // or we reach a digit
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c)) break;
                buffer.append(c);
                marker++;
            }
        }

        return buffer.toString();
    }

    /**
     * A quick ASCII-only test for a digit.
     */
    private final boolean isDigit(char ch) {
        // Only '0' to '9' count as digits. Other Unicode digits are treated as text.
        return ch >= 48 && ch <= 57;
    }

}
