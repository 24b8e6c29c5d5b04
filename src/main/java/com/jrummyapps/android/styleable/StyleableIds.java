/*
 * Styleable ids for AnimatedSvgView, with one index constant per attribute.
 */
package com.jrummyapps.android.styleable;

/**
 * Holds the styleable attribute ids of AnimatedSvgView
 */
public final class StyleableIds {

  public static final class AnimatedSvgViewStyleable {
    /**
     * Eleven attribute ids in a fixed order. Each constant below is a position in this array, so
     * the two must change together.
     */
    public static final int[] AnimatedSvgView = {
      2130772069, 2130772070,
      2130772071, 2130772072,
      2130772073, 2130772074,
      2130772075, 2130772076,
      2130772077, 2130772078,
      2130772079
    };
    /**
     * Indices run from 0 to 10, matching the eleven array entries. Reordering the array without
     * renumbering these would read the wrong attribute.
     */
    public static final int AnimatedSvgView_animatedSvgImageSizeX = 0;
    public static final int AnimatedSvgView_animatedSvgImageSizeY = 1;
    public static final int AnimatedSvgView_animatedSvgTraceTime = 2;
    public static final int AnimatedSvgView_animatedSvgTraceTimePerGlyph = 3;
    public static final int AnimatedSvgView_animatedSvgFillStart = 4;
    public static final int AnimatedSvgView_animatedSvgFillTime = 5;
    public static final int AnimatedSvgView_animatedSvgGlyphStrings = 6;
    public static final int AnimatedSvgView_animatedSvgTraceColors = 7;
    public static final int AnimatedSvgView_animatedSvgTraceResidueColors = 8;
    public static final int AnimatedSvgView_animatedSvgTraceMarkerLength = 9;
    public static final int AnimatedSvgView_animatedSvgFillColors = 10;
  }
}
