/*
 * Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which cannot be had here.
 * There is no ads server: nothing is ever fetched or placed.
 */
package com.mopub.nativeads;

/** Which views of an ad layout show which part of an ad. */
public class ViewBinder {

  public final int layoutId;
  public final int iconImageId;
  public final int titleId;
  public final int callToActionId;
  public final int textId;
  public final int privacyInformationIconImageId;

  ViewBinder(Builder builder) {
    layoutId = builder.layoutId;
    iconImageId = builder.iconImageId;
    titleId = builder.titleId;
    callToActionId = builder.callToActionId;
    textId = builder.textId;
    privacyInformationIconImageId = builder.privacyInformationIconImageId;
  }

  public static final class Builder {

    final int layoutId;
    int iconImageId;
    int titleId;
    int callToActionId;
    int textId;
    int privacyInformationIconImageId;

    public Builder(int layoutId) {
      this.layoutId = layoutId;
    }

    public Builder iconImageId(int id) {
      iconImageId = id;
      return this;
    }

    public Builder titleId(int id) {
      titleId = id;
      return this;
    }

    public Builder callToActionId(int id) {
      callToActionId = id;
      return this;
    }

    public Builder textId(int id) {
      textId = id;
      return this;
    }

    public Builder privacyInformationIconImageId(int id) {
      privacyInformationIconImageId = id;
      return this;
    }

    public ViewBinder build() {
      return new ViewBinder(this);
    }
  }
}
