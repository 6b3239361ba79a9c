package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.WurmEventListener;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.options.Options;
import com.torrodex.client.plugins.irc.IrcEvent;
import com.torrodex.client.plugins.irc.IrcMessageEvent;
import com.torrodex.client.plugins.irc.IrcUserEvent;
import com.torrodex.client.plugins.irc.IrcWurmPlugin;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.ScissorControl;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.Computer;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Root of the in-game GUI. It owns the HUD parts and windows, the popup menus, the dragged thing,
 * the active tool and the keyboard focus; it gets the mouse and keyboard events of the game window
 * before the world does, and draws the GUI over the world each frame.
 */
public final class HeadsUpDisplay implements WurmEventListener {
   /** Clip rectangles of the GUI; reset every frame. */
   static final ScissorControl scissor = new ScissorControl();
   /** Name of the chat tab for local chat, the default tab of the chat window. */
   private static final String LOCAL_TAB = "Local";
   private static final String EVENT_TAB = ":Event";
   private static final String CONSOLE_TAB = ":Console";
   /** How long an onscreen message stays, in seconds. */
   private static final float ONSCREEN_SECONDS = 4.0f;

   final World world;
   private final WurmConsole console;
   final BmlParser xmlParser = new BmlParser();
   final MainMenu mainMenu = new MainMenu();
   final HudSettings hudSettings = new HudSettings();
   public final FightWindow fightWindow = new FightWindow();
   public final TimerComponent timerComponent = new TimerComponent();

   private final SelectBar selectBar = new SelectBar();
   private final SkillTracker skillTracker = new SkillTracker();
   private final HealthBar healthBar = new HealthBar();
   private final StatusEffectComponent statusEffectComponent = new StatusEffectComponent();
   private final DeedWindow deedWindow = new DeedWindow();
   private final LookingForVillageWindow lookingForVillageWindow = new LookingForVillageWindow();
   private final ValreiFightListWindow valreiFightListWindow = new ValreiFightListWindow();
   private final CreationListWindow creationListWindow = new CreationListWindow();
   private final PaperDollRenderer paperDollRenderer = new PaperDollRenderer();

   // The windows of the game parts (built by the issues that write those parts).
   private WorldMap worldMap;
   private ValreiMap valreiMap;
   private PaperDollInventory paperDollInventory;
   private ToolBeltComponent toolBeltComponent;
   private TargetWindow targetWindow;
   private RecipeListWindow recipeListWindow;
   private PermissionManagementWindow permissionManagementWindow;
   private SupportWindowComponent supportWindow;
   private PlayerStateButtons playerStateButtons;
   private CreationFrame creationWindow;
   private InventoryWindow inventoryWindow;

   /** The chat windows: chat tabs, event tab, console; built by init. */
   private WurmTabbedWindow chatWindow;
   private WurmTabbedWindow eventWindow;
   private WurmTabbedWindow consoleWindow;
   private ChatManager chatManager;
   private ChatManager eventManager;
   private ChatManager consoleManager;
   /** The text tabs by name. */
   private final Map<String, ChatManager.TextTab> textTabs = new HashMap<>();
   /** The window that nextTab and previousTab work in. */
   private WurmTabbedWindow activeChatWindow;
   /** Console output not yet shown; written by any thread. */
   private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
   /** Bytes of the console line being written. */
   private final ByteArrayOutputStream consoleLine = new ByteArrayOutputStream();

   /** The components shown, bottom first. */
   private final List<WurmComponent> components = new ArrayList<>();
   /** Open popup menus (or a drop-down list); the first is the menu, the others its open submenus. */
   private final List<ContainerComponent> popups = new ArrayList<>();
   /** What the mouse drags, or null. */
   private DraggableComponent draggedComponent;
   /** The item the player acts with (the source item of actions), or null. */
   private InventoryMetaItem activeToolItem;
   /** Distance to the object under the mouse. */
   private float pickDistance;
   private boolean visible = true;
   /** The IRC connection made by the console's irc command, or null. */
   private IrcWurmPlugin ircPlugin;
   /** The IRC channel that ircsay and the IRC server tab talk to: the last one joined. */
   private String ircChannel = IrcWurmPlugin.STATUS_CHANNEL;
   /** The options window opened by "toggle options", made on first use. */
   private OptionsWindow optionsWindow;
   /** Hidden by toggleGui. */
   private boolean guiHidden;
   private int width;
   private int height;
   private int xMouse;
   private int yMouse;

   /** The field that gets the keys, or null while the keys go to the game. */
   private WurmInputField focusedField;
   /** The last key press went to the focused field, so its character does too. */
   private boolean typedGoesToField;
   /** The component that got the last mouse press, until the button is released. */
   private WurmComponent pressedComponent;
   private int pressedButton;
   /** The component under the mouse. */
   private WurmComponent hoveredComponent;

