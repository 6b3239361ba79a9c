package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmEventListener;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.backend.ScissorControl;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Root of the in-game GUI. It owns the HUD parts and windows, the popup menus, the dragged thing,
 * the active tool and the keyboard focus; it gets the mouse and keyboard events of the game window
 * before the world does, and draws the GUI over the world each frame.
 */
public final class HeadsUpDisplay implements WurmEventListener {
   /** Clip rectangles of the GUI; reset every frame. */
   static final ScissorControl scissor = new ScissorControl();

   final World world;
   private final WurmConsole console;
   final BmlParser xmlParser;
   final MainMenu mainMenu;
   final HudSettings hudSettings;
   public final FightWindow fightWindow;
   public final TimerComponent timerComponent;

   private final SelectBar selectBar;
   private final SkillTracker skillTracker;
   private final HealthBar healthBar;
   private final StatusEffectComponent statusEffectComponent;
   private final DeedWindow deedWindow;
   private final LookingForVillageWindow lookingForVillageWindow;
   private final ValreiFightListWindow valreiFightListWindow;
   private final CreationListWindow creationListWindow;
   private final PaperDollRenderer paperDollRenderer;

   private final WorldMap worldMap;
   private final ValreiMap valreiMap;
   private final PaperDollInventory paperDollInventory;
   private final ToolBeltComponent toolBeltComponent;
   private final TargetWindow targetWindow;
   private final RecipeListWindow recipeListWindow;
   private final PermissionManagementWindow permissionManagementWindow;
   private final SupportWindowComponent supportWindow;
   private final PlayerStateButtons playerStateButtons;
   private final CreationFrame creationWindow;
   private final InventoryWindow inventoryWindow;

   /** The components shown, bottom first. */
   private final List<WurmComponent> components = new ArrayList<>();
   /** Open popup menus. */
   private final List<WurmPopup> popups = new ArrayList<>();
   /** What the mouse drags, or null. */
   private DraggableComponent draggedComponent;
   /** The item the player acts with (the source item of actions), or null. */
   private InventoryMetaItem activeToolItem;
   /** Distance to the object under the mouse. */
   private float pickDistance;
   private boolean visible = true;
   private int width;
   private int height;

   /** Builds every HUD part; {@link #init(int, int)} must follow once the game window exists. */
   public HeadsUpDisplay(World world, WurmConsole console) {
      throw new UnsupportedOperationException("not written yet");
   }

   // Life cycle

   /** Loads the GUI textures and places the HUD parts for a game window of this size. */
   public void init(int width, int height) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Applies option changes (skin, font size) made since the last frame. */
   public void checkForOptionUpdates() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Called every frame with the size of the game window; a change places the HUD parts again. */
   public void setSize(int width, int height) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Ticks the HUD parts and updates the hover state before the world is drawn. */
   public void beginRender(float tickFraction, boolean mouseAvailable, int xMouse, int yMouse) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Draws the GUI over the world. */
   public void endRender() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Hides the whole GUI (while connecting) or shows it again. */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /** Resets the HUD state after a reconnect. */
   public void reconnected() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Asks whether to quit the game. */
   public void showQuitConfirmationWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public World getWorld() {
      return world;
   }

   /** Hides or shows all HUD parts. */
   public void toggleGui() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleDebug() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleStats() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void showCollidables(boolean show) {
      throw new UnsupportedOperationException("not written yet");
   }

   // Input (WurmEventListener)

