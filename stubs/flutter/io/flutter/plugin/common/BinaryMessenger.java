// Stand-in for Flutter's BinaryMessenger: keeps each channel's handler under the channel's name for
// whoever plays the Dart side.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike Flutter's interface, a class that stores handler objects.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, Object handler) {
        handlers.put(channel, handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T getHandler(String channel) {
        return (T) handlers.get(channel);
    }
}
