package com.elvevo.core.admin;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The terminal's queue: events and gateway requests run one after the other on one worker
 * thread, off the main thread.
 */
class EventController {
    private final TerminalBase terminal;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "core-events");
        thread.setDaemon(true);
        return thread;
    });

    EventController(TerminalBase terminal) {
        this.terminal = terminal;
    }

    void sendToQueue(final EventTypeEnum eventType, final HashMap<String, Object> data) {
        worker.execute(() -> terminal.handleEvent(eventType, data));
    }

    void run(Runnable task) {
        worker.execute(task);
    }
}
