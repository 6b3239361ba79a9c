package com.torrodex.client.game;

/**
 * A kingdom as the server announces it: id, name and the suffix of its textures and models.
 */
public final class KingdomInfo {
   private final byte id;
   private final String name;
   private final String suffix;

   public KingdomInfo(byte id, String name, String suffix) {
      this.id = id;
      this.name = name;
      this.suffix = suffix;
   }

   public byte getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public String getSuffix() {
      return suffix;
   }
}
