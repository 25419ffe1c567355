/*
 * Stand-in for the ad service's banner view (the ad SDK is not served here). There is no ad
 * network, so every load answers "no fill" on the main thread, later, as a real load would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

  private AdSize adSize;
  private String adUnitId;
  private AdListener adListener;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  public void loadAd(AdRequest adRequest) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // A destroyed view has no listener left to tell.
        if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
      }
    });
  }

  public void destroy() {
    adListener = null;
    removeAllViews();
  }
}
