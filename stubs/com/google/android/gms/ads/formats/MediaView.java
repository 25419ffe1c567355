/*
 * Stand-in for the ad service's media view (the ad SDK is not served here): a plain view group
 * that the native ad layout holds.
 */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

  public MediaView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }
}
