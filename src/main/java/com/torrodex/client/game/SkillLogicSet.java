package com.torrodex.client.game;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player's skills by id.
 */
public final class SkillLogicSet {
   private final Map<Long, SkillLogic> skills = new LinkedHashMap<>();

   /**
    * The player's skill of the name, or null. Static because PaperDollInventory calls it on the
    * class; it reads the player's set.
    */
   public static SkillLogic getSkill(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   public synchronized void clear() {
      skills.clear();
   }

   public synchronized void addSkill(SkillLogic skill) {
      skills.put(skill.getId(), skill);
   }

   /** Sets the value of a skill added before; an unknown id is ignored. */
   public synchronized void updateSkill(long id, float value, byte affinities) {
      SkillLogic skill = skills.get(id);
      if (skill != null) {
         skill.update(value, affinities);
      }
   }

   /** The value of the named skill (names as the server sends them, any case). */
   public float getSkillValue(String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Writes the skills to a file in the player's folder. */
   public void dumpToFile() {
      throw new UnsupportedOperationException("not written yet");
   }
}
