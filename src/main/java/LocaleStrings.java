/*
 * Loads localized text bundles. A .cfg index lists the available languages, and each kept entry
 * maps to a numbered .dat file of key=value lines. The constructor detects the device locale,
 * parses the index and selects the sole entry when only one exists. Later, selectIndex or
 * selectByName fills the shared texts table that getText reads. All state is static, and reading
 * goes through a ResourceUtil whose archive settings are static too.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class LocaleStrings {

    private static String baseName;
    private static Vector names = new Vector(5, 3);
    private static int currentIndex = -1;
    /**
     * Maps a position in names to the number in its .dat file name, with -1 meaning no file. This
     * array and extras each hold at most 15 entries.
     */
    private static final int[] fileIndices;
    private static final String[] extras;
    private static String locale;
    /**
     * Set by parseIndex to the position of the last index entry whose third field equals the
     * detected locale.
     */
    public static int defaultIndex;
    private static final Hashtable texts;
    private static final ResourceUtil loader;

    // Overwrites the first bytes with a length prefix so the data can be read with readUTF.
    private static void writeHeader(byte[] data) {
        // The first two bytes become the big-endian count of the remaining bytes, which is the
        // length prefix readUTF expects. A 10-byte array gets 0x00, 0x08, and readUTF decodes
        // bytes 2 to 9. The file's first three bytes are lost, and byte 2 becomes a space that the
        // parsers' trimming removes.
        data[0] = (byte) (data.length - 2 >> 8 & 0xFF);
        data[1] = (byte) (data.length - 2 & 0xFF);
        data[2] = 32;
    }

    public static void detectLocale() {
        // Keeps only the language part, so "en-US" becomes "en". A missing property leaves locale
        // as it was, which is null at first, and then no index entry can match.
        String localeProperty = System.getProperty("microedition.locale");
        if (localeProperty == null) {
            return;
        }
        int dashIndex;
        if ((dashIndex = localeProperty.indexOf('-')) != -1) {
            locale = localeProperty.substring(0, dashIndex);
        } else {
            locale = localeProperty;
        }
    }

    public LocaleStrings(String baseName) throws IllegalArgumentException {
        if (baseName == null) {
            throw new IllegalArgumentException("n");
        }
        LocaleStrings.baseName = baseName;
        detectLocale();
        for (int i = 0; i < fileIndices.length; i++) {
            fileIndices[i] = -1;
        }
        byte[] data;
        if ((data = loader.readBytes(baseName + ".cfg")) != null) {
            loadBundle(data, true);
        }
        if (count() == 1) {
            selectIndex(0);
        }
        System.gc();
    }

    public static void loadBundle(byte[] data, boolean index) {
        if (data == null) {
            return;
        }
        // Changes the caller's array in place before decoding. index chooses parseIndex for the
        // .cfg file and parseProperties for a .dat bundle.
        writeHeader(data);
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream inputStream = new DataInputStream(byteStream);
        // Any decoding or parsing exception is absorbed here, including a malformed length or a
        // 16th kept index entry that does not fit the arrays. Whatever was parsed before the
        // exception stays.
        try {
            String content;
            if ((content = inputStream.readUTF()) != null) {
                if (!index) {
                    parseProperties(content);
                } else {
                    parseIndex(content);
                }
            }
        } catch (Exception exception) {
        }
        try {
            inputStream.close();
            inputStream = null;
        } catch (Exception e) {
        }
        try {
            byteStream.close();
            byteStream = null;
        } catch (Exception e) {
        }
        data = null;
    }

    /**
     * Each line reads name[,extra[,locale]]. A run of line breaks is skipped as one, so blank
     * lines do not advance fileCounter, and the n-th non-blank line refers to baseName + n +
     * ".dat". An entry is kept only if its name is non-empty and that file exists. If
     * baseName2.dat is missing, the second line is dropped while the third still maps to 3.
     */
    private static void parseIndex(String content) {
        StringBuffer nameBuffer = new StringBuffer();
        int index = 0;
        int fileCounter = 0;
        int entryCounter = 0;
        while (index < content.length()) {
            String extra = null;
            int localeMatch = 0;
            nameBuffer.setLength(0);
            for (; index < content.length() && content.charAt(index) != '\n' && content.charAt(index) != ','; index++) {
                if (content.charAt(index) != '\r') {
                    nameBuffer.append(content.charAt(index));
                }
            }
            String entryName = nameBuffer.toString().trim();
            char separator = index < content.length() ? content.charAt(index++) : '\n';
            if (separator == ',') {
                nameBuffer.setLength(0);
                for (; index < content.length() && content.charAt(index) != '\n' && content.charAt(index) != ','; index++) {
                    if (content.charAt(index) != '\r') {
                        nameBuffer.append(content.charAt(index));
                    }
                }
                extra = nameBuffer.toString().trim();
            }
            if (separator == ',') {
                separator = index < content.length() ? content.charAt(index++) : '\n';
            }
            if (separator == ',') {
                nameBuffer.setLength(0);
                // The locale field runs to the end of the line and may itself contain commas.
                for (; index < content.length() && content.charAt(index) != '\n'; index++) {
                    if (content.charAt(index) != '\r') {
                        nameBuffer.append(content.charAt(index));
                    }
                }
                if (locale != null && locale.compareTo(nameBuffer.toString().trim()) == 0) {
                    localeMatch++;
                }
            }
            for (; index < content.length() && (content.charAt(index) == '\n' || content.charAt(index) == '\r'); index++) {
            }
            if (entryName.length() > 0 && loader.resourceExists(baseName + (fileCounter + 1) + ".dat")) {
                names.addElement(entryName);
                fileIndices[entryCounter] = fileCounter + 1;
                extras[entryCounter++] = extra;
                if (localeMatch != 0) {
                    defaultIndex = entryCounter - 1;
                }
            }
            fileCounter++;
        }
    }

    /**
     * Each line is key=value. Key and value are trimmed before escapes are expanded, so \s can
     * keep an edge space: \sOK becomes " OK". The recognized escapes are \n, \r, \s, \t and \\.
     * Any other escape keeps its backslash, as does a backslash at the very end.
     */
    private static void parseProperties(String content) {
        StringBuffer keyBuffer = new StringBuffer();
        StringBuffer valueBuffer = new StringBuffer();
        StringBuffer resultBuffer = new StringBuffer();
        int index = 0;
        while (index < content.length()) {
            keyBuffer.setLength(0);
            for (; index < content.length() && content.charAt(index) != '='; index++) {
                keyBuffer.append(content.charAt(index));
            }
            // Steps over the '='. If none was found, this moves past the end and the value stays
            // empty.
            index++;
            valueBuffer.setLength(0);
            for (; index < content.length() && content.charAt(index) != '\n' && content.charAt(index) != '\r'; index++) {
                valueBuffer.append(content.charAt(index));
            }
            for (; index < content.length() && (content.charAt(index) == '\n' || content.charAt(index) == '\r'); index++) {
            }
            String key = keyBuffer.toString().trim();
            String value = valueBuffer.toString().trim();
            resultBuffer.setLength(0);
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch == '\\' && i + 1 < value.length()) {
                    switch (value.charAt(++i)) {
                        case 'n':
                            resultBuffer.append('\n');
                            break;
                        case 'r':
                            resultBuffer.append('\r');
                            break;
                        case 's':
                            resultBuffer.append(' ');
                            break;
                        case 't':
                            resultBuffer.append('\t');
                            break;
                        case '\\':
                            resultBuffer.append('\\');
                            break;
                        default:
                            resultBuffer.append('\\');
                            resultBuffer.append(value.charAt(i));
                            break;
                    }
                } else {
                    resultBuffer.append(value.charAt(i));
                }
            }
            value = new String(resultBuffer);
            // Lines with an empty key or value are dropped, and a repeated key keeps its last
            // value.
            if (key.length() == 0 || value.length() == 0) {
                continue;
            }
            texts.put(key, value);
        }
    }

    public static void selectByName(String selectedName) {
        int selectedIndex;
        for (selectedIndex = 0; selectedIndex < names.size() && ((String) names.elementAt(selectedIndex)).compareTo(selectedName) != 0; selectedIndex++) {
        }
        if (selectedIndex != names.size()) {
            selectIndex(selectedIndex);
        }
    }

    public static void selectIndex(int index) {
        if (index < 0 || index >= names.size()) {
            return;
        }
        // Selecting the current bundle again does nothing. clearTexts resets currentIndex, so the
        // next selection after it reloads.
        if (currentIndex == index) {
            return;
        }
        if (fileIndices[index] < 0) {
            return;
        }
        byte[] data;
        if ((data = loader.readBytes(baseName + fileIndices[index] + ".dat")) != null) {
            // Old texts are cleared only after the new file was read, so a failed read keeps the
            // previous language active.
            clearTexts();
            currentIndex = index;
            loadBundle(data, false);
        }
    }

    public static String getCurrentName() {
        if (currentIndex >= 0) {
            return (String) names.elementAt(currentIndex);
        }
        return null;
    }

    public static Vector getNames() {
        return names;
    }

    public int count() {
        return names.size();
    }

    public static String getText(String key) {
        String result;
        if ((result = (String) texts.get(key)) == null) {
            // A missing key yields a visible placeholder, so the result is never null.
            result = "Text is missing!";
        }
        return result;
    }

    public static void clearTexts() {
        texts.clear();
        currentIndex = -1;
    }

    static {
        fileIndices = new int[15];
        extras = new String[15];
        texts = new Hashtable();
        loader = new ResourceUtil();
    }

}
