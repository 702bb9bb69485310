/*
 * Stand-in for the ad network's SDK, which the registries here do not serve: only what
 * MainActivity calls. There is no ad network here.
 */
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
