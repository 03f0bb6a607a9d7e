package com.galnetra.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void device() { Host.device(); }
    @After public void end() { Host.endProcess(); }

    @Test
    public void launchReachesTheLoaderAndStartsTheGame() {
        MainActivity activity = Host.launch().get();
        assertTrue(Host.loader().contains("nativeSetActivity set"));
        assertTrue(Host.loader().contains("nativeSetSurface set"));
        assertTrue(Host.loader().get(0).startsWith("nativeSetCrash"));
        assertTrue(Host.awaitLoader("module loaded: " + activity.getApplicationInfo().nativeLibraryDir
                + "/librorrgame.so"));
        assertEquals(1, Host.loader().stream().filter(l -> l.startsWith("nativeStart")).count());
    }
}
