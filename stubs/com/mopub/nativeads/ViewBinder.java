/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

/** Which views of an ad layout show which part of an ad. */
public class ViewBinder {

  public static final class Builder {

    public Builder(int layoutId) {
    }

    public Builder iconImageId(int id) {
      return this;
    }

    public Builder titleId(int id) {
      return this;
    }

    public Builder callToActionId(int id) {
      return this;
    }

    public Builder textId(int id) {
      return this;
    }

    public Builder privacyInformationIconImageId(int id) {
      return this;
    }

    public ViewBinder build() {
      return new ViewBinder();
    }
  }
}
