/*
 * List adapter over an owned list of boot animations, drawing each as a card. getView inflates a
 * card only when no recycled view is given, and applies theme colors at that point only. On every
 * call it rebinds the thumbnail, background color, dimensions text and both click listeners for
 * the current position. Recycled views therefore keep their theme styling but never show a
 * previous item's data.
 */
package com.jrummyapps.bootanimations.adapters;

import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jrummy.apps.boot.animationt.R;
import com.jrummyapps.android.view.ViewHolder;
import com.jrummyapps.android.theme.AppTheme;
import com.jrummyapps.bootanimations.listeners.BootAnimationClickListener;
import com.jrummyapps.bootanimations.listeners.BootAnimationPopupListener;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.utils.ZipImageLoader;

import java.util.ArrayList;

public class BootAnimationAdapter extends BaseAdapter {

  /**
   * Owned by the adapter and refilled in place, so the list returned by getAnimations stays the
   * same object.
   */
  private final ArrayList<BootAnimation> animations = new ArrayList<>();

  public BootAnimation getAnimation(int position) {
    return animations.get(position);
  }

  /**
   * Returns the live backing list, not a copy, so changes to it change what the adapter shows.
   */
  public ArrayList<BootAnimation> getAnimations() {
    return animations;
  }

  /**
   * Copies the entries into the owned list; the adapter view redraws only after
   * notifyDataSetChanged is called.
   */
  public void setAnimations(ArrayList<BootAnimation> animations) {
    this.animations.clear();
    this.animations.addAll(animations);
  }

  @Override
  public int getCount() {
    return animations.size();
  }

  @Override
  public Object getItem(int position) {
    return getAnimation(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids are not stable when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      // Theme colors are applied only to newly inflated views, because a recycled view keeps the
      // colors it already has.
      AppTheme appTheme = AppTheme.get(parent.getContext());
      convertView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.bootani__item_boot_animation, parent, false);
      holder = new ViewHolder(convertView);
      // SRC_IN replaces the button image's colors with the accent color while keeping its shape.
      holder.<ImageButton>findView(R.id.imagebutton).setColorFilter(appTheme.getAccentColor(), PorterDuff.Mode.SRC_IN);
      CardView cardView = (CardView) holder.findViewById(R.id.cardview);
      cardView.setCardBackgroundColor(appTheme.getCardColor());
    } else {
      // A recycled view brings back the holder it carries as its tag.
      holder = (ViewHolder) convertView.getTag();
    }

    BootAnimation animation = getAnimation(position);

    CardView cardView = (CardView) holder.findViewById(R.id.cardview);
    RelativeLayout relativeLayout = (RelativeLayout) holder.findViewById(R.id.foreground_relative_layout);
    FrameLayout thumbnailHolder = (FrameLayout) holder.findViewById(R.id.thumbnail_holder);
    ImageView thumbnail = (ImageView) holder.findViewById(R.id.thumbnail);
    TextView textView = (TextView) holder.findViewById(R.id.text);
    ImageButton imageButton = (ImageButton) holder.findViewById(R.id.imagebutton);

    // The thumbnail is reloaded on every bind so that a recycled view does not keep showing the
    // previous item's image.
    ZipImageLoader.INSTANCE.load(animation.getThumbnailUrl())
                           .into(thumbnail);
    thumbnailHolder.setBackgroundColor(animation.getBackgroundColor());
    textView.setText(animation.getDimensions());
    // New listeners on every bind tie each click to this position's animation, not the one the
    // recycled view held before.
    relativeLayout.setOnClickListener(new BootAnimationClickListener(animation));
    imageButton.setOnClickListener(new BootAnimationPopupListener(animation));

    return convertView;
  }
}
