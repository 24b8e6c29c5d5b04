/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

  public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
  }
}
