/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here: a host that takes the
 * player's permission requests.
 */
package com.unity3d.player;

public interface IUnityPermissionRequestSupport {
    void requestPermissions(PermissionRequest request);
}
