package com.torrodex.client.game;

import com.torrodex.client.timing.IFloat;

/**
 * The local player's position and rotation as drawn: set once per tick (setX/setY/setH, then
 * move), interpolated between ticks by the IFloat fields.
 */
public final class PlayerPosition {
   public final IFloat xPos = new IFloat();
   public final IFloat yPos = new IFloat();
   public final IFloat hPos = new IFloat();
   /** Yaw in degrees. */
   public final IFloat xRot = new IFloat();
   /** Pitch in degrees. */
   public final IFloat yRot = new IFloat();

   private float x;
   private float y;
   private float h;
   private int layer;
   private int tileX;
   private int tileY;

   public void setX(float x) {
      this.x = x;
   }

   public void setY(float y) {
      this.y = y;
   }

   public void setH(float h) {
      this.h = h;
   }

   /** The height last set. */
   public float getH() {
      return h;
   }

   public void setLayer(int layer) {
      this.layer = layer;
   }

   public int getLayer() {
      return layer;
   }

   /** The tile of the position of the last move. */
   public int getTileX() {
      return tileX;
   }

   public int getTileY() {
      return tileY;
   }

   /**
    * Moves the drawn position to the one set, interpolating from the old one. Returns true when
    * the tile changed.
    */
   public boolean move() {
      xPos.setValue(x);
      yPos.setValue(y);
      hPos.setValue(h);
      return updateTile();
   }

   /** Like move, but jumps without interpolation (teleports). */
   public boolean moveFast() {
      xPos.reallySetValue(x);
      yPos.reallySetValue(y);
      hPos.reallySetValue(h);
      return updateTile();
   }

   private boolean updateTile() {
      int newTileX = (int) Math.floor(x / 4.0f);
      int newTileY = (int) Math.floor(y / 4.0f);
      boolean changed = newTileX != tileX || newTileY != tileY;
      tileX = newTileX;
      tileY = newTileY;
      return changed;
   }

   /** The x change over the last tick (the same at every alpha). */
   public float getXDelta(float alpha) {
      return xPos.getDelta();
   }

   public float getYDelta(float alpha) {
      return yPos.getDelta();
   }

   public float getHDelta(float alpha) {
      return hPos.getDelta();
   }
}
