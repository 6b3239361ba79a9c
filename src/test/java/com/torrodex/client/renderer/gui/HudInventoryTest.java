/*
 * Drives the HUD's inventory window, container windows, item plate, paper doll, tool belt, status
 * effects, health bar and target window through the player's inventory model and the listener's
 * handlers, then checks what they show or send. A backpack holding a hatchet and bread is added
 * once for the whole class, and several tests index rows by that order. Rows are read as "name
 * QL;" text, drops are made with startDrag and mouseReleased, and move or equip frames are read as
 * a target id followed by an int count of item ids. Model changes reach the HUD without any
 * explicit refresh call, and the tests rely on that.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.settings.PlayerData;
import com.torrodex.shared.constants.ProtoConstants;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HUD's inventory parts as init builds them, fed by the player's inventory model; what they send
 * is read from a socket standing in for the server.
 */
class HudInventoryTest extends HudTestFixture {
   /**
    * Type bits passed to addItem: CONTAINER makes the backpack and chest hold items, while
    * BODYPART and WOUND drive the paper doll.
    */
   private static final short CONTAINER = 0x1;
   private static final short BODYPART = 0x4;
   private static final short WOUND = 0x8;

   /**
    * The player's own inventory model, shared by every test in the class.
    */
   private static InventoryMetaWindowView inventory;

   @BeforeAll
   static void start() throws Exception {
      // Runs once, so items added here persist, and the backpack 7001 is the first root row in
      // later tests.
      inventory = world.getInventoryManager().getWindow(InventoryMetaWindowManager.PLAYER_INVENTORY);
      add(7001, -1, "backpack", CONTAINER, 0);
      add(7002, 7001, "hatchet", (short) 0, 0);
      add(7003, 7001, "bread", (short) 0, 0);
   }

   private static Object get(String name) throws ReflectiveOperationException {
      return get(hud, HeadsUpDisplay.class, name);
   }

   private static void add(long id, long parent, String name, short typeBits, int auxData) {
      // Every item gets quality 30, shown in the rows as "30.00", and the last argument, auxData,
      // is what the body parts use for their slot.
      inventory.addItem(id, parent, (short) 1, name, "a " + name, "", (byte) 0, 30f, 0f, 1f, 0, (short) 0, 1f, 1f, 1f, typeBits, (byte) 0, (byte) 0, (byte) auxData);
   }

