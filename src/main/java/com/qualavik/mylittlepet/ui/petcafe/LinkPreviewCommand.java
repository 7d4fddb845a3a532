/*
 * Builds a link preview (title, description, image) for one URL when the command runs.
 * handleCommand fetches the page with Jsoup and reads its og: meta tags. If those lack a title, it
 * uses the page title and, for URLs containing "youtu", JSON embedded in the page. If there is
 * still no image, it downloads a .ico icon and turns it into a local PNG. The outcome is left in
 * result, which getResult returns afterwards; it stays null if the fetch fails or nothing was
 * found.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.graphics.Bitmap;
import android.net.Uri;

import app.command.ThreadCommand;
import util.FileUtils;

import com.qualavik.mylittlepet.manager.PetUtils;

import ico4a.codec.ico.ICODecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LinkPreviewCommand extends ThreadCommand {
    String url;
    /**
     * Null until handleCommand finds at least one of title, description or image; read through
     * getResult.
     */
    LinkCache result;

    public LinkPreviewCommand(String url) {
        this.url = url;
    }

    /**
     * Writes bmp as a PNG to filename and returns its file URI string, or an empty string when bmp
     * is null or writing throws. The catch swallows every Throwable, and safeCloseOutputStream
     * covers the case where close was never reached.
     */
    String saveBitmap(Bitmap bmp, String filename) {
        if (bmp == null) return "";
        FileOutputStream fos = null;
        String ret = "";
        File file = new File(filename);

        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            ret = Uri.fromFile(file).toString();
        }
        catch (Throwable t) {
        }
        FileUtils.safeCloseOutputStream(fos);
        return ret;
    }

    public LinkCache getResult() { return result; }

    @Override
    public void handleCommand() {
        Document doc = null;
        try {
            // curl user agent로 페이지를 읽어옴
            doc = Jsoup.connect(url).userAgent("curl/7.43.0").header("Accept", "*/*").timeout(10000).get();
        }
        catch (Throwable t) {
            t.printStackTrace();
            return; // 페이지를 읽지 못하면 중지
        }
        // Selects every meta tag whose property starts with "og:". When a property repeats, the
        // last one wins because each match overwrites the variable.
        Elements media = doc.select("meta[property^=og:]");
        String title = null, img = null, desc = null;
        for (int i=0; i<media.size(); i++) {
            Element m = media.get(i);
            String t = m.attr("property");
            if ("og:image".equals(t)) {
                img = m.attr("content");
            }
            else if ("og:description".equals(t)) {
                desc = m.attr("content");
            }
            else if ("og:title".equals(t)) {
                title = m.attr("content");
            }
        }
        // When og:title is missing the HTML title is used, and the embedded-data lookup below runs
        // only if img is also missing.
        if (title == null) {
            title = doc.title();
            // youtube에서 image가 없으면 youtube에서 데이타 읽어옴
            if (img == null && url.contains("youtu")) {
                String content = doc.toString();
                // Finds the marker text, then takes everything from the first '{' after it up to
                // and including the '}' just before the closing quote-semicolon, giving the
                // escaped JSON object literal.
                int pos = content.indexOf("var bootstrap_data = \")]");
                if (pos != -1) {
                    int start = content.indexOf('{', pos);
                    if (start != -1) {
                        int end = content.indexOf("}\";", start);
                        if (end != -1) {
                            String json = content.substring(start, end + 1);
                            // Unescapes the string-literal form before parsing. A JSONException
                            // from any missing key keeps whatever title and img were already
                            // assigned, since the catch only logs.
                            json = json.replace("\\\"", "\"").replace("\\//", "/").replace("\\n", "n").replace("\\\\", "\\");
                            JSONObject jobj = null;
                            try {
                                jobj = new JSONObject(json);
                                JSONObject jinfo = jobj.getJSONObject("content");
                                JSONObject jvideo = jinfo.getJSONObject("video");
                                title = jvideo.getString("title");
                                img = jvideo.getString("thumbnail_for_watch");
                                if (img != null) {
                                    img = img.replace("\\/", "/");
                                    if (img.startsWith("//"))
                                        img = "http:" + img;
                                }
                                // The description is taken from the first entry of contents and
                                // the first run of its text; later runs are dropped.
                                JSONObject jdesc = jinfo.getJSONObject("video_main_content").getJSONArray("contents").getJSONObject(0).getJSONObject("description");
                                desc = jdesc.getJSONArray("runs").getJSONObject(0).getString("text");
                                if (desc != null) {
                                    desc = desc.replace("\\\"", "\"");
                                    desc = desc.replace("\\//", "/");
                                    desc = desc.replace("\\n", "n");
                                    desc = desc.replace("\\\\", "\\");
                                    desc = desc.replace("\\/", "/");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // ico만 제공하는 경우 bitmap으로 변환하여 이미지로 사용하도록
        if (img == null) {
            // Falls back to the first link in head whose href matches .ico; absUrl resolves it
            // against the page URL.
            Elements links = doc.head().select("link[href~=.*\\.ico]");
            if (links != null && links.size() > 0) {
                img = links.first().absUrl("href");
                if (img != null && img.toLowerCase().endsWith(".ico")) {
                    if (img.startsWith("//"))
                        img = "http:" + img;
                    // The icon is downloaded to a temporary file and decoded, and its widest image
                    // is saved as a new PNG whose URI replaces img. If the download or decoding
                    // fails, img keeps the remote .ico URL; if saving fails, img becomes an empty
                    // string. The .ico file is deleted whether or not decoding worked.
                    String icoName = PetUtils.getNewPhotoFilename(true, ".ico");
                    if (FileUtils.downloadUrl(img, icoName, null)) {
                        List<Bitmap> list = null;
                        Bitmap largestBmp = null;
                        try {
                            list = ICODecoder.read(new File(icoName));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (list != null) {
                            for (Bitmap bmp : list) {
                                // The strict > keeps the first of equally wide images, so widths
                                // 16, 32, 32 pick the first 32.
                                if (largestBmp == null || bmp.getWidth() > largestBmp.getWidth()) {
                                    largestBmp = bmp;
                                }
                            }
                            if (largestBmp != null) {
                                img = saveBitmap(largestBmp, PetUtils.getNewPhotoFilename(true, ".png"));
                            }
                        }
                        FileUtils.deleteFile(icoName);
                    }
                }
            }
        }
        // A result is created only when some field was found; missing fields become empty strings,
        // so LinkCache gets no null values.
        if (title != null || desc != null || img != null) {
            result = new LinkCache(title != null ? title : "", desc != null ? desc : "", img != null ? img : "");
        }
    }
}
