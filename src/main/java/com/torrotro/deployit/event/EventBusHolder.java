package com.torrotro.deployit.event;

import com.google.common.eventbus.EventBus;

/**
 * Holds the one event bus the server's parts publish to and listen on.
 */
public final class EventBusHolder {
    private static final EventBus EVENT_BUS = new EventBus();

    private EventBusHolder() {
    }

    public static void register(Object listener) {
        EVENT_BUS.register(listener);
    }

    public static void publish(Object event) {
        EVENT_BUS.post(event);
    }
}
