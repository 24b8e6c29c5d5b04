/*
 * Opens DetailsActivity for the animation it was built with, passing the animation as an intent
 * extra. It uses the clicked view's context, so it works in whichever screen hosts the card.
 */
package com.jrummyapps.bootanimations.listeners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jrummyapps.bootanimations.activities.DetailsActivity;
import com.jrummyapps.bootanimations.models.BootAnimation;

/**
 * Opens the details of the card's animation.
 */
public class BootAnimationClickListener implements View.OnClickListener {

  private final BootAnimation animation;

  public BootAnimationClickListener(BootAnimation animation) {
    this.animation = animation;
  }

  @Override
  public void onClick(View v) {
    // The context comes from the clicked view, so no activity reference is held between clicks.
    Context context = v.getContext();
    Intent intent = new Intent(context, DetailsActivity.class);
    intent.putExtra(DetailsActivity.EXTRA_ANIMATION, animation);
    context.startActivity(intent);
  }
}
