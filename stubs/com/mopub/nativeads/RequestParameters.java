/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

import java.util.EnumSet;

/** What an ad request asks for. */
public class RequestParameters {

  public enum NativeAdAsset {
    TITLE, TEXT, ICON_IMAGE, CALL_TO_ACTION_TEXT
  }

  public static final class Builder {

    public Builder desiredAssets(EnumSet<NativeAdAsset> desiredAssets) {
      return this;
    }

    public RequestParameters build() {
      return new RequestParameters();
    }
  }
}
