/*
 * Stand-in for the ad network's SDK, which the registries here do not serve: only what
 * MainActivity calls. There is no ad network here.
 */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
    void onAdClicked();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLoaded();

    void onImpression(ImpressionData data);

    void onLeftApplication();

    void onReturnedToApplication();
}
