/*
 * Serves KeyAll countdowns to PlaceholderAPI under the "keyall" identifier. onRequest matches
 * params against four prefixes and treats the remainder as a KeyAll name. It then asks the
 * plugin's KeyAll manager how many seconds remain for that player. The result comes back as
 * formatted text, as raw seconds, or truncated to whole minutes or hours.
 */
package com.lanlerel.keyall.placeholders;

import com.lanlerel.keyall.KeyAllPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for KeyAll
 */
public class KeyAllPlaceholder extends PlaceholderExpansion {
    
    private final KeyAllPlugin plugin;
    
    public KeyAllPlaceholder(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public @NotNull String getIdentifier() {
        return "keyall";
    }
    
    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }
    
    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        return true;
    }
    
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return "";
        }
        
        // %keyall_time_keyallname% - Time until KeyAll is ready (formatted)
        if (params.startsWith("time_")) {
            // Each substring offset equals its prefix length: 5 for "time_", 8 for "seconds_" and
            // "minutes_", 6 for "hours_". Renaming a prefix means changing its offset too; for
            // example, "time_vote" yields the name "vote".
            String keyAllName = params.substring(5);
            long secondsLeft = plugin.getKeyAllManager().getTimeUntilNext(player.getUniqueId(), keyAllName);
            return formatTime(secondsLeft);
        }
        
        // %keyall_seconds_keyallname% - Raw seconds
        if (params.startsWith("seconds_")) {
            String keyAllName = params.substring(8);
            long secondsLeft = plugin.getKeyAllManager().getTimeUntilNext(player.getUniqueId(), keyAllName);
            return String.valueOf(secondsLeft);
        }
        
        // %keyall_minutes_keyallname% - Minutes
        if (params.startsWith("minutes_")) {
            String keyAllName = params.substring(8);
            long secondsLeft = plugin.getKeyAllManager().getTimeUntilNext(player.getUniqueId(), keyAllName);
            // Integer division truncates, so 119 seconds left reports 1 minute and 59 seconds
            // reports 0.
            return String.valueOf(secondsLeft / 60);
        }
        
        // %keyall_hours_keyallname% - Hours
        if (params.startsWith("hours_")) {
            String keyAllName = params.substring(6);
            long secondsLeft = plugin.getKeyAllManager().getTimeUntilNext(player.getUniqueId(), keyAllName);
            return String.valueOf(secondsLeft / 3600);
        }
        
        // Unmatched params return null, while a null player returns an empty string.
        return null;
    }
    
    /**
     * Format seconds into a readable time string
     */
    private String formatTime(long seconds) {
        // Zero or negative remaining time counts as ready, so a finished cooldown never yields an
        // empty string.
        if (seconds <= 0) {
            return "Ready!";
        }
        
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        
        StringBuilder time = new StringBuilder();
        
        if (days > 0) {
            time.append(days).append("d ");
        }
        if (hours > 0) {
            time.append(hours).append("h ");
        }
        if (minutes > 0) {
            time.append(minutes).append("m ");
        }
        // Seconds appear only when less than an hour remains. For example, 3725 splits into 0
        // days, 1 hour, 2 minutes and 5 seconds and prints "1h 2m", while 125 prints "2m 5s".
        if (secs > 0 && days == 0 && hours == 0) {
            time.append(secs).append("s");
        }
        
        // Trim strips the trailing space left by a final "d ", "h " or "m " append.
        return time.toString().trim();
    }
}
