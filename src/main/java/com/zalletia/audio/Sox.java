package com.zalletia.audio;

// placeholder: issue 6
public class Sox {
    public static int check(String wavPath) {
        return 1;
    }
}
