package cn.talvevan.ptime;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import cn.talvevan.ptime.stubserver.StubServer;

/**
 * Robolectric plug-in: before each test's application is set up, the replies that the last test left on their way
 * arrive first, so Robolectric's reset of the main looper clears them and no earlier screen runs in the set-up.
 */
public class QuietStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            StubServer.awaitQuiet(150);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
