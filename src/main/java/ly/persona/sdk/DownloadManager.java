/*
 * Downloads ad creatives and stores them in local folders so ads can be shown from files. It
 * handles popup offer HTML, native ad images and video, video ads with an end card, and playable
 * ads delivered either as a zip or as separate assets. Most entry points first create a per-ad
 * folder under a FileStorage directory. The parallel variants then submit one task per asset to a
 * three-thread pool, wait for all of them, and read a shared set of booleans to decide success.
 * Results are written back into the passed ad objects as local file URLs or rewritten HTML.
 * UrlFileDownloader maps each remote URL to a path inside the ad folder, refuses paths that
 * resolve outside it, and delegates the transfer to downloadFile.
 */
package ly.persona.sdk;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DownloadManager {
    static String getRewardedPopupUrl() {
        // The popup address is the current environment's base URL plus a fixed path, and the
        // method returns whatever text utils.fetchText obtains from it.
        String url = Endpoints.environment.getBaseUrl() + "/rewardedPopup";
        return SdkCore.getInstance().utils.fetchText(url);
    }

    static boolean downloadFile(String url, File parent, String name) {
        // An empty url or name returns false without a request. A malformed url makes the URL
        // constructor throw, which is logged and also yields false.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(name)) {
            try {
                URL u = new URL(url);
                PersonaLogger.debugTagged("DownloadManager", "Downloading file " + url);
                // The transfer into parent/name is delegated to the SDK utils. UrlFileDownloader
                // reaches this method for every file it stores.
                return SdkCore.getInstance().utils.downloadFile(u, parent, name);
            } catch (Throwable t) {
                SdkCore.getInstance().utils.logException(t, "File downloading failed");
            }
        }
        return false;
    }

    static boolean downloadPopupOffer(String html, OfferResult result) {
        // Returns false before any folder is created when there is no offer or no HTML.
        if (!OfferResult.hasOffer(result)) {
            return false;
        }
        if (TextUtils.isEmpty(html)) {
            return false;
        }
        boolean success = false;
        try {
            OfferResult.OfferData offerData = result.offer;
            File dir = new File(FileStorage.getPopupDir(), offerData.getId());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Each parameter replaces every {{key}} occurrence. Both sides are quoted, so regex
            // characters in the key and $ or backslash in the value are taken literally: key title
            // with value A$1 turns {{title}} into A$1.
            for (OfferResult.KeyValue p : offerData.params) {
                html = html.replaceAll(Pattern.quote("{{" + p.key + "}}"), Matcher.quoteReplacement(p.value));
            }
            success = FileStorage.saveHtml(html, dir, "index.html");
            // The offer's ad id becomes the folder's URL only after a successful save; otherwise
            // the id keeps its previous value.
            if (success) {
                offerData.setAdId(FileStorage.fileUrlOf(dir));
            }

        } catch (Throwable t) {
            // Exceptions are logged rather than thrown, and success keeps whatever value it had
            // reached.
            SdkCore.getInstance().utils.logException(t, "Downloading Popup Offers failed");
        }
        return success;
    }

    static boolean downloadAdAssets(AdModel.AdContent ad) {
        // A non-empty playableZipUrl selects the zip path. Otherwise the per-asset path runs; for
        // a null ad, that path catches the resulting exception and returns false.
        return ad != null && !TextUtils.isEmpty(ad.playableZipUrl)
                ? downloadPlayableAd(ad)
                : downloadPlayableAssets(ad);
    }

    static boolean downloadNativeAdAssets(AdResponse.Ad ad) {
        if (AdResponse.isInvalid(ad)) {
            return false;
        }
        boolean success = false;
        try {
            File dir = new File(FileStorage.getNativeDir(), ad.adIdentifier());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // All tasks share this result collector. It starts with true and, being a set, can
            // hold at most two entries, so size 1 after waiting means no task added false. For
            // example, icon true and image false give {true, false}, and the ad fails.
            Set<Boolean> results = new CopyOnWriteArraySet<>();
            results.add(true);

            // Up to four tasks run on three threads, so the fourth waits until a thread is free.
            ExecutorService executorService = Executors.newFixedThreadPool(3);

            // The icon task is always submitted. An ad with no appInfo, or without a network icon
            // URL, therefore adds false and fails as a whole.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    boolean iconDownloaded = false;
                    try {
                        UrlFileDownloader logoDownloader = new UrlFileDownloader(ad.appInfo.iconUrl, dir);
                        iconDownloaded = logoDownloader.download();
                        if (iconDownloaded) {
                            ad.appInfo.iconFilePath = logoDownloader.getFileUrl();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        SdkCore.getInstance().utils.logException(t, "Downloading of native icon is failed");
                    }
                    results.add(iconDownloaded);
                }
            });

            // The image, privacy-policy image and video tasks are submitted only when their URL is
            // present, so a missing optional asset is not a failure.
            if (ad.imageAsset != null && !TextUtils.isEmpty(ad.imageAsset.url)) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean imageDownloaded = false;
                        try {
                            UrlFileDownloader imageDownloader = new UrlFileDownloader(ad.imageAsset.url, dir);
                            imageDownloaded = imageDownloader.download();
                            if (imageDownloaded) {
                                ad.imageAsset.filePath = imageDownloader.getFileUrl();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            SdkCore.getInstance().utils.logException(t, "Downloading of native image is failed");
                        }
                        results.add(imageDownloaded);
                    }
                });
            }

            if (ad.privacyPolicy != null && !TextUtils.isEmpty(ad.privacyPolicy.imageUrl)) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean imageDownloaded = false;
                        try {
                            UrlFileDownloader imageDownloader = new UrlFileDownloader(ad.privacyPolicy.imageUrl, dir);
                            imageDownloaded = imageDownloader.download();
                            if (imageDownloaded) {
                                ad.privacyPolicy.filePath = imageDownloader.getFileUrl();
                            }
                        } catch (Throwable t) {
                            SdkCore.getInstance().utils.logException(t, "Downloading of privacy policy image is failed");
                        }
                        results.add(imageDownloaded);
                    }
                });
            }

            if (ad.videoAsset != null && !TextUtils.isEmpty(ad.videoAsset.url)) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean videoDownloaded = false;
                        try {
                            UrlFileDownloader videoDownloader = new UrlFileDownloader(ad.videoAsset.url, dir);
                            videoDownloaded = videoDownloader.download();
                            if (videoDownloaded) {
                                ad.videoAsset.filePath = videoDownloader.getFileUrl();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            SdkCore.getInstance().utils.logException(t, "Downloading of native video is failed");
                        }
                        results.add(videoDownloaded);
                    }
                });
            }

            // shutdown must come first so the pool can terminate. awaitTermination then blocks,
            // effectively without a timeout, until every task has added its result.
            executorService.shutdown();
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);

            success = results.size() == 1;
            // preCached records the outcome for both success and failure before updateCreativeType
            // runs.
            ad.preCached = success;
            ad.updateCreativeType();

            PersonaLogger.debugTagged("DownloadManager", "allFilesDownloaded: " + success);
        } catch (Throwable t) {
            // An exception outside the tasks is logged. An interrupt while waiting, for example,
            // returns false and leaves preCached unchanged.
            SdkCore.getInstance().utils.logException(t, "Downloading of native ad data is failed");
        }
        return success;
    }

    static boolean downloadVideoAd(AdModel.AdContent content) {
        if (content == null) {
            return false;
        }
        boolean success = false;
        try {
            File dir = new File(FileStorage.getVideoDir(), content.getFolderName());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // With no end cards, nothing is downloaded and false is returned.
            if (CollectionUtils.isNotEmpty(content.endCards)) {

                Set<Boolean> results = new CopyOnWriteArraySet<>();
                results.add(true);

                ExecutorService executorService = Executors.newFixedThreadPool(3);

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        boolean videoDownloaded = false;
                        try {
                            // The video goes straight into the ad folder under getVideoFileName().
                            // An empty videoUrl gives false without a request.
                            videoDownloaded = downloadFile(content.videoUrl, dir, content.getVideoFileName());
                        } catch (Throwable t) {
                            SdkCore.getInstance().utils.logException(t, "Download video is failed");
                        }
                        results.add(videoDownloaded);
                    }
                });

                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the first end card is used. A null first entry adds nothing, so
                            // this task then counts as a success.
                            AdModel.EndCardInfo info = CollectionUtils.getFirst(content.endCards);
                            if (info != null) {
                                // templateId is passed to fetchText as the address of the end-card
                                // template.
                                String endCardHtml = SdkCore.getInstance().utils.fetchText(info.templateId);
                                // With no asset URLs or an empty template, nothing is added to
                                // results, so this task does not fail the ad and no index.html is
                                // written.
                                if (CollectionUtils.isNotEmpty(info.assetUrls) && !TextUtils.isEmpty(endCardHtml)) {
                                    // The custom image goes through download(), so it is stored
                                    // only for a network URL. Its local file URL replaces
                                    // {{customImage}} once stored.
                                    UrlFileDownloader imageDownloader = new UrlFileDownloader(content.customImageUrl, dir);
                                    boolean downloaded = imageDownloader.download();
                                    if (downloaded) {
                                        endCardHtml = endCardHtml.replaceAll(
                                                Pattern.quote("{{customImage}}"), imageDownloader.getFileUrl());
                                    }
                                    // Every literal occurrence of each asset URL in the template
                                    // is rewritten to its local file URL, so the saved page loads
                                    // the local copies.
                                    for (String fileUrl : info.assetUrls) {
                                        UrlFileDownloader assetDownloader = new UrlFileDownloader(fileUrl, dir);
                                        downloaded = assetDownloader.download();
                                        if (downloaded) {
                                            endCardHtml = endCardHtml.replaceAll(
                                                    Pattern.quote(fileUrl),
                                                    assetDownloader.getFileUrl());
                                        }
                                    }
                                    // After the loop this holds the last asset's result, so only
                                    // that asset decides whether index.html is saved. If nothing
                                    // is saved, false is added.
                                    if (downloaded) {
                                        boolean saved = FileStorage.saveHtml(endCardHtml, dir, "index.html");
                                        results.add(saved);
                                    } else {
                                        results.add(false);
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Any exception in this task adds false so the ad fails.
                            results.add(false);
                            SdkCore.getInstance().utils.logException(t, "Download end cards is failed");
                        }
                    }
                });

                executorService.shutdown();
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                // This is computed only in the end-card branch: size 1 means neither task added
                // false.
                success = results.size() == 1;
            }

        } catch (Throwable t) {
            SdkCore.getInstance().utils.logException(t, "Download video is failed");
        }
        return success;
    }

    /**
     * Stores a playable ad from a zip. One task downloads and extracts it while another saves the
     * wrapped HTML as index.html in the same folder. An empty playableHtml returns false without
     * downloading.
     */
    private static boolean downloadPlayableAd(AdModel.AdContent content) {
        boolean success = false;
        try {
            final String html = content.playableHtml;
            if (!TextUtils.isEmpty(html)) {
                final File dir = new File(FileStorage.getPlayableDir(), content.getFolderName());
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (!TextUtils.isEmpty(content.playableZipUrl)) {
                    Set<Boolean> results = new CopyOnWriteArraySet<>();
                    results.add(true);

                    ExecutorService executorService = Executors.newFixedThreadPool(3);

                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                UrlFileDownloader downloader = new UrlFileDownloader(content.playableZipUrl, dir);
                                boolean downloaded = downloader.downloadAndUnzip();
                                // A throw before this line adds false in the catch below.
                                results.add(downloaded);
                            } catch (Throwable t) {
                                results.add(false);
                                SdkCore.getInstance().utils.logException(t, "Download playable file is failed");
                            }
                        }
                    });

                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // content.playableHtml is replaced by the wrapped copy as well as
                            // saved, so the object afterwards holds the html and body tags too.
                            String playableHtml = "<html><body>" + html + "</body></html>";
                            content.playableHtml = playableHtml;
                            boolean saved = FileStorage.saveHtml(playableHtml, dir, "index.html");
                            results.add(saved);
                        }
                    });

                    executorService.shutdown();
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    success = results.size() == 1;
                }
            }
        } catch (Throwable t) {
            SdkCore.getInstance().utils.logException(t, "Download playable files are failed");
        }
        return success;
    }

    /**
     * Stores a playable ad whose assets are listed separately, using one task per asset URL plus
     * one that saves index.html. An empty playableHtml or an empty asset list returns false and
     * writes nothing.
     */
    private static boolean downloadPlayableAssets(AdModel.AdContent content) {
        boolean success = false;
        try {
            final String html = content.playableHtml;
            if (!TextUtils.isEmpty(html)) {
                final File dir = new File(FileStorage.getPlayableDir(), content.getFolderName());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final List<String> assetUrls = content.assetUrls;
                if (CollectionUtils.isNotEmpty(assetUrls)) {
                    Set<Boolean> results = new CopyOnWriteArraySet<>();
                    results.add(true);

                    ExecutorService executorService = Executors.newFixedThreadPool(3);
                    for (final String url : assetUrls) {
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UrlFileDownloader downloader = new UrlFileDownloader(url, dir);
                                    // content.baseUrl decides which part of each asset URL becomes
                                    // its subfolder.
                                    boolean downloaded = downloader.downloadWithBaseUrl(content.baseUrl);
                                    results.add(downloaded);
                                } catch (Throwable t) {
                                    results.add(false);
                                    SdkCore.getInstance().utils.logException(t, "Download playable file is failed");
                                }
                            }
                        });
                    }

                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            String playableHtml = "<html><body>" + html + "</body></html>";
                            content.playableHtml = playableHtml;
                            boolean saved = FileStorage.saveHtml(playableHtml, dir, "index.html");
                            results.add(saved);
                        }
                    });

                    executorService.shutdown();
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                    success = results.size() == 1;
                }
            }
        } catch (Throwable t) {
            SdkCore.getInstance().utils.logException(t, "Download playable files are failed");
        }
        return success;
    }

    /**
     * Maps one remote URL to a file under directory and downloads it there. The fields record the
     * derived name, local path and outcome of the last call.
     */
    private static final class UrlFileDownloader {

        /**
         * downloadWithBaseUrl and downloadAndUnzip overwrite url with its decoded form.
         */
        String url;
        File directory;
        /**
         * Only download() sets localPath, as relativePath plus fileName, and getFileUrl relies on
         * it.
         */
        String localPath;
        String fileName;

        /**
         * Starts false, so a call that skips the download returns false.
         */
        boolean success;

        UrlFileDownloader(String url, File directory) {
            this.url = url;
            this.directory = directory;
        }

        boolean download() throws Throwable {
            // Only network URLs are handled; any other URL returns the initial false.
            if (URLUtil.isNetworkUrl(url)) {
                URL u = new URL(url);
                fileName = FileStorage.getFileNameFromUrl(url);
                String query = u.getQuery();
                // Holds the protocol and host only, so a port in the URL stays in relativePath.
                String baseUrl = u.getProtocol() + "://" + u.getHost();
                String relativePath = url.replace(fileName, "").replace(baseUrl, "");
                File fileDir = new File(directory, relativePath);

                if (!TextUtils.isEmpty(query)) {
                    fileName = fileName.replace("?" + query, "");
                }
                // Rejects paths that resolve outside directory, such as through .. segments,
                // before anything is written.
                if (!isInsideDirectory(fileDir, fileName)) {
                    return false;
                }
                // Resolves to DownloadManager.downloadFile, which logs failures and returns false
                // instead of throwing.
                success = downloadFile(url, fileDir, fileName);
                // Set even when the download failed; the callers read getFileUrl only after a true
                // result.
                localPath = relativePath + fileName;
            }
            return success;
        }

        boolean downloadWithBaseUrl(String baseUrl) throws Throwable {
            // URLDecoder turns percent escapes back into characters, and + into a space, before
            // the URL is parsed and split.
            url = URLDecoder.decode(url, "UTF-8");
            URL u = new URL(url);
            String fileName = FileStorage.getFileNameFromUrl(url);
            String query = u.getQuery();
            String localBaseUrl = u.getProtocol() + "://" + u.getHost();
            if (TextUtils.isEmpty(baseUrl) || !url.contains(baseUrl)) {
                baseUrl = localBaseUrl;
            }
            String relativePath = url.replace(fileName, "").replace(baseUrl, "");
            File fileDir = new File(directory, relativePath);

            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }
            if (!isInsideDirectory(fileDir, fileName)) {
                return false;
            }
            // Unlike download(), this method does not set localPath.
            success = downloadFile(url, fileDir, fileName);
            return success;
        }

        /**
         * The zip is stored directly in directory and extracted there. The return value is false
         * when either the download or the extraction fails.
         */
        boolean downloadAndUnzip() throws Throwable {
            url = URLDecoder.decode(url, "UTF-8");
            URL u = new URL(url);
            String fileName = FileStorage.getFileNameFromUrl(url);
            String query = u.getQuery();
            if (!TextUtils.isEmpty(query)) {
                fileName = fileName.replace("?" + query, "");
            }
            // Only the file name is checked, because the zip is stored at the folder root.
            if (!isInsideDirectory(directory, fileName)) {
                return false;
            }
            success = downloadFile(url, directory, fileName);
            if (success) {
                try {
                    File file = new File(directory, fileName);
                    // Extracts into the same folder, so the playable files sit beside the
                    // index.html saved by the other task.
                    ZipUtils.unzip(file.getAbsolutePath(), directory.getAbsolutePath());
                } catch (Throwable t) {
                    t.printStackTrace();
                    success = false;
                }
            }
            return success;
        }

        String getFileUrl() {
            return "file://" + directory + localPath;
        }

        private boolean isInsideDirectory(File parent, String name) throws IOException {
            // Canonical paths resolve .. and symlinks first. Appending the separator makes a
            // sibling sharing the prefix fail: with base /x/ad, the target /x/ad2/f does not start
            // with /x/ad/, and neither does base itself.
            String base = directory.getCanonicalPath();
            String target = new File(parent, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }

    }
}
