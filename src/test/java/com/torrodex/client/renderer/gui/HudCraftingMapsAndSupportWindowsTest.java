/*
 * Drives the HUD's cookbook, crafting, permission, ticket, world map, portal and Valrei windows
 * through the same calls the server handlers make, then checks what each one shows or sends. Shown
 * content is read as tree rows or pick text, and every outgoing frame is taken in order with
 * nextSent, which checks its command and returns its body as a stream. Private fields are read and
 * written with the fixture's reflective get and set, and private listener handlers are invoked by
 * reflection. The hud, world and listener come from HudTestFixture and are shared, so tests undo
 * changes to shared state such as the ticket singleton or a pending drag.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.Ticket;
import com.torrodex.client.game.TicketData;
import com.torrodex.client.game.TicketsManager;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiMapHexTiles;
import com.torrodex.client.renderer.gui.maps.valrei.fights.ValreiFightRenderer;
import com.torrodex.shared.constants.ProtoConstants;
import com.torrodex.shared.constants.TicketGroup;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The HUD's cookbook, crafting, permission, support and map windows as init builds them, fed the
 * way the server handlers feed them; what they send is read from a socket standing in for the server.
 */
class HudCraftingMapsAndSupportWindowsTest extends HudTestFixture {
   /** The names of the rows of a tree: each root, its children in brackets. */
   private static <T extends TreeListItem> String rows(WurmTreeList<T> tree) {
      // Starts at the node for the null item, the tree's hidden root, so only real rows appear in
      // the result.
      return rowsOf(tree.getNode(null));
   }

   private static <T extends TreeListItem> String rowsOf(WTreeListNode<T> node) {
      // List.toString gives the bracketed, comma-separated form, so a parent with one child named
      // oven comes out as "Cookers[oven]".
      final List<String> names = new ArrayList<>();
      for (WTreeListNode<T> child : node.children) {
         // A child's own list is added only when it has children, so leaves show their bare name
         // and the brackets mark nesting.
         names.add(child.item.getName() + (child.children.isEmpty() ? "" : rowsOf(child)));
      }
      return names.toString();
   }

   @Test
   void cookbookListsRecipesFetchesDetailsAndSendsFavouriteAndNotes() throws Exception {
      final RecipeListWindow window = hud.getRecipeListWindow();
      // Making the window visible is what lets its next tick ask for the list, so the toggle must
      // come before gameTick.
      hud.toggleRecipeListWindowVisible();
      window.gameTick();
      // The request carries no payload checked here; reading the frame only removes it so the
      // later nextSent calls see the recipe frames.
      nextSent(ProtoConstants.CMD_REQUEST_FULL_RECIPE_LIST);
      window.addItemToRecipeList(new RecipeListItem((short) 1, "Bread", true, (byte) 0, (short) 300, false, false, "", null));
      window.addItemToRecipeList(new RecipeListItem((short) 2, "Apple pie", false, (byte) 0, (short) 301, true, false, "", null));
      // Recipes added one by one are not shown until showList rebuilds the tree, which orders them
      // by name, so Apple pie comes before Bread.
      window.showList();
      final WurmTreeList<RecipeListItem> tree = get(window, RecipeListWindow.class, "recipeItemTreeList");
      assertEquals("[Apple pie, Bread[loading...]]", rows(tree));

      // Bread is the second root row because of that name order.
      final RecipeListItem bread = tree.getNode(null).children.get(1).item;
      bread.opening();
      // Opening the row asks the server for recipe 1; the reply comes back through addRecipe
      // below.
      assertEquals(1, nextSent(ProtoConstants.CMD_REQUEST_FOR_RECIPE).readShort());
      final RecipeIngredientGroup flour = new RecipeIngredientGroup("Flour", (short) 310);
      flour.addIngredient("flour", (byte) 0, (short) 310, (short) -1, false, false, "");
      final Recipe recipe = new Recipe((short) 1, "Bread", (byte) 0, (short) 300, false, false, "", "Baking", flour, null);
      recipe.getCookers().add(new RecipeIngredient("oven", (byte) 0, (short) 320, (short) -1, false, false, ""));
      window.addRecipe(recipe);
      // The details replace Bread's loading row with a skill row, the active ingredient group and
      // a Cookers group holding the oven.
      assertEquals("[Apple pie, Bread[Skill: Baking, Active: flour, Cookers[oven]]]", rows(tree));

      window.sendRecipeFavourite((short) 1, true);
      final DataInputStream favourite = nextSent(ProtoConstants.CMD_RECIPE_FAVOURITE);
      assertEquals(1, favourite.readShort());
      assertTrue(favourite.readBoolean());
      // Sending the favourite also updates the local row, so the client does not wait for the
      // server to confirm it.
      assertTrue(bread.isFavourite());
      window.showNotes(bread, "", 10, 10);
      // The confirmed text is both sent and stored on the row that showNotes was opened for.
      window.textConfirmed("Best with butter.");
      final DataInputStream notes = nextSent(ProtoConstants.CMD_RECIPE_NOTES);
      assertEquals(1, notes.readShort());
      assertEquals("Best with butter.", notes.readUTF());
      assertEquals("Best with butter.", bread.getNotes());
   }

