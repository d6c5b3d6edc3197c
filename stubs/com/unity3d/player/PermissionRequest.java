/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here: a permission request
 * that the player queues.
 */
package com.unity3d.player;

public class PermissionRequest {
}
