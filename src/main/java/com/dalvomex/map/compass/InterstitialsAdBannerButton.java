package com.dalvomex.map.compass;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Opened by the "Ad" buttons when no native button ad is ready. It shows an ad over its whole
 * window and closes itself when the ad fails to load or is closed.
 */
public class InterstitialsAdBannerButton extends Activity {

  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adView = new AdView(this);
    adView.setAdSize(AdSize.SMART_BANNER);
    adView.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdFailedToLoad(int errorCode) {
        finish();
      }

      @Override
      public void onAdClosed() {
        finish();
      }
    });
    setContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    adView.loadAd(new AdRequest.Builder().build());
  }

  @Override
  protected void onDestroy() {
    adView.destroy();
    super.onDestroy();
  }
}
