/*
 * Sends one text to one of two web translation services and reports the outcome through a
 * callback. translate picks the language pair from string resources, then starts a new thread for
 * each call. That thread runs google or bing, which both use fetch for the HTTP GET. Success or
 * failure is posted back to the main looper, so the callback gets exactly one of onTranslated or
 * onError. Nothing is cached or shared between calls, and a call cannot be cancelled.
 */
package com.mibetia.dict.translate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engrus.free.R;

import org.json.JSONArray;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Translates a text with an online translation service. The request runs on a background thread;
 * the callback runs on the main thread.
 */
public class TranslationTask {

    public enum TranslationService {
        GoogleTranslate, BingTranslate
    }

    /**
     * Both methods run on the main thread.
     */
    public interface TranslationCallback {
        void onTranslated(String text, int langIndex);

        void onError(Exception e);
    }

    /**
     * @param langIndex the language of the text: 0 translates lang0 to lang1, 1 the other way.
     */
    public static void translate(final TranslationService service, final int langIndex, final String text,
            final TranslationCallback callback) {
        Context context = StaticContextApplication.getAppContext();
        // Any langIndex other than 0 is treated as 1. For example, langIndex 1 reads lang1 as the
        // source and lang0 as the target.
        final String from = context.getString(langIndex == 0 ? R.string.lang0 : R.string.lang1);
        final String to = context.getString(langIndex == 0 ? R.string.lang1 : R.string.lang0);
        // Bound to the main looper, not the caller's thread, so translate can be called from any
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String translation = service == TranslationService.GoogleTranslate
                            ? google(from, to, text) : bing(from, to, text);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // langIndex is passed back unchanged, so the caller can match the
                            // answer to its request.
                            callback.onTranslated(translation, langIndex);
                        }
                    });
                } catch (final Exception e) {
                    // Every exception lands here: network, HTTP status, JSON parsing, and the
                    // String cast in bing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** The answer is a JSON array whose [0][i][0] pieces make up the translation. */
    private static String google(String from, String to, String text) throws Exception {
        // Only the text is URL-encoded, as UTF-8. Element 0 of the answer is the array of
        // translated pieces.
        JSONArray pieces = new JSONArray(fetch("http://translate.googleapis.com/translate_a/single?client=gtx&sl="
                + from + "&tl=" + to + "&dt=t&q=" + URLEncoder.encode(text, "UTF-8"))).getJSONArray(0);
        StringBuilder sb = new StringBuilder();
        // Each piece's element 0 is a chunk of translated text. For example, pieces [["Good
        // ",...],["day",...]] join to "Good day".
        for (int i = 0; i < pieces.length(); i++) {
            sb.append(pieces.getJSONArray(i).getString(0));
        }
        return sb.toString();
    }

    /** The answer is a JSON string literal. */
    private static String bing(String from, String to, String text) throws Exception {
        // nextValue parses one JSON value. Any answer that is not a string fails the cast and
        // reaches onError.
        return (String) new JSONTokener(fetch("http://api.microsofttranslator.com/V2/Ajax.svc/Translate?from="
                + from + "&to=" + to + "&text=" + URLEncoder.encode(text, "UTF-8"))).nextValue();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so 15 seconds each for connecting and for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // getResponseCode sends the request. Any status other than 200 becomes an IOException
            // that names the status and URL.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Copies the body in chunks of up to 4096 bytes until read returns -1 at end of
            // stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The body is decoded as UTF-8 whatever the response headers say.
            return out.toString("UTF-8");
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect();
        }
    }
}
