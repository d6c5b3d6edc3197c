/*
 * Stand-in for Unity's player, which is an engine and is not rebuilt here: the frozen-frame view
 * the player adds to its frame layout.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.view.View;

public class C extends View {
    public C(Context context) {
        super(context);
    }
}
