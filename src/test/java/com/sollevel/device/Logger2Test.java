/*
 * Checks Logger2's JSON log files in the app's private LOG directory, log1.json and log2.json.
 * After the program starts, log1.json must hold the initialisation entry with a dated first line.
 * The test then writes 400 warning lines of 25,000 characters and expects the two files together
 * to keep an unbroken run of the newest lines within the size bound. flush is called before every
 * read, so the files reflect all logged lines.
 */
package com.sollevel.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norvalix.spotla.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** The engine's log files (Logger2), written from the program's start, and their rotation. */
@RunWith(RobolectricTestRunner.class)
public class Logger2Test {

    /**
     * Each non-blank line is one JSON object, possibly followed by a comma, which is stripped
     * before parsing. A missing file yields an empty list.
     */
    private static List<JSONObject> lines(File file) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        if (!file.exists()) {
            return result;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                result.add(new JSONObject(line.endsWith(",") ? line.substring(0, line.length() - 1) : line));
            }
        }
        return result;
    }

    /**
     * Matches on the end of the "c" field, which carries the level letter and tag as in
     * "-i-SMCSolleVel", and on the start of the "l" message.
     */
    private static boolean contains(List<JSONObject> lines, String tagSuffix, String messageStart) {
        for (JSONObject line : lines) {
            if (line.optString("c").endsWith(tagSuffix) && line.optString("l").startsWith(messageStart)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void programStartWritesJsonLogLinesAndRotatesAtTwoMegabytes() throws Exception {
        try (StandIns standIns = StandIns.start()) {
            Robolectric.buildActivity(MainActivity.class).setup();
            File dir = RuntimeEnvironment.getApplication().getDir("LOG", Context.MODE_PRIVATE);
            File log1 = new File(dir, "log1.json");
            File log2 = new File(dir, "log2.json");

            // the start itself is logged: SolleVel.init, at info level, tag SMCSolleVel
            Logger2.flush();
            List<JSONObject> started = lines(log1);
            assertTrue("start entry in log1.json", contains(started, "-i-SMCSolleVel", "initialized"));
            JSONObject first = started.get(0);
            // The date field must end in the form yyyy/MM/dd HH:mm:ss.SSS after a space.
            assertTrue("date", first.getString("d").matches(".* \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));

            // 25 kB lines. The size is checked every 100 lines (of every tag and thread), and a file
            // over 2,000,000 bytes hands over to the other one, which is truncated: two files at
            // most, the oldest lines dropped
            String filler = new String(new char[25000]).replace('\0', 'x');
            for (int i = 0; i < 400; i++) {
                Logger2.w("Rotation", "line", i, filler);
            }
            Logger2.flush();
            List<Integer> kept = new ArrayList<>();
            for (File file : new File[] {log2, log1}) {
                // Bound: 2,000,000 + 100 × 25,100 = 4,510,000 bytes. A file can pass the limit by
                // up to 100 lines before the next size check, and each line is allowed about
                // 25,100 bytes once wrapped in JSON.
                assertTrue(file.getName() + " size " + file.length(), file.length() < 2000000L + 100 * 25100L);
                for (JSONObject line : lines(file)) {
                    if (line.optString("c").endsWith("-w-Rotation")) {
                        // The arguments are logged joined by spaces, so the message reads "line i
                        // xxx…" and the second word is the line index.
                        kept.add(Integer.parseInt(line.getString("l").split(" ")[1]));
                    }
                }
            }
            java.util.Collections.sort(kept);
            assertEquals("newest line kept", 399, (int) kept.get(kept.size() - 1));
            assertTrue("oldest lines dropped: " + kept.get(0), kept.get(0) > 0);
            // The kept lines form one unbroken run up to 399: if the oldest kept is 150, exactly
            // 250 lines must be present.
            assertEquals("no gap in what is kept", 400 - kept.get(0), kept.size());
        }
    }
}
