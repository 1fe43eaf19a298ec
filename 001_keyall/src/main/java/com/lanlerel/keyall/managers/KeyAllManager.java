package com.lanlerel.keyall.managers;

import com.lanlerel.keyall.KeyAllPlugin;
import com.lanlerel.keyall.models.KeyAllEvent;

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
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds the configured events and their pause flags. It also runs the once-a-second task that
 * gives each online player an event's commands when their play time since the last receipt reaches
 * its interval.
 */
public class KeyAllManager {
    
    private final KeyAllPlugin plugin;
    private final Map<String, KeyAllEvent> keyAllEvents;
    private final Map<String, Boolean> pausedEvents;
    private BukkitTask checkTask;
    
    public KeyAllManager(KeyAllPlugin plugin) {
        this.plugin = plugin;
        // Concurrent maps let the check task iterate while commands add or remove events.
        this.keyAllEvents = new ConcurrentHashMap<>();
        this.pausedEvents = new ConcurrentHashMap<>();
        loadKeyAlls();
    }
    
    public void loadKeyAlls() {
        // Both maps are cleared first, so a reload drops events deleted from the config.
        keyAllEvents.clear();
        pausedEvents.clear();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("keyalls");
        if (section == null) return;
        
        for (String name : section.getKeys(false)) {
            ConfigurationSection keyAllSection = section.getConfigurationSection(name);
            if (keyAllSection == null) continue;
            
            // A missing interval defaults to 60 minutes.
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
        if (checkTask != null) {
            checkTask.cancel();
        }
        
        // Runs on the main thread every 20 ticks, first after a 20-tick delay. Play time is
        // compared in seconds.
        checkTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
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
            
            // Events with no pause entry count as active.
            if (pausedEvents.getOrDefault(keyAllName, false)) continue;
            // The permission "none", in any case, means every player qualifies.
            if (!event.getPermission().equalsIgnoreCase("none") && !player.hasPermission(event.getPermission())) continue;
            
            long playTime = plugin.getPlayerDataManager().getPlayTime(player.getUniqueId());
            long lastReceived = plugin.getPlayerDataManager().getLastKeyAllTime(player.getUniqueId(), keyAllName);
            
            if ((playTime - lastReceived) >= event.getIntervalSeconds()) {
                giveKeyAll(player, event);
                // Stores the current play time rather than lastReceived plus the interval, so any
                // overshoot is dropped. With interval 3600, a grant at play time 3605 makes the
                // next one due at 7205.
                plugin.getPlayerDataManager().setLastKeyAllTime(player.getUniqueId(), keyAllName, playTime);
            }
        }
    }
    
    private void giveKeyAll(Player player, KeyAllEvent event) {
        // Commands are run on a later tick, after the check loop has finished.
        Bukkit.getScheduler().runTask(plugin, () -> {
            String pendingClickCommand = null;

            for (String raw : event.getCommands()) {
                String line = raw.replace("%playername%", player.getName())
                                  .replace("%player%", player.getName());

                if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    line = PlaceholderAPI.setPlaceholders(player, line);
                }

                // [click] executes this command when the next [message] is clicked
                if (line.startsWith("[click]")) {
                    // The pending click command stays set until a [message] line uses it. A later
                    // [click] replaces it.
                    pendingClickCommand = line.substring("[click]".length()).trim();

                // [message] displays a chat line; clickable if preceded by [click]
                } else if (line.startsWith("[message]") && pendingClickCommand != null) {
                    String msg = line.substring("[message]".length()).trim();
                    Component component = Component.text(ChatColor.translateAlternateColorCodes('&', msg))
                            .clickEvent(ClickEvent.runCommand(pendingClickCommand))
                            .hoverEvent(HoverEvent.showText(
                                    Component.text("Click to execute")));
                    player.sendMessage(component);
                    pendingClickCommand = null;

                // All other lines are dispatched as console commands
                } else {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
                }
            }
        });
    }
    
    /**
     * Seconds of play left until the next grant. Returns 0 for an unknown name or when a grant is
     * already due.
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
        if (keyAllEvents.containsKey(name)) {
            return false;
        }
        
        // Bad interval text falls back to one hour, see parseTime.
        long intervalSeconds = parseTime(interval);
        KeyAllEvent event = new KeyAllEvent(name, intervalSeconds, commands, permission);
        keyAllEvents.put(name, event);
        pausedEvents.put(name, false);
        
        // New events start unpaused, both in memory and in the config.
        saveKeyAllToConfig(name, event);
        
        return true;
    }
    
    public boolean deleteKeyAll(String name) {
        if (!keyAllEvents.containsKey(name)) {
            return false;
        }
        
        keyAllEvents.remove(name);
        pausedEvents.remove(name);
        // Setting the path to null removes the whole section from config.yml.
        plugin.getConfig().set("keyalls." + name, null);
        plugin.saveConfig();
        
        return true;
    }
    
    public boolean pauseKeyAll(String name) {
        if (!keyAllEvents.containsKey(name)) {
            return false;
        }
        
        pausedEvents.put(name, true);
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
        // Stored in the largest whole unit, so 5400 seconds is written as "1h" and reads back as
        // 3600.
        plugin.getConfig().set(path + ".interval", formatTime(event.getIntervalSeconds()));
        plugin.getConfig().set(path + ".commands", event.getCommands());
        plugin.getConfig().set(path + ".permission", event.getPermission());
        plugin.getConfig().set(path + ".paused", false);
        plugin.saveConfig();
    }
    
    public void reload() {
        stopCheckTask();
        loadKeyAlls();
        startCheckTask();
    }
    
    public Map<String, KeyAllEvent> getKeyAllEvents() {
        // Returns a copy, so callers cannot change the live map.
        return new HashMap<>(keyAllEvents);
    }
    
    public boolean isPaused(String name) {
        return pausedEvents.getOrDefault(name, false);
    }
    
    /**
     * Accepts a number with an optional s, m, h or d suffix, e.g. "30m" gives 1800. Any text that
     * fails to parse gives 3600.
     */
    private long parseTime(String time) {
        time = time.toLowerCase().trim();
        try {
            if (time.endsWith("s")) {
                return Long.parseLong(time.replace("s", ""));
            } else if (time.endsWith("m")) {
                return Long.parseLong(time.replace("m", "")) * 60;
            } else if (time.endsWith("h")) {
                return Long.parseLong(time.replace("h", "")) * 3600;
            } else if (time.endsWith("d")) {
                return Long.parseLong(time.replace("d", "")) * 86400;
            }
            // A bare number is read as seconds.
            return Long.parseLong(time);
        } catch (NumberFormatException e) {
            return 3600;
        }
    }
    
    private String formatTime(long seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m";
        if (seconds < 86400) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
}
