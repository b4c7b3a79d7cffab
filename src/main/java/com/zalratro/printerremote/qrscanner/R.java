package com.zalratro.printerremote.qrscanner;

public final class R {
    private R() {}
}
