/*
 * Drives the keyall command as console and as a player, checking the chat output and what was
 * written to config.yml after each change, then the refusals for bad input, unknown names and a
 * sender without permission.
 */
package com.lanlerel.keyall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.TabCompleter;
import org.junit.jupiter.api.Test;

class KeyAllCommandTest extends ServerTest {
    
    @Test
    void commandsChangeTheEventsAndConfigFile() throws Exception {
        start();
        // Each double-quoted argument becomes one command and the trailing unquoted word becomes
        // the permission, as the later info line shows.
        run("keyall create vip 90m \"give %player% gold 5\" \"say hi\" keyall.vip", "keyall info vip");
        assertEquals(1, printed("§aSuccessfully created KeyAll: §evip"));
        assertEquals(1, printed("  §f- say hi"));
        assertEquals("90m", read("config.yml").getString("keyalls.vip.interval", null));
        assertEquals(List.of("give %player% gold 5", "say hi"), read("config.yml").getStringList("keyalls.vip.commands"));
        
        run("keyall pause vip", "keyall list");
        assertTrue(read("config.yml").getBoolean("keyalls.vip.paused", false));
        assertEquals(1, printed("§evip §7- §f90m §c[PAUSED]"));
        run("keyall resume vip");
        assertFalse(read("config.yml").getBoolean("keyalls.vip.paused", true));
        
        // Edits config.yml directly, so only the reload that follows can make info show
        // keyall.gold.
        Files.writeString(file("config.yml").toPath(),
                Files.readString(file("config.yml").toPath()).replace("keyall.vip", "keyall.gold"));
        run("keyall reload", "keyall info vip", "tab keyall p", "tab keyall info v");
        assertEquals(1, printed("§7Permission: §fkeyall.gold"));
        // The stored 90m is read back as 90 × 60 = 5400 seconds.
        assertEquals(5400, plugin.getKeyAllManager().getKeyAllEvents().get("vip").getIntervalSeconds());
        // 'tab keyall p' completes to the subcommand pause, and 'tab keyall info v' completes to
        // the event name vip.
        assertEquals(1, printed("Completions: pause"));
        assertEquals(1, printed("Completions: vip"));
        
        run("keyall delete vip");
        assertNull(read("config.yml").getConfigurationSection("keyalls.vip"));
        assertFalse(plugin.getKeyAllManager().getKeyAllEvents().containsKey("vip"));
    }
    
    @Test
    void commandsRefuseBadInputUnknownNamesAndNonAdmins() throws Exception {
        start();
        // common comes from the default config, so the first create is a duplicate; the second has
        // no quoted command.
        run("keyall create common 5m \"say hi\"", "keyall create x 5m say hi");
        assertEquals(1, printed("§cKeyAll with name §ecommon §calready exists!"));
        assertEquals(1, printed("§cNo valid commands found! Use quotes around commands."));
        
        run("keyall delete nope", "keyall pause nope", "keyall resume nope", "keyall info nope");
        // Delete, pause, resume and info each answer the unknown name with the same message.
        assertEquals(4, printed("§cKeyAll §enope §cdoes not exist!"));
        
        run("join Steve", "as Steve keyall delete common");
        assertEquals(1, printed("[to Steve] §cYou don't have permission to use this command!"));
        assertTrue(plugin.getKeyAllManager().getKeyAllEvents().containsKey("common"));
        TabCompleter completer = (TabCompleter) plugin.getCommand("keyall").getExecutor();
        // The only online player is Steve, who lacks the permission, so completion gives him an
        // empty list.
        assertEquals(List.of(), completer.onTabComplete(Bukkit.getOnlinePlayers().iterator().next(), null, "keyall", new String[] {""}));
    }
}
