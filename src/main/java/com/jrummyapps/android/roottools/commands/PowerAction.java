/*
 * Defines power actions that each build a Runnable which runs root shell commands and reports a
 * boolean to a callback. Most actions first set a system property with setprop, sleep 2.5 s only
 * if that succeeded, and then run a fallback command whose outcome is what gets reported. start()
 * hands the Runnable to a background executor.
 */
package com.jrummyapps.android.roottools.commands;

import android.text.TextUtils;

import com.jrummyapps.android.roottools.RootAccess;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.util.BackgroundExecutor;

public enum PowerAction {

  SHUTDOWN_SYSTEM {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          // rebootWithArgs("-p") runs whether or not setprop succeeded, and an interrupted sleep
          // is ignored, so the fallback still follows.
          if (FileOps.setProperty("sys.powerctl", "shutdown")) {
            try {
              Thread.sleep(2500L);
            } catch (InterruptedException ignored) {
            }
          }
          callback.onResult(rebootWithArgs("-p"));
        }
      };
    }
  },
  REBOOT_RECOVERY {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          if (FileOps.setProperty("ctl.start", "pre-recovery")) {
            try {
              Thread.sleep(2500L);
            } catch (InterruptedException ignored) {
            }
          }
          callback.onResult(rebootWithArgs("recovery"));
        }
      };
    }
  },
  REBOOT_SYSTEM {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          if (FileOps.setProperty("sys.powerctl", "reboot")) {
            try {
              Thread.sleep(2500L);
            } catch (InterruptedException ignored) {
            }
          }
          callback.onResult(rebootWithArgs(null));
        }
      };
    }
  },
  RESTART_ZYGOTE {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          if (FileOps.setProperty("ctl.restart", "zygote")) {
            try {
              Thread.sleep(2500L);
            } catch (InterruptedException ignored) {
            }
          }
          // Short-circuit: zygote is killed only if killing system_server reports failure; killAll
          // tries killall first, then pidof plus kill -9.
          boolean result = FileOps.killAll("system_server") || FileOps.killAll("zygote");
          callback.onResult(result);
        }
      };
    }
  },
  REBOOT_BOOTLOADER {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          callback.onResult(rebootWithArgs("bootloader"));
        }
      };
    }
  },
  RESTART_SYSTEMUI {
    @Override
    public Runnable createRunnable(final ResultCallback callback) {
      return new Runnable() {
        @Override
        public void run() {
          // Both commands go into a single root run, and the reported result is that run's overall
          // success.
          boolean isSuccess = Shell.ROOT.run(
              "service call activity 42 s16 com.android.systemui",
              "am startservice -n com.android.systemui/.SystemUIService"
          ).isSuccess();
          callback.onResult(isSuccess);
        }
      };
    }
  };

  public interface ResultCallback {

    /**
     * Called when the power action has been executed.
     *
     * @param result true if successfully executed
     */
    void onResult(boolean result);
  }

  static boolean rebootWithArgs(String extra) {
    // Tries each reboot binary found, in the order findAllCommands returns them, and stops at the
    // first whose root run succeeds; it returns false if none succeed or none are found. For
    // example, extra "recovery" with /system/bin/reboot runs "/system/bin/reboot recovery", while
    // a null or empty extra runs the bare command.
    for (String reboot : RootAccess.findAllCommands("reboot")) {
      if (!TextUtils.isEmpty(extra)) {
        reboot += " " + extra;
      }
      if (Shell.ROOT.run(new String[] {reboot}).isSuccess()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create a {@link Runnable} that when run, will execute the specific power action if possible.
   *
   * @param callback The callback that is notified whether or not the action was executed successfully.
   * @return the {@link Runnable} to execute.
   */
  public abstract Runnable createRunnable(ResultCallback callback);

  /**
   * Start the power action in the background. To receive notification of the result, see
   * {@link #createRunnable(ResultCallback)}.
   */
  public void start() {
    // The no-op callback discards the result, so callers that need it must run createRunnable
    // themselves.
    BackgroundExecutor.runInBackground(createRunnable(new ResultCallback() {
      @Override
      public void onResult(boolean result) {
      }
    }));
  }
}