   /** The menu waiting for the actions of popupRequestId, or null. */
   private WurmPopup pendingPopup;
   private byte popupRequestId;
   /** The objects of the open action menu. */
   private long[] popupTargets;

   /** Open BML forms by id. */
   private final Map<Short, BmlWindowComponent> bmlWindows = new HashMap<>();
   private final BmlWindowListener bmlListener = new BmlWindowListener() {
      @Override
      public void submit(BmlWindowComponent window, String buttonId) {
         final Map<String, String> values = window.buildOutMap();
         if (buttonId != null) {
            values.put(buttonId, "true");
         }
         removeDynamicComponent(window);
         bmlWindows.remove(window.getId());
         world.getServerConnection().sendBmlAnswer(window.getId(), values);
      }

      @Override
      public void cancel(BmlWindowComponent window) {
         removeDynamicComponent(window);
         bmlWindows.remove(window.getId());
      }
   };

   /** The action in progress: its name, and when it ends (System.nanoTime). */
   private String actionName;
   private float actionSeconds;
   private long actionEnd;

   private final List<OnscreenMessage> onscreenMessages = new ArrayList<>();
   private ConfirmWindow quitWindow;
   private int guiSkin = -1;

   private Pipeline pipeline;
   private com.torrodex.client.renderer.backend.Queue queue;

   /** Builds the HUD; {@link #init(int, int)} must follow once the game window exists. */
   public HeadsUpDisplay(World world, WurmConsole console) {
      this.world = world;
      this.console = console;
   }

   // Life cycle

   /** Loads the GUI textures and places the HUD parts for a game window of this size. */
   public void init(int width, int height) {
      WurmComponent.preInit(this);
      WurmComponent.init(width, height);
      guiSkin = Options.guiSkins.value();
      this.width = width;
      this.height = height;

      chatWindow = new WurmTabbedWindow("Chat", null);
      chatWindow.setTitle("Chat");
      chatManager = new ChatManager(this, "Chat", chatWindow);
      eventWindow = new WurmTabbedWindow("Event", null);
      eventWindow.setTitle("Events");
      eventManager = new ChatManager(this, "Event", eventWindow);
      consoleWindow = new WurmTabbedWindow("Console", null);
      consoleWindow.setTitle("Console");
      consoleManager = new ChatManager(this, "Console", consoleWindow);
      addTextTab(eventManager, EVENT_TAB, false, null).open();
      addTextTab(chatManager, LOCAL_TAB, false, line -> sendChat(LOCAL_TAB, line)).open();
      addTextTab(consoleManager, CONSOLE_TAB, false, line -> console.handleInput(line, false)).open();

      chatWindow.setLocation(0, height - 200, 400, 200);
      eventWindow.setLocation(width - 400, height - 200, 400, 200);
      consoleWindow.setLocation(0, 0, 500, 250);
      addDynamicComponent(eventWindow);
      addDynamicComponent(chatWindow);
      activeChatWindow = chatWindow;
      chatWindow.setActiveWindow(true);
   }

   private ChatManager.TextTab addTextTab(ChatManager manager, String name, boolean closeable, Consumer<String> input) {
      final ChatManager.TextTab tab = new ChatManager.TextTab(manager, name, closeable, input);
      textTabs.put(name, tab);
      return tab;
   }

   /** The tab of this name; a name not seen before gets a new tab in the chat window. */
   private ChatManager.TextTab getTextTab(String name) {
      ChatManager.TextTab tab = textTabs.get(name);
      if (tab == null) {
         final String tabName = name;
         tab = addTextTab(chatManager, name, true, line -> sendChat(tabName, line));
      }
      return tab;
   }

   /** A line typed in a chat tab goes to the server for the tab's window, or to IRC for an IRC tab. */
   private void sendChat(String tabName, String line) {
      if (!ircInput(tabName, line)) {
         world.getServerConnection().sendmessage5(tabName, line);
      }
   }

   /** Applies option changes (skin, font size) made since the last frame. */
   public void checkForOptionUpdates() {
      if (guiSkin != -1 && Options.guiSkins.value() != guiSkin) {
         guiSkin = Options.guiSkins.value();
         WurmComponent.init(width, height);
      }
   }

   /** Called every frame with the size of the game window; a change places the HUD parts again. */
   public void setSize(int width, int height) {
      if (this.width == width && this.height == height) {
         return;
      }
      this.width = width;
      this.height = height;
      WurmComponent.SCREEN_WIDTH = width;
      WurmComponent.SCREEN_HEIGHT = height;
      for (int i = 0; i < components.size(); i++) {
         components.get(i).ensureVisible();
      }
   }

