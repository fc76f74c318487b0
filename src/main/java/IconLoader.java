/*
 * Reads a packed resource index, then serves entries whose bytes are spread across numbered part
 * files. open must run first: it fills the static name, size, first-part and offset arrays and
 * records the pack's directory and file prefix. Until then readEntry returns null and contains
 * returns false. readEntry locates a name, then joins bytes from the entry's offset in its first
 * part file and from byte 0 of each later part until the entry's size is reached.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IconLoader {
    private static String packPrefix;
    private static String packDir;
    private static int entryCount;
    private static String[] entryNames;
    private static int[] entrySizes;
    private static short[] entryFirstPart;
    private static int[] entryOffsets;
    private static Object resourceAnchor = new Object();

    /**
     * Returns false when the resource cannot be found; the index is parsed only when it starts
     * with the three magic bytes and a version byte of 1.
     */
    public static boolean open(final String resPath) {
        InputStream resourceAsStream;
        if ((resourceAsStream = resourceAnchor.getClass().getResourceAsStream(resPath)) == null) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        final byte[] array = new byte[3];
        try {
            dataInputStream.read(array);
            if ("jzy".equals(new String(array)) && 1 == dataInputStream.readByte()) {
                packPrefix = dataInputStream.readUTF();
                entryCount = dataInputStream.readInt();
                IconLoader.entryNames = new String[entryCount];
                entrySizes = new int[entryCount];
                entryFirstPart = new short[entryCount];
                entryOffsets = new int[entryCount];
                for (int n = 0; n < entryCount; ++n) {
                    IconLoader.entryNames[n] = dataInputStream.readUTF();
                    entrySizes[n] = dataInputStream.readInt();
                    // Masked so the part number reads as unsigned, 0 to 255.
                    entryFirstPart[n] = (short)(dataInputStream.readByte() & 0xFF);
                    entryOffsets[n] = dataInputStream.readInt();
                }
                // Part files are looked up in the same directory as the index, that is, everything
                // before its last slash.
                packDir = resPath.substring(0, resPath.lastIndexOf(47));
            }
            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * A leading slash is dropped so absolute resource paths match the stored names; returns null
     * for an unknown name or when any part file cannot be read.
     */
    public static synchronized byte[] readEntry(String startCaseEg) {
        if (startCaseEg.startsWith("/")) {
            startCaseEg = startCaseEg.substring(1);
        }
        if (IconLoader.entryNames != null) {
            for (int i = 0; i < IconLoader.entryNames.length; ++i) {
                if (startCaseEg.equals(IconLoader.entryNames[i])) {
                    final short n2 = IconLoader.entryFirstPart[i];
                    int n = IconLoader.entrySizes[i];
                    int n3 = 0;
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // 数据可能跨越多个分包文件
                    while (n > 0) {
                        // The part name is the prefix plus the first part number plus the count of
                        // chunks already read, so first part 3 gives prefix3, then prefix4.
                        final String string = packDir + "/" + packPrefix + (n2 + n3);
                        byte[] array = null;
                        array = ArrayUtil.readResource(string, false);
                        if (array == null) {
                            System.out.println(new StringBuffer("读取包文件").append(string).append("失败").toString());
                            return null;
                        }
                        if (n3 == 0) {
                            // The first chunk starts at the entry's offset; e.g. size 250 at
                            // offset 900 in a 1000-byte part takes 100 bytes here and the other
                            // 150 from the next part.
                            final int n4 = (n <= array.length - IconLoader.entryOffsets[i]) ? n : (array.length - IconLoader.entryOffsets[i]);
                            byteArrayOutputStream.write(array, IconLoader.entryOffsets[i], n4);
                            n -= n4;
                        } else {
                            final int n5 = (n <= array.length) ? n : array.length;
                            byteArrayOutputStream.write(array, 0, n5);
                            n -= n5;
                        }
                        ++n3;
                    }
                    return byteArrayOutputStream.toByteArray();
                }
            }
            return null;
        }
        return null;
    }

    public static boolean contains(String startCaseEg) {
        if (startCaseEg == null) {
            return false;
        }
        if (startCaseEg.startsWith("/")) {
            startCaseEg = startCaseEg.substring(1);
        }
        if (IconLoader.entryNames != null) {
            for (int i = 0; i < IconLoader.entryNames.length; ++i) {
                if (startCaseEg.equals(IconLoader.entryNames[i])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
