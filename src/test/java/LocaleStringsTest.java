/*
 * Checks the two kinds of data that LocaleStrings reads. List lines may have one, two or three
 * comma-separated fields, and the last line may lack a newline. Text lines are key=value pairs
 * whose values are trimmed and unescaped. An escape it does not know, such as \q, is kept as
 * written, and an absent key yields a fixed message.
 */
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LocaleStringsTest {

    /** The data as a file holds it: three bytes (a byte order mark) that the loader overwrites, then the text. */
    private static byte[] file(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[body.length + 3];
        System.arraycopy(body, 0, data, 3, body.length);
        return data;
    }

    @Test
    public void theListTakesLinesOfOneTwoAndThreeFieldsAndAnUnendedLastOneAndTheLocaleChoosesTheDefault() {
        // With a de-DE locale, the second list entry, DEUTSCH, becomes the default at index 1.
        System.setProperty("microedition.locale", "de-DE");
        new LocaleStrings("t");
        assertEquals(Arrays.asList("ENGLISH", "DEUTSCH"), new ArrayList<Object>(LocaleStrings.getNames()));
        assertEquals(1, LocaleStrings.defaultIndex);
        LocaleStrings.selectByName("DEUTSCH");
        assertEquals("ZURÜCK", LocaleStrings.getText("back"));

        // With true, the data is read as list lines and appended after the names already held.
        // With false, as in the next test, it is read as key=value texts.
        LocaleStrings.loadBundle(file("TWO,2\nTHREE,3,en\n"), true);
        assertEquals(Arrays.asList("ENGLISH", "DEUTSCH", "TWO", "THREE"), new ArrayList<Object>(LocaleStrings.getNames()));

        LocaleStrings.loadBundle(file("FOUR\nFIVE,5"), true);
        assertEquals(Arrays.asList("ENGLISH", "DEUTSCH", "TWO", "THREE", "FOUR", "FIVE"),
            new ArrayList<Object>(LocaleStrings.getNames()));
    }

    @Test
    public void textsUnescapeAndAMissingKeyIsReported() {
        // The value loses its leading space and its trailing space and \r. Then \n, \s, \t and \\
        // turn into a newline, a space, a tab and a backslash.
        LocaleStrings.loadBundle(file("a= ONE\\nTWO\\sTHREE\\tFOUR\\\\FIVE\\qSIX \r\nb=B\n"), false);
        assertEquals("ONE\nTWO THREE\tFOUR\\FIVE\\qSIX", LocaleStrings.getText("a"));
        assertEquals("B", LocaleStrings.getText("b"));
        assertEquals("Text is missing!", LocaleStrings.getText("c"));
    }
}
