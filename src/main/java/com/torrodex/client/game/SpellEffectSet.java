package com.torrodex.client.game;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The spell effects on the player, by id.
 */
public final class SpellEffectSet {
   private final Map<Long, SpellEffect> effects = new LinkedHashMap<>();

   public synchronized void clear() {
      effects.clear();
   }

   public synchronized boolean containsSpellEffect(long id) {
      return effects.containsKey(id);
   }

   public synchronized SpellEffect getSpellEffect(long id) {
      return effects.get(id);
   }

   public synchronized void addSpellEffect(SpellEffect effect) {
      effects.put(effect.getId(), effect);
   }

   /** The effects on the player, in the order they came. */
   public synchronized List<SpellEffect> getSpellEffects() {
      return new ArrayList<>(effects.values());
   }

   public synchronized void removeSpellEffect(long id) {
      effects.remove(id);
   }

   /** True when an effect of the type is on the player. */
   public synchronized boolean containsSpellEffectType(byte type) {
      for (SpellEffect effect : effects.values()) {
         if (effect.getType() == type) {
            return true;
         }
      }
      return false;
   }
}
