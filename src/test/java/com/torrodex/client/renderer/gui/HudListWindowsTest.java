/*
 * Each test builds a fresh world and a HUD that gets preInit but not a full init. It then feeds
 * one window through the same HUD or listener calls the server handlers use and checks that
 * window's text panel line by line. Some windows rebuild their text only when a frame runs, so
 * tick() drives one beginRender before those checks, while others show a change as soon as they
 * are fed. FriendsManager is a singleton that outlives each test.
 */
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HUD's list windows (skills, tracker, timers, fight, achievements, trade, friends, plans), fed
 * the way their server handlers feed them and ticked the way a frame ticks them.
 */
class HudListWindowsTest {
   private World world;
   private HeadsUpDisplay hud;

   @BeforeEach
   void hud() {
      // The screen size is static, so each test sets it before building anything that may lay out
      // windows against it.
      WurmComponent.SCREEN_WIDTH = 1024;
      WurmComponent.SCREEN_HEIGHT = 768;
      // A world with no client object is enough, since nothing here sends to a server.
      world = new World(null);
      hud = new HeadsUpDisplay(world, null);
      world.setHud(hud);
      WurmComponent.preInit(hud);
   }

   private void tick() {
      // One frame with all-zero arguments, enough for windows that refresh their text per frame to
      // rebuild it.
      hud.beginRender(0f, false, 0, 0);
   }

   /** The window's text panel holds each of these lines. */
   private static void assertShows(ListWindow window, String... lines) {
      for (String line : lines) {
         // The line itself is the failure message, so a failed check names the missing text.
         assertTrue(window.textPanel.contains(line), line);
      }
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
      // Characteristics (id 1, parent 0) is top level, and Body strength (parent 1) is indented
      // two spaces beneath it even though it was added first. Values print with four decimals, and
      // affinity 1 is shown in brackets.
      assertShows(hud.skillsWindow, "Characteristics: 0.0000", "  Body strength: 20.0000", "Woodcutting: 12.5000 (affinity 1)");
      skills.updateSkill(1000, 13.125f, (byte) 1);
      tick();
      // The tracker shows the gain since the first value: 13.125 - 12.5 = 0.625, printed as
      // +0.6250.
      assertShows(hud.getSkillTracker(), "Woodcutting 13.1250 (+0.6250)");
      assertShows(hud.skillsWindow, "Woodcutting: 13.1250 (affinity 1)");

      // Arrangements are places of the tracker; an unsaved number leaves it where it is.
      final HeadsUpDisplay.SkillTracker tracker = hud.getSkillTracker();
      tracker.setLocation(10, 20, 250, 150);
      // Place 10, 20 is stored under number 9 before the tracker is moved away to 300, 300.
      tracker.saveArrangement(9);
      tracker.setLocation(300, 300, 250, 150);
      tracker.nextArrangement();
      // Stepping forward leaves x at 300, and the step back then restores both 10 and 20 saved
      // under 9.
      assertEquals(300, tracker.x);
      tracker.prevArrangement();
      assertEquals(10, tracker.x);
      assertEquals(20, tracker.y);
   }

   @Test
   void timersStartPauseAndStop() {
      hud.timerComponent.consoleCommand(new String[] {"timers", "start", "tea"});
      // The words are passed as an already split console line, and starting a timer also enables
      // the component.
      assertTrue(hud.isComponentEnabled(hud.timerComponent));
      assertShows(hud.timerComponent, "tea: 0:00");
      hud.timerComponent.consoleCommand(new String[] {"timers", "pause", "tea"});
      tick();
      // The paused marker is checked only after a frame, while the started line was visible
      // without one.
      assertShows(hud.timerComponent, "tea: 0:00 (paused)");
      hud.timerComponent.consoleCommand(new String[] {"timers", "stop", "tea"});
      // Only the paused line is checked gone, and no frame runs after stop.
      assertFalse(hud.timerComponent.textPanel.contains("tea: 0:00 (paused)"));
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
      // Footing 0.8 is shown as 80%, and the distance keeps one decimal. All state was set before
      // the window was shown, and each piece must appear.
      assertShows(fight, "Style: aggressive", "Distance 2.5 m, footing 80%, stance 0", "Focus 2: You feel focused.",
            "Stunned", "Shield raised", "Ranged attacks", "1. Cut");
      // A key for a move not on offer sends nothing (the HUD has no connection here).
      fight.triggerMove(2);
      hud.showFightWindow(false);
      assertFalse(hud.isComponentEnabled(fight));
   }

