package com.zalletia.utils;

// placeholder: issue 6
public class Driver {
    public static int encrypt(String src, String dst) {
        return -1;
    }

    public static int decrypt(String src, String dst) {
        return -1;
    }
}
