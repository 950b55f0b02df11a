package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player: the game engine that hosts this SDK. It records each message the
 * SDK sends to a game object, as {object, method, message}.
 */
public class UnityPlayer {
    public static final List<String[]> messages = new ArrayList<String[]>();

    /**
     * Delivers nothing to a Unity game object; the message is only stored.
     */
    public static synchronized void UnitySendMessage(String object, String method, String message) {
        messages.add(new String[]{object, method, message});
    }
}
