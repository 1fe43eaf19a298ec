/*
 * Covers the plugin's life cycle: enabling copies the bundled config.yml unchanged and loads its
 * single event, and stopping the server disables the plugin and writes online players to
 * playerdata.yml.
 */
package com.lanlerel.keyall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KeyAllPluginTest extends ServerTest {
    
    @Test
    void enableWritesTheDefaultConfigAndRegistersEverythingAndDisableSavesPlayers() throws Exception {
        start();
        assertEquals(new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes()),
                Files.readString(file("config.yml").toPath()));
        assertEquals(1, printed("[KeyAll] Loaded 1 KeyAll events!"));
        
        run("keyall list", "join Steve", "papi parse Steve %keyall_seconds_common%");
        assertEquals(1, printed("§ecommon §7- §f1h §a[ACTIVE]"));
        // This is the default common event's 1h interval, less at most one second of Steve's
        // session.
        assertTrue(server.output.contains("3600") || server.output.contains("3599"), server.output.toString());
        
        server.stop();
        assertEquals(1, printed("[KeyAll] KeyAll Plugin has been disabled!"));
        assertTrue(read("playerdata.yml").getKeys(false).contains(STEVE));
    }
}