   @Override
   public void keyPressed(int keyCode, char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void keyTyped(char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void keyReleased(int keyCode, char keyChar) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** @return true when the press hit the GUI, so the world does not handle it */
   @Override
   public boolean mousePressed(int x, int y, int button, int clickCount) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseReleased(int x, int y, int button) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseDragged(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseMoved(int x, int y) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseExited() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void mouseWheeled(int x, int y, int wheel) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Collects the hover text of the GUI part under the mouse.
    * @return true when the mouse is over the GUI
    */
   public boolean pick(int xMouse, int yMouse, PickData pickData) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setPickDistance(float pickDistance) {
      this.pickDistance = pickDistance;
   }

   boolean isShiftDown() {
      throw new UnsupportedOperationException("not written yet");
   }

   boolean isControlDown() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Called when a modifier key changes, so that bound keys are looked up again. */
   public void updateBinds(boolean modifierDown) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Gives the keyboard to the chat input field. */
   public void startTyping() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Gives the keyboard back to the game. */
   void stopTyping() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Escape in a field of a HUD window: leaves the field. */
   void handleEscape(WurmInputField inputField) {
      throw new UnsupportedOperationException("not written yet");
   }

   // Components

   /** Shows a component created on demand (BML form, dialog). */
   void addDynamicComponent(WurmComponent component) {
      if (!components.contains(component)) {
         components.add(component);
      }
   }

   void removeDynamicComponent(WurmComponent component) {
      components.remove(component);
   }

   /** Shows a hidden component or hides a shown one. */
   void toggleComponent(WurmComponent component) {
      toggleComponent(component, !components.contains(component));
   }

   void toggleComponent(WurmComponent component, boolean show) {
      if (show) {
         addDynamicComponent(component);
      } else {
         components.remove(component);
      }
   }

   /** Whether the component is shown. */
   boolean isComponentEnabled(WurmComponent component) {
      return components.contains(component);
   }

   // Popups and dragging

   /** Opens a context menu, closing the open ones. */
   void showPopupComponent(WurmPopup popup) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Opens the list of a drop-down box. */
   void showDropdownPopupComponent(WurmDropdownPopup popup) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Shows submenu next to its button in parent, closing other submenus of parent; a null
    * submenu only closes them.
    */
   void showNewPopupSubmenu(WurmPopup parent, WurmPopup submenu) {
      throw new UnsupportedOperationException("not written yet");
   }

   void removePopup(WurmPopup popup) {
      popups.remove(popup);
   }

   public void clearAllPopups() {
      popups.clear();
   }

   /** Asks the server for the actions on object id and opens a menu that waits for them. */
   public void popupRequested(int x, int y, String title, long id) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** As {@link #popupRequested(int, int, String, long)}, for several objects. */
   void popupRequested(int x, int y, String title, long id, long[] targets) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * The menu of a support ticket entry.
    * @param isTicket the entry is the ticket itself, not one of its actions
    * @param text the ticket text, offered for copying
    */
   void popupRequested(int x, int y, String title, long id, boolean fromSupport, boolean isTicket, String text) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Fills the waiting menu with the actions the server sent. */
   public void popupReceived(byte requestId, List<PlayerAction> actions, String helpTopic) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sends the action chosen in a menu for the objects of that menu. */
   void sendPopupAction(PlayerAction action) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void showHelpFor(String topic) {
      throw new UnsupportedOperationException("not written yet");
   }

   void startDrag(DraggableComponent component) {
      draggedComponent = component;
   }

   boolean isDragging() {
      return draggedComponent != null;
   }

   // Actions and selection

   public void sendDefaultAction(long id) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendAction(PlayerAction action, long target) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendCombatAction(short action) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Shows unit in the select bar. */
   public void setSelected(PickableUnit unit) {
      throw new UnsupportedOperationException("not written yet");
   }

   public SelectBar getSelectBar() {
      return selectBar;
   }

   /** Shows the progress of the action the player performs. */
   public void setAction(String action, float seconds) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setTimeLeft(float seconds) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** @return true when no action is in progress */
   public boolean progressDone() {
      throw new UnsupportedOperationException("not written yet");
   }

   // Tools and items

   /** Activates the item in tool belt slot, or deactivates it when it is already active. */
   public void setActiveTool(int slot) {
      throw new UnsupportedOperationException("not written yet");
   }

   void setActiveToolItem(InventoryMetaItem item) {
      activeToolItem = item;
   }

   /** @return the id of the active item, -1 for none */
   long getActiveToolItemId() {
      return activeToolItem == null ? -1 : activeToolItem.getId();
   }

   /** The item the player acts with, or null. */
   public InventoryMetaItem getSourceItem() {
      return activeToolItem;
   }

   public ToolBelt getToolBelt() {
      return toolBeltComponent.getToolBelt();
   }

   public void setToolbeltQl(int ql) {
      toolBeltComponent.setQl(ql);
   }

   void hideItemPlate() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addInventoryContainerWindow(long containerId) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** @return true if the window is open afterwards */
   boolean toggleInventoryContainerWindow(long containerId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public PaperDollInventory getPaperDollInventory() {
      return paperDollInventory;
   }

   PaperDollRenderer getPaperDollRendererInventory() {
      return paperDollRenderer;
   }

   public PlayerStateButtons getPlayerStateButtons() {
      return playerStateButtons;
   }

   /** Toggles quickbar button index (0 climb, 1 faithful, 2 lawful). */
   public void toggleStateButton(int index) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Shows tutorial hint id. */
   public void addPlonk(short id) {
      throw new UnsupportedOperationException("not written yet");
   }

   // Chat and support

   public void textMessage(String tab, float r, float g, float b, String message) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void textMessage(String tab, List<MulticolorLineSegment> segments) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clearWindow(String tab) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addOnscreenMessage(String message, float r, float g, float b, byte type) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Opens the private chat tab with nick. */
   void openChat(String nick) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Whether the player may use management commands (mute). */
   boolean canSeeMgmt() {
      throw new UnsupportedOperationException("not written yet");
   }

   void showMuteWindow(String name, String line) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void nextTab() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void previousTab() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void nextWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void previousWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleChatWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleEventWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Moves the support tab to its own window, or back. */
   void toggleFloatSupport() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openSupportTab() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleTicketWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   void hideSupportWindow() {
      toggleComponent(supportWindow, false);
   }

   void sendNewTicket(byte category, String message) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addIrcWindow(String name, String nick, String server, int port, String password) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void ircsay(String text) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openFriends() {
      throw new UnsupportedOperationException("not written yet");
   }

   // Windows

   public WorldMap getWorldMap() {
      return worldMap;
   }

   public ValreiMap getValreiMap() {
      return valreiMap;
   }

   public ValreiFightListWindow getValreiFightListWindow() {
      return valreiFightListWindow;
   }

   public PermissionManagementWindow getPermissionManagementWindow() {
      return permissionManagementWindow;
   }

   public RecipeListWindow getRecipeListWindow() {
      return recipeListWindow;
   }

   public CreationFrame getCreationWindow() {
      return creationWindow;
   }

   public CreationListWindow getCreationListWindow() {
      return creationListWindow;
   }

   public DeedWindow getDeedWindow() {
      return deedWindow;
   }

   public LookingForVillageWindow getLookingForVillageWindow() {
      return lookingForVillageWindow;
   }

   public SkillTracker getSkillTracker() {
      return skillTracker;
   }

   public HealthBar getHealthBar() {
      return healthBar;
   }

   public StatusEffectComponent getStatusEffectComponent() {
      return statusEffectComponent;
   }

   public void toggleWorldMapVisible() {
      toggleComponent(worldMap);
   }

   public void toggleValreiMapVisible() {
      toggleComponent(valreiMap);
   }

   public void toggleValreiFightListWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openValreiFight(long fighter1, String fighterName1, long fighter2, String fighterName2, short[] actionIds, ByteBuffer[] actions) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void togglePaperdollInventoryVisible() {
      toggleComponent(paperDollInventory);
   }

   public void toggleCharacterWindowVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleInventoryVisible() {
      toggleComponent(inventoryWindow);
   }

   public void toggleEquipmentVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleToolbeltVisible() {
      toggleComponent(toolBeltComponent);
   }

   public void toggleTargetWindowVisible() {
      toggleComponent(targetWindow);
   }

   /** Shows creature in the target window; -1 clears it. */
   public void setTargetCreature(long id, CreatureCellRenderable creature) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleRecipeListWindowVisible() {
      toggleComponent(recipeListWindow);
   }

   public void toggleCreationWindowVisible() {
      toggleComponent(creationWindow);
   }

   public void toggleCreationListWindowVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Puts the hovered item into the crafting window. */
   public void AddToCraftingKeybind() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void showPermissionManagementWindow() {
      toggleComponent(permissionManagementWindow, true);
   }

   public void hidePermissionManagementWindow() {
      toggleComponent(permissionManagementWindow, false);
   }

   public void showShowDeedWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleSkillsVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleSkillTrackerVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleSpellEffectsVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleTimersVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleCompassVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setCompassQl(int ql) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleHealthBarVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleSelectedBarVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void togglePlayerStateButtonsVisible() {
      toggleComponent(playerStateButtons);
   }

   public void toggleAchievementWindowVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addAchievementToList(String name, String description, byte type, long timeAchieved, int counter) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Announces a new achievement. */
   public void addNewAchievement(String name, byte type) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateAchievementToList(String name, int counter) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openPersonalGoalWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addPersonalGoalToList(int id, String name, String description, byte type, boolean isDone) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void UpdatePersonalGoalList(int id, boolean isDone) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleMainMenu() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleMenuWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleOptionsWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleHudSettings() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleConsoleVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleWikiSearchVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openTradeWindow(String opponent, boolean playerInitiated) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void closeTradeWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setTradeAgree(boolean agree) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void tradeChanged(int changeId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openBridgePlanWindow(String planName, byte direction, byte length, byte width, int startX, int startY, int startH, int endX, int endY, int endH, byte material, String custom) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void closeBridgePlanWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openFaceCustomization(long oldFaceId, long mirrorItemId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addManageRecruitmentAdWindow(String text) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void openLookingForVillageVisible() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Opens the portal map. */
   public void addPortalWindow() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void showFightWindow(boolean show) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sets the state of a player toggle (climb, faithful, ...) sent by the server. */
   public void setToggle(int toggle, int value) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setStatusString(String status) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Adds a member to a group list (friends, team, ...). */
   public void addCreature(String group, String name, long id) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeCreature(String group, String name) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setCreatureAttitude(long id, int attitude) {
      throw new UnsupportedOperationException("not written yet");
   }

   // BML forms

   /** @return true if the form with this id is open */
   public boolean findBml(short id) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Opens a form sent by the server, replacing an open form with the same id. */
   public void showBml(short id, String title, int width, int height, boolean closeable, boolean resizable, float r, float g, float b, String bml) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Opens a form read from a file (console "showbml"). */
   public void showBml(String bml) {
      throw new UnsupportedOperationException("not written yet");
   }

   // Parts of the HUD without a class of their own

   /** The bar showing the selected object and its actions. */
   public static final class SelectBar {
      /** Sets the actions the server offers for the selected object. */
      public void addActions(byte requestId, List<PlayerAction> actions) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Keeps the object with this id selected, also when it is replaced. */
      public void keepSelectedItem(long id) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Runs the action of button index. */
      public void pressButton(int index) {
         throw new UnsupportedOperationException("not written yet");
      }

      /**
       * Removes the object from the bar.
       * @return true if the bar changed
       */
      public boolean removeItem(long id) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Selects unit if it has the id being kept. */
      public void setNewSelectedIfKeepId(PickableUnit unit) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Selects unit if it replaces the selected object (same id). */
      public void setNewSelectedIftheSameId(PickableUnit unit) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Refreshes the object with this id, if shown. */
      public void updateItem(long id) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The window tracking chosen skills, with saved arrangements. */
   public static final class SkillTracker {
      /** Saves the current arrangement under its own number. */
      public void saveArrangement() {
         throw new UnsupportedOperationException("not written yet");
      }

      public void saveArrangement(int arrangement) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void loadArrangement(int arrangement) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void nextArrangement() {
         throw new UnsupportedOperationException("not written yet");
      }

      public void prevArrangement() {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The player's health and stamina bars. */
   public static final class HealthBar {
      /** Places the bars again after the player's state changed. */
      public void refreshPosition() {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Icons of the status effects on the player. */
   public static final class StatusEffectComponent {
      public void addStatusEffect(long id, int typeId, int duration, String name) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void removeStatusEffect(long id) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Shows the plan of a deed. */
   public static final class DeedWindow {
      public void setup(int questionId, String deedName, int tokenX, int tokenY, int startX, int startY, int endX, int endY, int perimeterSize) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Lists the villages looking for members. */
   public static final class LookingForVillageWindow {
      public void addItem(int id, String villageName, String description, String creator, boolean isOnline) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Lists the fights on Valrei. */
   public static final class ValreiFightListWindow {
      public void updateFights(long[] fightIds, String[] fightTitles) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Lists what the player can craft, by category. */
   public static final class CreationListWindow {
      public void addCategoryCreationLists(Map<Short, CreationListItem> categories, short numberOfItems) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void addItemToCreationList(CreationListItem item) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The player's timers. */
   public static final class TimerComponent {
      /** Runs a "timer" console command. */
      public void consoleCommand(String[] args) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The main menu, with an entry for each HUD part the player can open. */
   public static final class MainMenu {
      /** Shows or hides the entry of component. */
      void setAvailable(WurmComponent component, boolean available) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The window choosing which HUD parts are shown. */
   public static final class HudSettings {
      /** Shows or hides the entry of component. */
      void setAvailable(WurmComponent component, boolean available) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Parses BML forms into DOM documents. */
   public static final class BmlParser {
      /** Parses a BML form sent by the server. */
      Document parseBMLString(String bml) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Parses a BML form built by the client. */
      Document parseString(String xml) {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** Renders the player's body off screen for the paper doll. */
   public static final class PaperDollRenderer {
      /** Asks for the body to be drawn into the texture. */
      void requestRender(PlayerBodyRenderable body, float rotation, int width, int height, boolean force) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** The rendered image, or null before the first render. */
      Texture getTexture() {
         throw new UnsupportedOperationException("not written yet");
      }
   }

   /** The combat window: moves, focus, stance, shield and ranged toggles. */
   public static final class FightWindow {
      public final RangedToggle toggleRanged = new RangedToggle();

      public void addMove(short move, String moveName) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void setFocusLevel(byte focusLevel, String message) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void setHitMode(byte style) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Sets the special moves currently offered. */
      public void setOptions(byte[] options) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void toggleShield(boolean on) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void toggleStunned(boolean stunned) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** Uses offered move index (1 to 5). */
      public void triggerMove(int index) {
         throw new UnsupportedOperationException("not written yet");
      }

      public void updatePosition(float distance, float footing, byte stance) {
         throw new UnsupportedOperationException("not written yet");
      }

      /** The ranged attack toggle. */
      public static final class RangedToggle {
         public void setRangedValue(int value) {
            throw new UnsupportedOperationException("not written yet");
         }
      }
   }
}
