/*
 * Stand-in for the ad service's native ad (the ad SDK is not served here). It is abstract: with no
 * ad network, only a test supplies an ad.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class UnifiedNativeAd {

  public interface OnUnifiedNativeAdLoadedListener {
    void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
  }

  public abstract static class Image {
    public abstract Drawable getDrawable();
  }

  public abstract String getHeadline();

  public abstract String getBody();

  public abstract String getCallToAction();

  public abstract Image getIcon();

  public abstract String getPrice();

  public abstract String getStore();

  public abstract Double getStarRating();

  public abstract void destroy();
}
