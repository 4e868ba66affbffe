/*
 * Holds the privacy flags, sound and debug options and test device IDs that the host sets and the
 * providers read. Each setter stores its value first, so a listener reading the getter sees the
 * new one. It then calls every listener in registration order, even when the value did not change.
 * The three privacy flags are boxed so they can be null for unknown; muting and debug are plain
 * booleans that start false.
 */
package com.cleversolutions.ads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's privacy and ad options. A null privacy flag is unknown. Setting an option calls the
 * matching method of every listener in {@link #getOptionChangedEvent()} with the new value.
 */
public class AdsSettings {
    public interface OptionsListener {
        void onGDPRStateChanged(Boolean consent);

        void onCCPAStateChanged(Boolean doNotSell);

        void onTaggedForChildrenChanged(Boolean forChildren);

        void onMuteAdSoundsChanged(boolean muted);

        void onDebugModeChanged(boolean debug);
    }

    /**
     * Copy-on-write: a setter walks a snapshot, so a listener added or removed during a
     * notification does not change that round.
     */
    private final List<OptionsListener> optionChangedEvent = new CopyOnWriteArrayList<>();
    /**
     * Returned as is, so the host fills this list through the getter.
     */
    private final List<String> testDeviceIDs = new ArrayList<>();
    private Boolean consent;
    private Boolean doNotSell;
    private Boolean taggedForChildren;
    private boolean mutedAdSounds;
    private boolean debugMode;

    public List<OptionsListener> getOptionChangedEvent() {
        return optionChangedEvent;
    }

    public List<String> getTestDeviceIDs() {
        return testDeviceIDs;
    }

    public Boolean getConsent() {
        return consent;
    }

    public void setConsent(Boolean consent) {
        this.consent = consent;
        for (OptionsListener listener : optionChangedEvent) listener.onGDPRStateChanged(consent);
    }

    public Boolean getDoNotSell() {
        return doNotSell;
    }

    public void setDoNotSell(Boolean doNotSell) {
        this.doNotSell = doNotSell;
        for (OptionsListener listener : optionChangedEvent) listener.onCCPAStateChanged(doNotSell);
    }

    /**
     * Kotlin sees this getter and its setter as the property isTaggedForChildren, which is how
     * ExampleHost and CoreTest use it.
     */
    public Boolean isTaggedForChildren() {
        return taggedForChildren;
    }

    public void setTaggedForChildren(Boolean forChildren) {
        this.taggedForChildren = forChildren;
        for (OptionsListener listener : optionChangedEvent) listener.onTaggedForChildrenChanged(forChildren);
    }

    public boolean getMutedAdSounds() {
        return mutedAdSounds;
    }

    public void setMutedAdSounds(boolean muted) {
        this.mutedAdSounds = muted;
        for (OptionsListener listener : optionChangedEvent) listener.onMuteAdSoundsChanged(muted);
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debug) {
        this.debugMode = debug;
        for (OptionsListener listener : optionChangedEvent) listener.onDebugModeChanged(debug);
    }
}
