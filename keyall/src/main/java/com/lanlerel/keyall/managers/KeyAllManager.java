/*
 * Holds the configured KeyAll events and hands out their rewards by play time. Events and their
 * paused flags are loaded from the keyalls config section into two concurrent maps keyed by name,
 * and each successful create, delete, pause or resume updates those maps and writes the config
 * straight back. A repeating global task checks each online player once a second, compares their
 * play time with when they last received each event, and when an interval is due records the new
 * time and then runs the event's command lines. Reload stops the task, reloads the maps and starts
 * it again.
 */
package com.lanlerel.keyall.managers;

import com.lanlerel.keyall.KeyAllPlugin;
import com.lanlerel.keyall.models.KeyAllEvent;
import com.lanlerel.keyall.util.FoliaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class KeyAllManager {
    
    private final KeyAllPlugin plugin;
    /**
     * Concurrent maps let the check task iterate while commands add or remove entries without a
     * ConcurrentModificationException.
     */
    private final Map<String, KeyAllEvent> keyAllEvents;
    /**
     * Paused flags are kept apart from the events; a name missing here counts as not paused.
     */
    private final Map<String, Boolean> pausedEvents;
    private FoliaUtil.WrappedTask checkTask;
    
    public KeyAllManager(KeyAllPlugin plugin) {
        this.plugin = plugin;
        this.keyAllEvents = new ConcurrentHashMap<>();
        this.pausedEvents = new ConcurrentHashMap<>();
        // Loading in the constructor means the events exist before onEnable starts the check task.
        loadKeyAlls();
    }
    
    public void loadKeyAlls() {
        // Both maps are cleared first so events removed from the file also disappear on reload.
        keyAllEvents.clear();
        pausedEvents.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("keyalls");
        // With no keyalls section the maps stay empty and no count is logged.
        if (section == null) return;
        
        for (String name : section.getKeys(false)) {
            ConfigurationSection keyAllSection = section.getConfigurationSection(name);
            // Entries under keyalls that are plain values rather than sections are skipped.
            if (keyAllSection == null) continue;
            
            // A missing interval defaults to 60m, which parseTime turns into 3600 seconds.
            long intervalSeconds = parseTime(keyAllSection.getString("interval", "60m"));
            List<String> commands = keyAllSection.getStringList("commands");
            String permission = keyAllSection.getString("permission", "none");
            
            KeyAllEvent event = new KeyAllEvent(name, intervalSeconds, commands, permission);
            keyAllEvents.put(name, event);
            pausedEvents.put(name, keyAllSection.getBoolean("paused", false));
        }
        
        plugin.getLogger().info("Loaded " + keyAllEvents.size() + " KeyAll events!");
    }
    
    public void startCheckTask() {
        // Cancelling any earlier task first keeps at most one timer running.
        if (checkTask != null) {
            checkTask.cancel();
        }
        
        // Runs on the global region (the main thread off Folia) every 20 ticks, first after a
        // 20-tick delay, so an interval is granted up to about a second late. Play time is
        // compared in seconds.
        checkTask = FoliaUtil.runGlobalTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                checkPlayerKeyAlls(player);
            }
        }, 20L, 20L); // Check every 1 second
    }
    
    public void stopCheckTask() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }
    
    private void checkPlayerKeyAlls(Player player) {
        for (Map.Entry<String, KeyAllEvent> entry : keyAllEvents.entrySet()) {
            String keyAllName = entry.getKey();
            KeyAllEvent event = entry.getValue();
            
            if (pausedEvents.getOrDefault(keyAllName, false)) continue;
            // A permission of none, in any case, lets every player qualify; otherwise a player
            // lacking the node is skipped and nothing is recorded for them.
            if (!event.getPermission().equalsIgnoreCase("none") && !player.hasPermission(event.getPermission())) continue;
            
            long playTime = plugin.getPlayerDataManager().getPlayTime(player.getUniqueId());
            long lastReceived = plugin.getPlayerDataManager().getLastKeyAllTime(player.getUniqueId(), keyAllName);
            
            // With interval 1800, play time 5400 and last received 3600 the difference is 1800, so
            // the KeyAll is due.
            if ((playTime - lastReceived) >= event.getIntervalSeconds()) {
                // The timestamp is recorded before the reward is queued, so the next once-a-second
                // check cannot grant the same KeyAll twice. It stores the current play time rather
                // than lastReceived plus the interval, so any overshoot is dropped. With interval
                // 3600, a grant at play time 3605 makes the next one due at 7205.
                plugin.getPlayerDataManager().setLastKeyAllTime(player.getUniqueId(), keyAllName, playTime);
                giveKeyAll(player, event);
            }
        }
    }
    
    private void giveKeyAll(Player player, KeyAllEvent event) {
        // Reward lines run later as one global task, in their configured order, so the check loop
        // itself only records timestamps.
        FoliaUtil.runGlobalTask(plugin, () -> {
            String pendingClickCommand = null;

            for (String raw : event.getCommands()) {
                String line = raw.replace("%playername%", player.getName())
                                  .replace("%player%", player.getName());

                // PlaceholderAPI is called only when it is enabled at run time, so servers without
                // it still get the two built-in name replacements.
                if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    line = PlaceholderAPI.setPlaceholders(player, line);
                }

                // [click] executes this command when the next [message] is clicked
                if (line.startsWith("[click]")) {
                    // A click command waits for the next [message] line; another [click] before
                    // that replaces it, and one with no following message is never used.
                    pendingClickCommand = line.substring("[click]".length()).trim();

                // [message] displays a chat line; clickable if preceded by [click]
                } else if (line.startsWith("[message]")) {
                    String msg = line.substring("[message]".length()).trim();
                    Component text = Component.text(ChatColor.translateAlternateColorCodes('&', msg));
                    Component component = pendingClickCommand == null ? text : text
                            .clickEvent(ClickEvent.runCommand(pendingClickCommand))
                            .hoverEvent(HoverEvent.showText(
                                    Component.text("Click to execute")));
                    // The message is sent on the player's own entity scheduler, while console
                    // commands run on the global task.
                    FoliaUtil.runEntityTask(plugin, player, () -> player.sendMessage(component));
                    // Clearing the pending command makes a click apply to one message only.
                    pendingClickCommand = null;

                // All other lines are dispatched as console commands
                } else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
                }
            }
        });
    }
    
    /**
     * Returns the seconds left before the next grant, 0 when already due and 0 for an unknown
     * name; with interval 3600, play time 5000 and last received 3000, 1600 remain.
     */
    public long getTimeUntilNext(UUID playerUUID, String keyAllName) {
        KeyAllEvent event = keyAllEvents.get(keyAllName);
        if (event == null) return 0;
        
        long playTime = plugin.getPlayerDataManager().getPlayTime(playerUUID);
        long lastReceived = plugin.getPlayerDataManager().getLastKeyAllTime(playerUUID, keyAllName);
        long timeSinceLast = playTime - lastReceived;
        
        return Math.max(0, event.getIntervalSeconds() - timeSinceLast);
    }
    
    public boolean createKeyAll(String name, String interval, List<String> commands, String permission) {
        // Duplicate names are refused without touching the existing event or the config.
        if (keyAllEvents.containsKey(name)) {
            return false;
        }
        
        // An unparsable interval becomes 3600 seconds through parseTime's fallback.
        long intervalSeconds = parseTime(interval);
        KeyAllEvent event = new KeyAllEvent(name, intervalSeconds, commands, permission);
        keyAllEvents.put(name, event);
        // New events start active, matching the paused false written to the config.
        pausedEvents.put(name, false);
        
        saveKeyAllToConfig(name, event);
        
        return true;
    }
    
    public boolean deleteKeyAll(String name) {
        if (!keyAllEvents.containsKey(name)) {
            return false;
        }
        
        keyAllEvents.remove(name);
        pausedEvents.remove(name);
        // Setting the path to null removes the whole section for this name before the file is
        // saved.
        plugin.getConfig().set("keyalls." + name, null);
        plugin.saveConfig();
        
        return true;
    }
    
    public boolean pauseKeyAll(String name) {
        if (!keyAllEvents.containsKey(name)) {
            return false;
        }
        
        pausedEvents.put(name, true);
        // The flag is also written to the config so a reload, which reads paused from the file,
        // keeps it.
        plugin.getConfig().set("keyalls." + name + ".paused", true);
        plugin.saveConfig();
        
        return true;
    }
    
    public boolean resumeKeyAll(String name) {
        if (!keyAllEvents.containsKey(name)) {
            return false;
        }
        
        pausedEvents.put(name, false);
        plugin.getConfig().set("keyalls." + name + ".paused", false);
        plugin.saveConfig();
        
        return true;
    }
    
    private void saveKeyAllToConfig(String name, KeyAllEvent event) {
        String path = "keyalls." + name;
        // The interval is stored through formatTime, so 3600s typed at creation is saved as 1h.
        plugin.getConfig().set(path + ".interval", formatTime(event.getIntervalSeconds()));
        plugin.getConfig().set(path + ".commands", event.getCommands());
        plugin.getConfig().set(path + ".permission", event.getPermission());
        plugin.getConfig().set(path + ".paused", false);
        plugin.saveConfig();
    }
    
    public void reload() {
        // The timer is stopped while the maps are cleared and refilled, then a fresh one is
        // started.
        stopCheckTask();
        loadKeyAlls();
        startCheckTask();
    }
    
    public Map<String, KeyAllEvent> getKeyAllEvents() {
        // Returns a copy, so callers can iterate or edit it without changing the manager's maps.
        return new HashMap<>(keyAllEvents);
    }
    
    public boolean isPaused(String name) {
        return pausedEvents.getOrDefault(name, false);
    }
    
    private long parseTime(String time) {
        // Input is lowercased and trimmed so 5M and 5m with surrounding spaces parse alike.
        time = time.toLowerCase().trim();
        try {
            // replace removes every occurrence of the unit letter, not only the suffix; 45s gives
            // 45, 90m gives 5400, 2h gives 7200, 1d gives 86400, and a bare 120 is read as
            // seconds.
            if (time.endsWith("s")) {
                return Long.parseLong(time.replace("s", ""));
            } else if (time.endsWith("m")) {
                return Long.parseLong(time.replace("m", "")) * 60;
            } else if (time.endsWith("h")) {
                return Long.parseLong(time.replace("h", "")) * 3600;
            } else if (time.endsWith("d")) {
                return Long.parseLong(time.replace("d", "")) * 86400;
            }
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 3600;
        }
    }
    
    // Uses the largest unit that divides the value exactly, so parseTime reads it back unchanged
    private String formatTime(long seconds) {
        // For example 90 gives "90s", 7200 gives "2h", 5400 gives "90m", and 172800 gives "2d".
        if (seconds < 60 || seconds % 60 != 0) {
            return seconds + "s";
        } else if (seconds < 3600 || seconds % 3600 != 0) {
            return (seconds / 60) + "m";
        } else if (seconds < 86400 || seconds % 86400 != 0) {
            return (seconds / 3600) + "h";
        } else {
            return (seconds / 86400) + "d";
        }
    }
}
