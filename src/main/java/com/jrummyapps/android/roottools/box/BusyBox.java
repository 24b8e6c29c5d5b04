/*
 * Lists the commands a busybox binary provides, running it through Shell.SH only until the
 * commands set shared with UtilityBox is filled. It first reads one name per output line of
 * --list. If that run fails, it scans the usage text printed by a no-argument run instead.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class BusyBox extends UtilityBox {

  public static final Parcelable.Creator<BusyBox> CREATOR = new Parcelable.Creator<BusyBox>() {
    public BusyBox createFromParcel(Parcel source) { return new BusyBox(source); }
    public BusyBox[] newArray(int size) { return new BusyBox[size]; }
  };

  private static final BusyBox instance = new BusyBox();

  private BusyBox() {
    super("busybox");
  }

  protected BusyBox(Parcel p) {
    super(p);
  }

  public static BusyBox getInstance() {
    return instance;
  }

  @Override
  public synchronized Set<String> getCommands() {
    if (commands == null) {
      CommandResult result = Shell.SH.run(absolutePath + " --list");
      if (result.isSuccess()) {
        commands = new TreeSet<String>(result.stdout);
        return commands;
      }
      // Assigned before the fallback, so even a failed fallback leaves an empty, cached set and
      // the binary is not run again.
      commands = new TreeSet<String>();
      // Fall back to parsing the function list from the usage text
      CommandResult usageResult = Shell.SH.run(absolutePath);
      if (!usageResult.isSuccess()) return commands;
      boolean found = false;
      for (String line : usageResult.stdout) {
        if (!found && line.toLowerCase(Locale.ENGLISH).contains("currently defined functions:")) {
          found = true;
          continue;
        }
        // Each line after the heading is split on commas and trimmed, e.g. " ls, mkdir" adds "ls"
        // and "mkdir".
        if (found) {
          for (String s : line.split(",")) {
            commands.add(s.trim());
          }
        }
      }
    }
    return commands;
  }

}
