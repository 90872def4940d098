/*
 * Stand-in for Unity's player: UnitySendMessage would call a method of a game object in the game;
 * here it only logs what it was handed.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String obj, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + obj + "." + method + "(" + message + ")");
    }
}
