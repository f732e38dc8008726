package com.selvero.xyxpos.coresecurity;

public final class R {
    private R() {
        // static class
    }
}
