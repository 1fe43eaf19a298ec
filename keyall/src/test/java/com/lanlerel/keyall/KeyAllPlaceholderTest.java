/*
 * Checks the keyall placeholders as PlaceholderAPI resolves them for an online player: time left
 * in four formats, the due case, an unknown event and an unknown parameter.
 */
package com.lanlerel.keyall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyAllPlaceholderTest extends ServerTest {
    
    @Test
    void placeholdersShowTheTimeLeft() throws Exception {
        write("config.yml", "keyalls:\n  common:\n    interval: 7265s\n    commands: [say hi]\n");
        start("join Steve");
        run("papi parse Steve %keyall_time_common%|%keyall_seconds_common%|%keyall_minutes_common%|%keyall_hours_common%");
        String shown = server.output.get(server.output.size() - 1);
        // 7265 seconds is 2h 1m 5s: 7265 / 60 gives 121 minutes and 7265 / 3600 gives 2 hours,
        // while the seconds may already be one lower.
        assertTrue(shown.matches("2h 1m\\|726[45]\\|121\\|2"), shown);
    }
    
    @Test
    void dueUnknownAndBadPlaceholders() throws Exception {
        write("playerdata.yml", STEVE + ":\n  playtime: 3600\n");
        start("join Steve");
        run("papi parse Steve %keyall_time_common%|%keyall_seconds_common%|%keyall_time_nope%|%keyall_bogus%");
        assertEquals(1, printed("Ready!|0|Ready!|%keyall_bogus%"));
    }
}
