/*
 * Sends an analytics event through Logger and checks that exactly one line reaches the Answers log
 * tag, in the form "NAME {key=value}".
 */
package com.jrummyapps.android.logging;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.answers.Answers;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app registers AnalyticsLogSink at start, so events logged as RandomizeService logs them reach answers. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsLogSinkTest {

  @Before
  public void forgetStartupLogs() {
    // Cleared before each test, so events logged during app startup do not count toward the
    // expected single entry.
    ShadowLog.clear();
  }

  @Test
  public void randomizeErrorReachesAnswersWithItsErrorCode() {
    Logger.newEvent("BOOTANIMATION_RANDOMIZE_ERROR").putInt("error_code", 3).send();

    List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(Answers.TAG);
    assertEquals(1, events.size());
    // Traced from the call above: the event name, a space, then its attributes in braces, here
    // error_code=3.
    assertEquals("BOOTANIMATION_RANDOMIZE_ERROR {error_code=3}", events.get(0).msg);
  }
}