   @Test
   void recipeFiltersMatchNameCaseInsensitivelyFavouritesAndNewRecipes() throws Exception {
      // Built without the HUD, and the only sends checked here are none, so a null owner is enough
      // for list handling.
      final RecipeListWindow window = new RecipeListWindow(null);
      window.addItemToRecipeList(new RecipeListItem((short) 11, "Pumpkin soup", true, (byte) 0, (short) 1, false, true, "", null));
      window.addItemToRecipeList(new RecipeListItem((short) 12, "Pea soup", true, (byte) 0, (short) 1, false, false, "", null));
      final WurmTreeList<RecipeListItem> tree = get(window, RecipeListWindow.class, "recipeItemTreeList");
      // Upper-case "SOUP" still matches both soups, so the filter compares names without regard to
      // case.
      window.handleInput("SOUP");
      assertEquals("[Pea soup[loading...], Pumpkin soup[loading...]]", rows(tree));
      // A recipe learned while a filter is in use shows at once only when it matches the filter.
      window.addRecipe(new Recipe((short) 13, "Onion soup", (byte) 0, (short) 1, false, false, "", "Cooking", null, null));
      window.addRecipe(new Recipe((short) 14, "Bread", (byte) 0, (short) 1, false, false, "", "Baking", null, null));
      // Onion soup appears with its details row because it arrived as a full recipe, while Bread
      // is held back by the filter.
      assertEquals("[Onion soup[Skill: Cooking], Pea soup[loading...], Pumpkin soup[loading...]]", rows(tree));
      final WCheckBox favourites = get(window, RecipeListWindow.class, "cbFavourites");
      favourites.checked = true;
      // Cleared so the tick is not handled as the window's first opening and instead rebuilds the
      // list from the checkbox.
      window.openFirstTime = false;
      window.gameTick();
      assertEquals("[Pumpkin soup[loading...]]", rows(tree));
      // Cleared, the filter stays off when the favourites are shown again.
      window.buttonClicked(get(window, RecipeListWindow.class, "clearButton"));
      favourites.checked = false;
      window.gameTick();
      // Rebuilt from the list items, Onion soup is back to a loading row; its earlier details row
      // is not kept.
      assertEquals("[Bread[loading...], Onion soup[loading...], Pea soup[loading...], Pumpkin soup[loading...]]", rows(tree));
   }

