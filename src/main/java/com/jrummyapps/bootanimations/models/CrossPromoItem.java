package com.jrummyapps.bootanimations.models;

/**
 * One promoted app: its icon, title, description and market link.
 */
public class CrossPromoItem {

  public final int iconId;
  public final String title;
  public final String description;
  public final String marketUrl;

  public CrossPromoItem(int iconId, String title, String description, String marketUrl) {
    this.iconId = iconId;
    this.title = title;
    this.description = description;
    this.marketUrl = marketUrl;
  }
}
