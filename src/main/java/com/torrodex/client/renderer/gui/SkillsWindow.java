package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.SkillLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's skills with their values, each under its parent skill, as the server sent them.
 */
final class SkillsWindow extends ListWindow {
   SkillsWindow() {
      super("Skills", 300, 400);
   }

   /** Shows the skills as they are now; every tick while shown. */
   @Override
   public void gameTick() {
      final List<SkillLogic> skills = hud.world.getPlayer().getSkillSet().getSkills();
      final Map<Long, Integer> depth = new HashMap<>();
      final List<String> lines = new ArrayList<>();
      addChildren(skills, 0L, 0, depth, lines);
      // Skills whose parent never came are listed at the top level.
      for (SkillLogic skill : skills) {
         if (!depth.containsKey(skill.getId())) {
            addChildren(skills, skill.getParentId(), 0, depth, lines);
         }
      }
      setLines(lines);
      super.gameTick();
   }

   private static void addChildren(List<SkillLogic> skills, long parentId, int level, Map<Long, Integer> depth, List<String> lines) {
      for (SkillLogic skill : skills) {
         if (skill.getParentId() == parentId && !depth.containsKey(skill.getId())) {
            depth.put(skill.getId(), level);
            lines.add("  ".repeat(level) + skill.getName() + ": " + format(skill.getValue()) + (skill.getAffinities() > 0 ? " (affinity " + skill.getAffinities() + ")" : ""));
            addChildren(skills, skill.getId(), level + 1, depth, lines);
         }
      }
   }

   /** A skill value as the game shows it, with four decimals. */
   static String format(float value) {
      return String.format(java.util.Locale.ROOT, "%.4f", value);
   }
}
