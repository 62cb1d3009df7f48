package com.valvibex.youtubeplayer;

public final class R {
    private R() {
    }
}
