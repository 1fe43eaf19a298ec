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
    private final Map<String, KeyAllEvent> keyAllEvents;
    private final Map<String, Boolean> pausedEvents;
    private FoliaUtil.WrappedTask checkTask;

    public KeyAllManager(KeyAllPlugin plugin) {
        this.plugin = plugin;
        this.keyAllEvents = new ConcurrentHashMap<>();
        this.pausedEvents = new ConcurrentHashMap<>();
        loadKeyAlls();
    }

    public void loadKeyAlls() {
        keyAllEvents.clear();
        pausedEvents.clear();

        ConfigurationSection section = plugin.getConfig().getConfigurationSection("keyalls");
        if (section == null) return;

        for (String name : section.getKeys(false)) {
            ConfigurationSection keyAllSection = section.getConfigurationSection(name);
            if (keyAllSection == null) continue;

            long interval = parseTime(keyAllSection.getString("interval", "60m"));
            List<String> commands = keyAllSection.getStringList("commands");
            String permission = keyAllSection.getString("permission", "none");

            KeyAllEvent event = new KeyAllEvent(name, interval, commands, permission);
            keyAllEvents.put(name, event);

            boolean paused = keyAllSection.getBoolean("paused", false);
            pausedEvents.put(name, paused);
        }

        plugin.getLogger().info("Loaded " + keyAllEvents.size() + " KeyAll events!");
    }

    public void startCheckTask() {
        // Cancelling first keeps a repeated start from leaving two timers that both grant rewards.
        if (checkTask != null) {
            checkTask.cancel();
        }

        // Runs every 20 ticks, about once a second after a one-second delay, so an interval is
        // granted up to about a second late.
        checkTask = FoliaUtil.runGlobalTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                checkPlayerKeyAlls(player);
            }
        }, 20L, 20L);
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

            // Names missing from the paused map count as running.
            if (pausedEvents.getOrDefault(keyAllName, false)) {
                continue;
            }

            // The permission value "none", in any letter case, means no permission is required.
            if (!event.getPermission().equalsIgnoreCase("none") && !player.hasPermission(event.getPermission())) {
                continue;
            }

            long currentPlayTime = plugin.getPlayerDataManager().getPlayTime(player.getUniqueId());
            long lastReceived = plugin.getPlayerDataManager().getLastKeyAllTime(player.getUniqueId(), keyAllName);
            // Play time and the stored last-received time are on the same playtime clock, so
            // offline time never counts toward the interval.
            long timeSinceLastKeyAll = currentPlayTime - lastReceived;

            if (timeSinceLastKeyAll >= event.getIntervalSeconds()) {
                // The timestamp is recorded before the reward is queued, so the next once-a-second
                // check cannot grant the same KeyAll twice.
                plugin.getPlayerDataManager().setLastKeyAllTime(player.getUniqueId(), keyAllName, currentPlayTime);
                giveKeyAll(player, event);
            }
        }
    }

    private void giveKeyAll(Player player, KeyAllEvent event) {
        FoliaUtil.runGlobalTask(plugin, () -> {
            String clickCommand = null;
            
            for (String command : event.getCommands()) {
                String finalCommand = command.replace("%playername%", player.getName())
                        .replace("%player%", player.getName());

                // Apply PlaceholderAPI if available
                if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                    finalCommand = PlaceholderAPI.setPlaceholders(player, finalCommand);
                }

                // Check for [click] - store the click command
                if (finalCommand.startsWith("[click]")) {
                    // Drops the 7-character "[click]" prefix. The command stays pending until the
                    // next "[message]" line carries it, and is not dispatched itself.
                    clickCommand = finalCommand.substring(7).trim();
                    continue;
                }

                // Check for [message] - if we have a click command, this message carries it
                if (finalCommand.startsWith("[message]")) {
                    if (clickCommand != null) {
                        // Drops the 9-character "[message]" prefix. A "[message]" line with no
                        // pending click command falls through and is dispatched to the console as
                        // a command.
                        String msgText = finalCommand.substring(9).trim();
                        final String finalClickCommand = clickCommand;
                        
                        Component message = Component.text(ChatColor.translateAlternateColorCodes('&', msgText))
                                .clickEvent(ClickEvent.runCommand(finalClickCommand))
                                .hoverEvent(HoverEvent.showText(Component.text("Click to execute")));
                        
                        // Sending to the player is scheduled on the player's own entity scheduler,
                        // not run inside the global task.
                        FoliaUtil.runEntityTask(plugin, player, () -> {
                            player.sendMessage(message);
                        });
                        
                        // Each click command is used by only one message. A later "[message]"
                        // needs its own "[click]" line before it.
                        clickCommand = null;
                        continue;
                    }
                }

                // Otherwise execute as regular command
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            }
        });
    }

    public long getTimeUntilNext(UUID playerUUID, String keyAllName) {
        KeyAllEvent event = keyAllEvents.get(keyAllName);
        // An unknown name also reports 0, the same as a KeyAll that is due now.
        if (event == null) return 0;

        long currentPlayTime = plugin.getPlayerDataManager().getPlayTime(playerUUID);
        long lastReceived = plugin.getPlayerDataManager().getLastKeyAllTime(playerUUID, keyAllName);
        long timeSinceLastKeyAll = currentPlayTime - lastReceived;
        long timeUntilNext = event.getIntervalSeconds() - timeSinceLastKeyAll;

        // Clamped at zero, so an overdue KeyAll reports 0 and never a negative time.
        return Math.max(0, timeUntilNext);
    }

    public boolean createKeyAll(String name, String interval, List<String> commands, String permission) {
        if (keyAllEvents.containsKey(name)) {
            return false;
        }

        long intervalSeconds = parseTime(interval);
        KeyAllEvent event = new KeyAllEvent(name, intervalSeconds, commands, permission);
        keyAllEvents.put(name, event);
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

        // Setting the section to null removes the whole KeyAll from the config, paused flag
        // included.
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
        plugin.getConfig().set(path + ".interval", formatTime(event.getIntervalSeconds()));
        plugin.getConfig().set(path + ".commands", event.getCommands());
        plugin.getConfig().set(path + ".permission", event.getPermission());
        // New KeyAlls always start unpaused, which matches the map entry set by createKeyAll.
        plugin.getConfig().set(path + ".paused", false);
        plugin.saveConfig();
    }

    public void reload() {
        // The task is stopped while the maps are cleared and refilled, so no check sees a
        // half-loaded set.
        stopCheckTask();
        loadKeyAlls();
        startCheckTask();
    }

    public Map<String, KeyAllEvent> getKeyAllEvents() {
        // Returns a copy, so callers cannot add or remove events in the live map.
        return new HashMap<>(keyAllEvents);
    }

    public boolean isPaused(String name) {
        return pausedEvents.getOrDefault(name, false);
    }

    private long parseTime(String time) {
        // A bare number with no suffix is read as seconds. For example "90" gives 90, "2h" gives
        // 7200 and "1d" gives 86400.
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
            } else {
                return Long.parseLong(time);
            }
        } catch (NumberFormatException e) {
            // Text that is not a number falls back to 3600 seconds (one hour) instead of failing
            // the load. This fallback differs from the "60m" default used when the key is absent.
            return 3600;
        }
    }

    // Uses the largest unit that divides the value exactly, so parseTime reads it back unchanged
    private String formatTime(long seconds) {
        // For example 90 gives "90s", 7200 gives "120m" when it is not a whole number of hours...
        // actually 7200 gives "2h", 5400 gives "90m", and 172800 gives "2d".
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
