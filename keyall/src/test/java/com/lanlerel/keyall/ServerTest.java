/*
 * Gives each test a fresh server in a temporary folder, plus helpers that feed it console lines,
 * advance it by ticks, count printed lines and read or write files in the plugin's data folder.
 */
package com.lanlerel.keyall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs KeyAll, loaded from the class path, in the stand-in server in a temporary folder.
 */
abstract class ServerTest {
    
    /**
     * This is the name-based UUID that offline-mode servers give the name Steve; the tests key
     * playerdata.yml entries by it.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
    
    @TempDir
    File folder;
    StandInServer server;
    KeyAllPlugin plugin;
    
    /** Starts a server, runs the lines (players who are online at enable), then enables KeyAll. */
    void start(String... lines) throws Exception {
        server = new StandInServer(folder);
        run(lines);
        plugin = (KeyAllPlugin) server.load(getClass().getClassLoader());
    }
    
    void run(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }
    
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }
    
    long printed(String line) {
        // Counts exact matches, so a test can assert that a line appeared exactly once rather than
        // at least once.
        return server.output.stream().filter(line::equals).count();
    }
    
    File file(String name) {
        return new File(folder, "plugins/KeyAll/" + name);
    }
    
    void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text);
    }
    
    YamlConfiguration read(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }
}