   @Test
   void craftingWindowListsWhatTheServerSendsAndMakesTheChosenThing() throws Exception {
      final CreationFrame frame = hud.getCreationWindow();
      // The creation window must be shown for the HUD to report it enabled, so the later
      // double-click reaches a live window.
      hud.toggleCreationWindowVisible();
      assertTrue(hud.isComponentEnabled(frame));
      frame.clearItemLists();
      // The source is the tool that gets activated and the target is the item the action is done
      // on, as the frames sent after the double-click show.
      frame.addCreationGroundItem("carving knife", 7001, 40f, 2f, 0.3f, (short) 60, CreationFrame.ItemType.SOURCE);
      frame.addCreationGroundItem("log", 7002, 22f, 0f, 24f, (short) 61, CreationFrame.ItemType.TARGET);
      frame.setCurrentCategory("Carpentry");
      // The second value becomes the row's first parameter as a percentage; 80 gives "80%" for
      // shaft and 95 gives "95%" for plank.
      frame.AddCreationItem("shaft", (short) 80, (short) 150, (short) 61);
      frame.AddCreationItem("plank", (short) 95, (short) 151, (short) 62);
      frame.sortCreationItemList();
      final WurmTreeList<TreeListItem> list = get(frame, CreationFrame.class, "creationList");
      // After sorting, plank is the first row and shaft the second, which the next two lines rely
      // on by index.
      assertEquals("[plank, shaft]", rows(list));
      assertEquals("95%", list.getNode(null).children.get(0).item.getParameter(0));
      // Shaft is row 1; its double-click sends two frames in order: activating source 7001, then
      // the action on target 7002 with shaft's value 150.
      list.getNode(null).children.get(1).item.doubleClick(0, 0);
      assertEquals(7001L, nextSent(ProtoConstants.CMD_ACTIVATE_ITEM).readLong());
      final DataInputStream action = nextSent(ProtoConstants.CMD_ACTION);
      assertEquals(7002L, action.readLong());
      assertEquals(150, action.readShort());

      final CreationListWindow recipes = hud.getCreationListWindow();
      final CreationListItem carpentry = new CreationListItem((short) 1, "Carpentry", (short) 61);
      // The map is keyed by category id; the second argument names category 1, under which the
      // shaft item is filed below.
      recipes.addCategoryCreationLists(Map.of((short) 1, carpentry), (short) 1);
      recipes.addItemToCreationList(new CreationListItem((short) 1, "shaft", (short) 61));
      assertEquals("[Carpentry[shaft]]", rows(HudCraftingMapsAndSupportWindowsTest.<WurmTreeList<TreeListItem>>get(recipes, CreationListWindow.class, "list")));
      // The tick asks the server for the creation list; the frame is only drained here.
      recipes.gameTick();
      nextSent(ProtoConstants.CMD_REQUEST_CREATION_LIST);
      // A structure's list is asked for by its id, which is the only field read from the frame.
      frame.requestStructureCreationList(9001L);
      assertEquals(9001L, nextSent(ProtoConstants.CMD_REQUEST_CREATION_LIST_FOR_STRUCTURE).readLong());
   }

   @Test
   void permissionWindowShowsTheListsAndSendsAddAndApply() throws Exception {
      final PermissionManagementWindow window = hud.getPermissionManagementWindow();
      // The first argument, 77, is the object's id that the apply frame sends back; the arrays
      // give the allowed player Visitor with id 3010 and one row of flags for it.
      window.setup(77, "Gate", "palisade gate", "You", false, true, true, true, true, "May manage", "", "", "", "", "", "", "Allies", "Citizens",
            "Kingdom", "Everyone", "Role", new String[] {"Pass", "Lock"}, new String[] {"", ""}, new String[] {"May pass", "May lock"},
            new String[] {"Visitor"}, new long[] {3010}, new String[0], new long[0], "", new String[0], new long[0], new String[] {"Visitor"},
            new long[] {3010}, new boolean[][] {{true, false}});
      hud.showPermissionManagementWindow();
      assertTrue(hud.isComponentEnabled(window));
      // The height is checked as 400 once the window is shown with these lists.
      assertEquals(400, window.height);
      assertTrue(rows(HudCraftingMapsAndSupportWindowsTest.<WurmTreeList<TreeListItem>>get(window, PermissionManagementWindow.class, "allowedList")).contains("Visitor"));
      // Enter in the add field adds, Enter in the name field applies.
      final WurmInputField add = get(window, PermissionManagementWindow.class, "inputAdd");
      add.setText("oldfriend");
      // A carriage return is the Enter key for the input field, which triggers the same path as
      // pressing the add button.
      add.keyTyped('\r');
      // The typed name goes out capitalised, so "oldfriend" becomes "Oldfriend".
      assertEquals("Oldfriend", nextSent(ProtoConstants.CMD_PERMISSIONS_ADDED_MANUALLY).readUTF());
      final WurmInputField name = get(window, PermissionManagementWindow.class, "inputName");
      name.setText("Front gate");
      name.keyTyped('\r');
      final DataInputStream apply = nextSent(ProtoConstants.CMD_PERMISSIONS_APPLY_CHANGES);
      // The apply frame starts with the id from setup, then the new name.
      assertEquals(77, apply.readInt());
      assertEquals("Front gate", apply.readUTF());
      window.hide();
      assertFalse(hud.isComponentEnabled(window));
   }

