/*
 * Encrypts and decrypts whole files in memory, with a fresh random IV for each encryption. encrypt
 * stores the IV as the file's first 16 bytes, and decrypt takes it back from there, so files must
 * be decrypted by the matching decrypt.
 */
package com.zalletia.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts recordings into .enc files and back: AES/CBC/PKCS5Padding under the app's key, with
 * the 16-byte IV at the head of the file. Both return 0 on success and -1 on any failure, and
 * write dstPath only on success.
 */
public class Driver {
    /**
     * The string has 16 ASCII characters, which gives a 128-bit AES key.
     */
    private static final byte[] KEY = "zalletia.audio.k".getBytes();

    public static int encrypt(String srcPath, String dstPath) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            // The whole source is enciphered in one doFinal. PKCS5 padding rounds the output up to
            // the next multiple of 16, so 100 bytes become 112, and the 16-byte IV is written
            // before it.
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(readFile(srcPath));
            try (FileOutputStream out = new FileOutputStream(dstPath)) {
                out.write(iv);
                out.write(sealed);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int decrypt(String srcPath, String dstPath) {
        try {
            byte[] data = readFile(srcPath);
            // The IV is the first 16 bytes and the ciphertext is the rest. A file shorter than 16
            // bytes gives a negative length, which throws and ends in the catch with -1.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
            try (FileOutputStream out = new FileOutputStream(dstPath)) {
                out.write(plain);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a new Cipher on each call, because a Cipher carries state between calls. mode is
     * ENCRYPT_MODE or DECRYPT_MODE, and iv must be 16 bytes.
     */
    public static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * readFully fills the array with exactly file.length() bytes or throws, so a short read never
     * yields a partly filled array.
     */
    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}
