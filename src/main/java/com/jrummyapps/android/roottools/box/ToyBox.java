/*
 * Lists toybox commands by running the binary with no arguments through Shell.SH. The names are
 * cached in the commands set shared with UtilityBox, which is built once under the instance lock.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ToyBox extends UtilityBox {

  public static final Parcelable.Creator<ToyBox> CREATOR = new Parcelable.Creator<ToyBox>() {
    public ToyBox createFromParcel(Parcel source) { return new ToyBox(source); }
    public ToyBox[] newArray(int size) { return new ToyBox[size]; }
  };

  private static final ToyBox instance = new ToyBox();

  private ToyBox() {
    super("toybox");
  }

  protected ToyBox(Parcel p) {
    super(p);
  }

  public static ToyBox getInstance() {
    return instance;
  }

  @Override
  public synchronized Set<String> getCommands() {
    if (commands == null) {
      commands = new TreeSet<String>();
      CommandResult result = Shell.SH.run(absolutePath);
      if (result.isSuccess()) {
        for (String line : result.stdout) {
          // Names are separated by runs of whitespace, so a line "ls  mv cat" adds ls, mv and cat;
          // after a failed run the set stays empty but cached.
          Collections.addAll(commands, line.split("\\s+"));
        }
      }
    }
    return commands;
  }

}
