// Stand-in for a Paper server with PlaceholderAPI (stubs/): loads the plug-ins in ./plugins, ticks
// 20 times a second and reads console and host lines (see README). Tests run it in-process.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler {

    /** Every line the server printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private long currentTick;
    private boolean running = true;

    /** Starts a server in folder, with the PlaceholderAPI stand-in enabled and no other plug-in. */
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        enable("PlaceholderAPI", "0-stand-in", new PlaceholderAPIPlugin());
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print("Console closed: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.currentTimeMillis(); server.running; ) {
            next += 50;
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.line(line);
                } catch (RuntimeException e) {
                    server.print("Error in '" + line + "': " + e);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Loads and enables the plug-in whose plugin.yml the loader finds. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            // Only the keys under commands are registered, so unlike Bukkit, aliases listed in
            // plugin.yml do not reach the command.
            map.keySet().forEach(name -> commands.put(name.toString().toLowerCase(), new PluginCommand()));
        }
        enable((String) description.get("name"), String.valueOf(description.get("version")), plugin);
        return plugin;
    }

    private void enable(String name, String version, JavaPlugin plugin) {
        print("[Server] Enabling " + name + " v" + version);
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                        + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, new PluginDescriptionFile(version), new File(folder, "plugins/" + name), logger);
        plugins.put(name, plugin);
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Disables every plug-in, last enabled first, and ends the server. */
    public void stop() {
        List<String> names = new ArrayList<>(plugins.keySet());
        Collections.reverse(names);
        for (String name : names) {
            JavaPlugin plugin = plugins.get(name);
            print("[Server] Disabling " + name);
            plugin.onDisable();
            enabled.remove(plugin);
            tasks.removeIf(task -> task.plugin == plugin);
            handlers.removeIf(handler -> handler.plugin == plugin);
        }
        running = false;
    }

    /** Runs one console or host line, as typed. */
    public void line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "stop" -> stop();
            case "join" -> {
                List<String> permissions = Arrays.asList(line.trim().split("\\s+"));
                OnlinePlayer player = new OnlinePlayer(words[1], new HashSet<>(permissions.subList(2, permissions.size())));
                players.put(player.name, player);
                print(player.name + " joined the game");
                callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                OnlinePlayer player = players.get(words[1]);
                callEvent(new PlayerQuitEvent(player));
                players.remove(words[1]);
                print(words[1] + " left the game");
            }
            case "as" -> {
                if (!run(players.get(words[1]), words[2].replaceFirst("^/", ""))) {
                    print("Unknown command: " + words[2]);
                }
            }
            case "tab" -> print("Completions: " + String.join(", ", complete(line.trim().substring(4))));
            case "papi" -> {
                String[] parse = words[2].split(" ", 2);
                OfflinePlayer player = players.containsKey(parse[0]) ? players.get(parse[0]) : () -> uuid(parse[0]);
                print(PlaceholderAPI.setPlaceholders(player, parse[1]));
            }
            default -> {
                if (!run(console, line.trim())) {
                    print("Unknown command: " + line.trim());
                }
            }
        }
    }

    /** Runs the tasks due at the next tick. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.due <= currentTick) {
                task.body.accept(task);
                task.due += task.period;
                task.cancelled |= task.period <= 0;
            }
            if (task.cancelled) {
                tasks.remove(task);
            }
        }
    }

    private void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Runs a command line owned by a plug-in; false if no plug-in owns it. */
    private boolean run(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        // The executor's boolean result is ignored and the command's permission is not checked,
        // whereas Bukkit's PluginCommand sends the usage message when onCommand returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    private List<String> complete(String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || !(command.getExecutor() instanceof TabCompleter completer)) {
            return List.of();
        }
        return completer.onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void callEvent(Object event) {
        for (Registered handler : new ArrayList<>(handlers)) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    print("Could not pass " + event.getClass().getSimpleName() + ": " + e);
                }
            }
        }
    }

    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    /** Prints the command, then runs it if a plug-in owns it. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Unlike Paper, each dispatched line is printed first, and an unknown command only yields
        // false, with no message to the sender.
        print("[dispatch] " + commandLine);
        return run(sender, commandLine);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which also picks up private handler methods and orders calls by
        // EventPriority and ignoreCancelled, this takes only public methods and ignores both
        // settings, so callEvent runs handlers in registration order.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Registered(plugin, listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled.contains(plugins.get(name));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, scheduled -> task.run(), 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, scheduled -> task.run(), delay, period);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Paper's runAtFixedRate rejects an initial delay or period of zero or less, but here a
        // delay below one becomes one tick and a period of zero or less makes the task run once.
        return schedule(plugin, task, initialDelayTicks, periodTicks);
    }

    /** A listener method and the plug-in it belongs to. */
    private record Registered(Plugin plugin, Listener listener, Method method) {
    }

    private static final class Task implements BukkitTask, ScheduledTask {

        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A player on the server, with the permissions given at join; its UUID comes from its name. */
    private final class OnlinePlayer implements Player {

        private final String name;
        private final Set<String> permissions;

        private OnlinePlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
        }

        @Override
        public UUID getUniqueId() {
            return uuid(name);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String name) {
            // Only the exact names given at join count, so unlike Bukkit there are no permission
            // defaults, operator rights or child permissions.
            return permissions.contains(name);
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            String text = message instanceof TextComponent textComponent ? textComponent.content() : message.toString();
            print("[to " + name + "] " + text
                    + (message.clickEvent() == null ? "" : " [click: " + message.clickEvent().value() + "]"));
        }

        @Override
        public EntityScheduler getScheduler() {
            // The retired callback is never called here, while Paper runs it when the entity is
            // removed before the task can run.
            return (plugin, task, retired) -> schedule(plugin, task, 0, 0);
        }
    }
}
