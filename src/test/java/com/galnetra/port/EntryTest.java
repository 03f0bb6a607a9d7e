/*
 * Checks Entry's once-per-process start work: an update check logged under AV-RORR, and a notice
 * toast shown after a delay only if the activity is still in front. Host.endProcess resets Entry's
 * static flags between tests.
 */
package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Before public void device() { Host.device(); }
    @After public void end() { Host.endProcess(); }

    @Test
    public void updateCheckRunsAndTheNoticeShowsOncePerProcess() {
        Host.launch();
        Host.run(1000);
        Host.launch();
        Host.run(1000);
        // Two launches in one process must yield a single toast and a single ready line.
        assertEquals(Collections.singletonList("MODSITE.EXAMPLE"), Host.toasts());
        List<String> log = ShadowLog.getLogsForTag("AV-RORR").stream().map(i -> i.msg).collect(Collectors.toList());
        assertTrue(log.get(0).startsWith("update check"));
        assertEquals(1, log.stream().filter("ready"::equals).count());
    }

    @Test
    public void anActivityPausedBeforeTheDelayGetsNoNotice() {
        // The activity is paused before the notice's delay runs out, so by 7 s nothing has been
        // shown.
        Host.launch().pause();
        Host.run(7000);
        assertTrue(Host.toasts().isEmpty());
    }
}
