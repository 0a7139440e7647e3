/*
 * Downloads a zip archive by HTTP GET into a local file, reporting progress and failures to a
 * DownLoadListener, then extracts it into that file's directory. Both download methods run
 * synchronously, copy the body in 1024-byte chunks and pass the finished file to UnZip. UnZip
 * first has entriesStayInside confirm that each entry resolves inside that directory, then calls
 * ZipUtils.UnZipFolder. Failures arrive as onError codes: 1 for an unusable length in the strict
 * variant or a failed or refused extraction, and -1 for a non-200 response or an exception; the
 * lenient variant may instead pass a status read from a JSON body.
 */
package com.collection.audio.client.offline.download;

import android.util.Log;

import com.collection.audio.client.offline.utils.FileUtils;
import com.fenterio.chcp.main.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class DownloadCorpus {
    private final static String TAG = DownloadCorpus.class.getSimpleName();

    /**
     * Strict variant: it requires a numeric Content-Length and passes it as the total to
     * onProgress, so the listener can work out a fraction; for example, after three full reads
     * against a length of 10240 it receives (3072, 10240).
     */
    public static void syncDownloadWhole2(String url, String localPath, DownLoadListener downLoadListener) {
        HttpURLConnection conn = null;
        InputStream reader = null;
        FileOutputStream writer = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Language", "zh-CN");// 设置语言
            conn.setRequestProperty("Charset", "UTF-8");// 设置字符集
            conn.setRequestProperty("User-Agent", "Android");// 设置安卓
            conn.setRequestProperty("Connection", "Keep-Alive");
            long filelength = 0;
            try {
                // A missing header makes parseLong throw on null, so a response without a length
                // is reported as onError(1) before any body is read.
                filelength = Long.parseLong(conn.getHeaderField("Content-Length"));
            } catch (Exception e) {
                e.printStackTrace();
                downLoadListener.onError(1);
                return;
            }
            reader = conn.getInputStream();
            File targFile = new File(localPath);
            conn.connect();
            int res = conn.getResponseCode();
            Log.e("------exist","------exist"+targFile.exists());
            if (res == HttpURLConnection.HTTP_OK) {
                long byteLoad = 0;
                // A declared length of zero counts as a failure, and nothing is written to disk.
                if (filelength == 0) {
                    downLoadListener.onError(1);
                } else {
                    int byteread = 0;
                    byte[] buffer = new byte[1024];
                    if(!targFile.exists()){
                        FileUtils.isexitsPath(localPath);
                    }
                    Log.e("------exist","------exist"+targFile.exists());
                    // Opening the stream creates or truncates the file, so a repeated download
                    // overwrites an earlier copy at the same path.
                    writer = new FileOutputStream(localPath);
                    while ((byteread = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, byteread);
                        if (downLoadListener != null) {
                            // byteLoad is the running total of bytes written so far, not the size
                            // of the last chunk.
                            byteLoad += byteread;
                            downLoadListener.onProgress(byteLoad, filelength);
                        }
                    }

                    if (targFile.exists()) {
                        // If the unzip fails or is refused, the archive is deleted and onError(1)
                        // reported; if it succeeds, the archive is kept.
                        if (!UnZip(targFile)) {
                            targFile.delete();
                            downLoadListener.onError(1);
                        }
                    }
                    conn.disconnect();
                }

            } else {
                downLoadListener.onError(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a timeout after the 10-second limits, deletes whatever
            // partial file exists and reports -1; if the listener is null, the file stays in
            // place.
            if (downLoadListener != null) {
                File targFile = new File(localPath);
                if (targFile.exists()) {
                    targFile.delete();
                }
                downLoadListener.onError(-1);
            }

        } finally {
            // Cleanup runs on every path, including the early return after a bad length; each
            // close failure is only logged, so the remaining closes still run.
            if (conn != null)
                conn.disconnect();
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
        }
    }

    /**
     * Lenient variant: it accepts a response without Content-Length and treats that body as a JSON
     * error, and it reports progress with a total of 0 because the length is never parsed.
     */
    public static void syncDownloadWhole(String url, String localPath, DownLoadListener downLoadListener) {
        HttpURLConnection conn = null;
        InputStream is = null;
        File targFile = null;
        FileOutputStream fileOutputStream = null;
        try {
            conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Language", "zh-CN");// 设置语言
            conn.setRequestProperty("Charset", "UTF-8");// 设置字符集
            conn.setRequestProperty("User-Agent", "Android");// 设置安卓
            conn.setRequestProperty("Connection", "Keep-Alive");
            String strfilelength = conn.getHeaderField("Content-Length");
            is = conn.getInputStream();
            targFile = new File(localPath);
            conn.connect();
            int res = conn.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                long byteLoad = 0;
                int byteread = 0;
                byte[] buffer = new byte[1024];
                if(!targFile.exists()){
                    FileUtils.isexitsPath(localPath);
                }
                Log.e("-------fffff", "-------ffffflenth" + strfilelength);
                if (strfilelength == null) {
                    // No length header: the server answered with a JSON status instead of a file
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = "";
                    String strResponse = "";
                    while ((line = reader.readLine()) != null) {
                        strResponse = strResponse + line;
                    }
                    Log.e("-------fffff", "-------fffffstrResponse" + strResponse);
                    // The body must be a JSON object with an integer status field; anything else
                    // throws and ends in the catch as onError(-1).
                    JSONObject statusObject = new JSONObject(strResponse);
                    downLoadListener.onError(statusObject.getInt("status"));
                } else {
                    // When the header is present, its value is used only for the null check; bytes
                    // are copied until the end of the stream.
                    fileOutputStream = new FileOutputStream(localPath);
                    while ((byteread = is.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteread);
                        if (downLoadListener != null) {
                            byteLoad += byteread;
                            downLoadListener.onProgress(byteLoad, 0L);
                        }
                    }
                }
                // This check follows both branches, so after a JSON status any file already at
                // localPath is also extracted, and onError(1) follows the status if that fails.
                if (targFile.exists()) {
                    if (!UnZip(targFile)) {
                        targFile.delete();
                        downLoadListener.onError(1);
                    }
                }
                conn.disconnect();

            } else {
                downLoadListener.onError(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (downLoadListener != null) {
                File targFile2 = new File(localPath);
                if (targFile2.exists()) {
                    targFile2.delete();
                }
                downLoadListener.onError(-1);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    /**
     * Extracts the archive into its own parent directory. It returns false without extracting when
     * any entry would land outside that directory or the check hits an IOException; otherwise it
     * returns the result of ZipUtils.UnZipFolder.
     */
    public static boolean UnZip(File file) {
        String zipFile = file.getAbsolutePath();
        String unzipFile = file.getParentFile().getAbsolutePath();
        try {
            if (!entriesStayInside(file, file.getParentFile())) {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
            return false;
        }
        return ZipUtils.UnZipFolder(zipFile, unzipFile);
    }

    /**
     * Resolves each entry name against dir and compares canonical paths, so ".." segments are
     * normalised before the prefix test.
     */
    private static boolean entriesStayInside(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath();
        // The trailing separator keeps sibling directories from passing: with root /data/x, an
        // entry resolving to /data/xy fails because it lacks the prefix /data/x/. Likewise a/b.mp3
        // resolving to /data/x/a/b.mp3 passes, and ../y resolving to /data/y fails.
        String base = root.endsWith(File.separator) ? root : root + File.separator;
        ZipFile zf = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                String path = new File(dir, entries.nextElement().getName()).getCanonicalPath();
                // An entry that resolves to the directory itself, such as ".", is allowed through
                // the equality test.
                if (!path.equals(root) && !path.startsWith(base)) {
                    return false;
                }
            }
        } finally {
            // Closing in finally keeps the early false return from leaving the archive open.
            zf.close();
        }
        return true;
    }

}
