/*
 * Lists toolbox commands without running the binary. Each file in the binary's folder whose
 * canonical file is the binary, such as a link named after a command, contributes its file name.
 * The set is built once under the instance lock and cached in the field shared with UtilityBox.
 */
package com.jrummyapps.android.roottools.box;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.LocalFile;

import java.util.Set;
import java.util.TreeSet;

public class ToolBox extends UtilityBox {

  public static final Parcelable.Creator<ToolBox> CREATOR = new Parcelable.Creator<ToolBox>() {
    public ToolBox createFromParcel(Parcel source) { return new ToolBox(source); }
    public ToolBox[] newArray(int size) { return new ToolBox[size]; }
  };

  private static final ToolBox instance = new ToolBox();

  private ToolBox() {
    super("toolbox");
  }

  protected ToolBox(Parcel p) {
    super(p);
  }

  public static ToolBox getInstance() {
    return instance;
  }

  @Override
  public synchronized Set<String> getCommands() {
    if (commands == null) {
      commands = new TreeSet<String>();
      for (LocalFile l : getLinkedFiles()) {
        commands.add(l.fileName);
      }
    }
    return commands;
  }

}