   /** Ticks the HUD parts and updates the hover state before the world is drawn. */
   public void beginRender(float tickFraction, boolean mouseAvailable, int xMouse, int yMouse) {
      processIrcEvents();
      String line;
      while ((line = consoleLines.poll()) != null) {
         if (consoleManager != null) {
            getTextTab(CONSOLE_TAB).textPanel.addLine(line);
         }
      }
      for (int i = 0; i < components.size(); i++) {
         components.get(i).gameTick();
      }
      for (int i = 0; i < popups.size(); i++) {
         popups.get(i).gameTick();
      }
      final long now = System.nanoTime();
      onscreenMessages.removeIf(message -> message.end < now);
      if (mouseAvailable) {
         updateHover(xMouse, yMouse);
      }
   }

   /** Draws the GUI over the world. */
   public void endRender() {
      if (pipeline == null) {
         pipeline = new Pipeline(new BackBuffer());
         queue = new com.torrodex.client.renderer.backend.Queue(1024, false);
         pipeline.addQueue(0, queue);
      }
      pipeline.setViewport(0, 0, width, height);
      queue.getProjectionMatrix().orthoProjection(0.0f, width, 0.0f, height, -1.0f, 1.0f);
      queue.setViewMatrix(null);
      queue.clear();
      scissor.reset(width, height);
      if (visible && !guiHidden) {
         render(queue);
      }
      pipeline.flush();
   }

   /** Queues the components, the menus, the action progress and the onscreen messages. */
   void render(com.torrodex.client.renderer.backend.Queue queue) {
      for (int i = 0; i < components.size(); i++) {
         components.get(i).render(queue, 1.0f);
      }
      for (int i = 0; i < popups.size(); i++) {
         popups.get(i).render(queue, 1.0f);
      }
      final TextFont font = TextFont.getText();
      if (!progressDone()) {
         final float left = (actionEnd - System.nanoTime()) / 1.0e9f;
         final float done = actionSeconds > 0 ? 1.0f - left / actionSeconds : 1.0f;
         final int w = 200;
         final int h = font.getHeight() + 6;
         final int x = (width - w) / 2;
         final int y = height - 120;
         Renderer.texturedQuadAlphaBlend(queue, null, 0f, 0f, 0f, 0.5f, x, y, w, h, 0f, 0f, 1f, 1f);
         Renderer.texturedQuadAlphaBlend(queue, null, 0.3f, 0.6f, 0.3f, 0.8f, x, y, w * Math.max(0f, Math.min(1f, done)), h, 0f, 0f, 1f, 1f);
         font.moveTo(x + (w - font.getWidth(actionName)) / 2, y + font.getHeight() + 2);
         font.paint(queue, actionName);
      }
      int y = height / 4;
      for (OnscreenMessage message : onscreenMessages) {
         font.moveTo((width - font.getWidth(message.text)) / 2, y);
         font.paint(queue, message.text, message.r, message.g, message.b, 1.0f);
         y += font.getHeight() + font.getDescent() + 2;
      }
   }

   /** Hides the whole GUI (while connecting) or shows it again. */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /** Resets the HUD state after a reconnect: no menus, forms, dragging or typing remain. */
   public void reconnected() {
      clearAllPopups();
      stopTyping();
      draggedComponent = null;
      pressedComponent = null;
      actionName = null;
      for (BmlWindowComponent window : new ArrayList<>(bmlWindows.values())) {
         removeDynamicComponent(window);
      }
      bmlWindows.clear();
   }

