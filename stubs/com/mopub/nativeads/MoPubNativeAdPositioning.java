/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

/** Where ads go in a list; server positioning would ask the ads server, which is not here. */
public class MoPubNativeAdPositioning {

  public static MoPubServerPositioning serverPositioning() {
    return new MoPubServerPositioning();
  }

  public static class MoPubServerPositioning {
  }
}
