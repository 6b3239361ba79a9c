package com.torrodex.client.game;

import com.torrodex.client.WurmClientBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's skills by id.
 */
public final class SkillLogicSet {
   /** The set built last: the player's (PlayerObj builds one). */
   private static SkillLogicSet playerSet;

   private final Map<Long, SkillLogic> skills = new LinkedHashMap<>();

   public SkillLogicSet() {
      playerSet = this;
   }

   /**
    * The player's skill of the name, or null. Static because PaperDollInventory calls it on the
    * class; it reads the player's set.
    */
   public static SkillLogic getSkill(String name) {
      SkillLogicSet set = playerSet;
      return set == null ? null : set.findSkill(name);
   }

   public synchronized void clear() {
      skills.clear();
   }

   public synchronized void addSkill(SkillLogic skill) {
      skills.put(skill.getId(), skill);
   }

   /** A copy of the skills, in the order they were first sent. */
   public synchronized List<SkillLogic> getSkills() {
      return new ArrayList<>(skills.values());
   }

   /** Sets the value of a skill added before; an unknown id is ignored. */
   public synchronized void updateSkill(long id, float value, byte affinities) {
      SkillLogic skill = skills.get(id);
      if (skill != null) {
         skill.update(value, affinities);
      }
   }

   /** The value of the named skill (names as the server sends them, any case); 0 when unknown. */
   public float getSkillValue(String name) {
      SkillLogic skill = findSkill(name);
      return skill == null ? 0.0f : skill.getValue();
   }

   /** Writes the skills to the profile's skill dump file, one "name: value max affinities" a line. */
   public void dumpToFile() {
      File file = WurmClientBase.getProfileManager().getSkillDumpFile();
      List<SkillLogic> copy;
      synchronized (this) {
         copy = new ArrayList<>(skills.values());
      }
      try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
         for (SkillLogic skill : copy) {
            out.println(skill.getName() + ": " + skill.getValue() + " " + skill.getMaxValue() + " " + skill.getAffinities());
         }
         System.out.println("Skills dumped to " + file);
      } catch (IOException e) {
         System.out.println("Could not dump skills to " + file + ": " + e.getMessage());
      }
   }

   private synchronized SkillLogic findSkill(String name) {
      for (SkillLogic skill : skills.values()) {
         if (skill.getName().equalsIgnoreCase(name)) {
            return skill;
         }
      }
      return null;
   }
}
