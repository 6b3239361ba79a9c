/*
 * Holds one spell effect's id, name, type codes, duration and power as plain values; the
 * constructor and updateEffect set all seven fields the same way, so an existing object can be
 * refilled in place.
 */
package com.torrodex.client.game;

/**
 * A spell effect on the player.
 */
public final class SpellEffect {
   private long id;
   private String name;
   private byte type;
   private byte effectType;
   private byte influence;
   private int duration;
   private float power;

   public SpellEffect(long id, String name, byte type, byte effectType, byte influence, int duration, float power) {
      updateEffect(id, name, type, effectType, influence, duration, power);
   }

   /**
    * Overwrites every field, the id included; SpellEffectSet keys an effect by its id when added,
    * so changing the id here leaves it under the old key.
    */
   public void updateEffect(long id, String name, byte type, byte effectType, byte influence, int duration, float power) {
      this.id = id;
      this.name = name;
      this.type = type;
      this.effectType = effectType;
      this.influence = influence;
      this.duration = duration;
      this.power = power;
   }

   public long getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   /**
    * SpellEffectSet.containsSpellEffectType matches on this value, not on effectType.
    */
   public byte getType() {
      return type;
   }

   public byte getEffectType() {
      return effectType;
   }

   public byte getInfluence() {
      return influence;
   }

   public int getDuration() {
      return duration;
   }

   public float getPower() {
      return power;
   }
}
