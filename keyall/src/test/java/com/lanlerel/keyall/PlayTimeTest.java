/*
 * Checks that play time and each event's last-receipt mark survive quitting, rejoining and a
 * server restart, and that repeated saves do not add a running session twice.
 */
package com.lanlerel.keyall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlerel.keyall.managers.PlayerDataManager;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayTimeTest extends ServerTest {
    
    @Test
    void playTimeAndLastReceiptSurviveQuitJoinAndRestart() throws Exception {
        write("playerdata.yml", STEVE + ":\n  playtime: 3600\n");
        start("join Steve");
        tick(21);
        assertEquals(1, printed("[dispatch] give Steve diamond 1"));
        // The sleep gives the session at least one second, which the quit adds to the stored 3600.
        Thread.sleep(1100);
        run("quit Steve", "join Steve");
        assertTrue(data().getPlayTime(UUID.fromString(STEVE)) >= 3601);
        
        server.stop();
        start();
        run("join Steve");
        tick(41);
        assertTrue(data().getPlayTime(UUID.fromString(STEVE)) >= 3601);
        // The grant at 3600 seconds stored that play time as Steve's last receipt, so after the
        // restart the next grant is an hour away and nothing is given.
        assertEquals(3600, data().getLastKeyAllTime(UUID.fromString(STEVE), "common"));
        assertEquals(0, printed("[dispatch] give Steve diamond 1"));
    }
    
    @Test
    void savingDuringASessionDoesNotCountItTwice() throws Exception {
        write("playerdata.yml", STEVE + ":\n  playtime: 100\n");
        long started = System.currentTimeMillis();
        start("join Steve");
        Thread.sleep(2100);
        data().saveAllPlayerData();
        data().saveAllPlayerData();
        run("quit Steve");
        long session = read("playerdata.yml").getLong(STEVE + ".playtime") - 100;
        assertTrue(session >= 2 && session <= (System.currentTimeMillis() - started) / 1000 + 1, "session " + session);
    }
    
    private PlayerDataManager data() {
        return plugin.getPlayerDataManager();
    }
}
