/*
 * Stand-in for the ad service's banner sizes (the ad SDK is not served here): the two that the
 * app asks for, in dp; -1 is the full width.
 */
package com.google.android.gms.ads;

public final class AdSize {

  public static final AdSize SMART_BANNER = new AdSize(-1, 50);
  public static final AdSize LARGE_BANNER = new AdSize(320, 100);

  private final int width;
  private final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
