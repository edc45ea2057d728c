/*
 * EventBus event identified by a title string; the constants name the foreground, background and
 * MQTT connection states, and setTitle chains.
 */
package com.app.devlib.event;

public class StringEvent {

    public static final String FOREGROUND = "foreground", BACKGROUND = "background", RECONNECT = "reconnect",
            DISCONNECT = "disconnect";
    private String title;

    public String getTitle() {
        return title;
    }

    public StringEvent setTitle(String title) {
        this.title = title;
        return this;
    }
}
