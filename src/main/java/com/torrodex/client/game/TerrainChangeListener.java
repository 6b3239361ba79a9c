package com.torrodex.client.game;

/**
 * Told when tiles of a terrain buffer change.
 */
public interface TerrainChangeListener {

   /**
    * Tiles x0..x1, y0..y1 changed. rowsReceived is true once the buffer holds every row around
    * the player.
    */
   void terrainUpdated(int x0, int y0, int x1, int y1, boolean heightsChanged, boolean rowsReceived);
}
