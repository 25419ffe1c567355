package com.dalvomex.map.compass;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Counts the launches in the "RATINGDATA" preferences and keeps the native ad that
 * MainFragmentActivity shows in its exit dialog. Ad states are the activity's strings: RUNNING,
 * SUCCESS, FAIL, SHOW and NULL.
 */
public class FAApplication extends Application {

  private FrameLayout adView;
  private UnifiedNativeAd exitAd;
  private String adStatus = "NULL";

  @Override
  public void onCreate() {
    super.onCreate();
    countLaunch();
    adView = new FrameLayout(this);
    reloadAd();
  }

  /**
   * The third launch sets SHOWFLAG, so CompassFragment asks for a rating once. From then on the
   * back key leads to the exit dialog and the banners start.
   */
  private void countLaunch() {
    SharedPreferences pref = getSharedPreferences("RATINGDATA", Context.MODE_PRIVATE);
    int appCount = pref.getInt("APPCOUNT", 0) + 1;
    SharedPreferences.Editor editor = pref.edit().putInt("APPCOUNT", appCount);
    if (appCount == 3) editor.putBoolean("SHOWFLAG", true);
    editor.commit();
  }

  /**
   * Loads a new exit ad into the ad view. Calls made while a load is RUNNING are dropped.
   */
  public void reloadAd() {
    if ("RUNNING".equals(adStatus)) return;
    adStatus = "RUNNING";
    if (exitAd != null) {
      exitAd.destroy();
      exitAd = null;
    }
    AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_EXIT_AD_UNIT_ID");
    builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
      @Override
      public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        exitAd = unifiedNativeAd;
        UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) LayoutInflater.from(FAApplication.this)
            .inflate(R.layout.native_button_content, null);
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.appinstall_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.appinstall_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.appinstall_call_to_action));
        ((TextView) nativeAdView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) nativeAdView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((Button) nativeAdView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        nativeAdView.setNativeAd(unifiedNativeAd);
        adView.removeAllViews();
        adView.addView(nativeAdView);
        adStatus = "SUCCESS";
      }
    });
    builder.withAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        adStatus = "FAIL";
      }
    }).build().loadAd(new AdRequest.Builder().build());
  }

  /**
   * True while no exit ad is ready to show.
   */
  public boolean needsAdLoad() {
    return !"SUCCESS".equals(adStatus);
  }

  public FrameLayout getAdView() {
    return adView;
  }

  public String getAdStatus() {
    return adStatus;
  }

  public void setAdStatus(String adStatus) {
    this.adStatus = adStatus;
  }
}
