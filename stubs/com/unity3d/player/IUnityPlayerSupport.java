/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here: a host that hands out
 * its player.
 */
package com.unity3d.player;

public interface IUnityPlayerSupport {
    UnityPlayerForActivityOrService getUnityPlayerConnection();
}
