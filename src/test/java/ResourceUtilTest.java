/*
 * Checks ResourceUtil's packed archives. Names are found in the index with or without a leading
 * slash. A file that also exists loose on the classpath is read from the loose copy rather than
 * from the archive. A name found in neither place gives null and is reported absent. After
 * setBasePath points to another archive, only that archive's entries are found.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResourceUtilTest {

    /**
     * Writes a packed archive onto the test classpath: an index of entries, each a name ending in
     * zero, a 3-byte length and a 3-byte offset from the start of the file, then the data.
     */
    private static void writeArchive(String archive, String... namesAndTexts) throws Exception {
        // Each index entry takes its name, a zero byte and two 3-byte numbers, hence the name
        // length plus 7. For the first archive, /first.txt takes 17 bytes, /second.txt 18 and
        // /t.cfg 13. The index is then 48 bytes, so FIRST starts at offset 48 and SECOND ENTRY at
        // 53.
        int indexSize = 0;
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            indexSize += namesAndTexts[i].length() + 7;
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] text = namesAndTexts[i + 1].getBytes(StandardCharsets.US_ASCII);
            index.write(namesAndTexts[i].getBytes(StandardCharsets.US_ASCII));
            index.write(0);
            // Offsets count from the start of the file, so the data starts right after the whole
            // index, at indexSize plus the bytes already written.
            for (int value : new int[] {text.length, indexSize + data.size()}) {
                // Writes the value big-endian in three bytes. write keeps only the low 8 bits of
                // each shifted value, so lengths and offsets must stay below 2^24.
                index.write(value >> 16);
                index.write(value >> 8);
                index.write(value);
            }
            data.write(text);
        }
        // Appends the data after the index in the same stream, so the file holds the index first
        // and then the data.
        data.writeTo(index);
        // The file goes into the root of the test classpath, so the loader finds it by its
        // resource path. substring drops the leading slash to make a relative file path.
        Files.write(Paths.get(ResourceUtilTest.class.getResource("/").toURI()).resolve(archive.substring(1)),
            index.toByteArray());
    }

    @Test
    public void packedEntriesAreReadByTheirIndexAfterLooseFilesAndAMissingOneIsNullAlsoAfterASwitchOfArchive() throws Exception {
        writeArchive("/packed.bin", "/first.txt", "FIRST", "/second.txt", "SECOND ENTRY", "/t.cfg", "PACKED LIST");
        ResourceUtil loader = new ResourceUtil();
        loader.setBasePath("/packed.bin");

        assertEquals("FIRST", new String(loader.readBytes("/first.txt"), StandardCharsets.US_ASCII));
        // Given without its leading slash, the name still finds the entry.
        assertEquals("SECOND ENTRY", new String(loader.readBytes("second.txt"), StandardCharsets.US_ASCII));
        try (InputStream loose = ResourceUtil.class.getResourceAsStream("/t.cfg")) {
            assertArrayEquals(loose.readAllBytes(), loader.readBytes("/t.cfg"));
        }
        assertNull(loader.readBytes("/missing.txt"));
        assertFalse(loader.resourceExists("missing.txt"));

        writeArchive("/other.bin", "/third.txt", "THIRD");
        loader.setBasePath("/other.bin");
        assertEquals("THIRD", new String(loader.readBytes("/third.txt"), StandardCharsets.US_ASCII));
        assertNull(loader.readBytes("/first.txt"));
    }
}