   /** Asks whether to quit the game; yes shuts the client down. */
   public void showQuitConfirmationWindow() {
      if (quitWindow != null && isComponentEnabled(quitWindow)) {
         return;
      }
      quitWindow = new ConfirmWindow(new ConfirmListener() {
         @Override
         public void confirmed() {
            WurmClientBase.performShutdown();
         }

         @Override
         public void cancelled() {
            quitWindow = null;
         }
      }, "Do you really want to quit the game?", "Quit now?");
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
      guiHidden = !guiHidden;
      if (guiHidden) {
         clearAllPopups();
      }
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

   /**
    * The HUD is a copy target of the console output: the bytes written to the console become
    * lines of the console tab.
    */
   public void consoleOutput(int b) {
      synchronized (consoleLine) {
         if (b == '\n') {
            consoleLines.add(new String(consoleLine.toByteArray(), StandardCharsets.UTF_8));
            consoleLine.reset();
         } else if (b != '\r') {
            consoleLine.write(b);
         }
      }
   }

   // Input (WurmEventListener)

   /**
    * While a field has the keyboard, keys go to it (except the keys the console keeps, such as
    * the tab switches); otherwise they go to the console's key bindings.
    */
   @Override
   public void keyPressed(int keyCode, char keyChar) {
      typedGoesToField = focusedField != null && !console.playerOverride(keyCode);
      if (typedGoesToField) {
         focusedField.keyPressed(keyCode, keyChar);
      } else {
         console.toggleKey(keyCode, true);
      }
   }

   @Override
   public void keyTyped(char keyChar) {
      if (typedGoesToField && focusedField != null) {
         focusedField.keyTyped(keyChar);
      }
   }

   @Override
   public void keyReleased(int keyCode, char keyChar) {
      if (focusedField != null) {
         focusedField.keyReleased(keyCode, keyChar);
      }
      console.toggleKey(keyCode, false);
   }

   /** The topmost component at x, y: menus first, then the windows from the top. */
   private WurmComponent getComponentAt(int x, int y) {
      for (int i = popups.size() - 1; i >= 0; i--) {
         final WurmComponent c = popups.get(i).getComponentAt(x, y);
         if (c != null) {
            return c;
         }
      }
      for (int i = components.size() - 1; i >= 0; i--) {
         final WurmComponent c = components.get(i).getComponentAt(x, y);
         if (c != null) {
            return c;
         }
      }
      return null;
   }

   /** The shown component that holds c (c itself at the top level), or null for a menu. */
   private WurmComponent getTopLevel(WurmComponent c) {
      while (c.parent != null) {
         c = c.parent;
      }
      return components.contains(c) ? c : null;
   }

   /** @return true when the press hit the GUI, so the world does not handle it */
   @Override
   public boolean mousePressed(int x, int y, int button, int clickCount) {
      if (!visible || guiHidden) {
         return false;
      }
      final WurmComponent target = getComponentAt(x, y);
      boolean inMenu = false;
      for (ContainerComponent popup : popups) {
         inMenu |= popup.contains(x, y);
      }
      if (!inMenu) {
         clearAllPopups();
      }
      if (target == null) {
         stopTyping();
         return false;
      }
      final WurmComponent topLevel = getTopLevel(target);
      if (topLevel != null) {
         // The window pressed comes to the front.
         components.remove(topLevel);
         components.add(topLevel);
         setActiveChatWindow(topLevel);
      }
      if (target instanceof WurmInputField) {
         setFocus((WurmInputField) target);
      } else if (focusedField != null && !inMenu) {
         stopTyping();
      }
      pressedComponent = target;
      pressedButton = button;
      if (button == 0) {
         target.leftPressed(x, y, clickCount);
      } else if (button == 1) {
         target.rightPressed(x, y, clickCount);
      }
      return true;
   }

   @Override
   public void mouseReleased(int x, int y, int button) {
      if (draggedComponent != null && button == 0) {
         final DraggableComponent dragged = draggedComponent;
         draggedComponent = null;
         final WurmComponent target = getComponentAt(x, y);
         if (target != null) {
            target.itemDropped(x, y, dragged);
         }
      }
      if (pressedComponent != null && button == pressedButton) {
         final WurmComponent c = pressedComponent;
         pressedComponent = null;
         if (button == 0) {
            c.leftReleased(x, y);
         } else if (button == 1) {
            c.rightReleased(x, y);
         }
      }
   }

   @Override
   public void mouseDragged(int x, int y) {
      xMouse = x;
      yMouse = y;
      if (pressedComponent != null && pressedButton == 0) {
         pressedComponent.mouseDragged(x, y);
      }
      if (draggedComponent != null) {
         final WurmComponent over = getComponentAt(x, y);
         if (over != null) {
            over.mouseDraggedOver(x, y);
         }
      }
   }

   @Override
   public void mouseMoved(int x, int y) {
      updateHover(x, y);
   }

   /** Tells the component under the mouse that it moved, and the one left that it was left. */
   private void updateHover(int x, int y) {
      xMouse = x;
      yMouse = y;
      final WurmComponent over = visible && !guiHidden ? getComponentAt(x, y) : null;
      if (over != hoveredComponent && hoveredComponent != null) {
         hoveredComponent.mouseExited();
      }
      hoveredComponent = over;
      if (over != null) {
         over.mouseMoved(x, y);
      }
   }

   @Override
   public void mouseExited() {
      if (hoveredComponent != null) {
         hoveredComponent.mouseExited();
         hoveredComponent = null;
      }
   }

   @Override
   public void mouseWheeled(int x, int y, int wheel) {
      final WurmComponent over = getComponentAt(x, y);
      if (over != null) {
         over.mouseWheeled(x, y, wheel);
      }
   }

   /**
    * Collects the hover text of the GUI part under the mouse.
    * @return true when the mouse is over the GUI
    */
   public boolean pick(int xMouse, int yMouse, PickData pickData) {
      if (!visible || guiHidden) {
         return false;
      }
      final WurmComponent over = getComponentAt(xMouse, yMouse);
      if (over != null && pickData != null) {
         over.pick(pickData, xMouse, yMouse);
      }
      return over != null;
   }

   public void setPickDistance(float pickDistance) {
      this.pickDistance = pickDistance;
   }

   boolean isShiftDown() {
      return world.getPlayer().isShiftDown();
   }

   boolean isControlDown() {
      return world.getPlayer().isControlDown();
   }

   /**
    * Called when a modifier key changes, so that bound keys are looked up again. The HUD looks
    * the bindings up as each key arrives and keeps none, so there is nothing to renew.
    */
   public void updateBinds(boolean modifierDown) {
   }

   private void setFocus(WurmInputField field) {
      if (focusedField == field) {
         return;
      }
      if (focusedField != null) {
         focusedField.setKbFocus(false);
      }
      focusedField = field;
      if (field != null) {
         field.setKbFocus(true);
      }
   }

   /** Gives the keyboard to the input line of the selected chat tab, showing the chat. */
   public void startTyping() {
      if (chatWindow == null) {
         return;
      }
      toggleComponent(chatWindow, true);
      final AbstractTab tab = chatWindow.getSelectedTab();
      if (tab instanceof ChatManager.TextTab && ((ChatManager.TextTab) tab).inputField != null) {
         setFocus(((ChatManager.TextTab) tab).inputField);
      } else {
         setFocus(getTextTab(LOCAL_TAB).inputField);
      }
   }

   /** Gives the keyboard back to the game. */
   void stopTyping() {
      setFocus(null);
   }

   /** Escape in a field of a HUD window: leaves the field. */
   void handleEscape(WurmInputField inputField) {
      if (focusedField == inputField) {
         stopTyping();
      }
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
      forget(component);
   }

   /** Drops the input state that points into a component that is no longer shown. */
   private void forget(WurmComponent component) {
      if (focusedField != null && getTopLevelOf(focusedField) == component) {
         stopTyping();
      }
      if (pressedComponent != null && getTopLevelOf(pressedComponent) == component) {
         pressedComponent = null;
      }
      if (hoveredComponent != null && getTopLevelOf(hoveredComponent) == component) {
         hoveredComponent = null;
      }
   }

   private static WurmComponent getTopLevelOf(WurmComponent c) {
      while (c.parent != null) {
         c = c.parent;
      }
      return c;
   }

   /** Shows a hidden component or hides a shown one. */
   void toggleComponent(WurmComponent component) {
      toggleComponent(component, !components.contains(component));
   }

   void toggleComponent(WurmComponent component, boolean show) {
      if (show) {
         addDynamicComponent(component);
      } else {
         removeDynamicComponent(component);
      }
   }

   /** Whether the component is shown. */
   boolean isComponentEnabled(WurmComponent component) {
      return components.contains(component);
   }

   // Popups and dragging

   /** Opens a context menu, closing the open ones. */
   void showPopupComponent(WurmPopup popup) {
      clearAllPopups();
      popup.ensureVisible();
      popups.add(popup);
   }

   /** Opens the list of a drop-down box. */
   void showDropdownPopupComponent(WurmDropdownPopup popup) {
      clearAllPopups();
      popups.add(popup);
   }

   /**
    * Shows submenu next to its button in parent, closing other submenus of parent; a null
    * submenu only closes them.
    */
   void showNewPopupSubmenu(WurmPopup parent, WurmPopup submenu) {
      final int index = popups.indexOf(parent);
      if (index < 0) {
         return;
      }
      if (index + 1 < popups.size() && popups.get(index + 1) == submenu) {
         return;
      }
      while (popups.size() > index + 1) {
         popups.remove(popups.size() - 1);
      }
      if (submenu != null) {
         popups.add(submenu);
      }
   }

   void removePopup(WurmPopup popup) {
      popups.remove(popup);
      if (popup == pendingPopup) {
         pendingPopup = null;
      }
   }

   public void clearAllPopups() {
      popups.clear();
      pendingPopup = null;
   }

   /** Asks the server for the actions on object id and opens a menu that waits for them. */
   public void popupRequested(int x, int y, String title, long id) {
      popupRequested(x, y, title, id, new long[] {id});
   }

   /** As {@link #popupRequested(int, int, String, long)}, for several objects. */
   void popupRequested(int x, int y, String title, long id, long[] targets) {
      final WurmPopup popup = new WurmPopup("actions", title, x, y);
      popup.addTimer(title);
      showPopupComponent(popup);
      pendingPopup = popup;
      popupTargets = targets;
      popupRequestId++;
      world.getServerConnection().sendRequestActions(popupRequestId, getActiveToolItemId(), targets);
   }

   /**
    * The menu of a support ticket entry.
    * @param isTicket the entry is the ticket itself, not one of its actions
    * @param text the ticket text, offered for copying
    */
   void popupRequested(int x, int y, String title, long id, boolean fromSupport, boolean isTicket, String text) {
      popupRequested(x, y, title, id);
      final String ticketText = text;
      if (isTicket) {
         pendingPopup.addButton(pendingPopup.new WPopupLiveButton("Copy ticket") {
            @Override
            protected void handleLeftClick() {
               Computer.setClipboardContents(ticketText);
            }
         });
      }
   }

   /**
    * Fills the waiting menu with the actions the server sent. An action with a negative id -n is
    * a submenu holding the n actions that follow it.
    */
   public void popupReceived(byte requestId, List<PlayerAction> actions, String helpTopic) {
      if (pendingPopup == null || requestId != popupRequestId) {
         return;
      }
      final WurmPopup waiting = pendingPopup;
      final WurmPopup popup = new WurmPopup("actions", waiting.title, waiting.x, waiting.y, false);
      addActions(popup, actions, 0, actions.size());
      if (helpTopic != null && !helpTopic.isEmpty()) {
         popup.addSeparator();
         popup.addHelpButton("Help on " + helpTopic, helpTopic);
      }
      final long[] targets = popupTargets;
      showPopupComponent(popup);
      popupTargets = targets;
   }

   /** Adds actions[from, to) to popup; returns the index after the last one used. */
   private int addActions(WurmPopup popup, List<PlayerAction> actions, int from, int to) {
      int i = from;
      while (i < to) {
         final PlayerAction action = actions.get(i++);
         if (action.getId() < 0) {
            final WurmPopup submenu = new WurmPopup("submenu", action.getName(), 0, 0, false);
            i = addActions(submenu, actions, i, Math.min(to, i - action.getId()));
            popup.addButton(action, submenu, false);
         } else {
            popup.addButton(action, null, false);
         }
      }
      return i;
   }

   /** Sends the action chosen in a menu for the objects of that menu. */
   void sendPopupAction(PlayerAction action) {
      if (popupTargets == null) {
         return;
      }
      if (popupTargets.length == 1) {
         world.getServerConnection().sendAction(popupTargets[0], action.getId());
      } else {
         world.getServerConnection().sendAction(popupTargets, action.getId());
      }
   }

   /** Opens the wiki page of a topic in the browser. */
   public void showHelpFor(String topic) {
      Computer.openURL("http://www.gamewiki.example/index.php/" + topic.replace(' ', '_'));
   }

   void startDrag(DraggableComponent component) {
      draggedComponent = component;
   }

   boolean isDragging() {
      return draggedComponent != null;
   }

   // Actions and selection

   public void sendDefaultAction(long id) {
      world.getServerConnection().sendDefaultAction(id);
   }

   /** Sends action on target; target -1 sends it without a target. */
   public void sendAction(PlayerAction action, long target) {
      if (target == -1) {
         world.getServerConnection().sendLocalAction(action.getId());
      } else {
         world.getServerConnection().sendAction(target, action.getId());
      }
   }

   public void sendCombatAction(short action) {
      world.getServerConnection().sendCombatAction(action);
   }

   /** Shows unit in the select bar. */
   public void setSelected(PickableUnit unit) {
      selectedUnit = unit;
   }

   private PickableUnit selectedUnit;

   public SelectBar getSelectBar() {
      return selectBar;
   }

   /** Shows the progress of the action the player performs. */
   public void setAction(String action, float seconds) {
      actionName = action;
      actionSeconds = seconds;
      actionEnd = System.nanoTime() + (long) (seconds * 1.0e9);
   }

   public void setTimeLeft(float seconds) {
      actionEnd = System.nanoTime() + (long) (seconds * 1.0e9);
   }

   /** @return true when no action is in progress */
   public boolean progressDone() {
      return actionName == null || System.nanoTime() >= actionEnd;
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

   /** Adds a line to the tab of that name (made when new), after the time when time stamps are on. */
   public void textMessage(String tab, float r, float g, float b, String message) {
      final ChatManager.TextTab textTab = getTextTab(tab);
      textTab.textPanel.addLine(timePrefix() + message, r, g, b);
      textTab.added();
   }

   public void textMessage(String tab, List<MulticolorLineSegment> segments) {
      final ChatManager.TextTab textTab = getTextTab(tab);
      final List<MulticolorLineSegment> line = new ArrayList<>(segments);
      if (Options.timestamps.value()) {
         line.add(0, new MulticolorLineSegment(timePrefix(), (byte) 0));
      }
      textTab.textPanel.addLine(line);
      textTab.added();
   }

   private static String timePrefix() {
      return Options.timestamps.value() ? ChatManagerManager.getTimePrefix() : "";
   }

   /** Removes the text of a tab. */
   public void clearWindow(String tab) {
      final ChatManager.TextTab textTab = textTabs.get(tab);
      if (textTab != null) {
         textTab.clearTab();
      }
   }

   /** Shows a message in the middle of the screen for a few seconds. */
   public void addOnscreenMessage(String message, float r, float g, float b, byte type) {
      onscreenMessages.add(new OnscreenMessage(message, r, g, b, System.nanoTime() + (long) (ONSCREEN_SECONDS * 1.0e9)));
   }

   /** Opens the private chat tab with nick. */
   void openChat(String nick) {
      getTextTab(nick).select();
      toggleComponent(chatWindow, true);
   }

   /** Whether the player may use management commands (mute). */
   boolean canSeeMgmt() {
      throw new UnsupportedOperationException("not written yet");
   }

   void showMuteWindow(String name, String line) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void nextTab() {
      if (activeChatWindow != null && activeChatWindow.getSelectedTab() != null) {
         activeChatWindow.gotoNextTab();
      }
   }

   public void previousTab() {
      if (activeChatWindow != null && activeChatWindow.getSelectedTab() != null) {
         activeChatWindow.gotoPreviousTab();
      }
   }

   /** Makes the next shown chat window the active one. */
   public void nextWindow() {
      switchWindow(1);
   }

   public void previousWindow() {
      switchWindow(-1);
   }

   private void switchWindow(int step) {
      final List<WurmTabbedWindow> shown = new ArrayList<>();
      for (WurmComponent c : components) {
         if (c instanceof WurmTabbedWindow) {
            shown.add((WurmTabbedWindow) c);
         }
      }
      if (!shown.isEmpty()) {
         final int index = shown.indexOf(activeChatWindow);
         setActiveChatWindow(shown.get(Math.floorMod(index + step, shown.size())));
      }
   }

   private void setActiveChatWindow(WurmComponent component) {
      if (!(component instanceof WurmTabbedWindow) || component == activeChatWindow) {
         return;
      }
      if (activeChatWindow != null) {
         activeChatWindow.setActiveWindow(false);
      }
      activeChatWindow = (WurmTabbedWindow) component;
      activeChatWindow.setActiveWindow(true);
   }

   public void toggleChatWindow() {
      toggleComponent(chatWindow);
   }

   public void toggleEventWindow() {
      toggleComponent(eventWindow);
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

   /** Connects to an IRC server; its channels get chat tabs named "IRC <channel>". */
   public void addIrcWindow(String name, String nick, String server, int port, String password) {
      if (ircPlugin != null) {
         ircPlugin.disconnect();
      }
      ircChannel = IrcWurmPlugin.STATUS_CHANNEL;
      ircPlugin = new IrcWurmPlugin(nick, name, server, port, password);
      ircPlugin.connect();
   }

   /** Says the text (or runs the /command) in the IRC channel joined last. */
   public void ircsay(String text) {
      if (ircPlugin == null) {
         System.out.println("Not connected to IRC. Usage: irc [server [port [password [nick]]]]");
         return;
      }
      ircPlugin.processUserInput(ircChannel, text);
   }

   /**
    * Sends a line typed in a chat tab to IRC if the tab is an IRC tab.
    *
    * @return whether the tab was an IRC tab
    */
   boolean ircInput(String tab, String text) {
      if (ircPlugin == null || !tab.startsWith("IRC")) {
         return false;
      }
      ircPlugin.processUserInput(tab.equals("IRC") ? ircChannel : tab.substring(4), text);
      return true;
   }

   /** Puts the lines the IRC connection received since the last call into their tabs; every tick. */
   void processIrcEvents() {
      if (ircPlugin == null) {
         return;
      }
      for (IrcEvent event : ircPlugin.getEvents()) {
         if (event instanceof IrcUserEvent) {
            IrcUserEvent userEvent = (IrcUserEvent) event;
            if (userEvent.isAdded() && userEvent.getUser().getNick().equalsIgnoreCase(ircPlugin.getCurrentNick())) {
               ircChannel = userEvent.getChannel();
            }
         } else if (event instanceof IrcMessageEvent) {
            IrcMessageEvent line = (IrcMessageEvent) event;
            String channel = line.getChannel().equals(IrcWurmPlugin.ACTIVE_CHANNEL) ? ircChannel : line.getChannel();
            String tab = channel.equals(IrcWurmPlugin.STATUS_CHANNEL) ? "IRC" : "IRC " + channel;
            if (line.getSegments() != null) {
               textMessage(tab, line.getSegments());
            } else {
               textMessage(tab, line.getColor()[0], line.getColor()[1], line.getColor()[2], line.getText());
            }
         }
      }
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
      if (optionsWindow == null) {
         optionsWindow = new OptionsWindow(console);
      }
      optionsWindow.checkForUpdates();
      optionsWindow.open(false);
   }

   public void toggleHudSettings() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void toggleConsoleVisible() {
      toggleComponent(consoleWindow);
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
      return bmlWindows.containsKey(id);
   }

   /** Opens a form sent by the server, replacing an open form with the same id. */
   public void showBml(short id, String title, int width, int height, boolean closeable, boolean resizable, float r, float g, float b, String bml) {
      final BmlWindowComponent old = bmlWindows.remove(id);
      if (old != null) {
         removeDynamicComponent(old);
      }
      final BmlWindowComponent window = new BmlWindowComponent(title, bml, bmlListener);
      window.setId(id);
      window.closeable = closeable;
      window.resizable = resizable;
      window.setColor(r, g, b);
      window.setInitialSize(width, height, true);
      bmlWindows.put(id, window);
      addDynamicComponent(window);
   }

   /** Opens a form read from a file (console "showbml"), as form -1. */
   public void showBml(String bml) {
      showBml((short) -1, "BML", 300, 300, true, true, 1f, 1f, 1f, bml);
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

   /**
    * Parses BML forms into DOM documents. A BML form is a tree of elements written
    * name{attribute="value";child{...};...}; an element without braces (the "null" of an empty
    * border area) has neither attributes nor children. Values are quoted with " or ', and a
    * backslash takes the next character as it is.
    */
   public static final class BmlParser {
      private String bml;
      private int pos;

      /** Parses a BML form sent by the server. */
      Document parseBMLString(String bml) {
         final Document document = newDocument();
         this.bml = bml;
         pos = 0;
         document.appendChild(parseElement(document));
         skipSeparators();
         if (pos < bml.length()) {
            throw new IllegalArgumentException("BML: text after the form at " + pos);
         }
         return document;
      }

      /** Parses a BML form built by the client, in XML. */
      Document parseString(String xml) {
         try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
         } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Bad form: " + e.getMessage(), e);
         }
      }

      private static Document newDocument() {
         try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
         }
      }

      private Element parseElement(Document document) {
         final Element element = document.createElement(parseName());
         skipWhitespace();
         if (pos < bml.length() && bml.charAt(pos) == '{') {
            pos++;
            while (true) {
               skipSeparators();
               if (pos >= bml.length()) {
                  throw new IllegalArgumentException("BML: missing } of " + element.getTagName());
               }
               if (bml.charAt(pos) == '}') {
                  pos++;
                  break;
               }
               final int nameStart = pos;
               final String name = parseName();
               skipWhitespace();
               if (pos < bml.length() && bml.charAt(pos) == '=') {
                  pos++;
                  skipWhitespace();
                  element.setAttribute(name, parseValue());
               } else {
                  pos = nameStart;
                  element.appendChild(parseElement(document));
               }
            }
         }
         return element;
      }

      private String parseName() {
         final int start = pos;
         while (pos < bml.length() && (Character.isLetterOrDigit(bml.charAt(pos)) || bml.charAt(pos) == '_' || bml.charAt(pos) == '-')) {
            pos++;
         }
         if (pos == start) {
            throw new IllegalArgumentException("BML: name expected at " + pos);
         }
         return bml.substring(start, pos);
      }

      private String parseValue() {
         if (pos >= bml.length() || bml.charAt(pos) != '"' && bml.charAt(pos) != '\'') {
            throw new IllegalArgumentException("BML: quoted value expected at " + pos);
         }
         final char quote = bml.charAt(pos++);
         final StringBuilder value = new StringBuilder();
         while (pos < bml.length() && bml.charAt(pos) != quote) {
            if (bml.charAt(pos) == '\\' && pos + 1 < bml.length()) {
               pos++;
            }
            value.append(bml.charAt(pos++));
         }
         if (pos >= bml.length()) {
            throw new IllegalArgumentException("BML: value not closed");
         }
         pos++;
         return value.toString();
      }

      private void skipWhitespace() {
         while (pos < bml.length() && Character.isWhitespace(bml.charAt(pos))) {
            pos++;
         }
      }

      private void skipSeparators() {
         while (pos < bml.length() && (Character.isWhitespace(bml.charAt(pos)) || bml.charAt(pos) == ';')) {
            pos++;
         }
      }
   }

   /** A message shown in the middle of the screen until end (System.nanoTime). */
   private static final class OnscreenMessage {
      final String text;
      final float r;
      final float g;
      final float b;
      final long end;

      OnscreenMessage(String text, float r, float g, float b, long end) {
         this.text = text;
         this.r = r;
         this.g = g;
         this.b = b;
         this.end = end;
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
