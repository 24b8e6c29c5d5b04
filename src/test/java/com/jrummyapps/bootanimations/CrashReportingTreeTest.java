/*
 * Checks which Logger calls reach the crash reporter by reading the lines Robolectric captured
 * under the Crashlytics tag: warnings and errors do, debug logs do not.
 */
package com.jrummyapps.bootanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.jrummyapps.android.util.Logger;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The tree MainApp plants sends warnings and errors logged through Logger to the crash reporter. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTreeTest {

  @Before
  public void forgetStartupLogs() {
    // Cleared before each test, so reports logged during startup do not affect the counts.
    ShadowLog.clear();
  }

  private static List<ShadowLog.LogItem> reports() {
    return ShadowLog.getLogsForTag(Crashlytics.TAG);
  }

  @Test
  public void warningReachesTheCrashReporterWithItsTagAndMessage() {
    Logger.warn("cannot read the backups folder");

    assertTrue(reports().size() > 0);
    ShadowLog.LogItem report = reports().get(0);
    // The tag is the calling class's simple name.
    assertTrue(report.msg, report.msg.contains("tag=CrashReportingTreeTest"));
    assertTrue(report.msg, report.msg.contains("message=cannot read the backups folder"));
    // A warning logged without a throwable is reported with an Exception that carries the message.
    assertTrue(report.msg, report.msg.contains("java.lang.Exception: cannot read the backups folder"));
  }

  @Test
  public void errorReportsTheThrowableGiven() {
    Logger.error("list failed", new IllegalStateException("no list"));

    // For errors, the throwable passed to Logger is the one reported.
    assertTrue(reports().get(0).throwable instanceof IllegalStateException);
  }

  @Test
  public void debugLogIsNotReported() {
    Logger.log("loaded 12 animations");

    // Debug logs add no line under the reporter's tag.
    assertEquals(0, reports().size());
  }
}
