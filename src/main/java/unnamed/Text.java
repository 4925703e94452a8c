/*
 * Wraps a String as a handle value. Most operations delegate to String and return a new Text,
 * while append replaces this object's own value. The number, boolean and char constructors convert
 * by string concatenation. trim strips only spaces and newlines, and replace substitutes
 * non-overlapping matches from left to right.
 */
package unnamed;

public final class Text extends Handle {

    private String value;

    public final String getValue() {
        return value;
    }

    public Text(byte[] bytes, int offset, int length) {
        super((byte) 8);
        value = new String(bytes, offset, length);
    }

    public Text(char[] chars, int offset, int length) {
        super((byte) 8);
        value = new String(chars, offset, length);
    }

    public Text(String value) {
        super((byte) 8);
        this.value = value;
    }

    public Text(Text other) {
        super((byte) 8);
        value = new String(other.value);
    }

    public Text(byte[] bytes) {
        super((byte) 8);
        value = new String(bytes);
    }

    public Text(char[] chars) {
        super((byte) 8);
        value = new String(chars);
    }

    public Text(int number) {
        super((byte) 8);
        value = number + "";
    }

    public Text(boolean flag) {
        super((byte) 8);
        value = flag + "";
    }

    public Text(byte octet) {
        super((byte) 8);
        value = octet + "";
    }

    public Text(short shortValue)
    {
        super((byte) 8);
        value = shortValue + "";
    }

    public Text(char character)
    {
        super((byte) 8);
        value = character + "";
    }

    public final int length() {
        return value.length();
    }

    public final int compareTo(Text str) {
        return value.compareTo(str.value);
    }

    public final int indexOf(char c) {
        return value.indexOf(c);
    }

    public final int indexOf(char c, int i) {
        return value.indexOf(c, i);
    }

    public final int indexOf(Text str, int i) {
        return value.indexOf(str.value, i);
    }

    public final Text substring(int begin) {
        return new Text(value.substring(begin));
    }

    public final Text substring(int begin, int end) {
        return new Text(value.substring(begin, end));
    }

    public final void append(Text str) {
        value = value + str.value;
    }

    public final byte[] getBytes() {
        return value.getBytes();
    }

    public final char[] toChars() {
        return value.toCharArray();
    }

    public final Text toLowerCase() {
        return new Text(value.toLowerCase());
    }

    public final Text toUpperCase() {
        return new Text(value.toUpperCase());
    }

    public final Text trim() {
        int begin = -1;
        // end scans back past trailing spaces and newlines, and begin then scans forward but never
        // past end.
        int end = value.length();
        while (--end > -1 && (value.charAt(end) == ' ' || value.charAt(end) == '\n'));
        while (++begin < end && (value.charAt(begin) == ' ' || value.charAt(begin) == '\n'));
        // For "  ab\n", end stops at 3 and begin at 2, giving "ab"; for "  ", end reaches -1 and
        // begin stays 0, giving "".
        return new Text(value.substring(begin, end + 1));
    }

    public final char charAt(int index)
    {
        return value.charAt(index);
    }

    public final Text replace(Text find, Text replace)
    {
        int cursor = 0;
        int matchCount = 0;
        int length = value.length();
        int findLength = find.value.length();
        int replaceLength = replace.value.length();
        // An empty find string returns a copy, which also keeps the division below from being by
        // zero.
        if (findLength == 0) return new Text(this);
        // length / findLength is the most non-overlapping matches that can fit, so offsets cannot
        // overflow.
        int[] offsets = new int[length / findLength];

        // Construct an index of the occurrences of find in this string
        while (cursor < length)
        {
            int offset;
            if ((offset = value.indexOf(find.value, cursor)) == -1)
            {
                cursor = length;
            }
            else
            {
                offsets[matchCount++] = offset;
                // The search resumes after the whole match, so matches never overlap: in "aaa",
                // "aa" matches only at 0.
                cursor = offset + findLength;
            }
        }

        // If none found just return a copy of the original string
        if (matchCount == 0) return new Text(this);
        char[] sourceChars = value.toCharArray();
        char[] replaceChars = replace.value.toCharArray();

        // Construct the new string with matches replaced
        char[] buffer = new char[length + (replaceLength - findLength) * matchCount];
        int k = 0;
        int l = 0;
        for (int i1 = 0; i1 < matchCount; i1++)
        {
            // Copies the unmatched text between the previous match and this one, then the
            // replacement.
            System.arraycopy(sourceChars, l, buffer, k, offsets[i1] - l);
            k += offsets[i1] - l;
            System.arraycopy(replaceChars, 0, buffer, k, replaceLength);
            k += replaceLength;
            l = offsets[i1] + findLength;
        }

        // Fill in the remainder of the string if any
        if (l < length)
        {
            // Copies any text after the last match.
            System.arraycopy(sourceChars, l, buffer, k, length - l);
        }
        return new Text(buffer, 0, buffer.length);
    }
}
