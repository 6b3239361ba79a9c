package com.torrodex.client.renderer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.Friend;
import com.torrodex.client.game.FriendsManager;
import com.torrodex.client.game.SkillLogic;
import com.torrodex.client.game.SkillLogicSet;
import com.torrodex.client.game.World;
import com.torrodex.shared.constants.PlayerOnlineStatus;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HUD's list windows (skills, tracker, timers, fight, achievements, trade, friends, plans), fed
 * the way their server handlers feed them and ticked the way a frame ticks them.
 */
class HudWindowsPart3Test {
   private World world;
   private HeadsUpDisplay hud;

   @BeforeEach
   void hud() {
      WurmComponent.SCREEN_WIDTH = 1024;
      WurmComponent.SCREEN_HEIGHT = 768;
      world = new World(null);
      hud = new HeadsUpDisplay(world, null);
      world.setHud(hud);
      WurmComponent.preInit(hud);
   }

   private void tick() {
      hud.beginRender(0f, false, 0, 0);
   }

   @Test
   void windowsBuiltWithTheHudHaveTheirSizeBeforeTheGameWindowIsKnown() {
      WurmComponent.SCREEN_WIDTH = 0;
      WurmComponent.SCREEN_HEIGHT = 0;
      assertEquals(300, new HeadsUpDisplay(world, null).skillsWindow.width);
   }

   @Test
   void skillsShowTheirValuesUnderTheirParentsAndTheTrackerTheGains() {
      final SkillLogicSet skills = world.getPlayer().getSkillSet();
      skills.addSkill(new SkillLogic(world, 100, 1, "Body strength", 20f, 20f, (byte) 0));
      skills.addSkill(new SkillLogic(world, 1, 0, "Characteristics", 0f, 0f, (byte) 0));
      skills.addSkill(new SkillLogic(world, 1000, 0, "Woodcutting", 12.5f, 12.5f, (byte) 1));
      hud.toggleSkillsVisible();
      hud.toggleSkillTrackerVisible();
      tick();
      assertEquals(Arrays.asList("Characteristics: 0.0000", "  Body strength: 20.0000", "Woodcutting: 12.5000 (affinity 1)"),
            hud.skillsWindow.getLines());
      skills.updateSkill(1000, 13.125f, (byte) 1);
      tick();
      assertEquals(Collections.singletonList("Woodcutting 13.1250 (+0.6250)"), hud.getSkillTracker().getLines());
      assertTrue(hud.skillsWindow.getLines().contains("Woodcutting: 13.1250 (affinity 1)"));

      // Arrangements are places of the tracker; an unsaved number leaves it where it is.
      final HeadsUpDisplay.SkillTracker tracker = hud.getSkillTracker();
      tracker.setLocation(10, 20, 250, 150);
      tracker.saveArrangement(9);
      tracker.setLocation(300, 300, 250, 150);
      tracker.nextArrangement();
      assertEquals(300, tracker.x);
      tracker.prevArrangement();
      assertEquals(10, tracker.x);
      assertEquals(20, tracker.y);
   }

   @Test
   void timersStartPauseAndStop() {
      hud.timerComponent.consoleCommand(new String[] {"timers", "start", "tea"});
      assertTrue(hud.isComponentEnabled(hud.timerComponent));
      assertEquals(Collections.singletonList("tea: 0:00"), hud.timerComponent.getLines());
      hud.timerComponent.consoleCommand(new String[] {"timers", "pause", "tea"});
      tick();
      assertEquals(Collections.singletonList("tea: 0:00 (paused)"), hud.timerComponent.getLines());
      hud.timerComponent.consoleCommand(new String[] {"timers", "stop", "tea"});
      assertEquals(Collections.emptyList(), hud.timerComponent.getLines());
   }

   @Test
   void fightWindowShowsStateAndOnlyTheOfferedMoves() {
      final HeadsUpDisplay.FightWindow fight = hud.fightWindow;
      fight.setHitMode((byte) 1);
      fight.addMove((short) 288, "Cut");
      fight.addMove((short) 289, "Thrust");
      fight.setOptions(new byte[] {1, 0, 1});
      fight.updatePosition(2.5f, 0.8f, (byte) 0);
      fight.setFocusLevel((byte) 2, "You feel focused.");
      fight.toggleStunned(true);
      fight.toggleShield(true);
      fight.toggleRanged.setRangedValue(1);
      hud.showFightWindow(true);
      assertTrue(hud.isComponentEnabled(fight));
      assertEquals(Arrays.asList("Style: aggressive", "Distance 2.5 m, footing 80%, stance 0", "Focus 2: You feel focused.",
            "Stunned", "Shield raised", "Ranged attacks", "1. Cut"), fight.getLines());
      // A key for a move not on offer sends nothing (the HUD has no connection here).
      fight.triggerMove(2);
      hud.showFightWindow(false);
      assertFalse(hud.isComponentEnabled(fight));
   }

