/*
 * Stand-in for the ad service's native ad loader (the ad SDK is not served here). There is no ad
 * network: a load answers "no fill" unless a test has served an ad for that ad unit id, which the
 * load then hands over once. Either answer comes later, on the main thread, as a real load's would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.HashMap;
import java.util.Map;

public class AdLoader {

  private static final Map<String, UnifiedNativeAd> servedAds = new HashMap<>();

  /**
   * For tests only (the app never calls it): the next load for adUnitId that answers gets ad; null
   * takes a served ad back.
   */
  public static synchronized void serve(String adUnitId, UnifiedNativeAd ad) {
    if (ad == null) servedAds.remove(adUnitId);
    else servedAds.put(adUnitId, ad);
  }

  private static synchronized UnifiedNativeAd takeServedAd(String adUnitId) {
    return servedAds.remove(adUnitId);
  }

  private final String adUnitId;
  private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
  private final AdListener adListener;

  private AdLoader(Builder builder) {
    adUnitId = builder.adUnitId;
    nativeAdListener = builder.nativeAdListener;
    adListener = builder.adListener;
  }

  public void loadAd(AdRequest adRequest) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        UnifiedNativeAd ad = nativeAdListener == null ? null : takeServedAd(adUnitId);
        if (ad != null) {
          nativeAdListener.onUnifiedNativeAdLoaded(ad);
        } else if (adListener != null) {
          adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
      }
    });
  }

  public static class Builder {

    private final String adUnitId;
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private AdListener adListener;

    public Builder(Context context, String adUnitId) {
      this.adUnitId = adUnitId;
    }

    public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
      nativeAdListener = listener;
      return this;
    }

    public Builder withAdListener(AdListener listener) {
      adListener = listener;
      return this;
    }

    public AdLoader build() {
      return new AdLoader(this);
    }
  }
}
