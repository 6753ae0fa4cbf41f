/*
 * Runs CommandActions down its root channel, with the root flag stored through ShieldPreferences
 * and ShellExecutor.execute replaced by the RootShell shadow. The shadow and the tests share two
 * static fields: processes is what any command starting with "ps" prints, and lastCommand holds
 * the most recent command sent. Assertions therefore see the final command a call issued.
 */
package com.gardelor.streamer.addon.knox.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The root channel of CommandActions, with the su shell answered by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommandActionsRootTest.RootShell.class,
        instrumentedPackages = "com.gardelor.streamer.addon.knox.Utils.ShellExecutor")
public class CommandActionsRootTest {
    /**
     * Returned only for "ps" commands; each test sets it before the call that lists processes.
     */
    static String processes = "";
    static String lastCommand;

    @Implements(ShellExecutor.class)
    public static class RootShell {
        @Implementation
        public static String execute(String command, boolean asRoot) {
            lastCommand = command;
            return command.startsWith("ps") ? processes : "";
        }
    }

    @Test
    public void killAppReportsWhetherTheProcessIsGone() {
        Application ctx = RuntimeEnvironment.getApplication();
        new ShieldPreferences(ctx).putBoolean(true, "root");
        CommandActions actions = new CommandActions(ctx);
        // The target is absent from the listing, so killApp counts it gone and returns true; once
        // the listing names it, the same call returns false.
        processes = "u0_a1 123 com.example.other\n";
        assertTrue(actions.killApp("com.example.target"));
        processes = "u0_a1 124 com.example.target\n";
        assertFalse(actions.killApp("com.example.target"));
    }

    @Test
    public void componentStateGoesToPmAsPackageSlashClass() {
        Application ctx = RuntimeEnvironment.getApplication();
        new ShieldPreferences(ctx).putBoolean(true, "root");
        new CommandActions(ctx).setComponentState(new ComponentName("com.example.target", "com.example.target.Main"), false);
        assertEquals("pm disable 'com.example.target/com.example.target.Main'", lastCommand);
    }
}
