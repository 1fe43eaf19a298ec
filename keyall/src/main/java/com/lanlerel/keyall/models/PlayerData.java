package com.lanlerel.keyall.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Represents player data including play time and KeyAll cooldowns
 */
public class PlayerData {
    private final UUID uuid;
    private long playTimeSeconds;
    private long sessionStart;
    private boolean sessionActive;
    /**
     * Values are play-time seconds at the last claim; a KeyAll with no entry reads as 0, meaning
     * never claimed.
     */
    private final Map<String, Long> lastKeyAllTimes; // KeyAll name -> last claim timestamp
    
    public PlayerData(UUID uuid) {
        this.uuid = uuid;
        this.playTimeSeconds = 0L;
        this.sessionStart = System.currentTimeMillis() / 1000;
        this.sessionActive = false;
        this.lastKeyAllTimes = new HashMap<>();
    }
    
    /**
     * A loaded player always starts inactive, so getCurrentSessionTime returns 0 until
     * startSession resets sessionStart.
     */
    public PlayerData(UUID uuid, long playTimeSeconds, long sessionStart, Map<String, Long> lastKeyAllTimes) {
        this.uuid = uuid;
        this.playTimeSeconds = playTimeSeconds;
        this.sessionStart = sessionStart;
        this.sessionActive = false;
        // The given map is kept and mutated by setLastKeyAllTime, so the caller must pass one that
        // accepts puts.
        this.lastKeyAllTimes = lastKeyAllTimes;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    /**
     * Get accumulated play time (not including the current session)
     */
    public long getTotalPlayTime() {
        return playTimeSeconds;
    }
    
    /**
     * Get current session time (only if player is online)
     */
    public long getCurrentSessionTime() {
        // An inactive session contributes nothing, so endSession cannot add time twice.
        if (!sessionActive) {
            return 0;
        }
        long now = System.currentTimeMillis() / 1000;
        long sessionTime = now - sessionStart;
        // Prevent negative values from clock issues
        return Math.max(0, sessionTime);
    }
    
    public void addPlayTime(long seconds) {
        this.playTimeSeconds += seconds;
    }
    
    public long getSessionStart() {
        return sessionStart;
    }
    
    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }
    
    /**
     * Start tracking session time
     */
    public void startSession() {
        // Calling this again while active keeps the first start time instead of discarding the
        // elapsed time.
        if (sessionActive) {
            return; // Already active
        }
        this.sessionStart = System.currentTimeMillis() / 1000;
        this.sessionActive = true;
    }
    
    /**
     * End session and add time to total
     */
    public void endSession() {
        if (!sessionActive) {
            return; // Not active
        }
        // Read the elapsed time before clearing the flag, since getCurrentSessionTime returns 0
        // once inactive.
        long sessionTime = getCurrentSessionTime();
        this.playTimeSeconds += sessionTime;
        this.sessionActive = false;
    }
    
    public long getLastKeyAllTime(String keyAllName) {
        return lastKeyAllTimes.getOrDefault(keyAllName, 0L);
    }
    
    public void setLastKeyAllTime(String keyAllName, long timestamp) {
        lastKeyAllTimes.put(keyAllName, timestamp);
    }
    
    public Map<String, Long> getLastKeyAllTimes() {
        // Returns a copy, so changes by callers do not alter the stored cooldowns.
        return new HashMap<>(lastKeyAllTimes);
    }
}
