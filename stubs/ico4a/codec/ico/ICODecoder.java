// Stand-in for the ico4a library (ICO decoder for Android), which no registry here serves.
// Only what WebLinkCommand calls: read(File) returns every image of a .ico file as a Bitmap.
// PNG entries are decoded as they are; BMP entries get a bitmap file header and half their
// stored height (the AND mask that follows the colour data is left unread).
package ico4a.codec.ico;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ICODecoder {
    public static List<Bitmap> read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 6 || buf.getShort(0) != 0 || buf.getShort(2) != 1)
            throw new IOException("not an ICO file");
        int count = buf.getShort(4) & 0xffff;
        List<Bitmap> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int entry = 6 + i * 16;
            if (entry + 16 > data.length) throw new IOException("truncated ICO directory");
            int size = buf.getInt(entry + 8);
            int offset = buf.getInt(entry + 12);
            if (size <= 0 || offset < 0 || offset + size > data.length) throw new IOException("bad ICO entry");
            Bitmap bmp;
            if ((data[offset] & 0xff) == 0x89 && data[offset + 1] == 'P') {
                bmp = BitmapFactory.decodeByteArray(data, offset, size);
            } else {
                bmp = decodeDib(data, offset, size);
            }
            if (bmp == null) throw new IOException("undecodable ICO image " + i);
            result.add(bmp);
        }
        return result;
    }

    private static Bitmap decodeDib(byte[] data, int offset, int size) {
        ByteBuffer dib = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        int headerSize = dib.getInt(offset);
        int bitCount = dib.getShort(offset + 14) & 0xffff;
        int colorsUsed = dib.getInt(offset + 32);
        int paletteSize = bitCount <= 8 ? (colorsUsed != 0 ? colorsUsed : 1 << bitCount) * 4 : 0;

        byte[] bmp = new byte[14 + size];
        ByteBuffer out = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'B').put((byte) 'M').putInt(bmp.length).putInt(0).putInt(14 + headerSize + paletteSize);
        System.arraycopy(data, offset, bmp, 14, size);
        out.putInt(14 + 8, dib.getInt(offset + 8) / 2);
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }
}
