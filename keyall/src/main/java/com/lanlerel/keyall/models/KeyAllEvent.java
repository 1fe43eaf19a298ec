/*
 * Holds one KeyAll definition: a name, a repeat interval in seconds, the command strings to run
 * and a permission string. Each field is set once by the constructor and then only read;
 * getCommands returns the same list object the constructor received.
 */
package com.lanlerel.keyall.models;

import java.util.List;

/**
 * Represents a KeyAll event
 */
public class KeyAllEvent {
    
    private final String name;
    private final long intervalSeconds;
    private final List<String> commands;
    private final String permission;
    
    public KeyAllEvent(String name, long intervalSeconds, List<String> commands, String permission) {
        this.name = name;
        this.intervalSeconds = intervalSeconds;
        this.commands = commands;
        this.permission = permission;
    }
    
    public String getName() {
        return name;
    }
    
    public long getIntervalSeconds() {
        return intervalSeconds;
    }
    
    public List<String> getCommands() {
        return commands;
    }
    
    public String getPermission() {
        return permission;
    }
}
