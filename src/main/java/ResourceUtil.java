/*
 * Combines drawing helpers, record-store persistence and resource loading. Resources come from
 * plain classpath files or from entries of a packed archive whose path is passed to setBasePath.
 * loadIndex reads the archive index into entries, and openStream positions a stream at an entry
 * and stores its length in entryLength for readBytes and loadImage. All this state is static, so
 * every instance, including the one LocaleStrings keeps, shares one archive. readBytes relies on
 * the entryLength left by the openStream call just before it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceUtil {

    /**
     * Set only by the GameApp constructor overload. The centering in drawText and drawImage is
     * skipped while it is null.
     */
    private static GameApp canvas = null;
    private static int color;
    private static int shadowColor = 0x606060;

    public ResourceUtil(GameApp canvas) {
        ResourceUtil.canvas = canvas;
    }

    public ResourceUtil() {
    }

    public static void setDrawColor(Graphics g, int color) {
        g.setColor(color);
        ResourceUtil.color = g.getColor();
    }

    public static void setDrawColorRgb(Graphics g, int red, int green, int blue) {
        // Each component is masked to its low 8 bits, so 300 becomes 44 instead of being rejected
        // by setColor.
        g.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
        ResourceUtil.color = g.getColor();
    }

    public static Font createFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }

    public static void setFont(Graphics g, Font font) {
        g.setFont(font);
    }

    public static Font getFont(Graphics g) {
        return g.getFont();
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        // In the anchor, bit 1 centers horizontally and bit 2 vertically on the GameApp canvas
        // size, and bit 128 adds a shadow. With canvasWidth 176 and a string 40 pixels wide, x
        // becomes 68. The caller's x or y is kept when its bit is absent.
        if (anchor != 0 && anchor != 128 && canvas != null) {
            if ((anchor & 1) != 0) {
                x = (GameApp.canvasWidth - g.getFont().stringWidth(text)) / 2;
            }
            if ((anchor & 2) != 0) {
                y = (GameApp.canvasHeight - g.getFont().getHeight()) / 2;
            }
        }
        if ((anchor & 128) != 0) {
            // The shadow is drawn in 0x606060 one pixel up and left before the text. The previous
            // color is then restored so the text is drawn in it.
            int color = g.getColor();
            g.setColor(shadowColor);
            g.drawString(text, x - 1, y - 1, 0);
            g.setColor(color);
        }
        g.drawString(text, x, y, 0);
    }

    public static int charWidth(Font font, char ch) {
        return font.charWidth(ch);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (anchor != 0 && anchor != 128 && canvas != null) {
            if ((anchor & 1) != 0) {
                x = (GameApp.canvasWidth - image.getWidth()) / 2;
            }
            if ((anchor & 2) != 0) {
                y = (GameApp.canvasHeight - image.getHeight()) / 2;
            }
        }
        g.drawImage(image, x, y, 0);
    }

    public int countFrames(String baseName) {
        int count;
        // Counts consecutive numbered files, .png or .jpg, from 1 up to the first gap, then adds
        // one. With baseName1.png and baseName2.jpg present and no baseName3, the result is 3.
        for (count = 0; resourceExists(baseName + (count + 1) + ".png") || resourceExists(baseName + (count + 1) + ".jpg"); count++) {
        }
        return count + 1;
    }

    public static void saveRecord(String name, byte[] data) {
        if (name == null || data == null) {
            return;
        }
        RecordStore store = null;
        try {
            // Deleting first makes the data the only record of a fresh store, which loadRecord
            // reads as record 1. The exception thrown when no store exists yet is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
        } catch (Exception exception) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    public static byte[] loadRecord(String name) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // Opening with create set to true means a missing store is created empty and null is
            // returned.
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() != 0) {
                data = store.getRecord(1);
            }
        } catch (Exception exception) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
        return data;
    }

    private static byte toSignedByte(int value) {
        // Maps a read() result of 0 to 255 into a signed byte, so 200 becomes -56. The
        // end-of-stream value -1 stays -1.
        if (value < 128) {
            return (byte) value;
        }
        return (byte) (-(256 - value));
    }

    private static String basePath = null;
    private static Hashtable entries = null;
    private static int entryLength;

    public void setBasePath(String path) {
        // An equal path returns before anything is reloaded. A different path clears the old
        // archive's entries. null turns archive lookup off, because loadIndex then returns at
        // once.
        if (basePath == path) {
            return;
        }
        if (basePath != null) {
            if (path != null && basePath.compareTo(path) == 0) {
                return;
            }
            if (entries != null) {
                entries.clear();
            }
        }
        basePath = path;
        if (entries == null) {
            entries = new Hashtable();
        }
        loadIndex();
    }

    public byte[] readBytes(String resourceName) {
        byte[] data = null;
        InputStream stream = null;
        if ((stream = openStream(resourceName)) == null) {
            return null;
        }
        try {
            // A positive entryLength means openStream positioned the archive at an entry, so
            // exactly that many bytes are read. -1 marks a plain resource, which is read until end
            // of stream.
            if (entryLength > 0) {
                data = new byte[entryLength];
                for (int i = 0; i < entryLength; i++) {
                    data[i] = toSignedByte(stream.read());
                }
            } else {
                ByteArrayOutputStream output = null;
                try {
                    output = new ByteArrayOutputStream();
                    int value;
                    while ((value = stream.read()) >= 0) {
                        output.write(value);
                    }
                    data = output.toByteArray();
                } catch (Exception exception) {
                }
                try {
                    if (output != null) {
                        output.close();
                        output = null;
                    }
                } catch (Exception exception) {
                }
            }
        } catch (Exception exception) {
        }
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    // Reads the packed archive index: each entry is a zero-terminated name, a 3-byte length and a 3-byte offset.
    public void loadIndex() {
        InputStream stream = null;
        if (basePath == null) {
            return;
        }
        StringBuffer buffer = new StringBuffer();
        int streamPos = 0;
        int nextOffset = 0;
        int entryOffset = 0;
        try {
            stream = getClass().getResourceAsStream(basePath);
            while (true) {
                buffer.setLength(0);
                // The index ends where the data begins: the first entry's offset is taken as the
                // index size, and reading stops once entryOffset reaches it. With 6-character
                // names each entry takes 6 + 1 + 6 = 13 bytes, so a first offset of 26 yields two
                // entries.
                if (nextOffset != 0 && entryOffset >= nextOffset) {
                    break;
                }
                int value;
                while ((value = stream.read()) > 0) {
                    buffer.append((char) value);
                    entryOffset++;
                }
                entryOffset++;
                if (value < 0) {
                    break;
                }
                entryLength = (stream.read() << 16) | (stream.read() << 8) | stream.read();
                streamPos = (stream.read() << 16) | (stream.read() << 8) | stream.read();
                if (nextOffset == 0) {
                    nextOffset = streamPos;
                }
                entryOffset += 6;
                // Stored as "offset,length" under the name exactly as read, so index names need
                // the leading slash that openStream adds before its lookup.
                entries.put(buffer.toString(), streamPos + "," + entryLength);
            }
        } catch (Exception e) {
        }
        try {
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
        }
    }

    public boolean resourceExists(String name) {
        InputStream stream = null;
        if ((stream = openStream(name)) != null) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    public InputStream openStream(String name) {
        InputStream stream = null;

        // Classpath lookups need an absolute name, so "a.png" becomes "/a.png".
        if (name.length() > 0 && name.charAt(0) != '/') {
            name = "/" + name;
        }
        try {
            if ((stream = getClass().getResourceAsStream(name)) != null) {
                entryLength = -1;
                return stream;
            }
        } catch (Exception exception) {
        }

        if (basePath == null) {
            return null;
        }

        String entry;
        if ((entry = (String) entries.get(name)) == null) {
            return null;
        }

        int commaIndex;
        if ((commaIndex = entry.indexOf(44)) < 0) {
            return null;
        }

        int offset = Integer.parseInt(entry.substring(0, commaIndex));
        entryLength = Integer.parseInt(entry.substring(commaIndex + 1));

        try {
            // Each archive read opens a new stream at the archive's start, so it must skip forward
            // to the entry's offset before the caller reads.
            if ((stream = getClass().getResourceAsStream(basePath)) != null) {
                // skip may stop short of the offset, so it is called until the offset is reached
                for (long left = offset, skipped; left > 0 && (skipped = stream.skip(left)) > 0; left -= skipped) {
                }
            }
        } catch (Exception exception) {
        }

        return stream;
    }

    public Image loadImage(String name) {
        Image image = null;
        if (name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
            name = name.substring(1, name.length() - 1);
        }
        try {
            // Plain classpath images are tried as named, then with .png and then .jpg, and each
            // failure is ignored.
            image = Image.createImage(name);
        } catch (Exception e) {
        }
        try {
            if (image == null) {
                image = Image.createImage(name + ".png");
            }
        } catch (Exception e) {
        }
        try {
            if (image == null) {
                image = Image.createImage(name + ".jpg");
            }
        } catch (Exception e) {
        }
        try {
            byte[] buffer;
            // Falls back to readBytes, which can also reach archive entries. A name already ending
            // in .png or .jpg is read as is; otherwise, or if that read fails, .png and then .jpg
            // are appended. The result is null when every attempt fails.
            if (image == null && (((name.endsWith(".png") || name.endsWith(".jpg")) && (buffer = readBytes(name)) != null) || (buffer = readBytes(name + ".png")) != null || (buffer = readBytes(name + ".jpg")) != null)) {
                image = Image.createImage(buffer, 0, buffer.length);
                buffer = null;
                System.gc();
            }
        } catch (Exception e) {
        }
        return image;
    }
}
