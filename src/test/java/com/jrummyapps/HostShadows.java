package com.jrummyapps;

import android.app.Notification;
import android.app.NotificationManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Shadows every test and the start command run with (src/test/resources/robolectric.properties). */
public class HostShadows {

  /**
   * Robolectric's own stat answers a made-up mode (0666 for any file it can write) and owner 0; a
   * device answers the file's real ones, which the installer keeps.
   */
  @Implements(className = "libcore.io.Linux", minSdk = 26)
  public static class RealStat extends ShadowLinux {

    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
      try {
        Map<String, Object> a = Files.readAttributes(new File(path).toPath(), "unix:*");
        return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
            ((Integer) a.get("nlink")).longValue(), (Integer) a.get("uid"), (Integer) a.get("gid"),
            (Long) a.get("rdev"), (Long) a.get("size"), 0, ((FileTime) a.get("lastModifiedTime")).to(TimeUnit.SECONDS),
            0, 4096, 0);
      } catch (IOException e) {
        throw new ErrnoException("stat", OsConstants.ENOENT);
      }
    }
  }

  /** Keeps every notification posted, so the progress ones can be seen after they are gone. */
  @Implements(NotificationManager.class)
  public static class RecordingNotificationManager extends ShadowNotificationManager {

    public static final List<Notification> posted = new ArrayList<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
      posted.add(notification);
      super.notify(tag, id, notification);
    }
  }
}
