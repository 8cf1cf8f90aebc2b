package com.mellero.svip.queries;

public final class R {
    private R() {}
}
