package com.torrodex.client.renderer.gui.valreifight;

/**
 * The steps of a Valrei fight as the server sends them, played one after another by
 * ValreiFightRenderer. Success codes: 0 miss, 1 blocked or evaded, 2 hit.
 */
public final class FightActions {
   /** How long each step is shown, in milliseconds. */
   public static final long ACTION_DURATION = 2000L;

   private FightActions() {
   }

   public abstract static class FightAction {
      /** In milliseconds. */
      public final long duration;

      protected FightAction(long duration) {
         this.duration = duration;
      }
   }

   /** A fighter walks to hex (xPos, yPos) of the board. */
   public static class MoveAction extends FightAction {
      public final long fighterId;
      public final int xPos;
      public final int yPos;

      public MoveAction(long fighterId, int xPos, int yPos) {
         super(ACTION_DURATION);
         this.fighterId = fighterId;
         this.xPos = xPos;
         this.yPos = yPos;
      }
   }

   public static class MeleeAction extends FightAction {
      public final long fighterId;
      public final long defenderId;
      public final byte success;
      public final float damage;

      public MeleeAction(long fighterId, long defenderId, byte success, float damage) {
         super(ACTION_DURATION);
         this.fighterId = fighterId;
         this.defenderId = defenderId;
         this.success = success;
         this.damage = damage;
      }
   }

   public static class RangedAction extends FightAction {
      public final long fighterId;
      public final long defenderId;
      public final byte success;
      public final float damage;

      public RangedAction(long fighterId, long defenderId, byte success, float damage) {
         super(ACTION_DURATION);
         this.fighterId = fighterId;
         this.defenderId = defenderId;
         this.success = success;
         this.damage = damage;
      }
   }

   /**
    * Spell type 1 is cast at the defender; types 0, 2, 3 and 4 act on the caster, where a
    * positive damage means the spell worked.
    */
   public static class SpellAction extends FightAction {
      public final long fighterId;
      public final long defenderId;
      public final byte spellType;
      public final byte success;
      public final float damage;

      public SpellAction(long fighterId, long defenderId, byte spellType, byte success, float damage) {
         super(ACTION_DURATION);
         this.fighterId = fighterId;
         this.defenderId = defenderId;
         this.spellType = spellType;
         this.success = success;
         this.damage = damage;
      }
   }

   public static class EndFightAction extends FightAction {
      public final long winnerId;

      public EndFightAction(long winnerId) {
         super(ACTION_DURATION);
         this.winnerId = winnerId;
      }
   }
}
