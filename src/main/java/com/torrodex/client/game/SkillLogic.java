/*
 * Holds one skill: the id, parent id, name and max value are fixed at construction, while value
 * and affinities change together through update.
 */
package com.torrodex.client.game;

/**
 * One of the player's skills, as the server sends it.
 */
public final class SkillLogic {
   private final World world;
   private final long id;
   private final long parentId;
   private final String name;
   private float value;
   /**
    * Fixed at construction, unlike value; SkillLogicSet.dumpToFile writes both.
    */
   private final float maxValue;
   private byte affinities;

   public SkillLogic(World world, long id, long parentId, String name, float value, float maxValue, byte affinities) {
      this.world = world;
      this.id = id;
      this.parentId = parentId;
      this.name = name;
      this.value = value;
      this.maxValue = maxValue;
      this.affinities = affinities;
   }

   public long getId() {
      return id;
   }

   public long getParentId() {
      return parentId;
   }

   public String getName() {
      return name;
   }

   public float getValue() {
      return value;
   }

   public float getMaxValue() {
      return maxValue;
   }

   public byte getAffinities() {
      return affinities;
   }

   /**
    * Replaces value and affinities together. SkillLogicSet.updateSkill calls it only for an id it
    * already holds, and maxValue stays as constructed.
    */
   void update(float newValue, byte newAffinities) {
      this.value = newValue;
      this.affinities = newAffinities;
   }
}
