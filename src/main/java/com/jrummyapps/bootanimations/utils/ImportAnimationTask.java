package com.jrummyapps.bootanimations.utils;

import android.util.Log;

import com.jrummyapps.android.files.FileUtils;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.UniqueFileNamer;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.models.BootAnimation;
import com.jrummyapps.bootanimations.tasks.BackgroundTask;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * Imports a boot animation zip into the backup folder.
 */
public class ImportAnimationTask {

  private final LocalFile file;

  public ImportAnimationTask(LocalFile file) {
    this.file = file;
  }

  /**
   * Lists the boot animations in the backup folder in the background and posts them as a
   * {@link LoadAnimationsTask.LoadedEvent}.
   */
  public static void loadAnimations() {
    new LoadAnimationsTask().execute();
  }

  /**
   * Copies the installed boot animation into the backup folder in the background and posts an
   * {@link ImportedEvent} with the backup, or with null when it failed.
   */
  public static void createBackup() {
    new BackgroundTask<BootAnimation>() {

      @Override
      public BootAnimation doInBackground() {
        return new ImportAnimationTask(BootAnimationUtils.getInstallFile()).importFile();
      }

      @Override
      public void onResult(BootAnimation animation) {
        EventBus.getDefault().post(new ImportedEvent(animation));
      }
    }.execute();
  }

  /**
   * Copies the file into the backup folder under a name not yet taken there and returns the copy
   * parsed, or null when there is no file, the copy fails or the copy is not a boot animation.
   */
  public BootAnimation importFile() {
    if (!file.exists()) {
      return null;
    }
    File target = new File(BootAnimationUtils.getBackupDirectory(), file.getName());
    LocalFile backup = new LocalFile(UniqueFileNamer.create(target).nextAvailableFile());
    if (!FileUtils.copy(file, backup)) {
      Log.w("BootAnimations", "Failed to copy " + file + " to " + backup);
      return null;
    }
    try {
      return BootAnimation.from(backup);
    } catch (BootAnimationException e) {
      Log.w("BootAnimations", "Not a boot animation: " + backup, e);
      return null;
    }
  }

  public static class ImportedEvent {

    public final BootAnimation animation;

    public ImportedEvent(BootAnimation animation) {
      this.animation = animation;
    }
  }

  public static class LoadAnimationsTask extends BackgroundTask<ArrayList<BootAnimation>> {

    /**
     * Each zip in the backup folder that parses as a boot animation; the others are skipped.
     */
    @Override
    public ArrayList<BootAnimation> doInBackground() {
      ArrayList<BootAnimation> animations = new ArrayList<>();
      LocalFile[] files = BootAnimationUtils.getBackupDirectory().listLocalFiles();
      if (files != null) {
        for (LocalFile file : files) {
          if (file.isFile() && file.getName().endsWith(".zip")) {
            try {
              BootAnimation animation = BootAnimation.from(file);
              animation.setLocal(true);
              animations.add(animation);
            } catch (BootAnimationException e) {
              Log.w("BootAnimations", "Not a boot animation: " + file, e);
            }
          }
        }
      }
      return animations;
    }

    @Override
    public void onResult(ArrayList<BootAnimation> animations) {
      EventBus.getDefault().post(new LoadedEvent(animations));
    }

    public static class LoadedEvent {

      public final ArrayList<BootAnimation> animations;

      public LoadedEvent(ArrayList<BootAnimation> animations) {
        this.animations = animations;
      }
    }
  }
}
