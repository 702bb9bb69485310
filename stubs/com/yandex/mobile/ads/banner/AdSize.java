/*
 * Stand-in for the ad network's SDK, which the registries here do not serve: only what
 * MainActivity calls. There is no ad network here.
 */
package com.yandex.mobile.ads.banner;

public final class AdSize {
    public static final AdSize BANNER_320x50 = new AdSize();

    private AdSize() {
    }
}
