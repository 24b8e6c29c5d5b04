package com.jrummyapps.android.files.sort;

/**
 * NaturalOrder:<br>
 * Compares 2 strings in natural human order, but case insensitive.<br>
 * <pre>
 * natural human order:
 *   1  2  10  11  20  22  55  56  100
 * ASCII:
 *   1  10  100  11  2  20  22  55  56
 * </pre>
 */
public class NaturalOrder {

    /**
     * Compares two strings by chunks of digits and strings.
     *
     * @param str1 the first string
     * @param str2 the second string
     * @return a negative value if first < second, 0 if first == second, a positive value if first > second
     */
    public static int compare(String str1, String str2) {
        int len1 = str1.length();
        int len2 = str2.length();
        int pos1, pos2;

        pos1 = pos2 = 0;

        // Stops as soon as either string runs out. The length check at the end then decides.
        while (pos1 < len1 && pos2 < len2) {
            String chunk1 = nextChunk(str1, len1, pos1);
            pos1 += chunk1.length();
            String chunk2 = nextChunk(str2, len2, pos2);
            pos2 += chunk2.length();

            //both chunks are numeric -> compare numerically
            int result;
            if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
                // Simple chunk comparison by length.
                int chunkLength1 = chunk1.length();
                // The longer digit run is larger, with no parsing and so no overflow: "10" vs "9"
                // gives 2 - 1 = 1. Leading zeros add length, so "010" sorts after "10".
                result = chunkLength1 - chunk2.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < chunkLength1; i++) {
                        result = chunk1.charAt(i) - chunk2.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // A digit chunk compared with text is ordered by character code, case ignored.
                result = chunk1.compareToIgnoreCase(chunk2);
            }

            if (result != 0) {
                return result;
            }
        }

        // Reached only when all compared chunks were equal, so the shorter string comes first:
        // "file" before "file2".
        return len1 - len2;
    }

    /**
     * Precondition: pos < length. Returns the longest run of only digits or only non-digits, never
     * empty, so the caller always advances.
     */
    private static String nextChunk(String string, int length, int pos) {
        StringBuilder chunk = new StringBuilder();
        char c = string.charAt(pos);
        chunk.append(c);
        pos++;
        if (isDigit(c)) {
            while (pos < length) {
                c = string.charAt(pos);
                if (!isDigit(c)) {
                    break;
                }
                chunk.append(c);
                pos++;
            }
        } else {
            while (pos < length) {
                c = string.charAt(pos);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                pos++;
            }
        }
        return chunk.toString();
    }

    private static boolean isDigit(char ch) {
        // Only ASCII '0' to '9' count as digits. Other digits are treated as text.
        return ch >= 48 && ch <= 57;
    }
}
