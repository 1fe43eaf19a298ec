/*
 * Checks that a due event grants its lines once per player, and that paused events and events
 * whose permission a player lacks grant nothing, with the server advanced tick by tick.
 */
package com.lanlerel.keyall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GrantTest extends ServerTest {
    
    @Test
    void dueEventRunsItsLinesOnceForThePlayer() throws Exception {
        write("config.yml", "keyalls:\n  a:\n    interval: 60s\n    commands:\n"
                + "    - give %player% diamond 1\n    - '[click]/spawn'\n    - '[message]&aClick for spawn'\n"
                + "    - '[message]Well done'\n"
                + "    - say %playername% %keyall_seconds_a%\n");
        // Steve's saved 60 seconds already meet the 60s interval, so the grant is expected within
        // the next 22 ticks.
        write("playerdata.yml", STEVE + ":\n  playtime: 60\n");
        start();
        run("join Steve");
        tick(22);
        assertEquals(1, printed("[dispatch] give Steve diamond 1"));
        assertEquals(1, printed("[to Steve] §aClick for spawn [click: /spawn]"));
        assertEquals(1, printed("[to Steve] Well done"));
        // The expected value is the time to the next grant, so the placeholder is resolved after
        // the receipt is recorded; 59 allows for a second of session time passing.
        assertTrue(server.output.contains("[dispatch] say Steve 60") || server.output.contains("[dispatch] say Steve 59"),
                server.output.toString());
        assertEquals(0, server.output.stream().filter(line -> line.startsWith("[dispatch] [")).count());
        
        // Forty quick ticks stay far short of another 60 seconds of play, so the give count must
        // still be one.
        tick(40);
        assertEquals(1, printed("[dispatch] give Steve diamond 1"));
    }
    
    @Test
    void pausedEventsAndMissingPermissionsAreSkipped() throws Exception {
        write("config.yml", "keyalls:\n"
                + "  a:\n    interval: 1s\n    commands: [give %player% dirt 1]\n    paused: true\n"
                + "  b:\n    interval: 1s\n    commands: [give %player% emerald 1]\n    permission: keyall.vip\n");
        start();
        run("join Steve", "join Alex keyall.vip");
        Thread.sleep(1100);
        tick(22);
        assertEquals(1, printed("[dispatch] give Alex emerald 1"));
        assertEquals(0, printed("[dispatch] give Steve emerald 1"));
        assertEquals(0, server.output.stream().filter(line -> line.contains("dirt")).count());
    }
}
