/*
 * Reads one block of bytes from a file at a given offset and returns it trimmed to the bytes
 * actually read.
 */
package com.collection.audio.client.http.upload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
    public static byte[] getBlock(long offset, File file, int blockSize) {
        byte[] result = new byte[blockSize];
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "r");
            // 先将读取指针移动到读取位置
            accessFile.seek(offset);
            // A single read may return fewer than blockSize bytes near the end of the file, or for
            // other reasons, so the count is checked.
            int readSize = accessFile.read(result);
            // -1 means the offset is at or past the end of the file; seeking past the end is
            // allowed and only this read fails.
            if (readSize == -1) {
                return null;
            } else if (readSize == blockSize) {
                return result;
            } else {
                // Example: blockSize 1024 with 300 bytes left gives a new 300-byte array, so
                // callers can use length as the real size.
                byte[] tmpByte = new byte[readSize];
                System.arraycopy(result, 0, tmpByte, 0, readSize);
                return tmpByte;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException e) {
                }
            }
        }
        // Reached only after an IOException, so null means either end of file or a read error.
        return null;
    }
}
