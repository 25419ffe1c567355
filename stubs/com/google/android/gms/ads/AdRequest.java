/*
 * Stand-in for the ad service's request (the ad SDK is not served here). A request carries
 * nothing: there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {

  /** The answer to every load that no ad fills. */
  public static final int ERROR_CODE_NO_FILL = 3;

  public static class Builder {

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
