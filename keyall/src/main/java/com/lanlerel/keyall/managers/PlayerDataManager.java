package com.lanlerel.keyall.managers;

import com.lanlerel.keyall.KeyAllPlugin;
import com.lanlerel.keyall.models.PlayerData;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps each online player's play time and last-receipt times, stored in playerdata.yml in the
 * plugin's data folder under the player's UUID.
 */
public class PlayerDataManager {
    
    private final KeyAllPlugin plugin;
    private final File file;
    private final YamlConfiguration data;
    /**
     * Only online players are kept here. Everyone else is read from the file on each lookup.
     */
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();
    
    public PlayerDataManager(KeyAllPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "playerdata.yml");
        // Read once. A missing file gives an empty configuration, and every player then starts at
        // zero.
        this.data = YamlConfiguration.loadConfiguration(file);
    }
    
    public void onPlayerJoin(UUID uuid) {
        players.computeIfAbsent(uuid, this::load).startSession();
    }
    
    public void onPlayerQuit(UUID uuid) {
        // Removed first, so later lookups for this player go to the file just written.
        PlayerData playerData = players.remove(uuid);
        if (playerData == null) return;
        // Ending the session first moves its time into the total that is written.
        playerData.endSession();
        write(playerData);
        save();
    }
    
    /**
     * Total play time in seconds, the running session included.
     */
    public long getPlayTime(UUID uuid) {
        PlayerData playerData = get(uuid);
        return playerData.getTotalPlayTime() + playerData.getCurrentSessionTime();
    }
    
    public long getLastKeyAllTime(UUID uuid, String keyAllName) {
        return get(uuid).getLastKeyAllTime(keyAllName);
    }
    
    /**
     * Kept only for players in the map. For anyone else the value lands on an object that is
     * discarded.
     */
    public void setLastKeyAllTime(UUID uuid, String keyAllName, long playTime) {
        get(uuid).setLastKeyAllTime(keyAllName, playTime);
    }
    
    /**
     * Writes every online player with his running session counted in the file only, so the
     * session goes on and is not added to the total twice.
     */
    public void saveAllPlayerData() {
        players.values().forEach(this::write);
        save();
    }
    
    // Players who are not online are read from the file without being kept.
    private PlayerData get(UUID uuid) {
        PlayerData playerData = players.get(uuid);
        return playerData != null ? playerData : load(uuid);
    }
    
    private PlayerData load(UUID uuid) {
        ConfigurationSection section = data.getConfigurationSection(uuid.toString());
        if (section == null) {
            return new PlayerData(uuid);
        }
        Map<String, Long> lastKeyAllTimes = new HashMap<>();
        ConfigurationSection keyAlls = section.getConfigurationSection("keyalls");
        if (keyAlls != null) {
            for (String name : keyAlls.getKeys(false)) {
                lastKeyAllTimes.put(name, keyAlls.getLong(name));
            }
        }
        return new PlayerData(uuid, section.getLong("playtime"), 0L, lastKeyAllTimes);
    }
    
    /**
     * Synchronized with save, so the YAML tree is not changed while it is being written out.
     */
    private synchronized void write(PlayerData playerData) {
        String path = playerData.getUuid().toString();
        data.set(path + ".playtime", playerData.getTotalPlayTime() + playerData.getCurrentSessionTime());
        // Entries are only set, never removed, so names no longer tracked keep their old values in
        // the file.
        playerData.getLastKeyAllTimes().forEach((name, time) -> data.set(path + ".keyalls." + name, time));
    }
    
    private synchronized void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            // On failure the data stays in memory and is written by the next successful save.
            plugin.getLogger().severe("Could not save player data: " + e.getMessage());
        }
    }
}
