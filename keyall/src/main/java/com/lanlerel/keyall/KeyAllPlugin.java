/*
 * Starts and stops the KeyAll plugin: on enable it writes the default config if absent, builds the
 * player-data and KeyAll managers, registers the command and the player listener, and starts the
 * once-a-second check task. On disable it saves player data and cancels that task. Other classes
 * reach the managers through the getters here or the static instance, which is set only once
 * enabling begins.
 */
package com.lanlerel.keyall;

import com.lanlerel.keyall.commands.KeyAllCommand;
import com.lanlerel.keyall.listeners.PlayerListener;
import com.lanlerel.keyall.managers.KeyAllManager;
import com.lanlerel.keyall.managers.PlayerDataManager;
import com.lanlerel.keyall.placeholders.KeyAllPlaceholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class KeyAllPlugin extends JavaPlugin {
    
    private static KeyAllPlugin instance;
    private KeyAllManager keyAllManager;
    private PlayerDataManager playerDataManager;
    
    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        
        playerDataManager = new PlayerDataManager(this);
        keyAllManager = new KeyAllManager(this);
        
        getCommand("keyall").setExecutor(new KeyAllCommand(this));
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        
        // Initialize data for all currently online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players already online when the plugin enables, as after a runtime reload, fire no
            // join event, so their data is set up here.
            playerDataManager.onPlayerJoin(player.getUniqueId());
        }
        
        // The placeholder hook is registered only when PlaceholderAPI is installed, so the plugin
        // also runs without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new KeyAllPlaceholder(this).register();
            getLogger().info("PlaceholderAPI hook registered!");
        }
        
        keyAllManager.startCheckTask();
        getLogger().info("KeyAll Plugin by Acme Plugins has been enabled!");
    }
    
    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an enable which failed before the managers
        // were assigned.
        if (playerDataManager != null) {
            playerDataManager.saveAllPlayerData();
        }
        if (keyAllManager != null) {
            keyAllManager.stopCheckTask();
        }
        getLogger().info("KeyAll Plugin has been disabled!");
    }
    
    public void reload() {
        // The config is reread first because the manager's reload builds its KeyAll definitions
        // from it.
        reloadConfig();
        keyAllManager.reload();
        getLogger().info("KeyAll Plugin configuration reloaded!");
    }
    
    public static KeyAllPlugin getInstance() {
        return instance;
    }
    
    public KeyAllManager getKeyAllManager() {
        return keyAllManager;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
}
