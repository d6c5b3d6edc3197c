/*
 * A Surface on a SurfaceTexture that nothing draws to the screen. AccountTabActivity points the
 * player's display at it while the activity is stopped, so the player keeps a surface to render
 * into, and releases it when the activity starts again or is destroyed.
 */
package com.brinetro.tabs;

import android.graphics.SurfaceTexture;
import android.view.Surface;

final class OffscreenSurface {
    private final SurfaceTexture texture;
    private final Surface surface;

    private OffscreenSurface(SurfaceTexture texture, Surface surface) {
        this.texture = texture;
        this.surface = surface;
    }

    /**
     * Returns null when the platform cannot make the texture or its surface.
     */
    static OffscreenSurface create(int width, int height) {
        SurfaceTexture texture = null;
        try {
            texture = new SurfaceTexture(0);
            texture.setDefaultBufferSize(width, height);
            return new OffscreenSurface(texture, new Surface(texture));
        } catch (RuntimeException e) {
            if (texture != null) {
                texture.release();
            }
            return null;
        }
    }

    Surface getSurface() {
        return surface;
    }

    void release() {
        surface.release();
        texture.release();
    }
}
