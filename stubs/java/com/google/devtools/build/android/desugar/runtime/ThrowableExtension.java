package com.google.devtools.build.android.desugar.runtime;

// placeholder: issue 6
public class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
