/*
 * Takes a frame from a video with MediaMetadataRetriever and saves it as a JPEG beside the video.
 * getVideoThumbPath gives that file name, so callers can find the thumbnail from the video path
 * alone.
 */
package com.collection.audio.client.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.FileOutputStream;

/**
 * 视频缩略图，保存在视频旁边的同名 jpg
 */
public class Thumbnail {

    public static String getVideoThumbPath(String videoPath) {
        int dot = videoPath.lastIndexOf('.');
        // The extension is cut only when the last dot comes after the last slash. For example,
        // /a/v.mp4 gives /a/v_thumb.jpg, while /a.b/v gives /a.b/v_thumb.jpg.
        return (dot > videoPath.lastIndexOf('/') ? videoPath.substring(0, dot) : videoPath) + "_thumb.jpg";
    }

    public static void getVideoThumb(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                try (FileOutputStream out = new FileOutputStream(getVideoThumbPath(videoPath))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
            }
        } catch (Exception e) {
            // Any failure is printed and no thumbnail is written. release runs in finally whatever
            // happens.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
