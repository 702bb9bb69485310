/*
 * Stand-in for the ad network's SDK, which the registries here do not serve: only what
 * MainActivity calls. There is no ad network here, so no impression is ever reported.
 */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
