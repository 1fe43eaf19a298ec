/*
 * Handles the /keyall admin command and its tab completion. Every subcommand needs the
 * keyall.admin permission, and onCommand routes the first argument, ignoring case, to a handler
 * that checks the argument count and calls into KeyAllManager. Creation rebuilds quoted command
 * strings from the space-split arguments and treats a trailing unquoted word as a permission. List
 * and info read a copy of the manager's event map and show intervals through formatSeconds, and
 * every reply passes through color to turn & codes into chat colors.
 */
package com.lanlerel.keyall.commands;

import com.lanlerel.keyall.KeyAllPlugin;
import com.lanlerel.keyall.models.KeyAllEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class KeyAllCommand implements CommandExecutor, TabCompleter {
    
    private final KeyAllPlugin plugin;
    
    public KeyAllCommand(KeyAllPlugin plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before the help text, so a sender without the permission sees
        // only the refusal.
        if (!sender.hasPermission("keyall.admin")) {
            sender.sendMessage(color("&cYou don't have permission to use this command!"));
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        switch (args[0].toLowerCase()) {
            case "create":
                return handleCreate(sender, args);
            case "delete":
                return handleDelete(sender, args);
            case "pause":
                return handlePause(sender, args);
            case "resume":
                return handleResume(sender, args);
            case "reload":
                return handleReload(sender);
            case "list":
                return handleList(sender);
            case "info":
                return handleInfo(sender, args);
            default:
                sendHelp(sender);
                return true;
        }
    }
    
    /**
     * Expects a name, an interval, then one or more command strings in double quotes, optionally
     * followed by a permission word; the interval text is passed on unparsed and the manager
     * converts it.
     */
    private boolean handleCreate(CommandSender sender, String[] args) {
        // Four arguments is the minimum: the subcommand, a name, an interval and at least one
        // command token.
        if (args.length < 4) {
            sender.sendMessage(color("&cUsage: /keyall create <name> <interval> <command> [permission]"));
            sender.sendMessage(color("&eExample: /keyall create common_key 60m \"crates give key %playername% 1 commonkey\""));
            return true;
        }
        
        String name = args[1];
        String interval = args[2];
        
        // Parse commands (support for multiple commands separated by quotes)
        List<String> commands = new ArrayList<>();
        StringBuilder commandBuilder = new StringBuilder();
        boolean inQuotes = false;
        
        // Bukkit splits the input on spaces, so a quoted command arrives as several tokens and is
        // rejoined with single spaces; the tokens "crates, give, key, %playername%, 1, commonkey"
        // (quote on the first and last) become the one command crates give key %playername% 1
        // commonkey.
        for (int i = 3; i < args.length; i++) {
            String arg = args[i];
            
            // A token such as "spawn" that both opens and closes a quote becomes the single
            // command spawn; the length check requires at least one character between the quotes.
            if (!inQuotes && arg.length() > 2 && arg.startsWith("\"") && arg.endsWith("\"")) {
                // Single-word quoted command
                commands.add(arg.substring(1, arg.length() - 1));
            } else if (arg.startsWith("\"")) {
                inQuotes = true;
                commandBuilder.append(arg.substring(1));
            } else if (arg.endsWith("\"") && inQuotes) {
                commandBuilder.append(" ").append(arg.substring(0, arg.length() - 1));
                commands.add(commandBuilder.toString());
                commandBuilder = new StringBuilder();
                inQuotes = false;
            } else if (inQuotes) {
                // Words inside an open quote are appended; words outside any quote match no branch
                // and are ignored, which keeps a trailing permission from being read as a command.
                commandBuilder.append(" ").append(arg);
            }
        }
        
        // A quote still open at the end still yields its collected text as the last command.
        if (inQuotes && commandBuilder.length() > 0) {
            commands.add(commandBuilder.toString());
        }
        
        // Without at least one quoted token nothing is created, so create a 5m say hi is rejected
        // because say and hi are ignored.
        if (commands.isEmpty()) {
            sender.sendMessage(color("&cNo valid commands found! Use quotes around commands."));
            return true;
        }
        
        // Check for permission (last argument not in quotes)
        String permission = "none";
        // The permission is taken only when all quotes are closed and the last token has no quote
        // character; for ...commonkey" vip.key it is vip.key, while with nothing after the closing
        // quote the last token holds the quote and none stays.
        if (!inQuotes && args.length > 4) {
            String lastArg = args[args.length - 1];
            if (!lastArg.contains("\"")) {
                permission = lastArg;
            }
        }
        
        // The manager returns false when the name already exists; names are compared exactly, so
        // names differing only in case count as separate events.
        boolean created = plugin.getKeyAllManager().createKeyAll(name, interval, commands, permission);
        if (created) {
            sender.sendMessage(color("&aSuccessfully created KeyAll: &e" + name));
            sender.sendMessage(color("&7Interval: &f" + interval));
            sender.sendMessage(color("&7Commands: &f" + commands.size()));
            sender.sendMessage(color("&7Permission: &f" + permission));
        } else {
            sender.sendMessage(color("&cKeyAll with name &e" + name + " &calready exists!"));
        }
        
        return true;
    }
    
    /**
     * Delete, pause and resume all look the name up exactly as typed and report a missing event
     * from the manager's false result.
     */
    private boolean handleDelete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUsage: /keyall delete <name>"));
            return true;
        }
        
        String name = args[1];
        boolean deleted = plugin.getKeyAllManager().deleteKeyAll(name);
        
        if (deleted) {
            sender.sendMessage(color("&aSuccessfully deleted KeyAll: &e" + name));
        } else {
            sender.sendMessage(color("&cKeyAll &e" + name + " &cdoes not exist!"));
        }
        
        return true;
    }
    
    private boolean handlePause(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUsage: /keyall pause <name>"));
            return true;
        }
        
        String name = args[1];
        boolean paused = plugin.getKeyAllManager().pauseKeyAll(name);
        
        if (paused) {
            sender.sendMessage(color("&aSuccessfully paused KeyAll: &e" + name));
        } else {
            sender.sendMessage(color("&cKeyAll &e" + name + " &cdoes not exist!"));
        }
        
        return true;
    }
    
    private boolean handleResume(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUsage: /keyall resume <name>"));
            return true;
        }
        
        String name = args[1];
        boolean resumed = plugin.getKeyAllManager().resumeKeyAll(name);
        
        if (resumed) {
            sender.sendMessage(color("&aSuccessfully resumed KeyAll: &e" + name));
        } else {
            sender.sendMessage(color("&cKeyAll &e" + name + " &cdoes not exist!"));
        }
        
        return true;
    }
    
    private boolean handleReload(CommandSender sender) {
        // Rereads the config, rebuilds every event and restarts the check task through the
        // plugin's reload.
        plugin.reload();
        sender.sendMessage(color("&aKeyAll plugin reloaded successfully!"));
        return true;
    }
    
    private boolean handleList(CommandSender sender) {
        // The manager hands back a copy, so this loop is unaffected by events created or deleted
        // meanwhile; being a HashMap, it lists events in no fixed order.
        Map<String, KeyAllEvent> events = plugin.getKeyAllManager().getKeyAllEvents();
        
        if (events.isEmpty()) {
            sender.sendMessage(color("&cNo KeyAll events configured!"));
            return true;
        }
        
        sender.sendMessage(color("&6&l=== KeyAll Events ==="));
        for (Map.Entry<String, KeyAllEvent> entry : events.entrySet()) {
            KeyAllEvent event = entry.getValue();
            // Paused state is kept in a separate map in the manager, so it is looked up for each
            // entry by its key.
            boolean paused = plugin.getKeyAllManager().isPaused(entry.getKey());
            sender.sendMessage(color("&e" + event.getName() + " &7- &f" + formatSeconds(event.getIntervalSeconds()) + 
                (paused ? " &c[PAUSED]" : " &a[ACTIVE]")));
        }
        
        return true;
    }
    
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(color("&cUsage: /keyall info <name>"));
            return true;
        }
        
        String name = args[1];
        // This lookup is case-sensitive, even though tab completion matches names ignoring case.
        KeyAllEvent event = plugin.getKeyAllManager().getKeyAllEvents().get(name);
        
        if (event == null) {
            sender.sendMessage(color("&cKeyAll &e" + name + " &cdoes not exist!"));
            return true;
        }
        
        boolean paused = plugin.getKeyAllManager().isPaused(name);
        
        sender.sendMessage(color("&6&l=== KeyAll Info: " + name + " ==="));
        sender.sendMessage(color("&7Interval: &f" + formatSeconds(event.getIntervalSeconds())));
        sender.sendMessage(color("&7Permission: &f" + event.getPermission()));
        sender.sendMessage(color("&7Status: " + (paused ? "&c[PAUSED]" : "&a[ACTIVE]")));
        sender.sendMessage(color("&7Commands:"));
        for (String cmd : event.getCommands()) {
            sender.sendMessage(color("  &f- " + cmd));
        }
        
        return true;
    }
    
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&6&l=== KeyAll Commands ==="));
        sender.sendMessage(color("&e/keyall create <name> <interval> <\"command\"> [permission]"));
        sender.sendMessage(color("&e/keyall delete <name>"));
        sender.sendMessage(color("&e/keyall pause <name>"));
        sender.sendMessage(color("&e/keyall resume <name>"));
        sender.sendMessage(color("&e/keyall list"));
        sender.sendMessage(color("&e/keyall info <name>"));
        sender.sendMessage(color("&e/keyall reload"));
    }
    
    /**
     * Shows the largest unit that divides the value exactly, e.g. 5400 shows as "90m" and 90
     * shows as "90s".
     */
    private String formatSeconds(long seconds) {
        // A value of 0 takes the first branch and shows as 0s.
        if (seconds < 60 || seconds % 60 != 0) return seconds + "s";
        if (seconds < 3600 || seconds % 3600 != 0) return (seconds / 60) + "m";
        if (seconds < 86400 || seconds % 86400 != 0) return (seconds / 3600) + "h";
        return (seconds / 86400) + "d";
    }
    
    private String color(String text) {
        // Translates & codes such as &a into Bukkit's section-sign color codes before the text is
        // sent.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get an empty list, so no subcommands are shown to
        // them.
        if (!sender.hasPermission("keyall.admin")) {
            return new ArrayList<>();
        }
        
        if (args.length == 1) {
            // The typed prefix is lowercased because every subcommand name is lowercase, so typing
            // P offers pause.
            return Arrays.asList("create", "delete", "pause", "resume", "list", "info", "reload")
                    .stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || 
                                  args[0].equalsIgnoreCase("pause") || 
                                  args[0].equalsIgnoreCase("resume") || 
                                  args[0].equalsIgnoreCase("info"))) {
            // Event names are matched against the typed prefix, ignoring case.
            return plugin.getKeyAllManager().getKeyAllEvents().keySet()
                    .stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 3 && args[0].equalsIgnoreCase("create")) {
            // These samples are offered whatever has been typed so far and use the unit suffixes
            // the manager's parser accepts.
            return Arrays.asList("60s", "5m", "30m", "1h", "2h", "3h");
        }
        
        // An empty list rather than null stops Bukkit from suggesting online player names by
        // default.
        return new ArrayList<>();
    }
}