   @Test
   void ticketFormRefusesShortTextSendsAValidOneAndTheTabGroupsTickets() throws Exception {
      hud.toggleTicketWindow();
      final SupportWindowComponent form = get(hud, HeadsUpDisplay.class, "supportWindow");
      assertTrue(hud.isComponentEnabled(form));
      final RadioButtonGroup categories = get(form, SupportWindowComponent.class, "radGroup");
      final WurmRadioButton stuck = categories.getCheckedRadioButton();
      // Pressing the already checked radio button keeps that category; its value is the byte 1
      // read from the ticket frame.
      stuck.leftPressed(stuck.x + 1, stuck.y + 1, 1);
      form.handleInput("Stuck!");
      // Too short a text is refused without a frame and the form stays open, so the next nextSent
      // sees only the valid ticket.
      assertTrue(hud.isComponentEnabled(form), "a short ticket is refused");
      form.handleInput("I am stuck in the wall of my house.");
      final DataInputStream ticket = nextSent(ProtoConstants.CMD_NEW_TICKET);
      assertEquals(1, ticket.readByte());
      assertEquals("I am stuck in the wall of my house.", ticket.readUTF());
      assertFalse(hud.isComponentEnabled(form));

      // TicketsManager is a singleton shared by all tests, so it is emptied before and after this
      // part.
      TicketsManager.getInstance().removeAllTickets();
      TicketsManager.getInstance().updateTicket(new Ticket(8801, TicketGroup.OPEN, "Stuck in a wall", "Stuck", (byte) 0));
      TicketsManager.getInstance().addTicketData(new TicketData(8801, 1, "A helper is on the way.", ""));
      TicketsManager.getInstance().updateTicket(new Ticket(8802, TicketGroup.NONE, "Lost horse", "Horse", (byte) 1));
      hud.openSupportTab();
      final SupportTab tab = get(hud, HeadsUpDisplay.class, "supportTab");
      final WurmTreeList<TreeListItem> tickets = get(tab, SupportTab.class, "listComponent");
      // The open ticket is grouped under Open with its message as a child, while the NONE ticket
      // shows at the root; the pattern accepts Horse before or after the Open group.
      assertTrue(rows(tickets).matches("\\[(Horse, )?Open\\[Stuck\\[A helper is on the way.]](, Horse)?]"), rows(tickets));
      // Updating ticket 8801 moves it to the Taken group under its new short text, and it keeps
      // the message already added.
      TicketsManager.getInstance().updateTicket(new Ticket(8801, TicketGroup.TAKEN, "Stuck in a wall", "Still stuck", (byte) 0));
      assertTrue(rows(tickets).contains("Taken[Still stuck[A helper is on the way.]]"), rows(tickets));
      hud.toggleFloatSupport();
      // Floating the tab puts it in a window of its own, separate from the chat window that hosts
      // it otherwise.
      assertTrue(hud.isComponentEnabled(tab.owner.getWindow()));
      assertFalse(tab.owner.getWindow() == get(hud, HeadsUpDisplay.class, "chatWindow"));
      TicketsManager.getInstance().removeAllTickets();
   }

