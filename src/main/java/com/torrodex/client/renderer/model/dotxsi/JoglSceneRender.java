/*
 * Holds one constant: use at most one texture coordinate set.
 */
package com.torrodex.client.renderer.model.dotxsi;

public final class JoglSceneRender {
    public static final int MAX_TEXTURE_COORDINATES_TO_USE = 1;

    JoglSceneRender() {
    }
}
