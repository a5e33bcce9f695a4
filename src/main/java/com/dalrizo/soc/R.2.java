package com.dalrizo.soc;

public final class R {
    private R() {}
}
