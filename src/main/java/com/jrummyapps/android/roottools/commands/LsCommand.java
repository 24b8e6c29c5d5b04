package com.jrummyapps.android.roottools.commands;

import android.os.Build;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.roottools.box.BusyBox;
import com.jrummyapps.android.roottools.box.ToolBox;
import com.jrummyapps.android.roottools.box.ToyBox;
import com.jrummyapps.android.roottools.box.UtilityBox;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.ShellException;
import com.jrummyapps.android.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds an "ls -l" command line for the configured utility box, runs it in a shell, and turns
 * each output line into an LsEntry.
 */
public class LsCommand {

  /**
   * This is volatile so that the double-checked locking in getInstance hands other threads a fully
   * built instance.
   */
  private static volatile LsCommand instance;

  private final LsParser parser;
  private final UtilityBox box;
  private final boolean directory;
  private final boolean almostAll;
  private final boolean inode;
  private final boolean numericIds;

  LsCommand(Builder builder) {
    parser = builder.parser;
    box = builder.box;
    directory = builder.directory;
    almostAll = builder.almostAll;
    inode = builder.inode;
    numericIds = builder.numericIds;
  }

  /**
   * List the path itself and return its entry if exactly one entry was found.
   *
   * @param path The path to list.
   * @return the listed entry, null if not exactly one entry was listed or the listing failed
   */
  public static LsEntry getEntry(String path) {
    // A new command is built here rather than reusing the shared instance. A shell failure returns
    // null, and so do zero entries or several entries.
    LsCommand command = builder().setUseRoot(true).build();
    try {
      List<LsEntry> entries = command.listPath(path);
      if (entries.size() == 1) {
        return entries.get(0);
      }
    } catch (ShellException ignored) {
    }
    return null;
  }

  /**
   * Lazily creates one shared command that lists the contents of directories, with the other
   * builder settings at their defaults. The second null check
   * inside the lock stops two threads that both saw null from each building one.
   */
  public static LsCommand getInstance() {
    if (instance == null) {
      synchronized (LsCommand.class) {
        if (instance == null) {
          instance = builder().setDirectory(false).build();
        }
      }
    }
    return instance;
  }

  /**
   * List the entries of the directory. If a {@link ShellException} is thrown then an empty list is returned.
   *
   * @param useRoot Whether or not to list the directory with root.
   * @param path    The absolute path of the directory
   * @return a non-recursively listing of all files contained in the directory. Returns empty
   * instead of throwing a {@link ShellException}.
   */
  public static List<LsEntry> listEntriesOrEmpty(boolean useRoot, String path) {
    LsCommand instance = getInstance();
    List<LsEntry> entries;
    try {
      entries = instance.listEntries(useRoot, path);
    } catch (ShellException ignored) {
      entries = Collections.emptyList();
    }
    return entries;
  }

  /**
   * Check whether or not the path should be listed with root
   *
   * @param file The path to check
   * @return true if root is available and the file is not readable or is one of a few system paths
   */
  public static boolean shouldListWithRoot(LocalFile file) {
    // Root is used only when it is available. Even then it is used only for unreadable files and
    // for this fixed set of system directories, compared by absolute path.
    return RootAccess.isAvailable() && (!file.canRead() || ArrayUtils.contains(new String[] {
        "/", "/proc", "/system/bin", "/system/xbin"
    }, file.absolutePath));
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<LsEntry> parseLines(Shell.Session session, String path) {
    List<LsEntry> entries = new ArrayList<>();
    for (String line : session.run(buildCommand(path)).stdout) {
      // Skips the "total N" summary line that ls prints before the entries of a directory.
      if (!line.startsWith("total")) {
        LsEntry entry;
        try {
          entry = parser.parseLine(path, line);
        } catch (LsParser.LsParseException e) {
          e.printStackTrace();
          // A line that cannot be parsed is logged and dropped, so one odd line does not lose the
          // rest of the listing.
          continue;
        }
        // "." and ".." can appear when the lowercase 'a' flag is used. They are never returned.
        if (!".".equals(entry.name) && !"..".equals(entry.name)) {
          entries.add(entry);
        }
      }
    }
    return entries;
  }

  public String buildCommand(String path) {
    // Collapses doubled slashes in one pass: "/sdcard//Download" becomes "/sdcard/Download", but
    // "///" becomes "//".
    path = path.replaceAll("//", "/");
    StringBuilder command = new StringBuilder();
    if (box != null) {
      command.append(box.absolutePath).append(' ');
    }
    command.append("ls -l");
    if (almostAll) {
      // ToolBox gets lowercase 'a'. Every other box, and no box, gets 'A'.
      if (box instanceof ToolBox) {
        command.append('a');
      } else {
        command.append('A');
      }
    }
    if (directory) {
      command.append('d');
    }
    if (inode) {
      command.append('i');
    }
    if (numericIds) {
      command.append('n');
    }
    // The shell still expands backslash, quote, dollar and backtick inside double quotes, so those
    // are escaped. A path /a/"b" is sent as "/a/\"b\"".
    command.append(" \"").append(escapeDoubleQuoted(path)).append("\"");
    return command.toString();
  }

  private static String escapeDoubleQuoted(String value) {
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '\\' || c == '"' || c == '$' || c == '`') {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }

  public List<LsEntry> listEntries(boolean useRoot, String path) throws ShellException {
    // Each call opens a new session: a root shell when useRoot is true, plain sh otherwise.
    return parseLines(useRoot ? Shell.ROOT.open() : Shell.SH.open(), path);
  }

  public List<LsEntry> listPath(String path) throws ShellException {
    // Whether root is used is decided per path by shouldListWithRoot.
    return listEntries(shouldListWithRoot(new LocalFile(path)), path);
  }

  public static final class Builder {

    LsParser parser;
    UtilityBox box = RootAccess.getBox();
    boolean useRoot = false;
    boolean directory = true;
    boolean almostAll = true;
    boolean inode = true;
    boolean numericIds = true;

    Builder() {
    }

    public Builder setUseRoot(boolean useRoot) {
      this.useRoot = useRoot;
      return this;
    }

    public Builder setDirectory(boolean directory) {
      this.directory = directory;
      return this;
    }

    /**
     * When no parser is set, the parser follows the box type. With no known box, Android N and
     * later get the regex parser and older versions get the ToolBox parser. The useRoot flag
     * becomes the parser's rawPaths argument.
     */
    public LsCommand build() {
      if (parser == null) {
        if (box instanceof BusyBox) {
          parser = new BusyBoxLsParser(useRoot);
        } else if (box instanceof ToyBox) {
          parser = new RegexLsParser(useRoot);
        } else if (box instanceof ToolBox) {
          parser = new ToolBoxLsParser(useRoot);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          parser = new RegexLsParser(useRoot);
        } else {
          parser = new ToolBoxLsParser(useRoot);
        }
      }
      return new LsCommand(this);
    }
  }
}
