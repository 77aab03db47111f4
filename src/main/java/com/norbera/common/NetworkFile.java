/*
 * Streams an HTTP(S) response into a ".part" file beside the destination and renames it into place
 * only after the whole body is written. If the download fails or is cancelled, the part file is
 * deleted, and any existing destination file is left untouched. Credentials set by either setter
 * stay in the fields for later calls. bPost changes only through setAuthentication. cancel may be
 * called from another thread and is checked once per buffer read.
 */
package com.norbera.common;

import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Downloads one URL into a file, with optional credentials (HTTP basic authentication, or form
 * fields username/password in a POST) and progress reports. readFileFromNetwork returns 0 when
 * the file is saved, the HTTP status of a non-2xx reply, or one of the negative codes below.
 */
public class NetworkFile {
    private static final String TAG = "NetworkFile";

    public static final int NF_OK = 0;
    public static final int NF_ERROR = -1;
    public static final int NF_BAD_URL = -2;
    public static final int NF_NO_SPACE = -3;
    public static final int NF_CANCELLED = -4;

    /**
     * The connect and read timeouts are in milliseconds; a stalled read surfaces as an IOException
     * and maps to NF_ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public interface NetworkFileHandler {
        public void NetworkFileProgressUpdate(String url, int progress);
    }

    private String mUser = "";
    private String mPass = "";
    private boolean bPost = false;
    /**
     * Volatile so that a cancel() from another thread is seen by the download loop.
     */
    private volatile boolean bCancelled = false;

    public NetworkFile() {
    }

    /**
     * Credentials for the next download; bPost sends them as POST form fields instead of basic
     * authentication.
     */
    public void setAuthentication(String user, String pass, boolean post) {
        mUser = (user == null) ? "" : user;
        mPass = (pass == null) ? "" : pass;
        bPost = post;
    }

    /** Stops a download in progress; it then returns NF_CANCELLED. */
    public void cancel() {
        bCancelled = true;
    }

    /**
     * Uses basic authentication or a POST according to the bPost left by setAuthentication, and
     * reports no progress.
     */
    public int readFileFromNetwork(String url, String dest, String user, String pass, boolean bEncrypt) {
        mUser = (user == null) ? "" : user;
        mPass = (pass == null) ? "" : pass;
        return readFileFromNetwork(url, dest, bEncrypt, null);
    }

    /**
     * Downloads url to dest (through dest + ".part"); bEncrypt stores it AES-encrypted with the
     * app's key. Progress (percent) goes to handler, on this thread.
     */
    public int readFileFromNetwork(String url, String dest, boolean bEncrypt, NetworkFileHandler handler) {
        // Reset at the start, so a cancel aimed at an earlier download does not stop this one.
        bCancelled = false;
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "Bad URL: " + url);
            return NF_BAD_URL;
        } catch (IOException | ClassCastException e) {
            LogUtil.e(TAG, "Unable to open " + url + ": " + e.getLocalizedMessage());
            return NF_BAD_URL;
        }

        File part = new File(dest + ".part");
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // An empty user name means the request carries no credentials.
            boolean bAuth = mUser.length() > 0;
            if (bAuth && bPost) {
                byte[] body = HttpConnection.FormBody(Arrays.asList("username", "password"),
                        Arrays.asList(mUser, mPass)).getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // With a fixed length, the body is sent without chunking.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            } else if (bAuth) {
                conn.setRequestProperty("Authorization", HttpConnection.BasicAuth(mUser, mPass));
            }

            // getResponseCode sends the request; a non-2xx status is returned as it is (for
            // example 404), which keeps it apart from the negative codes.
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                LogUtil.e(TAG, "GET " + url + ": HTTP " + status);
                return status;
            }

            // getContentLength is -1 when the server gives no length; the space check and percent
            // updates are then skipped.
            long length = conn.getContentLength();
            File dir = part.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
                if (length > 0 && dir.getUsableSpace() < length) {
                    LogUtil.e(TAG, "Not enough space for " + url + " (" + length + " bytes)");
                    return NF_NO_SPACE;
                }
            }

            InputStream is = conn.getInputStream();
            // Writing into the part file keeps an earlier dest file intact until the new copy is
            // complete.
            OutputStream os = new FileOutputStream(part);
            if (bEncrypt) {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, App.data().encryptionKey());
                os = new CipherOutputStream(os, cipher);
            }
            try {
                byte[] buf = new byte[16384];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = is.read(buf)) != -1) {
                    if (bCancelled) {
                        return NF_CANCELLED;
                    }
                    os.write(buf, 0, n);
                    total += n;
                    if (handler != null && length > 0) {
                        // Multiplying first in long avoids int overflow; for example, 8192 of
                        // 32768 bytes gives 25, and each percent value is reported once, so there
                        // are at most 101 calls.
                        int percent = (int) (total * 100 / length);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            handler.NetworkFileProgressUpdate(url, percent);
                        }
                    }
                }
            } finally {
                // The output stream is closed first so that CipherOutputStream writes its final
                // block before the rename.
                os.close();
                is.close();
            }

            File file = new File(dest);
            // Any old file is deleted before the rename; if either step fails, the part file is
            // removed in the finally block.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                LogUtil.e(TAG, "Unable to store " + dest);
                return NF_ERROR;
            }
            // With no known length, the only progress report is the final 100.
            if (handler != null && length <= 0) {
                handler.NetworkFileProgressUpdate(url, 100);
            }
            return NF_OK;
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            String msg = String.valueOf(e.getMessage());
            LogUtil.e(TAG, "Download of " + url + " failed: " + msg);
            return (msg.contains("ENOSPC") || msg.contains("No space")) ? NF_NO_SPACE : NF_ERROR;
        } catch (Exception e) {
            LogUtil.e(TAG, "Download of " + url + " failed: " + e);
            return NF_ERROR;
        } finally {
            // After a successful rename, the part file no longer exists; on every other path, it
            // is deleted here.
            conn.disconnect();
            if (part.exists()) {
                part.delete();
            }
        }
    }
}
