package com.obrezo.uno2.extendlib;

public final class R {
    private R() {
    }
}
