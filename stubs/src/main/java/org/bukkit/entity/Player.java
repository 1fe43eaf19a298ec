// Stand-in for the Paper API (stubs/): an online player, implemented by standin.StandInServer.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender, Entity {

    String getName();

    void sendMessage(Component message);
}
