package com.jrummyapps.bootanimations.utils;

import com.jrummyapps.android.files.FileUtils;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.tasks.BackgroundTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Deletes an animation's zip (as root where the app cannot) and posts a DeletedEvent with the
 * animation once it is gone.
 */
public class DeleteAnimationTask extends BackgroundTask<Boolean> {

  private final BootAnimation animation;

  public DeleteAnimationTask(BootAnimation animation) {
    this.animation = animation;
  }

  @Override
  public Boolean doInBackground() {
    return FileUtils.deleteAny(animation.getZip());
  }

  @Override
  public void onResult(Boolean deleted) {
    if (deleted != null && deleted) {
      EventBus.getDefault().post(new DeletedEvent(animation));
    }
  }

  public static class DeletedEvent {

    public final BootAnimation animation;

    public DeletedEvent(BootAnimation animation) {
      this.animation = animation;
    }
  }
}
