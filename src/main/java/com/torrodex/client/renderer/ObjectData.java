/*
 * Holds one object's data as given to the constructor. The id, the x, y, h and rot values, the
 * floating flag, the description and the icon id are fixed at construction. The name, hover text,
 * model name, material id, layer, rarity and bridge id can be replaced later. The model name is
 * always stored wrapped in a new SecureStrings, both in the constructor and in the two methods
 * that take a plain model name, so getModelName returns the wrapper and never the string passed
 * in.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.util.SecureStrings;

/**
 * Server-side description of a world object: identity, model, names and placement.
 */
public class ObjectData {
   private final long id;
   private String name;
   private String hoverText;
   /**
    * Not final: replaced by setModelName and by rename.
    */
   private SecureStrings modelName;
   private byte materialId;
   private final float x;
   private final float y;
   private final float h;
   private final float rot;
   private int layer;
   private final boolean floating;
   private final String description;
   private final short iconId;
   private byte rarity;
   private long bridgeId;

   public ObjectData(long id, String name, String hoverText, String modelName, byte materialId, float x, float y, float h, float rot, int layer,
         boolean floating, String description, short iconId, byte rarity, long bridgeId) {
      this.id = id;
      this.name = name;
      this.hoverText = hoverText;
      // Wrapped here as in setModelName and rename, so the field never holds a raw string.
      this.modelName = new SecureStrings(modelName);
      this.materialId = materialId;
      this.x = x;
      this.y = y;
      this.h = h;
      this.rot = rot;
      this.layer = layer;
      this.floating = floating;
      this.description = description;
      this.iconId = iconId;
      this.rarity = rarity;
      this.bridgeId = bridgeId;
   }

   public final long getId() {
      return id;
   }

   public final String getName() {
      return name;
   }

   public final String getHoverText() {
      return hoverText;
   }

   public final void setHoverText(String hoverText) {
      this.hoverText = hoverText;
   }

   public final SecureStrings getModelName() {
      return modelName;
   }

   /**
    * Stores a new wrapper in place of the old one; a SecureStrings returned earlier by
    * getModelName is not touched by this method.
    */
   public final void setModelName(String modelName) {
      this.modelName = new SecureStrings(modelName);
   }

   public final byte getMaterialId() {
      return materialId;
   }

   public final float getX() {
      return x;
   }

   public final float getY() {
      return y;
   }

   public final float getH() {
      return h;
   }

   public final float getRot() {
      return rot;
   }

   public final int getLayer() {
      return layer;
   }

   public final void setLayer(int layer) {
      this.layer = layer;
   }

   public final boolean isFloating() {
      return floating;
   }

   public final short getIconId() {
      return iconId;
   }

   public final byte getRarity() {
      return rarity;
   }

   public final void setRarity(byte rarity) {
      this.rarity = rarity;
   }

   public final long getBridgeId() {
      return bridgeId;
   }

   public final void setBridgeId(long bridgeId) {
      this.bridgeId = bridgeId;
   }

   /**
    * Changes only the name; the model and material stay as they were, unlike rename.
    */
   public final void renameNameOnly(String name) {
      this.name = name;
   }

   /**
    * Replaces name, model and material in one call; the hover text, layer, rarity and bridge id
    * are left unchanged.
    */
   public final void rename(String name, String modelName, byte materialId) {
      this.name = name;
      this.modelName = new SecureStrings(modelName);
      this.materialId = materialId;
   }
}
