/*
 * Stand-in for the offerwall SDK's file store (part of its core, not in the tree): folders for
 * downloaded native ads, videos, playables and popups under the app's cache, emptied of what is
 * older than a week.
 */
package ly.persona.sdk;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class FileStorage {
    private static final long EXPIRY_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private static File root() {
        return new File(Personaly.getContext().getCacheDir(), "personaly");
    }

    private static File dir(String name) {
        return new File(root(), name);
    }

    static File getNativeDir() {
        return dir("native");
    }

    static File getVideoDir() {
        return dir("video");
    }

    static File getPlayableDir() {
        return dir("playable");
    }

    static File getPopupDir() {
        return dir("popup");
    }

    static void createDirectories() {
        for (File d : new File[]{getNativeDir(), getVideoDir(), getPlayableDir(), getPopupDir()}) {
            d.mkdirs();
        }
    }

    /** Deletes each ad's folder last changed over a week ago. */
    static void deleteExpired() {
        long limit = System.currentTimeMillis() - EXPIRY_MILLIS;
        for (File d : new File[]{getNativeDir(), getVideoDir(), getPlayableDir(), getPopupDir()}) {
            File[] ads = d.listFiles();
            if (ads != null) {
                for (File ad : ads) {
                    if (ad.lastModified() < limit) {
                        delete(ad);
                    }
                }
            }
        }
    }

    /** Deletes the empty folders a failed download left. */
    static void checkFiles() {
        for (File d : new File[]{getNativeDir(), getVideoDir(), getPlayableDir(), getPopupDir()}) {
            File[] ads = d.listFiles();
            if (ads != null) {
                for (File ad : ads) {
                    String[] files = ad.list();
                    if (ad.isDirectory() && files != null && files.length == 0) {
                        ad.delete();
                    }
                }
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    static boolean saveHtml(String html, File dir, String name) {
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable t) {
            PersonaLogger.logException(t);
            return false;
        }
    }

    static String fileUrlOf(File dir) {
        return Uri.fromFile(dir).toString();
    }

    static Uri toUri(String uriOrPath) {
        return uriOrPath.contains("://") ? Uri.parse(uriOrPath) : Uri.fromFile(new File(uriOrPath));
    }

    /** The url's last path part, with its query. */
    static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
