package org.ixrotia.mobile;

import org.ixrotia.service.LocalService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The README's start command: MainActivity under Robolectric against the local service, printing its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        JobsTest.service = new LocalService("secret");
        System.setProperty("ixrotia.service", JobsTest.service.address());
        JobsTest.service.device("Tablet", true, Map.of("notes.txt", "hello".getBytes(StandardCharsets.UTF_8)));
        MainActivity main = JobsTest.signIn();
        System.out.println("---- screen ----\n" + JobsTest.screen(main));
        JobsTest.service.stop();
    }
}