   @Test
   void worldMapShowsTheServersMapZoomsAndAddsAndRemovesAnnotations() throws Exception {
      final WorldMap map = hud.getWorldMap();
      // The name set here is what the cluster reports as its current map after update.
      map.setStartingArea(0, "Stand-in");
      hud.toggleWorldMapVisible();
      // The update is needed before the cluster is read; ClusterMapView reads the field afresh
      // each time.
      map.update();
      final ClusterMapView view = new ClusterMapView(map);
      assertEquals("Stand-in", view.cluster().getCurrentMapName());
      map.addAnnotation(9101, (byte) 0, "Stand-in", 512, 312, "Home", (byte) 1);
      // Unzoomed, a mark at map coordinates 512, 312 is found at the window's corner plus offsets
      // 3 and 21 plus those coordinates.
      assertEquals(9101, view.cluster().getCurrentMapsPrivateAnnotations().getAnnotationId(map.x + 3 + 512, map.y + 21 + 312));
      map.toggleZoomCenter();
      map.update();
      assertTrue(map.getIsZoomed());
      // Zoomed to the middle at half scale: the mark is twice as far from the view's corner.
      final int x = map.x + 3 + (512 - 230) * 2;
      // With x 512 and y 312 the view offsets are (512 - 230) * 2 = 564 and (312 - 155) * 2 = 314,
      // measured from the same corner offsets.
      final int y = map.y + 21 + (312 - 155) * 2;
      assertEquals(9101, view.cluster().getCurrentMapsPrivateAnnotations().getAnnotationId(x, y));
      final PickData pick = new PickData();
      view.cluster().pick(pick, x, y);
      // Picking the mark gives its name as the only pick line.
      assertEquals("[Home]", get(pick, PickData.class, "text").toString());

      map.rightPressed(x, y, 1);
      // A right press asks the server for the map permissions before any menu is built; the reply
      // is fed back by setPermissions.
      nextSent(ProtoConstants.CMD_REQUEST_MAP_PERMISSIONS);
      map.setPermissions(true, false);
      map.openContextMenu();
      // Fills the add window as the context menu would, with map name, x 100, y 200 and type 1,
      // which the frame echoes.
      map.addAnnotationWindow.SetAnnotationProperies("Stand-in", 100, 200, (byte) 1);
      final WurmInputField name = get(map.addAnnotationWindow, AddAnnotationWindow.class, "nameField");
      name.setText("Pond");
      // Enter in the name field sends the annotation; the frame's fields come in the order read
      // below.
      name.keyTyped('\r');
      final DataInputStream added = nextSent(ProtoConstants.CMD_ADD_ANNOTATION);
      assertEquals("Stand-in", added.readUTF());
      assertEquals(100, added.readInt());
      assertEquals(200, added.readInt());
      assertEquals(1, added.readByte());
      assertEquals("Pond", added.readUTF());
      map.removeAnnotation(9101, (byte) 0, "Stand-in");
      // After removal, no annotation id is found at the point, shown by -1.
      assertEquals(-1, view.cluster().getCurrentMapsPrivateAnnotations().getAnnotationId(x, y));

      // A portal map button names its map and, on a line of its own, its description.
      hud.addPortalWindow();
      final List<WurmComponent> shown = get(hud, HeadsUpDisplay.class, "components");
      // A newly added window is the last entry in the HUD's component list.
      final PortalMapWindow portal = (PortalMapWindow) shown.get(shown.size() - 1);
      // Rendering needs the scissor sized to the screen; the button positions used by pick are set
      // during render.
      HeadsUpDisplay.scissor.reset(1024, 768);
      portal.render(new Queue(256, false), 1f);
      final PickData portalPick = new PickData();
      // The point lies 10 pixels inside the button placed at 340, 230 from the window's content
      // corner.
      portal.pick(portalPick, portal.x + 3 + 340 + 10, portal.y + 21 + 230 + 10);
      assertEquals("[Stand-in, The stand-in server.]", get(portalPick, PickData.class, "text").toString());
      portal.closePressed();
   }

   /** Reads the world map's cluster. */
   private static final class ClusterMapView {
      private final WorldMap map;

      ClusterMapView(WorldMap map) {
         this.map = map;
      }

      com.torrodex.client.renderer.gui.maps.ClusterMap cluster() throws ReflectiveOperationException {
         return get(map, WorldMap.class, "currentCluster");
      }
   }

   @Test
   void aShiftClickInTheRefilledFightListSelectsOnlyTheClickedRow() throws Exception {
      final ValreiFightListWindow window = hud.getValreiFightListWindow();
      final WurmTreeList<ValreiFightListWindow.FightItem> list = get(window, ValreiFightListWindow.class, "fightList");
      // The panel inside the tree list takes the mouse presses; a press at 2 pixels below its top
      // lands on row 0.
      final WurmTreeList<ValreiFightListWindow.FightItem>.TreeListPanel rows = get(list, WurmTreeList.class, "treeList");
      window.updateFights(new long[] {9401, 9402}, new String[] {"Old fight", "Older fight"});
      // A plain click on the old list's first row, which sets the selection that the refill must
      // not carry over.
      rows.leftPressed(rows.x + 20, rows.y + 2, 1);
      // The server sends the list anew: the first shift-click starts a range at the clicked row.
      window.updateFights(new long[] {9411, 9412, 9413}, new String[] {"Ash", "Birch", "Cedar"});
      world.getPlayer().setShiftDown(true);
      rows.leftPressed(rows.x + 20, rows.y + 2, 1);
      world.getPlayer().setShiftDown(false);
      // Only Ash is selected, so the earlier click in the replaced list is not used as the start
      // of a range.
      assertEquals("[Ash]", list.getSelections().stream().map(TreeListItem::getName).toList().toString());
   }

