/*
 * Stand-in for the ad network's SDK, which the registries here do not serve: only what
 * MainActivity calls. There is no ad network here, so a banner shows nothing and every load
 * fails.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(new AdRequestError("no ad network"));
    }

    public void destroy() {
        listener = null;
    }
}
