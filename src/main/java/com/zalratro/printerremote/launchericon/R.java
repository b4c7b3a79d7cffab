package com.zalratro.printerremote.launchericon;

public final class R {
    private R() {
    }
}