   @Test
   void valreiMapKeepsCreaturesByIdAndShowsThemOnTheirHex() throws Exception {
      final ValreiMap map = hud.getValreiMap();
      final Method addCreature = ServerConnectionListenerClass.class.getDeclaredMethod("addValreiMapCreatureEntity", long.class, int.class, float.class,
            float.class, float.class, float.class, float.class, float.class, float.class, String.class, int.class, int.class, long.class, int.class);
      addCreature.setAccessible(true);
      // The handler is private, so it is reached by reflection; this puts creature 9201 on hex 10.
      addCreature.invoke(listener, 9201L, 10, 50f, 40f, 30f, 20f, 10f, 60f, 70f, "", 0, 0, 3600L, 11);
      // Demigods are added straight to the map, both on hex 12, which the pick below relies on.
      map.addDemiGodEntity(9202, "Tharos", 12, 80, 70, 60, 50, 40, 90, 85, "Shard", 1, 2, 7200, 13);
      map.addDemiGodEntity(9203, "Vela", 12, 80, 70, 60, 50, 40, 90, 85, "", 0, 0, 7200, 13);
      assertTrue(map.hasCreatureWithId(9201));
      assertTrue(map.hasCreatureWithId(9202));
      assertEquals("Vela", map.getValreiCreatureEntity(9203).getName());
      // Added again, a creature the map shows moves: it is listed once.
      addCreature.invoke(listener, 9201L, 11, 50f, 40f, 30f, 20f, 10f, 60f, 70f, "", 0, 0, 1800L, 12);
      // Re-adding 9201 with hex 11 moves the creature to that hex rather than adding a second
      // entry.
      assertEquals(11, map.getValreiCreatureEntity(9201).getMapHex().getHexNumber());
      // Hex 10's list is empty, so the move removes the creature from its old hex.
      assertTrue(HudCraftingMapsAndSupportWindowsTest.<List<?>>get(map.getMapHexTile(10), ValreiMapHexTiles.class, "creatures").isEmpty());

      hud.toggleValreiMapVisible();
      HeadsUpDisplay.scissor.reset(1024, 768);
      // Hex positions used by the pick are only valid after a render with the scissor reset.
      map.render(new Queue(256, false), 1f);
      final PickData pick = new PickData();
      // The pick point lies 10 pixels inside the position of hex 12, offset from the window corner
      // like the other maps.
      final int hexX = map.x + 3 + map.getValreiHexType(12).getX() + 10;
      final int hexY = map.y + 21 + map.getValreiHexType(12).getY() + 10;
      map.pick(pick, hexX, hexY);
      final String text = String.join("|", HudCraftingMapsAndSupportWindowsTest.<List<String>>get(pick, PickData.class, "text"));
      // Picking a hex lists its number and every creature on it, here both demigods.
      assertTrue(text.contains("Hex 12") && text.contains("Tharos") && text.contains("Vela"), text);

      hud.toggleValreiFightListWindow();
      hud.getValreiFightListWindow().updateFights(new long[] {9301}, new String[] {"Tharos against the beast"});
      assertEquals("[Tharos against the beast]", rows(HudCraftingMapsAndSupportWindowsTest.<WurmTreeList<TreeListItem>>get(hud.getValreiFightListWindow(), ValreiFightListWindow.class, "fightList")));

      // A fight from the server replays in a window of its own: the fighters' names first.
      final java.nio.ByteBuffer move = java.nio.ByteBuffer.allocate(16).putLong(9202).putInt(3).putInt(3);
      // Flip sets the limit to the written bytes and the position to 0, so the renderer reads the
      // buffer from its start.
      move.flip();
      hud.openValreiFight(9202, "Tharos", 9201, "Beast", new short[] {2}, new java.nio.ByteBuffer[] {move});
      final List<WurmComponent> shown = get(hud, HeadsUpDisplay.class, "components");
      final ValreiFightWindow fight = (ValreiFightWindow) shown.get(shown.size() - 1);
      // The first tick only shows the intro text naming both fighters.
      fight.gameTick();
      assertEquals("Fight starts: Tharos vs Beast", fight.fightRenderer.getActionText());
      // Once the intro is over, the first tick plays the fight's first action.
      set(fight.fightRenderer, ValreiFightRenderer.class, "startTime", System.currentTimeMillis() - 4000);
      fight.gameTick();
      assertEquals("Tharos moves over!", fight.fightRenderer.getActionText());
   }
}