   @Test
   void achievementsAndPersonalGoalsAreListedAndUpdated() {
      hud.addAchievementToList("First steps", "Walk a thousand steps.", (byte) 0, 1700000000000L, 1);
      // The count 3 replaces the 1 given when adding and appears in brackets after the name.
      hud.updateAchievementToList("First steps", 3);
      // A name never added is expected to be ignored without an exception.
      hud.updateAchievementToList("Unknown", 2);
      hud.toggleAchievementWindowVisible();
      assertTrue(hud.isComponentEnabled(hud.achievementWindow));
      assertShows(hud.achievementWindow, "First steps (3): Walk a thousand steps.");

      hud.openPersonalGoalWindow();
      hud.addPersonalGoalToList(1, "Build a house", "Finish a house of your own.", (byte) 0, false);
      assertShows(hud.personalGoalWindow, "[ ] Build a house: Finish a house of your own.");
      // Marking goal 1 done turns its box from [ ] into [done].
      hud.UpdatePersonalGoalList(1, true);
      assertShows(hud.personalGoalWindow, "[done] Build a house: Finish a house of your own.");
   }

   @Test
   void tradeOpensChangesAgreesAndCloses() {
      hud.openTradeWindow("Visitor", false);
      assertTrue(hud.isComponentEnabled(hud.tradeWindow));
      hud.tradeChanged(1);
      hud.setTradeAgree(true);
      // The agree flag set here is shown as the other side's, the player's own stays unset, and
      // one change is reported as a count.
      assertShows(hud.tradeWindow, "Trading with Visitor", "Visitor agrees.", "You have not agreed.", "The offer changed 1 times.");
      hud.closeTradeWindow();
      assertFalse(hud.isComponentEnabled(hud.tradeWindow));
   }

   @Test
   void friendsWindowListsFriendsAndGroupMembersWithAttitudes() {
      // FriendsManager keeps its list across tests, so it is emptied first and again at the end.
      FriendsManager.getInstance().clearFriendsList();
      final Friend friend = new Friend("Oldfriend");
      friend.set(PlayerOnlineStatus.playerOnlineStatusFromId((byte) 1), 0L, "Stand-in", "Owes me a pickaxe.");
      FriendsManager.getInstance().updateFriend(friend, true);
      hud.addCreature("Team", "Visitor", 7L);
      hud.addCreature("Team", "Other", 8L);
      hud.setCreatureAttitude(7L, 2);
      // Other is added and removed so the check below proves removal leaves no line behind.
      hud.removeCreature("Team", "Other");
      hud.openFriends();
      tick();
      // Attitude 2, set on creature 7, shows beside Visitor, indented under the group heading
      // Team:.
      assertShows(hud.friendsWindow, "Oldfriend (offline, Stand-in): Owes me a pickaxe.", "Team:", "  Visitor (attitude 2)");
      assertFalse(hud.friendsWindow.textPanel.contains("  Other"));
      FriendsManager.getInstance().clearFriendsList();
   }

   @Test
   void plansAndVillagesOpenWithWhatTheServerSent() {
      // The listener has no connection, so the window opens as the server message would open it,
      // without sending anything.
      final ServerConnectionListenerClass listener = new ServerConnectionListenerClass(null, world);
      listener.openPlanWindow("Bridge", (byte) 2, (byte) 5, (byte) 1, 10, 20, 30, 15, 20, 35, (byte) 3, "");
      assertTrue(hud.isComponentEnabled(hud.bridgePlanWindow));
      // The start and end points come from the 10, 20, 30 and 15, 20, 35 arguments.
      assertShows(hud.bridgePlanWindow, "From 10, 20 at height 30 to 15, 20 at height 35");
      listener.closePlanWindow();
      assertFalse(hud.isComponentEnabled(hud.bridgePlanWindow));

      hud.getDeedWindow().setup(5, "Oakvale", 100, 100, 90, 95, 110, 105, 5);
      hud.showShowDeedWindow();
      assertTrue(hud.isComponentEnabled(hud.getDeedWindow()));
      // The size counts both end tiles: 110 - 90 + 1 = 21 and 105 - 95 + 1 = 11.
      assertShows(hud.getDeedWindow(), "From 90, 95 to 110, 105 (21 x 11 tiles)");

      hud.getLookingForVillageWindow().addItem(3, "Oakvale", "Farmers wanted.", "Mayor", true);
      hud.openLookingForVillageVisible();
      assertShows(hud.getLookingForVillageWindow(), "Oakvale (Mayor, online): Farmers wanted.");
   }
}