   @Test
   void achievementsAndPersonalGoalsAreListedAndUpdated() {
      hud.addAchievementToList("First steps", "Walk a thousand steps.", (byte) 0, 1700000000000L, 1);
      hud.updateAchievementToList("First steps", 3);
      hud.updateAchievementToList("Unknown", 2);
      hud.toggleAchievementWindowVisible();
      assertTrue(hud.isComponentEnabled(hud.achievementWindow));
      assertEquals(Collections.singletonList("First steps (3): Walk a thousand steps."), hud.achievementWindow.getLines());

      hud.openPersonalGoalWindow();
      hud.addPersonalGoalToList(1, "Build a house", "Finish a house of your own.", (byte) 0, false);
      assertEquals(Collections.singletonList("[ ] Build a house: Finish a house of your own."), hud.personalGoalWindow.getLines());
      hud.UpdatePersonalGoalList(1, true);
      assertEquals(Collections.singletonList("[done] Build a house: Finish a house of your own."), hud.personalGoalWindow.getLines());
   }

   @Test
   void tradeOpensChangesAgreesAndCloses() {
      hud.openTradeWindow("Visitor", false);
      assertTrue(hud.isComponentEnabled(hud.tradeWindow));
      hud.tradeChanged(1);
      hud.setTradeAgree(true);
      assertEquals(Arrays.asList("Trading with Visitor", "Visitor agrees.", "You have not agreed.", "The offer changed 1 times."),
            hud.tradeWindow.getLines());
      hud.closeTradeWindow();
      assertFalse(hud.isComponentEnabled(hud.tradeWindow));
   }

   @Test
   void friendsWindowListsFriendsAndGroupMembersWithAttitudes() {
      FriendsManager.getInstance().clearFriendsList();
      final Friend friend = new Friend("Oldfriend");
      friend.set(PlayerOnlineStatus.playerOnlineStatusFromId((byte) 1), 0L, "Stand-in", "Owes me a pickaxe.");
      FriendsManager.getInstance().updateFriend(friend, true);
      hud.addCreature("Team", "Visitor", 7L);
      hud.addCreature("Team", "Other", 8L);
      hud.setCreatureAttitude(7L, 2);
      hud.removeCreature("Team", "Other");
      hud.openFriends();
      tick();
      assertEquals(Arrays.asList("Oldfriend (offline, Stand-in): Owes me a pickaxe.", "Team:", "  Visitor (attitude 2)"),
            hud.friendsWindow.getLines());
      FriendsManager.getInstance().clearFriendsList();
   }

   @Test
   void plansAndVillagesOpenWithWhatTheServerSent() {
      final ServerConnectionListenerClass listener = new ServerConnectionListenerClass(null, world);
      listener.openPlanWindow("Bridge", (byte) 2, (byte) 5, (byte) 1, 10, 20, 30, 15, 20, 35, (byte) 3, "");
      assertTrue(hud.isComponentEnabled(hud.bridgePlanWindow));
      assertEquals("From 10, 20 at height 30 to 15, 20 at height 35", hud.bridgePlanWindow.getLines().get(2));
      listener.closePlanWindow();
      assertFalse(hud.isComponentEnabled(hud.bridgePlanWindow));

      hud.getDeedWindow().setup(5, "Oakvale", 100, 100, 90, 95, 110, 105, 5);
      hud.showShowDeedWindow();
      assertTrue(hud.isComponentEnabled(hud.getDeedWindow()));
      assertEquals("From 90, 95 to 110, 105 (21 x 11 tiles)", hud.getDeedWindow().getLines().get(2));

      hud.getLookingForVillageWindow().addItem(3, "Oakvale", "Farmers wanted.", "Mayor", true);
      hud.openLookingForVillageVisible();
      assertEquals(Collections.singletonList("Oakvale (Mayor, online): Farmers wanted."), hud.getLookingForVillageWindow().getLines());
   }
}
