/*
 * Runs itself as a JUnit test so that Robolectric can host the service: main hands the
 * command-line words to the start test through a system property and exits with 1 if any test
 * failed. When the class runs in an ordinary test pass, the property is absent and start returns
 * at once.
 */
package com.melrolio.DrMylesMunroeMessages;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: runs AudioCacheService with Robolectric as its Android host. Each argument pair is
 * one command (see README.md); it prints the service's local broadcasts as they come and, at the
 * end, the item of each URL named, through the bound AudioCache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    private static final String ARGS = "audiocache.args";
    private static final List<String> COMMANDS = Arrays.asList("load", "save", "save-if-changed", "download", "play", "delete", "merge", "stop", "restart");
    // How long each command, and the end, may wait for the work it started.
    private static final long STEP_MILLIS = 3000;
    private static final long END_MILLIS = 60000;

    public static void main(String[] args) {
        // JUnitCore runs the class as a new test, so the arguments can't be passed as parameters;
        // a system property carries them instead.
        System.setProperty(ARGS, String.join(" ", args));
        Result result = JUnitCore.runClasses(AudioCacheStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        String args = System.getProperty(ARGS);
        if (args == null) {
            return;
        }

        List<String> words = Arrays.asList(args.trim().split("\\s+"));
        AudioCacheHost host = new AudioCacheHost(true);
        Set<String> urls = new LinkedHashSet<>();

        // The loop stops at an empty word, which split gives only when the argument string is
        // empty.
        for (int i = 0; (i < words.size()) && (words.get(i).length() > 0); ++i) {
            String name = words.get(i);
            // A word that follows a command is its value unless it is itself a command name; a
            // command that is last, or that is followed by another command, gets an empty value.
            // For example, save load x gives save with no value and then load with x.
            String value = ( (i + 1 < words.size()) && !COMMANDS.contains(words.get(i + 1)) ) ? words.get(++i) : "";
            System.out.println("> " + name + " " + value);
            // Only values that look like URLs are described at the end, in first-seen order and
            // without repeats.
            if (value.contains("://")) {
                urls.add(value);
            }
            host.command(name, value);
            host.settle(STEP_MILLIS);
        }

        host.settle(END_MILLIS);
        for (String url : urls) {
            System.out.println(host.describeItem(url));
        }
        System.out.println("foreground " + host.isForeground());
    }
}
