/*
 * Performs the blocking HTTP work for RequestThread over HttpURLConnection: a GET, a multipart
 * artwork upload, and a form POST for a new collection. All three open their connection through
 * open, which sets the timeouts, the method and the key-hash header. They read the reply through
 * readReply, which also disconnects. Failures to connect or to write reach the caller as
 * IOException.
 */
package com.samsung.android.penup.internal.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.samsung.android.penup.model.ArtworkResource;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The HTTP calls of RequestThread. Each sends the app's key hash in a header and returns the
 * body of the reply, an error reply included.
 */
class RequestUtil {
    private static final String HEADER_KEY_HASH = "X-Key-Hash";
    /**
     * Milliseconds: 10 seconds to connect and 30 seconds between reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Base64 of the SHA digest of the app's signing certificate, or "" when it has none.
     */
    static String getKeyHash(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0)
                return "";
            // "SHA" names SHA-1 in the Java security providers; every signature is fed into one
            // digest in order, giving one hash for all of them.
            MessageDigest md = MessageDigest.getInstance("SHA");
            for (Signature signature : info.signatures)
                md.update(signature.toByteArray());
            // NO_WRAP keeps the result on one line, as a header value needs.
            return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    static String getResource(String url, String keyHash) throws IOException {
        return readReply(open(url, "GET", keyHash));
    }

    static String uploadArtwork(String url, ArtworkResource artwork, Uri image, String keyHash) throws IOException {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("title", new StringBody(artwork.getTitle(), UTF_8));
        entity.addPart("description", new StringBody(artwork.getDescription(), UTF_8));
        entity.addPart("collectionId", new StringBody(artwork.getCollectionId(), UTF_8));
        entity.addPart("downloadable", new StringBody(String.valueOf(artwork.getDownloadable()), UTF_8));
        // The image is read as a file on disk from the Uri's path.
        entity.addPart("image", new FileBody(new File(image.getPath())));

        HttpURLConnection connection = open(url, "POST", keyHash);
        try {
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = connection.getOutputStream();
            try {
                entity.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The connection is disconnected here only when writing fails, because readReply,
            // which disconnects in its finally block, is then never reached.
            connection.disconnect();
            throw e;
        }
        return readReply(connection);
    }

    static String addCollection(String url, String name, String keyHash) throws IOException {
        HttpURLConnection connection = open(url, "POST", keyHash);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        // The name is URL-encoded, e.g. "My art" becomes name=My+art.
        out.write(("name=" + URLEncoder.encode(name, "UTF-8")).getBytes(UTF_8));
        out.close();
        return readReply(connection);
    }

    private static HttpURLConnection open(String url, String method, String keyHash) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method);
        // Only POST sends a body, so only POST may write to the output stream.
        connection.setDoOutput(method.equals("POST"));
        connection.setRequestProperty(HEADER_KEY_HASH, keyHash);
        return connection;
    }

    private static String readReply(HttpURLConnection connection) throws IOException {
        try {
            // A status of 400 or above reads the error stream, so error replies come back as text
            // instead of as an exception; that stream can be null, which yields an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until the end of the stream; the body is decoded as UTF-8 only
            // after all bytes are in.
            for (int n; in != null && (n = in.read(buffer)) != -1;)
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on failure, so every connection that reaches readReply is
            // closed.
            connection.disconnect();
        }
    }
}
