/*
 * Fetches a file over HTTP into a ".part" file next to the target, falling back to the second URL
 * when the first attempt throws, then renames it over the target. execute creates the parent
 * folder and runs download for one URL, then maybe the other, each time writing the same temp
 * file. Whatever is left of that file is deleted at the end.
 */
package com.mibetia.dict.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP to the target path, trying the fallback URL when the primary fails. It
 * writes beside the target and moves the file into place only when complete.
 */
public class UrlDownloadTask extends DownloadTask {

    private String primaryUrl;
    private String fallbackUrl;

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    protected void execute() throws IOException {
        File target = new File(targetPath);
        File temp = new File(targetPath + ".part");
        target.getParentFile().mkdirs();
        try {
            try {
                download(primaryUrl, temp);
            } catch (IOException ex) {
                // A cancelled task gets no fallback: the primary's exception is rethrown as it is.
                if (cancelled) {
                    throw ex;
                }
                Log.w(UrlDownloadTask.class.getName(), "Primary download failed, trying " + fallbackUrl, ex);
                download(fallbackUrl, temp);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Cannot move " + temp + " to " + target);
            }
        } finally {
            // After a successful rename the temp path no longer exists, and after any failure this
            // removes the partial file.
            temp.delete();
        }
    }

    private void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            // Any status other than 200 counts as a failure, so execute moves on to the fallback
            // URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out, connection.getContentLength());
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
