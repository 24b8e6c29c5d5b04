/*
 * Gathers a one-time picture of root access: the output of id run under su, whether su is
 * available, the installed root manager, the su binary check and an access level, stamped with
 * start and end times. performCheck collects these in order, and getInstance caches its first
 * result for the process through a holder class. The result, with its nested SuCheck, can be
 * passed through parcels.
 */
package com.jrummyapps.android.roottools.checks;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.os.SystemPropertiesHelper;
import com.jrummyapps.android.shell.Shell;

public class RootCheck implements Parcelable {

  public static final Parcelable.Creator<RootCheck> CREATOR = new Parcelable.Creator<RootCheck>() {
    public RootCheck createFromParcel(Parcel source) { return new RootCheck(source); }
    public RootCheck[] newArray(int size) { return new RootCheck[size]; }
  };

  /**
   * Taken from the persist.sys.root_access property, or derived by performCheck when that property
   * is unset.
   */
  public final int accessLevel;
  public final RootManager manager;
  public final SuCheck suCheck;

  public final boolean hasRootUid;
  public final boolean hasShell;
  public final String idOutput;
  public final long startTime;
  public final long endTime;

  public RootCheck(int accessLevel, RootManager manager, SuCheck suCheck, boolean hasRootUid,
                   boolean hasShell, String idOutput, long startTime, long endTime) {
    this.accessLevel = accessLevel;
    this.manager = manager;
    this.suCheck = suCheck;
    this.hasRootUid = hasRootUid;
    this.hasShell = hasShell;
    this.idOutput = idOutput;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  protected RootCheck(Parcel p) {
    this.accessLevel = p.readInt();
    int managerOrdinal = p.readInt();
    // Ordinal -1 stands for no manager; ordinals follow the enum's declaration order, so writer
    // and reader must share that order.
    this.manager = managerOrdinal == -1 ? null : RootManager.values()[managerOrdinal];
    this.suCheck = p.readParcelable(SuCheck.class.getClassLoader());
    this.hasRootUid = p.readByte() != 0;
    this.hasShell = p.readByte() != 0;
    this.idOutput = p.readString();
    this.startTime = p.readLong();
    this.endTime = p.readLong();
  }

  public static RootCheck getInstance() {
    return RootCheckHolder.instance;
  }

  public static RootCheck performCheck() {
    long startTime = System.currentTimeMillis();
    String idOutput = Shell.SU.run("id").getOutput();
    // Root is judged by id, run under su, reporting uid 0.
    boolean hasRootUid = idOutput.contains("uid=0");
    RootManager manager = findRootManager();
    SuCheck suCheck = SuCheck.getInstance();
    boolean hasShell = Shell.SU.isAvailable();
    int accessLevel = getRootAccessSetting();

    // 1000 means the property is not set
    if (accessLevel == 1000) {
      // Derived level when the property is unset: uid 0 in the id output gives 3, otherwise an
      // executable su binary gives 4, otherwise 0.
      if (hasRootUid) {
        accessLevel = 3;
      } else {
        if (suCheck.executable) {
          accessLevel = 4;
        } else {
          accessLevel = 0;
        }
      }
    }
    long endTime = System.currentTimeMillis();
    return new RootCheck(accessLevel, manager, suCheck, hasRootUid, hasShell, idOutput, startTime,
        endTime);
  }

  public static int getRootAccessSetting() {
    return SystemPropertiesHelper.getInt("persist.sys.root_access", 1000);
  }

  public static RootManager findRootManager() {
    PackageManager pm = AppContext.getContext().getPackageManager();
    boolean settingsFailed = false;
    // Values are tried in declaration order and the first match wins, so a device with several
    // managers installed reports the earliest one listed.
    for (RootManager rootManager : RootManager.values()) {
      String pkgName = rootManager.packageName;
      // Both entries that share the settings package are resolved on the first one, and
      // settingsFailed makes the second skip without a package lookup.
      if (pkgName.equals("com.android.settings")) {
        if (settingsFailed) continue;
        // Managers built into the settings app are told apart by the su version string
        SuCheck suCheck = SuCheck.getInstance();
        if (!TextUtils.isEmpty(suCheck.version) && suCheck.version.contains(" ")) {
          try {
            // The second space-separated word decides: "1.0 com.android.settings" yields
            // EMBEDED_SUPERUSER, and "1.0 abc-su" on API 21 or later yields PRIVACY_GUARD. A
            // version like "1.0 " splits into one element, so the index throws and the check falls
            // through.
            String version = suCheck.version.split(" ")[1];
            if (version.equals(pkgName)) {
              return RootManager.EMBEDED_SUPERUSER;
            } else if (version.endsWith("-su") && Build.VERSION.SDK_INT >= 21) {
              return RootManager.PRIVACY_GUARD;
            }
          } catch (Exception ignored) {
          }
        }
        settingsFailed = true;
        continue;
      }
      try {
        // A manager counts as present when its packageName is installed; a lookup that throws or
        // returns null moves on to the next value.
        PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
        if (packageInfo == null) continue;
      } catch (PackageManager.NameNotFoundException ignored) {
        continue;
      }
      return rootManager;
    }
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.accessLevel);
    dest.writeInt(this.manager == null ? -1 : this.manager.ordinal());
    dest.writeParcelable(this.suCheck, flags);
    dest.writeByte(hasRootUid ? (byte) 1 : (byte) 0);
    dest.writeByte(hasShell ? (byte) 1 : (byte) 0);
    dest.writeString(this.idOutput);
    dest.writeLong(this.startTime);
    dest.writeLong(this.endTime);
  }

  private static final class RootCheckHolder {
    /**
     * The JVM initializes this class once, on the first getInstance call, so the shell and package
     * checks run a single time and concurrent callers wait for that result.
     */
    private static final RootCheck instance = performCheck();
  }

  public enum RootManager {
    SUPERSU("SuperSU", "eu.chainfire.supersu", "eu.chainfire.supersu.pro"),
    KINGROOT("KingRoot", "com.kingroot.kinguser"),
    KINGO_SUPERUSER("Kingo SuperUser", "com.kingouser.com"),
    SUPERUSER("Superuser", "com.koushikdutta.superuser"),
    PRIVACY_GUARD("Privacy Guard", "com.android.settings"),
    EMBEDED_SUPERUSER("Superuser", "com.android.settings"),
    THIRDPARTY_SUPERUSER("Superuser", "com.thirdparty.superuser"),
    CHAINS_DD_SUPERUSER("Superuser", "com.noshufou.android.su", "com.noshufou.android.su.elite"),
    SUPERUSER_X("superuser X [L]", "com.bitcubate.android.su.installer");

    public final String displayName;
    public final String packageName;
    /**
     * Null for managers built with the two-argument constructor.
     */
    public final String altPackageName;


    RootManager(String displayName, String packageName) {
      this(displayName, packageName, null);
    }

    RootManager(String displayName, String packageName, String altPackageName) {
      this.displayName = displayName;
      this.packageName = packageName;
      this.altPackageName = altPackageName;
    }
  }

}