   private static long[] readLongs(DataInputStream in) throws Exception {
      // The frame gives the count as an int, then that many long ids.
      final long[] values = new long[in.readInt()];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readLong();
      }
      return values;
   }

   /** The rows under node: name and QL, children in brackets. */
   private static String rows(WTreeListNode<InventoryListComponent.InventoryTreeListItem> node) {
      final StringBuilder text = new StringBuilder();
      for (WTreeListNode<InventoryListComponent.InventoryTreeListItem> child : node.children) {
         // Parameter 0 is the quality as text, so a QL of 45.5 reads "45.50".
         text.append(child.item.getName()).append(' ').append(child.item.getParameter(0));
         if (!child.children.isEmpty()) {
            text.append('[').append(rows(child)).append(']');
         }
         text.append(';');
      }
      return text.toString();
   }

   private static InventoryListComponent inventoryList() throws ReflectiveOperationException {
      final InventoryWindow window = (InventoryWindow) get("inventoryWindow");
      // The point 20, 40 inside the window lies in some child of the list; walking up the parents
      // finds the list component itself.
      WurmComponent c = window.getComponentAt(window.x + 20, window.y + 40);
      while (!(c instanceof InventoryListComponent)) {
         c = c.parent;
      }
      return (InventoryListComponent) c;
   }

   @Test
   void inventoryWindowShowsTheTreeAsItemsAreAddedUpdatedAndRemoved() throws Exception {
      add(7010, -1, "rope", (short) 0, 0);
      final InventoryListComponent list = inventoryList();
      // Rows are read live from this root node, so later model calls change what rows(root)
      // returns without fetching the node again.
      final WTreeListNode<InventoryListComponent.InventoryTreeListItem> root = list.itemList.getNode(list.rootItem);
      assertTrue(rows(root).contains("rope 30.00;"), rows(root));
      inventory.updateItemData(7010, 45.5f, 2f, 1f, (short) 0);
      assertTrue(rows(root).contains("rope 45.50;"), rows(root));
      // Re-parenting moves rope under the backpack after its older children, hatchet and bread.
      inventory.updateItemParent(7010, 7001);
      assertTrue(rows(root).contains("backpack 30.00[hatchet 30.00;bread 30.00;rope 45.50;]"), rows(root));
      inventory.removeItem(7010);
      assertFalse(rows(root).contains("rope"), rows(root));
   }

   @Test
   void droppingAnInventoryRowOnAContainerWindowOrTheDollSendsTheMoveOrEquip() throws Exception {
      final InventoryListComponent list = inventoryList();
      final WTreeListNode<InventoryListComponent.InventoryTreeListItem> root = list.itemList.getNode(list.rootItem);
      // Bread is the backpack's second child, after the hatchet, as added in start.
      final WTreeListNode<InventoryListComponent.InventoryTreeListItem> bread = root.children.get(0).children.get(1);
      root.children.get(0).setOpen(true);
      // Opening the node does not change the drawn lines until recalcLines runs.
      list.itemList.recalcLines();
      // The drag sends the selected rows' ids, so bread must be selected before it is dragged.
      bread.setSelected(true);

      // The backpack's window opens on demand; a row dropped on it moves into the backpack.
      assertTrue(hud.toggleInventoryContainerWindow(7001));
      final InventoryContainerWindow window = ((java.util.Map<?, InventoryContainerWindow>) get("containerWindows")).get(7001L);
      hud.startDrag(bread.item);
      // Releasing over the container window moves the dragged items into container 7001.
      hud.mouseReleased(window.x + 5, window.y + 30, 0);
      DataInputStream move = nextSent(ProtoConstants.CMD_MOVE_SOME_ITEMS);
      assertEquals(7001L, move.readLong());
      assertArrayEquals(new long[] {7003L}, readLongs(move));

      // On the doll (away from the frames) it is equipped.
      final PaperDollInventory doll = hud.getPaperDollInventory();
      hud.toggleComponent(doll, true);
      hud.startDrag(bread.item);
      // The point 160, 190 lies away from the doll's slot frames, where a drop equips the item.
      hud.mouseReleased(doll.x + 160, doll.y + 190, 0);
      assertArrayEquals(new long[] {7003L}, readLongs(nextSent(ProtoConstants.CMD_EQUIP_SOME_ITEMS)));
      // Bread is deselected and the backpack window closed so later tests start without them.
      bread.setSelected(false);
      assertFalse(hud.toggleInventoryContainerWindow(7001));
   }

   @Test
   void aRowDroppedOnTheLoadingRowOfAnOpenContainerMovesIntoTheContainer() throws Exception {
      add(7030, -1, "chest", CONTAINER, 0);
      // Gives the closed chest a placeholder child, the loading row the drop is aimed at.
      inventory.addFakeItem(7030);
      add(7031, -1, "candle", (short) 0, 0);
      final InventoryListComponent list = inventoryList();
      final Map<Long, InventoryListComponent.InventoryTreeListItem> rows = get(list, InventoryListComponent.class, "inventoryTreeListItems");
      final WTreeListNode<InventoryListComponent.InventoryTreeListItem> chest = list.itemList.getNode(rows.get(7030L));
      chest.setOpen(true);
      list.itemList.recalcLines();
      final WTreeListNode<InventoryListComponent.InventoryTreeListItem> candle = list.itemList.getNode(rows.get(7031L));
      candle.setSelected(true);
      // Row i is drawn at the row panel's y + i * lineHeight.
      final WurmComponent panel = get(list.itemList, WurmTreeList.class, "treeList");
      final int lineHeight = get(list.itemList, WurmTreeList.class, "lineHeight");
      // The y is that of the loading row: its index in the drawn lines times lineHeight, plus 1 to
      // land inside the row.
      final int y = panel.y + list.itemList.lines.indexOf(chest.children.get(0)) * lineHeight + 1;
      try {
         assertDoesNotThrow(() -> list.itemDropped(panel.x + 20, y, candle.item));
      } finally {
         // Deselected even if the drop throws, so the candle is not dragged along in later tests.
         candle.setSelected(false);
      }
      final DataInputStream move = nextSent(ProtoConstants.CMD_MOVE_SOME_ITEMS);
      // A drop on the loading row targets the container that owns it, here the chest 7030.
      assertEquals(7030L, move.readLong());
      assertArrayEquals(new long[] {7031L}, readLongs(move));
   }

   @Test
   void aDoubleClickedRowShowsItsPlateUntilRemovedAndADraggedRowDrawsItsIcon() throws Exception {
      add(7020, -1, "shovel", (short) 0, 0);
      final java.util.Map<Long, InventoryListComponent.InventoryTreeListItem> rows = get(inventoryList(), InventoryListComponent.class, "inventoryTreeListItems");
      rows.get(7020L).doubleClick(0, 0);
      final WurmItemPlate plate = (WurmItemPlate) get("itemPlate");
      assertTrue(hud.isComponentEnabled(plate));
      // The plate holds the same item object as the model, not a copy.
      assertSame(inventory.getItem(7020), get(plate, WurmItemPlate.class, "item"));
      // The plate stops following the inventory once its item is gone.
      inventory.removeItem(7020);
      assertFalse(hud.isComponentEnabled(plate));
      // Keeps the hatchet at QL 30 so other tests that read its row see the same value.
      inventory.updateItemData(7002, 30f, 0f, 1f, (short) 0);

      final com.torrodex.client.renderer.backend.Queue queue = new com.torrodex.client.renderer.backend.Queue(64, false);
      hud.render(queue);
      // Counts the queued draws of a frame with no drag, as the baseline for the dragged frame.
      final int plain = get(queue, queue.getClass(), "queueCount");
      queue.clear();
      hud.startDrag(rows.get(7002L));
      hud.render(queue);
      set(hud, HeadsUpDisplay.class, "draggedComponent", null);
      // A dragged row adds exactly one draw, its icon.
      assertEquals(plain + 1, (int) get(queue, queue.getClass(), "queueCount"));
   }

   @Test
   void aWindowTheServerOpensShowsItsItemsClosesWithItAndOpensAnew() throws Exception {
      // The handler is private, so it is reached by reflection as the server's open-window message
      // would be.
      final Method open = ServerConnectionListenerClass.class.getDeclaredMethod("openInventoryWindow", long.class, String.class);
      open.setAccessible(true);
      open.invoke(listener, 9100L, "chest");
      final java.util.Map<?, InventoryContainerWindow> windows = (java.util.Map<?, InventoryContainerWindow>) get("containerWindows");
      final InventoryContainerWindow window = windows.get(9100L);
      assertTrue(hud.isComponentEnabled(window));
      world.getInventoryManager().getWindow(9100L).addItem(9101, 9100, (short) 1, "log", "a log", "", (byte) 0, 30f, 0f, 1f, 0, (short) 0, 1f, 1f, 1f,
            (short) 0, (byte) 0, (byte) 0, (byte) 0);
      final WurmComponent grid = window.getComponentAt(window.x + 5, window.y + 30);
      // The grid gives the item under a point as the command target, here the single log.
      assertArrayEquals(new long[] {9101L}, grid.getCommandTargetsFrom(grid.x + 1, grid.y + 1));
      window.gameTick();
      // The window stays open while the model still holds window 9100.
      assertTrue(hud.isComponentEnabled(window));

      world.getInventoryManager().removeWindow(9100L);
      window.gameTick();
      // Once the model drops the window, the next tick closes its HUD window.
      assertFalse(hud.isComponentEnabled(window));
      open.invoke(listener, 9100L, "chest");
      assertTrue(hud.isComponentEnabled(windows.get(9100L)));
      // Reopening builds a new window object instead of reusing the closed one.
      assertFalse(windows.get(9100L) == window);
   }

   @Test
   void theHealthBarShowsTheTitlesTheServerSends() throws Exception {
      final Method titles = ServerConnectionListenerClass.class.getDeclaredMethod("updatePlayerTitles", String.class, String.class);
      titles.setAccessible(true);
      titles.invoke(listener, "Carpenter", "Initiate");
      final PickData pick = new PickData();
      // The health bar's pick does not depend on the point here, so 0, 0 is enough.
      hud.getHealthBar().pick(pick, 0, 0);
      final Field text = PickData.class.getDeclaredField("text");
      text.setAccessible(true);
      final String lines = text.get(pick).toString();
      // Both titles the handler receives are shown on one pick line.
      assertTrue(lines.contains("Title: Carpenter, Meditation title: Initiate"), lines);
   }

   @Test
   void statusEffectsShowTheSpellEffectsTheServerSends() throws Exception {
      final Method add = ServerConnectionListenerClass.class.getDeclaredMethod("addSpellEffect", long.class, String.class, byte.class, byte.class, byte.class,
            int.class, float.class);
      add.setAccessible(true);
      final Method remove = ServerConnectionListenerClass.class.getDeclaredMethod("removeSpellEffect", long.class);
      remove.setAccessible(true);
      final HeadsUpDisplay.StatusEffectComponent effects = hud.getStatusEffectComponent();
      effects.addStatusEffect(1L, 2, 0, "Hungry");
      add.invoke(listener, 5L, "Oakshell", (byte) 22, (byte) 0, (byte) 1, 600, 40f);
      // Effects added straight to the component and through the listener's handler are listed
      // together in the order added.
      assertEquals(java.util.Arrays.asList("Hungry", "Oakshell"), effects.lines());
      remove.invoke(listener, 5L);
      effects.removeStatusEffect(1L);
      assertTrue(effects.lines().isEmpty());
   }

   @Test
   void paperDollShowsTheItemEquippedOnABodyPartAndItsWounds() {
      // The body item, auxData 24, is the parent of the head, whose auxData 2 matches the slot
      // checked for the helmet.
      add(8000, -1, "body", BODYPART, 24);
      add(8002, 8000, "head", BODYPART, 2);
      add(8100, 8002, "helmet", (short) 0, 0);
      add(8101, 8002, "cut", WOUND, 0);
      final PaperDollInventory doll = hud.getPaperDollInventory();
      // An item placed under a body part counts as equipped in that part's slot.
      assertTrue(doll.isItemIdEquipedInSlot(8100, (byte) 2));
      // The head's wound list, at its wound spot, gives the wound ids.
      assertArrayEquals(new long[] {8101L}, doll.getCommandTargetsFrom(doll.x + 144 + 5, doll.y + 100 + 5));
      // A frame with every part shown draws without failing.
      hud.toggleComponent(doll, true);
      hud.setToolbeltQl(30);
      // The mouse point sits inside the doll, so the frame draws its hover state too.
      hud.beginRender(0f, true, doll.x + 150, doll.y + 110);
      hud.endRender();
      inventory.removeItem(8100);
      assertFalse(doll.isItemIdEquipedInSlot(8100, (byte) 2));
   }

   @Test
   void toolBeltSlotsFollowTheBeltQualityAndArrangementsAreSavedAndLoaded() {
      hud.setToolbeltQl(50);
      final ToolBelt belt = hud.getToolBelt();
      // Belt quality 50 gives 5 slots and 99 gives 10, as checked below.
      assertEquals(5, belt.getSlotCount());
      belt.setItem(7002, 1);
      assertSame(inventory.getItem(7002), belt.getItemInSlot(1));
      belt.saveArrangement(3);
      // The assertion places the saved id for arrangement 3, slot 1 at index 31 of
      // PlayerData.toolSlots.
      assertEquals(7002L, PlayerData.toolSlots[31]);
      belt.loadArrangement(4);
      assertNull(belt.getItemInSlot(1));
      // From arrangement 4, stepping back loads 3, which brings the hatchet back into slot 1.
      belt.prevArrangement();
      assertEquals(3, PlayerData.lastToolBelt);
      assertSame(inventory.getItem(7002), belt.getItemInSlot(1));
      // The slot's key activates the item, a second press deactivates it.
      hud.setActiveTool(1);
      assertSame(inventory.getItem(7002), hud.getSourceItem());
      hud.setActiveTool(1);
      assertNull(hud.getSourceItem());
      // A smaller belt drops the slots beyond it; they come back with a larger one.
      hud.setToolbeltQl(15);
      // At QL 15 slot 1 is beyond the belt and reads empty, but the saved item returns when the
      // belt grows to QL 99.
      assertNull(belt.getItemInSlot(1));
      hud.setToolbeltQl(99);
      assertEquals(10, belt.getSlotCount());
      assertSame(inventory.getItem(7002), belt.getItemInSlot(1));
   }

   @Test
   void targetWindowFollowsTheTargetedCreaturesHealth() throws Exception {
      // The creature handler needs a cell renderer, so a new one is set on the world before the
      // listener is built.
      final CellRenderer cells = new CellRenderer(world);
      world.setCellRenderer(cells);
      cells.updatePos();
      final ServerConnectionListenerClass listener = new ServerConnectionListenerClass(null, world);
      listener.addTheCreature(3101L, "model.creature.quadraped.wolf", "wolf", "a hungry wolf", (byte) 0, 20f, 20f, 0f, 0f, (byte) 0, false, (byte) 0,
            false, -1, (byte) 0, (byte) 0, (byte) 0, -10L, (byte) 0);
      final CreatureCellRenderable wolf = listener.getCreatures().get(3101L);
      wolf.setPercentHealth(80f);
      hud.setTargetCreature(3101L, wolf);
      final TargetWindow target = (TargetWindow) get("targetWindow");
      assertEquals("wolf", target.creature.getCreatureData().getName());
      for (int i = 0; i < 60; i++) {
         // The shown health moves toward the creature's over several ticks; 60 ticks bring it
         // within 0.1 of 80.
         target.gameTick();
      }
      assertEquals(80f, target.targetHealth, 0.1f);
      // A creature this client does not know clears the target.
      hud.setTargetCreature(4000L, null);
      // An id with no creature resets the target id to -1 and drops the creature.
      assertEquals(-1L, target.targetId);
      assertNull(target.creature);
      // A reconnect drops the old session's creatures, the target among them.
      hud.setTargetCreature(3101L, wolf);
      // The reconnect clears the listener's creatures and with them the target's creature.
      listener.reconnect();
      assertNull(target.creature);
   }
}
