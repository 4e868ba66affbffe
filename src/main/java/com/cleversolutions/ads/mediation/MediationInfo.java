/*
 * getInt and getLong go through getString, so the same lookup order and the same missing-key error
 * hold for numbers, which are parsed from text. loadingModeDefault stays 0 until a provider sets
 * it.
 */
package com.cleversolutions.ads.mediation;

import java.util.Map;

/**
 * One network's settings, handed in by the host. In demo mode a lookup answers its demo value;
 * otherwise the settings' value for the key, else the default. A null default marks a key that
 * must be there.
 */
public class MediationInfo {
    private final Map<String, String> settings;
    private final boolean demo;
    private int loadingModeDefault;

    public MediationInfo(Map<String, String> settings, boolean demo) {
        this.settings = settings;
        this.demo = demo;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public boolean isDemo() {
        return demo;
    }

    /** The loading mode the network works best with; the host uses it unless told otherwise. */
    public int getLoadingModeDefault() {
        return loadingModeDefault;
    }

    public void setLoadingModeDefault(int mode) {
        loadingModeDefault = mode;
    }

    public String getString(String key, String demoValue, String defaultValue) {
        // Demo mode answers demoValue even when the key is set or when no default is given.
        if (demo) return demoValue;
        String value = settings.get(key);
        if (value != null) return value;
        if (defaultValue == null)
            throw new IllegalArgumentException("Missing setting " + key);
        return defaultValue;
    }

    public int getInt(String key, int demoValue, Integer defaultValue) {
        // Parsed as a long and then cast, so a value beyond int range keeps only its low 32 bits;
        // "7" gives 7.
        return (int) getLong(key, demoValue, defaultValue == null ? null : (long) defaultValue);
    }

    public long getLong(String key, long demoValue, Long defaultValue) {
        if (demo) return demoValue;
        // Demo mode is handled above, so the null passed as getString's demo value is never
        // returned; text that is not a number throws NumberFormatException.
        return Long.parseLong(getString(key, null, defaultValue == null ? null : defaultValue.toString()));
    }
}
