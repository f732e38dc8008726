package com.selvero.xyxpos.corecoroutine;

public final class R {
    private R() {
        // static class
    }
}
