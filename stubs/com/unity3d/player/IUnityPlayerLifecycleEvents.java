/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here: the callbacks the player
 * makes on its host.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
