/*
 * Base for a multi-call binary located by name, with a lazily filled command set, a cached test of
 * whether the binary runs, and the sibling files that resolve to it. Subclasses fill commands in
 * getCommands. Both caches travel through parcels, with -1 written for a command set not loaded
 * yet, so the reading constructor must consume fields in the order writeToParcel writes them.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.shell.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class UtilityBox extends LocalFile {

  private final Object executableLock = new Object();
  /**
   * Package-private so subclasses can fill it; null means not loaded yet.
   */
  Set<String> commands;
  private Boolean executable;

  protected UtilityBox(Parcel p) {
    super(p);
    int length = p.readInt();
    if (length != -1) {
      String[] array = new String[length];
      p.readStringArray(array);
      this.commands = new TreeSet<String>(Arrays.asList(array));
    }
    this.executable = (Boolean) p.readValue(Boolean.class.getClassLoader());
  }

  public UtilityBox(String name) {
    super(RootAccess.findBinary(name));
  }

  public boolean hasCommand(String command) {
    return getCommands().contains(command);
  }

  public String commandLine(String command) {
    return String.format("%s %s", absolutePath, command);
  }

  @Override
  public boolean canExecute() {
    // Checked again inside the lock so only one thread runs the binary; the result is true only if
    // the file exists and a no-argument run succeeds.
    if (executable == null) {
      synchronized (executableLock) {
        if (executable == null) {
          executable = exists() && Shell.SH.run(absolutePath).isSuccess();
        }
      }
    }
    return executable;
  }

  public abstract Set<String> getCommands();

  public List<LocalFile> getLinkedFiles() {
    final List<LocalFile> linkedFiles = new ArrayList<LocalFile>();
    LocalFile parentFolder = getParentLocalFile();
    if (parentFolder != null && parentFolder.canRead()) {
      LocalFile[] files = parentFolder.listLocalFiles();
      if (files != null) {
        for (LocalFile file : files) {
          // Skips the binary itself and keeps entries whose canonical file equals it, such as
          // links pointing at it.
          if (!file.equals(this) && file.getCanonicalLocalFile().equals(this)) {
            linkedFiles.add(file);
          }
        }
      }
    }
    return linkedFiles;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    if (this.commands == null) {
      dest.writeInt(-1);
    } else {
      int size = this.commands.size();
      dest.writeInt(size);
      dest.writeStringArray(this.commands.toArray(new String[size]));
    }
    dest.writeValue(this.executable);
  }

}
