/*
 * Android Base64 helpers: URL-safe text to a String, image data to a Bitmap, and a Bitmap written
 * out as PNG.
 */
package com.collection.audio.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Base64Util {

    /**
     * 解码令牌中以点分隔的 Base64 段
     */
    public static String getFromBase64(String str) {
        // URL_SAFE expects - and _ in place of + and /. The bytes become a String in the platform
        // default charset.
        return new String(Base64.decode(str, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * Base64 图片数据（可带 data:image/png;base64, 前缀）转为 Bitmap
     */
    public static Bitmap stringToBitmap(String str) {
        // Decodes everything after the first comma. With no comma, indexOf gives -1 and
        // substring(0) keeps the whole string.
        byte[] bytes = Base64.decode(str.substring(str.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void saveImage(String path, Bitmap bitmap) {
        File file = new File(path);
        // Creates any missing parent folders. A write failure is only printed, not thrown.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
