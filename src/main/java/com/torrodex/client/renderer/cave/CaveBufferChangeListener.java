package com.torrodex.client.renderer.cave;

/**
 * Told when a rectangle of cave tiles changed.
 */
public interface CaveBufferChangeListener {
   public void caveChanged(int x0, int y0, int x1, int y1, boolean heightsChanged);
}
