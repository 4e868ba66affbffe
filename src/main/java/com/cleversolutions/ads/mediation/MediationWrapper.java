/*
 * A provider reports its init outcome through onInitialized or onInitializeDelayed. Each one sets
 * state, which the host polls, and then passes an event name to the listener. The state starts
 * PENDING and moves to INITIALIZED, FAILED or DELAYED; nothing here stops a later call from
 * changing it again.
 */
package com.cleversolutions.ads.mediation;

import com.cleversolutions.ads.AdsSettings;

/**
 * The host's side of one provider: its app ID, the settings, and its init state, which it reports
 * to the host's listener together with the provider's log lines.
 */
public class MediationWrapper {
    public enum State { PENDING, INITIALIZED, DELAYED, FAILED }

    public interface Listener {
        void onEvent(String event, String message);
    }

    private final AdsSettings settings;
    private final boolean demoAdMode;
    private final Listener listener;
    private String appID = "";
    /**
     * Volatile because a provider may report from its own thread while the host polls on another.
     */
    private volatile State state = State.PENDING;
    private String message = "";

    public MediationWrapper(AdsSettings settings, boolean demoAdMode, Listener listener) {
        this.settings = settings;
        this.demoAdMode = demoAdMode;
        this.listener = listener;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public AdsSettings getSettings() {
        return settings;
    }

    public boolean isDemoAdMode() {
        return demoAdMode;
    }

    public State getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public void onInitialized(boolean success, String message) {
        this.message = message;
        // The message is stored before the volatile state, so a poller that sees FAILED also finds
        // the reason.
        state = success ? State.INITIALIZED : State.FAILED;
        listener.onEvent(success ? "initialized" : "init failed", message);
    }

    public void onInitialized(boolean success) {
        onInitialized(success, "");
    }

    /** For a network that has no init callback: its ads may be asked for at once. */
    public void onInitializeDelayed() {
        state = State.DELAYED;
        // Keeps the message of any earlier onInitialized call and repeats it in the event.
        listener.onEvent("init delayed", message);
    }

    public void log(String message) {
        listener.onEvent("log", message);
    }

    public void warning(String message) {
        listener.onEvent("warning", message);
    }
}
