package com.jrummyapps.android.shell;

import com.jrummyapps.android.roottools.RootAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs commands in a shell process: {@link SH} is the plain shell, {@link SU} and {@link ROOT} the
 * root shell (su), and {@link SHELL} the root shell when su works and the plain shell otherwise.
 */
public class Shell {

  /**
   * Runs the commands in a new shell process, one per line, and waits for it to end. The exit code
   * is the one of the last command. A shell that cannot be started gives exit code -1.
   */
  private static CommandResult run(String shell, String... commands) {
    final List<String> stdout = Collections.synchronizedList(new ArrayList<String>());
    final List<String> stderr = Collections.synchronizedList(new ArrayList<String>());
    Process process;
    try {
      process = new ProcessBuilder(shell).start();
    } catch (IOException e) {
      stderr.add(e.getMessage());
      return new CommandResult(stdout, stderr, -1);
    }
    Thread out = gobble(process.getInputStream(), stdout);
    Thread err = gobble(process.getErrorStream(), stderr);
    int exitCode;
    try {
      OutputStream stdin = process.getOutputStream();
      try {
        for (String command : commands) {
          stdin.write((command + "\n").getBytes("UTF-8"));
        }
        stdin.flush();
      } catch (IOException ignored) {
        // the shell ended before reading everything; its exit code tells the rest
      }
      try {
        stdin.close();
      } catch (IOException ignored) {
      }
      exitCode = process.waitFor();
      out.join();
      err.join();
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      exitCode = -1;
    }
    return new CommandResult(stdout, stderr, exitCode);
  }

  private static Thread gobble(final InputStream in, final Collection<String> lines) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String line;
          while ((line = reader.readLine()) != null) {
            lines.add(line);
          }
        } catch (IOException ignored) {
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /**
   * Opens an interactive shell that runs one command at a time.
   */
  private static Session open(String shell) throws ShellException {
    return new Session(shell);
  }

  /** The plain shell. */
  public static class SH {

    public static CommandResult run(String... commands) {
      return Shell.run("sh", commands);
    }

    public static Session open() throws ShellException {
      return Shell.open("sh");
    }
  }

  /** The root shell, su. */
  public static class SU {

    public static CommandResult run(String... commands) {
      return Shell.run("su", commands);
    }

    /**
     * @return true if su starts and runs commands.
     */
    public static boolean isAvailable() {
      CommandResult result = run("echo -EOC-");
      return result.isSuccess() && result.stdout.contains("-EOC-");
    }

    /**
     * @param internal true for the internal version code ({@code su -V}), false for the version
     *                 name ({@code su -v})
     * @return the first line su prints, or null if su gives none
     */
    public static String version(boolean internal) {
      CommandResult result = Shell.run("sh", internal ? "su -V" : "su -v");
      if (result.isSuccess() && !result.stdout.isEmpty() && result.stdout.get(0).trim().length() > 0) {
        return result.stdout.get(0).trim();
      }
      return null;
    }
  }

  /** The root shell the file operations use. */
  public static class ROOT {

    public static CommandResult run(String... commands) {
      return SU.run(commands);
    }

    public static Session open() throws ShellException {
      return Shell.open("su");
    }
  }

  /** The root shell if su works, else the plain shell. */
  public static class SHELL {

    public static CommandResult run(String... commands) {
      return RootAccess.isAvailable() ? SU.run(commands) : SH.run(commands);
    }
  }

  /**
   * A running shell. Each command's output ends at a marker line that also carries its exit code.
   * The shell ends when the process that opened it does.
   */
  public static class Session {

    private final Process process;
    private final OutputStream stdin;
    private final BufferedReader stdout;
    private final BlockingQueue<String> stderr = new LinkedBlockingQueue<String>();

    Session(String shell) throws ShellException {
      try {
        process = new ProcessBuilder(shell).start();
        stdin = process.getOutputStream();
        stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
      } catch (IOException e) {
        throw new ShellException("Error opening " + shell, e);
      }
      gobble(process.getErrorStream(), stderr);
    }

    /**
     * Runs one command. A shell that has ended gives exit code -1.
     */
    public synchronized CommandResult run(String command) {
      String marker = "-EOC-" + UUID.randomUUID();
      List<String> out = new ArrayList<String>();
      List<String> err = new ArrayList<String>();
      int exitCode = -1;
      try {
        stdin.write((command + "\necho \"" + marker + " $?\"\necho \"" + marker + "\" >&2\n").getBytes("UTF-8"));
        stdin.flush();
        String line;
        while ((line = stdout.readLine()) != null) {
          int index = line.indexOf(marker);
          if (index != -1) {
            // output without a final newline ends on the marker's line
            if (index > 0) out.add(line.substring(0, index));
            exitCode = Integer.parseInt(line.substring(index + marker.length()).trim());
            break;
          }
          out.add(line);
        }
        if (line != null) {
          while (!(line = stderr.take()).endsWith(marker)) {
            err.add(line);
          }
          if (line.length() > marker.length()) err.add(line.substring(0, line.length() - marker.length()));
        }
      } catch (IOException ignored) {
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return new CommandResult(out, err, exitCode);
    }
  }
}
