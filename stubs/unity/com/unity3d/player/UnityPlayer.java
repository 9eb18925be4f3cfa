/*
 * Stand-in for Unity's player (the Unity engine is not part of this project): each message that
 * the app sends to a Unity object is printed as one line, object.method(message).
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println(object + "." + method + "(" + message + ")");
    }
}
