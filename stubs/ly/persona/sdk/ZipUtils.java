/*
 * Stand-in for the offerwall SDK's unzip helper (part of its core, not in the tree): extracts a zip
 * into a folder, skipping entries that would land outside it.
 */
package ly.persona.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipUtils {
    static void unzip(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath).getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File f = new File(dir, e.getName()).getCanonicalFile();
                if (!f.getPath().startsWith(dir.getPath() + File.separator)) {
                    continue;
                }
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
