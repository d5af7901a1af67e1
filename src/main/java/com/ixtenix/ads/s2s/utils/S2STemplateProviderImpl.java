/*
 * Supplies server-to-server ad template text to a callback, taking it from a per-instance cache of
 * files, from disk, or from a gzipped download. getTemplateContent normalises the name and
 * resolves a File under a lock. provideTemplateFile keeps a file already on disk unless it is
 * absent or forced. Otherwise downloadTemplate tries each base URL in order through download,
 * which gunzips the response into that File. The file's text is then read and passed to the
 * callback, where null means no template.
 */
package com.ixtenix.ads.s2s.utils;

import android.content.Context;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.Util;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;
import com.ixtenix.ads.utils.preferences.AdsPreferenceUtil;
import com.ixtenix.ads.utils.s2s.S2STemplateUrlsRetrieverWorkaround;
import com.ixtenix.ads.utils.s2s.S2SUtil;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.springframework.util.FileCopyUtils;

public class S2STemplateProviderImpl {

    private final O7AdsLogger mLogger;

    private BaseConfig config;
    private O7AdType adType;
    private BaseAdapter adapter;
    /**
     * Maps template names without ".gz" to the files last provided; a cached entry is still
     * rechecked on disk, so a deleted file is downloaded again.
     */
    private Map<String, File> templates;
    /**
     * Serialises whole lookups, including downloads and file writes, across all templates of this
     * instance.
     */
    private Lock templateLock = new ReentrantLock();

    public S2STemplateProviderImpl(BaseAdapter adapter, BaseConfig config, O7AdType adType) {
        mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
        templates = new HashMap<String, File>();
        this.config = config;
        this.adType = adType;
        this.adapter = adapter;
    }

    public void getTemplateContent(String template, Context context, S2STemplateProviderCallback callback, boolean s2SForceTemplates) {

        // Cache keys and file names use the bare name: "foo.html.gz" becomes "foo.html", and
        // download appends ".gz" again.
        if(template.endsWith(".gz")) {
            template = template.substring(0, template.length() - 3);
        }

        templateLock.lock();
        try {

            File templateFile = templates.get(template);
            if (templateFile == null) {
                try {
                    // Only reached on a cache miss; an IOException here reports null content, and
                    // the finally block still releases the lock.
                    templateFile = S2SUtil.setTemplateFile(context, template);
                } catch (IOException e) {
                    callback.provideTemplateContent(null);
                    return;
                }
            }

            // A null result is not cached, so an earlier map entry for this name stays in place.
            File provided = provideTemplateFile(template, templateFile, s2SForceTemplates, context);
            if (provided != null) {
                templates.put(template, provided);
            }

            // If provided is null, opening the stream fails inside getContentFromFile and the
            // callback receives null.
            String content = getContentFromFile(provided);
            callback.provideTemplateContent(content);
        } catch (Exception e) {
        } finally {
            templateLock.unlock();
        }
    }

    protected File provideTemplateFile(String template, File templateFile, boolean s2SForceTemplates, Context context) {
        File file = checkDiskForTemplate(templateFile);

        mLogger.debug("isDebugMode = " + s2SForceTemplates);

        // Forcing re-downloads even when a file exists; if every download then fails, null is
        // returned rather than the existing file.
        if (file == null || s2SForceTemplates) {
            return downloadTemplate(template, templateFile, s2SForceTemplates, context);
        }
        return file;

    }

    private File downloadTemplate(String template, File templateFile, boolean isDebugMode, Context context) {
        File file = null;
        mLogger.debug("downloading template");

        List<String> urls = getS2STemplateURLs(isDebugMode, context);

        if (urls == null) {
            return null;
        }

        for (String url : urls) {
            // Checked before each URL, so once the adapter has timed out no further request is
            // made and null is returned.
            if(adapter.isTimeoutCalled()) return null;
            file = download(url, template, templateFile);
            if (file != null) break;
        }

        return file;
    }

    private String getContentFromFile(File file) {

        String content = null;

        try {

            FileInputStream inputStream = new FileInputStream(file);
            content = Util.textStreamAsString(inputStream);

        } catch (Exception e) {
            // A file that cannot be read is deleted, so the next lookup finds nothing on disk and
            // downloads it again.
            if (file != null) {
                file.delete();
            }
        }

        return content;


    }

    private File checkDiskForTemplate(File templateF) {
        // Check if file exists on disk
        if (templateF != null && templateF.exists() && templateF.isFile()) {
            mLogger.debug("found on disk");
            return templateF;
        }

        return null;
    }

    private File download(String baseUrl, String template, File templateFile) {
        InputStream inputStream = null;
        GZIPInputStream gzipInputStream = null;
        ByteArrayOutputStream resultStream = null;
        MyHttpResponse response = null;

        try {

            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            // The base is joined with no separator, so each base must end with "/"; a base ending
            // in "android/" and template "foo.html" request "android/foo.html.gz".
            urlBuilder.append(template + ".gz");

            mLogger.debug("downloading template = " + urlBuilder);

            response = RESTClient.getResponse(
                    urlBuilder.toString(),
                    null,
                    RESTClient.RequestType.GET,
                    FunNetworks.getUserAgent(),
                    new StringBuilder(),
                    (int) config.ad.connectionEstablishedTimeoutMilliseconds,
                    null);

            int statusCode = response.getResponseCode();

            mLogger.debug("statusLine = " + statusCode);

            // Any status other than 200, redirects included, counts as a failed attempt and the
            // caller moves to the next URL.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = response.getResponse();

            if (inputStream == null) {
                return null;
            }

            gzipInputStream = new GZIPInputStream(inputStream);

            resultStream = new ByteArrayOutputStream();

            byte[] buf = new byte[16 * 1024];
            int len = 0;

            // The whole body is decompressed into memory in 16 KiB chunks before anything is
            // written, so a truncated gzip stream throws and this call writes nothing.
            while ((len = gzipInputStream.read(buf, 0, buf.length)) != -1) {
                resultStream.write(buf, 0, len);
            }

            String content = resultStream.toString("UTF-8");

            mLogger.debug("content = " + content);

            // Overwrites any existing template file with the decoded text.
            FileCopyUtils.copy(content, new FileWriter(templateFile));

            mLogger.debug("Copied " + templateFile);

        } catch (Exception e) {
            mLogger.debug("" + e);
            return null;
        } finally {
            try {
                if (resultStream != null) {
                    resultStream.close();
                }
                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
            } catch (Exception weIgnoreThis) {
            } finally {
                if (response != null) {
                    response.closeConnection();
                }
            }
        }

        return templateFile;
    }

    private List<String> getS2STemplateURLs(boolean isDebugMode, Context context) {

        List<String> urls = null;
        if (config != null) {
            urls = S2STemplateUrlsRetrieverWorkaround.getTemplateNames(config, adType);

            if (isDebugMode) {
                if (urls == null) {
                    urls = new ArrayList<String>();
                }
                // Debug mode pushes extra bases to the front; with the CDN preference set the
                // order becomes the CDN base, then this fixed base, then the configured ones.
                urls.add(0, "http://s2s-templates.example/templates/gz/android/");

                if (AdsPreferenceUtil.isAdsPreferenceChecked(context, "useCDNS2STemplates")) {
                    mLogger.debug("CDN template priority, useCDNS2STemplatesCheck = true");
                    urls.add(0, "http://cdn.example/s2s/templates/");
                }
            }
        }

        // Never returns null; a null config or no configured names give an empty list, so
        // downloadTemplate returns null without sending any request.
        if (urls == null) {
            urls = new ArrayList<String>();
        }

        return urls;
    }
}
