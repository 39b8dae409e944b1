// Stand-in for the Flutter engine's BinaryMessenger (a host program, not rebuilt here): it keeps
// each channel's handler by name, and lets the host side do what the Dart side does: call a
// method on a channel, and listen to or cancel an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();

    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodCallHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Calls method on channel with arguments, as the Dart side does; the answer comes to result.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        methodCallHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /**
     * Starts listening to channel, as the Dart side does; its events come to events.
     */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(arguments, events);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
