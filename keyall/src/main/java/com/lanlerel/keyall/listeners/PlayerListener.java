/*
 * Bridges server join and quit events to the player-data manager, handing it only the player's
 * UUID; the manager is fetched from the plugin on each event rather than kept here.
 */
package com.lanlerel.keyall.listeners;

import com.lanlerel.keyall.KeyAllPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Starts a player's play-time session on join and ends and saves it on quit.
 */
public class PlayerListener implements Listener {
    
    private final KeyAllPlugin plugin;
    
    public PlayerListener(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getPlayerDataManager().onPlayerJoin(event.getPlayer().getUniqueId());
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getPlayerDataManager().onPlayerQuit(event.getPlayer().getUniqueId());
    }
}
