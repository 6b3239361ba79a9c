package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.WurmEventListener;
import com.torrodex.client.console.WurmConsole;
import com.torrodex.client.game.Friend;
import com.torrodex.client.game.FriendsManager;
import com.torrodex.client.game.SkillLogic;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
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
import com.torrodex.client.settings.LiveLog;
import com.torrodex.client.settings.SavePosManager;
import com.torrodex.client.util.Computer;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
   private static final String LOCAL_TAB = ":Local";
   private static final String EVENT_TAB = ":Event";
   private static final String CONSOLE_TAB = ":Console";
   /** How long an onscreen message stays, in seconds. */
   private static final float ONSCREEN_SECONDS = 4.0f;

   final World world;
   private final WurmConsole console;
   final BmlParser xmlParser = new BmlParser();
   {
      // The windows below are placed as they are built, so the screen size (the options' until
      // init gives the game window's) and the HUD are set first.
      WurmComponent.preInit(this);
   }
   /** Keeps the places of the windows per screen size; the profile saves them when the game ends. */
   final SavePosManager savePosManager = new SavePosManager();
   final MainMenu mainMenu = new MainMenu();
   final HudSettings hudSettings = new HudSettings();
   public final FightWindow fightWindow = new FightWindow();
   public final TimerComponent timerComponent = new TimerComponent();

   // The windows of the player's state, social and trade parts.
   final SkillsWindow skillsWindow = new SkillsWindow();
   final ListWindow achievementWindow = new ListWindow("Achievements", 350, 300);
   /** The achievements listed: description and counter by name. */
   private final Map<String, String> achievements = new LinkedHashMap<>();
   private final Map<String, Integer> achievementCounters = new HashMap<>();
   final ListWindow personalGoalWindow = new ListWindow("Personal goals", 350, 250);
   /** The personal goals: line text and whether done, by id. */
   private final Map<Integer, String> personalGoals = new LinkedHashMap<>();
   private final Map<Integer, Boolean> personalGoalsDone = new HashMap<>();
   private String tradeOpponent;
   private boolean tradeAgreed;
   private boolean tradeOpponentAgreed;
   private int tradeChanges;
   final ListWindow tradeWindow = new ListWindow("Trade", 300, 150, "Agree", "Cancel trade") {
      @Override
      void buttonClicked(String label) {
         if (label.equals("Agree")) {
            tradeAgreed = !tradeAgreed;
            world.getServerConnection().sendTradeAgree(tradeAgreed);
            showTrade();
         } else {
            closePressed();
         }
      }

      @Override
      void closePressed() {
         world.getServerConnection().sendCloseTrade();
         closeTradeWindow();
      }
   };
   final ListWindow bridgePlanWindow = new ListWindow("Bridge plan", 300, 150);
   private long faceId;
   private long faceMirrorId;
   final ListWindow faceWindow = new ListWindow("Face", 250, 100, "New face", "Apply") {
      @Override
      void buttonClicked(String label) {
         if (label.equals("New face")) {
            faceId = new java.util.Random().nextLong();
            setLines(Arrays.asList("Face: " + faceId));
         } else {
            world.getServerConnection().sendNewFace(faceId, faceMirrorId);
            toggleComponent(this, false);
         }
      }
   };
   /** Group lists (friends, team ...): member ids by name, by group. */
   private final Map<String, Map<String, Long>> groups = new LinkedHashMap<>();
   /** The attitude the server told of each creature. */
   private final Map<Long, Integer> attitudes = new HashMap<>();
   final ListWindow friendsWindow = new ListWindow("Friends", 300, 300) {
      @Override
      public void gameTick() {
         final List<String> lines = new ArrayList<>();
         for (Friend friend : FriendsManager.getInstance().getFriends()) {
            final String note = friend.getNote() == null || friend.getNote().isEmpty() ? "" : ": " + friend.getNote();
            lines.add(friend.getName() + " (" + friend.getStatus().name().toLowerCase() + ", " + friend.getServer() + ")" + note);
         }
         for (Map.Entry<String, Map<String, Long>> group : groups.entrySet()) {
            lines.add(group.getKey() + ":");
            for (Map.Entry<String, Long> member : group.getValue().entrySet()) {
               final Integer attitude = attitudes.get(member.getValue());
               lines.add("  " + member.getKey() + (attitude == null ? "" : " (attitude " + attitude + ")"));
            }
         }
         setLines(lines);
         super.gameTick();
      }
   };
   private TextWindow wikiSearchWindow;
   /** What the server says the player is doing, and the player's toggles by number. */
   private String statusString = "";
   private final Map<Integer, Integer> toggles = new LinkedHashMap<>();
   private final ListWindow statsWindow = new ListWindow("Statistics", 250, 150) {
      private int frames;
      private int framesPerSecond;
      private long second;

      @Override
      public void gameTick() {
         frames++;
         if (System.nanoTime() - second >= 1000000000L) {
            framesPerSecond = frames;
            frames = 0;
            second = System.nanoTime();
         }
         final List<String> lines = new ArrayList<>();
         lines.add("Frames per second: " + framesPerSecond);
         lines.add("Status: " + statusString);
         for (Map.Entry<Integer, Integer> toggle : toggles.entrySet()) {
            lines.add("Toggle " + toggle.getKey() + ": " + toggle.getValue());
         }
         setLines(lines);
         super.gameTick();
      }
   };
   private final ListWindow debugWindow = new ListWindow("Debug", 300, 150) {
      @Override
      public void gameTick() {
         setLines(Arrays.asList(
               String.format(Locale.ROOT, "Player at %.1f, %.1f, %.1f", world.getPlayerPosX(), world.getPlayerPosY(), world.getPlayerPosH()),
               "Mouse at " + xMouse + ", " + yMouse + ", pick distance " + pickDistance,
               "HUD parts shown: " + components.size()));
         super.gameTick();
      }
   };
   private ListWindow menuBar;

   private final SelectBar selectBar = new SelectBar();
   private final SkillTracker skillTracker = new SkillTracker();
   private final HealthBar healthBar = new HealthBar();
   private final StatusEffectComponent statusEffectComponent = new StatusEffectComponent();
   private final DeedWindow deedWindow = new DeedWindow();
   private final LookingForVillageWindow lookingForVillageWindow = new LookingForVillageWindow();
   private final PaperDollRenderer paperDollRenderer = new PaperDollRenderer();

   // The windows of the game parts, built in init.
   private WorldMap worldMap;
   private ValreiMap valreiMap;
   private PaperDollInventory paperDollInventory;
   private ToolBeltComponent toolBeltComponent;
   private TargetWindow targetWindow;
   private RecipeListWindow recipeListWindow;
   private PermissionManagementWindow permissionManagementWindow;
   private SupportWindowComponent supportWindow;
   private ValreiFightListWindow valreiFightListWindow;
   private CreationListWindow creationListWindow;
   /** The support tab, in the chat window or floating in its own window. */
   private SupportTab supportTab;
   private WurmTabbedWindow supportFloatWindow;
   private ChatManager supportFloatManager;
   private PlayerStateButtons playerStateButtons;
   private CreationFrame creationWindow;
   private InventoryWindow inventoryWindow;
   private WurmItemPlate itemPlate;
   /** The inventory whose changes the shown item plate follows, or null. */
   private InventoryMetaWindowView itemPlateInventory;
   private final Compass compass = new Compass();
   /** The player's inventory, which the inventory window, paper doll and tool belt show. */
   private InventoryMetaWindowView playerInventory;
   /** Open container windows by container id. */
   private final Map<Long, InventoryContainerWindow> containerWindows = new HashMap<>();

   /** The chat windows: chat tabs, event tab, console; built by init. */
   private WurmTabbedWindow chatWindow;
   private WurmTabbedWindow eventWindow;
   private WurmTabbedWindow consoleWindow;
   private ChatManager chatManager;
   private ChatManager eventManager;
   private ChatManager consoleManager;
   /** The text tabs by name. */
   final Map<String, ChatManager.TextTab> textTabs = new HashMap<>();
   /** The window that nextTab and previousTab work in. */
   private WurmTabbedWindow activeChatWindow;
   /** Console output not yet shown; written by any thread. */
   private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
   /** Bytes of the console line being written. */
   private final ByteArrayOutputStream consoleLine = new ByteArrayOutputStream();

   /** The components shown, bottom first. */
   private final List<WurmComponent> components = new ArrayList<>();
   /** Open popup menus (or a drop-down list); the first is the menu, the others its open submenus. */
   final List<ContainerComponent> popups = new ArrayList<>();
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
   /** The hover description drawn beside the mouse, filled each frame. */
   private final PickData hoverData = new PickData();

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

      // The inventory, paper doll and tool belt show the player's inventory.
      playerInventory = world.getInventoryManager().getWindow(InventoryMetaWindowManager.PLAYER_INVENTORY);
      inventoryWindow = new InventoryWindow(playerInventory);
      inventoryWindow.setLocation(width - 310, 40, 300, 400);
      paperDollInventory = new PaperDollInventory(world.getPlayer().getPlayerBody(), playerInventory);
      paperDollInventory.loadTextures();
      paperDollInventory.setLocation(width - 650, 40, 326, 474);
      toolBeltComponent = new ToolBeltComponent(playerInventory);
      toolBeltComponent.loadTexture();
      toolBeltComponent.setPosition((width - toolBeltComponent.width) / 2, height - toolBeltComponent.height);
      targetWindow = new TargetWindow();
      targetWindow.createRenderer();
      targetWindow.setPosition((width - targetWindow.width) / 2, 0);
      playerStateButtons = new PlayerStateButtons();
      playerStateButtons.setPosition(410, height - playerStateButtons.height);
      selectBar.setSelected(null);
      selectBar.setPosition((width - selectBar.width) / 2, 40);
      healthBar.refreshPosition();
      world.getPlayer().registerPlayerTitleListener(healthBar);
      statusEffectComponent.setLocation(width - 210, height - 260, 200, 20);
      statusEffectComponent.spellEffects = world.getPlayer().getSpelleffectSet();
      compass.setLocation(width - 40, 4, 36, 36);
      itemPlate = new WurmItemPlate();
      addDynamicComponent(inventoryWindow);
      addDynamicComponent(toolBeltComponent);
      addDynamicComponent(targetWindow);
      addDynamicComponent(playerStateButtons);
      addDynamicComponent(selectBar);
      addDynamicComponent(healthBar);
      addDynamicComponent(statusEffectComponent);
      addDynamicComponent(compass);
      savePosManager.register(targetWindow, "targetwindow");
      savePosManager.register(toolBeltComponent, "toolbelt");
      savePosManager.register(chatWindow, "chat");
      savePosManager.register(eventWindow, "event");
      savePosManager.register(consoleWindow, "console");
      WurmClientBase.getProfileManager().registerSavePosManager(savePosManager);
      savePosManager.resize(width, height);

      worldMap = new WorldMap();
      worldMap.load();
      valreiMap = new ValreiMap();
      valreiMap.load();
      valreiFightListWindow = new ValreiFightListWindow();
      recipeListWindow = new RecipeListWindow(inventoryWindow);
      creationWindow = new CreationFrame();
      creationListWindow = new CreationListWindow();
      permissionManagementWindow = new PermissionManagementWindow();
      permissionManagementWindow.setInitialSize(600, 400, true);
      supportWindow = new SupportWindowComponent(world.getPlayer());
      supportWindow.setInitialSize(600, 500, true);
      supportTab = new SupportTab(chatManager, "Support", false);
      supportFloatWindow = new WurmTabbedWindow("Support", null);
      supportFloatWindow.setTitle("Support");
      supportFloatManager = new ChatManager(this, "Support", supportFloatWindow);
      supportFloatWindow.setLocation(width - 400, height - 420, 400, 200);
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
      savePosManager.resize(width, height);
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
      final Texture dragIcon = draggedComponent == null ? null : draggedComponent.getIcon();
      if (dragIcon != null) {
         final int size = draggedComponent.getIconSize();
         Renderer.texturedQuadAlphaBlend(queue, dragIcon, 1f, 1f, 1f, 1f, xMouse - size / 2, yMouse - size / 2, size, size, 0f, 0f, 1f, 1f);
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
      final List<String> lines = hoverLines();
      if (!lines.isEmpty()) {
         final int lineHeight = font.getHeight() + font.getDescent() + 2;
         int w = 0;
         for (String line : lines) {
            w = Math.max(w, font.getWidth(line) + 8);
         }
         final int h = lines.size() * lineHeight + 4;
         final int x = Math.max(0, Math.min(xMouse + 16, width - w));
         final int yBox = Math.max(0, Math.min(yMouse + 16, height - h));
         Renderer.texturedQuadAlphaBlend(queue, null, 0f, 0f, 0f, 0.7f, x, yBox, w, h, 0f, 0f, 1f, 1f);
         for (int i = 0; i < lines.size(); i++) {
            font.moveTo(x + 4, yBox + 2 + i * lineHeight + font.getHeight());
            font.paint(queue, lines.get(i));
         }
      }
   }

   /**
    * The hover lines of the GUI part under the mouse or, off the GUI, the name and description of
    * the hovered world object; dev lines only on a dev connection.
    */
   List<String> hoverLines() {
      hoverData.reset();
      final PickableUnit hovered = world.getCurrentHoveredObject();
      if (!pick(xMouse, yMouse, hoverData) && hovered != null) {
         for (String line : hovered.getHoverName().split("\n")) {
            hoverData.addText(line);
         }
         hovered.getHoverDescription(hoverData);
      }
      final List<String> lines = new ArrayList<>(hoverData.getText());
      if (world.getServerConnection().isDev()) {
         lines.addAll(hoverData.getDevText());
      }
      return lines;
   }

   /** Hides the whole GUI (while connecting) or shows it again. */
   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   /** Resets the HUD state after a reconnect: no menus, forms, target, dragging or typing remain. */
   public void reconnected() {
      clearAllPopups();
      stopTyping();
      draggedComponent = null;
      pressedComponent = null;
      actionName = null;
      // The target was a creature of the old session, which the world has dropped.
      targetWindow.clearTarget();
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
      toggleComponent(debugWindow);
   }

   public void toggleStats() {
      toggleComponent(statsWindow);
   }

   /** Console showcollidables/hidecollidables: WorldRender draws the collision manager's debug shapes while set. */
   public void showCollidables(boolean show) {
      Options.SHOW_COLLISION_DATA = show;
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
         selectBar.addActions(requestId, actions);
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
      selectBar.setSelected(unit);
   }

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
      final InventoryMetaItem item = toolBeltComponent.getItemInSlot(slot);
      if (item != null) {
         setActiveToolItem(item == activeToolItem ? null : item);
      }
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

   /** Shows an item's plate at the mouse; it follows the item's changes in its inventory. */
   void showItemPlate(InventoryMetaWindowView inventory, InventoryMetaItem item) {
      hideItemPlate();
      itemPlateInventory = inventory;
      inventory.addItemListener(itemPlate);
      itemPlate.show(item, xMouse, yMouse);
      toggleComponent(itemPlate, true);
   }

   void hideItemPlate() {
      if (itemPlateInventory != null) {
         itemPlateInventory.removeItemListener(itemPlate);
         itemPlateInventory = null;
      }
      toggleComponent(itemPlate, false);
      itemPlate.hide();
   }

   /** Shows a container of the inventory, or the items of a window the server opened (a container on the ground). */
   public void addInventoryContainerWindow(long containerId) {
      final InventoryMetaWindowView opened = world.getInventoryManager().getWindow(containerId);
      final InventoryMetaWindowView inventory = opened == null ? playerInventory : opened;
      final InventoryMetaItem container = opened == null ? playerInventory.getItem(containerId) : opened.getRootItem();
      InventoryContainerWindow window = containerWindows.get(containerId);
      if (window == null || !window.shows(container)) {
         if (container == null) {
            System.out.println("No container " + containerId + " in the inventory.");
            return;
         }
         window = new InventoryContainerWindow(inventory, container);
         window.setLocation(width - 520, 460, 6 * 32, 3 * 32 + 16);
         containerWindows.put(containerId, window);
      }
      addDynamicComponent(window);
   }

   /** @return true if the window is open afterwards */
   boolean toggleInventoryContainerWindow(long containerId) {
      final InventoryContainerWindow window = containerWindows.get(containerId);
      if (window != null && isComponentEnabled(window)) {
         removeDynamicComponent(window);
         return false;
      }
      addInventoryContainerWindow(containerId);
      return isComponentEnabled(containerWindows.get(containerId));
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
      playerStateButtons.toggle(index);
   }

   /** Tells of tutorial hint id in the event tab. */
   public void addPlonk(short id) {
      textMessage(EVENT_TAB, 1.0f, 1.0f, 0.5f, "You have a new hint (" + id + ").");
   }

   // Chat and support

   /**
    * Adds a line to the tab of that name (made when new), after the time when time stamps are on;
    * the tab's log gets it after the time.
    */
   public void textMessage(String tab, float r, float g, float b, String message) {
      final ChatManager.TextTab textTab = getTextTab(tab);
      textTab.textPanel.addLine(timePrefix() + message, r, g, b);
      textTab.added();
      LiveLog.getEventLogger(tab).println(ChatManagerManager.getTimePrefix() + message);
   }

   public void textMessage(String tab, List<MulticolorLineSegment> segments) {
      final ChatManager.TextTab textTab = getTextTab(tab);
      final List<MulticolorLineSegment> line = new ArrayList<>(segments);
      if (Options.timestamps.value()) {
         line.add(0, new MulticolorLineSegment(timePrefix(), (byte) 0));
      }
      textTab.textPanel.addLine(line);
      textTab.added();
      final StringBuilder text = new StringBuilder(ChatManagerManager.getTimePrefix());
      for (MulticolorLineSegment segment : segments) {
         text.append(segment.getText());
      }
      LiveLog.getEventLogger(tab).println(text);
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
      return world.getServerConnection().isDev();
   }

   void showMuteWindow(String name, String line) {
      new TextWindow(new TextWindowListener() {
         @Override
         public void textConfirmed(String reason) {
            world.getServerConnection().sendmessage5(LOCAL_TAB, "/mutewarn " + name + " " + reason);
         }

         @Override
         public void textCancelled() {
         }
      }, "Mute " + name, "Reason for muting (" + line + "):", "", 200, xMouse, yMouse);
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
      final ChatManager from = supportTab.owner;
      final ChatManager to = from == chatManager ? supportFloatManager : chatManager;
      from.closeTab(supportTab);
      from.selectDefault();
      supportTab.changeOwner(to, false);
      supportTab.open();
      toggleComponent(supportFloatWindow, to == supportFloatManager);
   }

   /** Shows the support tab, in the window that holds it. */
   public void openSupportTab() {
      toggleComponent(supportTab.owner.getWindow(), true);
      supportTab.select();
   }

   /** Shows the ticket form, emptied, or hides it. */
   public void toggleTicketWindow() {
      if (!isComponentEnabled(supportWindow)) {
         supportWindow.init("");
      }
      toggleComponent(supportWindow);
   }

   void hideSupportWindow() {
      toggleComponent(supportWindow, false);
   }

   /** Sends the ticket of the form and hides the form. */
   void sendNewTicket(byte category, String message) {
      world.getServerConnection().sendNewTicket(category, message);
      hideSupportWindow();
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
      toggleComponent(friendsWindow);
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
      toggleComponent(valreiFightListWindow);
   }

   /** Opens a window that replays the fight. */
   public void openValreiFight(long fighter1, String fighterName1, long fighter2, String fighterName2, short[] actionIds, ByteBuffer[] actions) {
      addDynamicComponent(new ValreiFightWindow(fighter1, fighterName1, fighter2, fighterName2, actionIds, actions));
   }

   public void togglePaperdollInventoryVisible() {
      toggleComponent(paperDollInventory);
   }

   public void toggleCharacterWindowVisible() {
      final boolean show = !isComponentEnabled(paperDollInventory);
      toggleComponent(paperDollInventory, show);
      toggleComponent(inventoryWindow, show);
   }

   public void toggleInventoryVisible() {
      toggleComponent(inventoryWindow);
   }

   public void toggleEquipmentVisible() {
      toggleComponent(paperDollInventory);
   }

   public void toggleToolbeltVisible() {
      toggleComponent(toolBeltComponent);
   }

   public void toggleTargetWindowVisible() {
      toggleComponent(targetWindow);
   }

   /** Shows creature in the target window; -1 clears it. */
   public void setTargetCreature(long id, CreatureCellRenderable creature) {
      if (creature == null) {
         targetWindow.clearTarget();
      } else {
         targetWindow.setTarget(id, creature.getHoverName(), creature);
      }
   }

   public void toggleRecipeListWindowVisible() {
      toggleComponent(recipeListWindow);
   }

   public void toggleCreationWindowVisible() {
      toggleComponent(creationWindow);
   }

   public void toggleCreationListWindowVisible() {
      toggleComponent(creationListWindow);
   }

   /** Puts the hovered object into the crafting window and shows it. */
   public void AddToCraftingKeybind() {
      final PickableUnit hovered = world.getCurrentHoveredObject();
      if (hovered != null) {
         creationWindow.addObject(hovered.getId(), hovered.getHoverName());
         toggleComponent(creationWindow, true);
      }
   }

   public void showPermissionManagementWindow() {
      toggleComponent(permissionManagementWindow, true);
   }

   public void hidePermissionManagementWindow() {
      toggleComponent(permissionManagementWindow, false);
   }

   public void showShowDeedWindow() {
      toggleComponent(deedWindow, true);
   }

   public void toggleSkillsVisible() {
      toggleComponent(skillsWindow);
   }

   public void toggleSkillTrackerVisible() {
      toggleComponent(skillTracker);
   }

   public void toggleSpellEffectsVisible() {
      toggleComponent(statusEffectComponent);
   }

   public void toggleTimersVisible() {
      toggleComponent(timerComponent);
   }

   public void toggleCompassVisible() {
      toggleComponent(compass);
   }

   public void setCompassQl(int ql) {
      compass.ql = ql;
   }

   public void toggleHealthBarVisible() {
      toggleComponent(healthBar);
   }

   public void toggleSelectedBarVisible() {
      toggleComponent(selectBar);
   }

   public void togglePlayerStateButtonsVisible() {
      toggleComponent(playerStateButtons);
   }

   public void toggleAchievementWindowVisible() {
      toggleComponent(achievementWindow);
   }

   public void addAchievementToList(String name, String description, byte type, long timeAchieved, int counter) {
      achievements.put(name, description);
      achievementCounters.put(name, counter);
      showAchievements();
   }

   /** Announces a new achievement. */
   public void addNewAchievement(String name, byte type) {
      addOnscreenMessage("Achievement: " + name, 1.0f, 1.0f, 0.5f, (byte) 0);
   }

   public void updateAchievementToList(String name, int counter) {
      if (achievements.containsKey(name)) {
         achievementCounters.put(name, counter);
         showAchievements();
      }
   }

   private void showAchievements() {
      final List<String> lines = new ArrayList<>();
      for (Map.Entry<String, String> entry : achievements.entrySet()) {
         final int counter = achievementCounters.get(entry.getKey());
         lines.add(entry.getKey() + (counter > 1 ? " (" + counter + ")" : "") + ": " + entry.getValue());
      }
      achievementWindow.setLines(lines);
   }

   public void openPersonalGoalWindow() {
      toggleComponent(personalGoalWindow, true);
   }

   public void addPersonalGoalToList(int id, String name, String description, byte type, boolean isDone) {
      personalGoals.put(id, name + ": " + description);
      personalGoalsDone.put(id, isDone);
      showPersonalGoals();
   }

   public void UpdatePersonalGoalList(int id, boolean isDone) {
      if (personalGoals.containsKey(id)) {
         personalGoalsDone.put(id, isDone);
         showPersonalGoals();
      }
   }

   private void showPersonalGoals() {
      final List<String> lines = new ArrayList<>();
      for (Map.Entry<Integer, String> goal : personalGoals.entrySet()) {
         lines.add((personalGoalsDone.get(goal.getKey()) ? "[done] " : "[ ] ") + goal.getValue());
      }
      personalGoalWindow.setLines(lines);
   }

   public void toggleMainMenu() {
      toggleComponent(mainMenu);
   }

   public void toggleMenuWindow() {
      if (menuBar == null) {
         menuBar = new ListWindow("Menu", 480, 60, "Inventory", "Character", "Skills", "Map", "Friends", "Achievements", "Main menu") {
            @Override
            void buttonClicked(String label) {
               if (label.equals("Inventory")) {
                  toggleInventoryVisible();
               } else if (label.equals("Character")) {
                  togglePaperdollInventoryVisible();
               } else if (label.equals("Skills")) {
                  toggleSkillsVisible();
               } else if (label.equals("Map")) {
                  toggleWorldMapVisible();
               } else if (label.equals("Friends")) {
                  openFriends();
               } else if (label.equals("Achievements")) {
                  toggleAchievementWindowVisible();
               } else {
                  toggleMainMenu();
               }
            }
         };
      }
      toggleComponent(menuBar);
   }

   public void toggleOptionsWindow() {
      if (optionsWindow == null) {
         optionsWindow = new OptionsWindow(console);
      }
      optionsWindow.checkForUpdates();
      optionsWindow.open(false);
   }

   public void toggleHudSettings() {
      toggleComponent(hudSettings);
   }

   public void toggleConsoleVisible() {
      toggleComponent(consoleWindow);
   }

   public void toggleWikiSearchVisible() {
      if (wikiSearchWindow != null && isComponentEnabled(wikiSearchWindow)) {
         wikiSearchWindow.close();
         return;
      }
      wikiSearchWindow = new TextWindow(new TextWindowListener() {
         @Override
         public void textConfirmed(String text) {
            if (!text.trim().isEmpty()) {
               showHelpFor(text.trim());
            }
         }

         @Override
         public void textCancelled() {
         }
      }, "Wiki search", "Search the wiki for:", "", 100, (width - 200) / 2, height / 3);
   }

   public void openTradeWindow(String opponent, boolean playerInitiated) {
      tradeOpponent = opponent;
      tradeAgreed = false;
      tradeOpponentAgreed = false;
      tradeChanges = 0;
      showTrade();
      toggleComponent(tradeWindow, true);
   }

   public void closeTradeWindow() {
      toggleComponent(tradeWindow, false);
   }

   public void setTradeAgree(boolean agree) {
      tradeOpponentAgreed = agree;
      showTrade();
   }

   public void tradeChanged(int changeId) {
      // A changed offer needs agreeing to again.
      tradeChanges++;
      tradeAgreed = false;
      showTrade();
   }

   private void showTrade() {
      tradeWindow.setLines(Arrays.asList("Trading with " + tradeOpponent,
            tradeOpponent + (tradeOpponentAgreed ? " agrees." : " has not agreed."),
            tradeAgreed ? "You agree." : "You have not agreed.",
            "The offer changed " + tradeChanges + " times."));
   }

   public void openBridgePlanWindow(String planName, byte direction, byte length, byte width, int startX, int startY, int startH, int endX, int endY, int endH, byte material, String custom) {
      bridgePlanWindow.setLines(Arrays.asList(planName,
            "Direction " + direction + ", " + length + " tiles long, " + width + " wide",
            "From " + startX + ", " + startY + " at height " + startH + " to " + endX + ", " + endY + " at height " + endH,
            "Material " + material + (custom == null || custom.isEmpty() ? "" : ", " + custom)));
      toggleComponent(bridgePlanWindow, true);
   }

   public void closeBridgePlanWindow() {
      toggleComponent(bridgePlanWindow, false);
   }

   public void openFaceCustomization(long oldFaceId, long mirrorItemId) {
      faceId = oldFaceId;
      faceMirrorId = mirrorItemId;
      faceWindow.setLines(Arrays.asList("Face: " + faceId));
      toggleComponent(faceWindow, true);
   }

   public void addManageRecruitmentAdWindow(String text) {
      new TextWindow(new TextWindowListener() {
         @Override
         public void textConfirmed(String ad) {
            world.getServerConnection().sendRecruitmentAd(ad);
         }

         @Override
         public void textCancelled() {
         }
      }, "Recruitment ad", "Your village's recruitment ad:", text, 500, (width - 300) / 2, height / 3);
   }

   public void openLookingForVillageVisible() {
      toggleComponent(lookingForVillageWindow, true);
   }

   /** Opens the portal map. */
   public void addPortalWindow() {
      addDynamicComponent(new PortalMapWindow());
   }

   public void showFightWindow(boolean show) {
      toggleComponent(fightWindow, show);
   }

   /** Sets the state of a player toggle (climb, faithful, ...) sent by the server; shown in the statistics. */
   public void setToggle(int toggle, int value) {
      toggles.put(toggle, value);
      playerStateButtons.setToggled(toggle, value != 0);
   }

   public void setStatusString(String status) {
      statusString = status;
   }

   /** Adds a member to a group list (friends, team, ...), shown in the friends window. */
   public void addCreature(String group, String name, long id) {
      groups.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(name, id);
   }

   public void removeCreature(String group, String name) {
      final Map<String, Long> members = groups.get(group);
      if (members != null) {
         members.remove(name);
         if (members.isEmpty()) {
            groups.remove(group);
         }
      }
   }

   public void setCreatureAttitude(long id, int attitude) {
      attitudes.put(id, attitude);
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

   /** The bar showing the selected object and its actions; a button or key runs an action. */
   public static final class SelectBar extends StaticComponent {
      private PickableUnit selected;
      private final List<PlayerAction> actions = new ArrayList<>();
      /** Id of the last request for the selected object's actions; counts down, the menus count up. */
      private byte requestId;
      /** Id of the object to select as soon as it is known, -1 for none. */
      private long keepId = -1;

      SelectBar() {
         super("Select bar");
      }

      /** Shows unit (null for none) and asks the server for its actions. */
      void setSelected(PickableUnit unit) {
         selected = unit;
         actions.clear();
         requestActions();
      }

      private void requestActions() {
         resize();
         if (selected != null) {
            requestId--;
            hud.world.getServerConnection().sendRequestActions(requestId, hud.getActiveToolItemId(), new long[] {selected.getId()});
         }
      }

      /** Sets the actions the server offers for the selected object. */
      public void addActions(byte requestId, List<PlayerAction> actions) {
         if (selected == null || requestId != this.requestId) {
            return;
         }
         this.actions.clear();
         for (PlayerAction action : actions) {
            if (action.getId() >= 0) {
               this.actions.add(action);
            }
         }
         resize();
      }

      /** Keeps the object with this id selected, also when it is replaced. */
      public void keepSelectedItem(long id) {
         keepId = id;
      }

      /** Runs the action of button index. */
      public void pressButton(int index) {
         if (selected != null && index >= 0 && index < actions.size()) {
            hud.world.getServerConnection().sendAction(selected.getId(), actions.get(index).getId());
         }
      }

      /**
       * Removes the object from the bar.
       * @return true if the bar changed
       */
      public boolean removeItem(long id) {
         if (selected == null || selected.getId() != id) {
            return false;
         }
         setSelected(null);
         return true;
      }

      /** Selects unit if it has the id being kept. */
      public void setNewSelectedIfKeepId(PickableUnit unit) {
         if (unit.getId() == keepId) {
            keepId = -1;
            setSelected(unit);
         }
      }

      /** Selects unit if it replaces the selected object (same id). */
      public void setNewSelectedIftheSameId(PickableUnit unit) {
         if (selected != null && selected.getId() == unit.getId()) {
            selected = unit;
         }
      }

      /** Refreshes the object with this id, if shown. */
      public void updateItem(long id) {
         if (selected != null && selected.getId() == id) {
            requestActions();
         }
      }

      private String caption() {
         return selected == null ? "Nothing selected" : selected.getHoverName();
      }

      /** Width of the box of button index; -1 is the caption. */
      private int boxWidth(int index) {
         return text.getWidth(index < 0 ? caption() : (index + 1) + " " + actions.get(index).getName()) + 8;
      }

      private void resize() {
         int w = boxWidth(-1);
         for (int i = 0; i < actions.size(); i++) {
            w += boxWidth(i);
         }
         setSize(w, text.getHeight() + 6);
      }

      @Override
      protected void renderComponent(com.torrodex.client.renderer.backend.Queue queue, float alpha) {
         fillRect(queue, 0f, 0f, 0f, 0.6f, x, y, width, height);
         int xBox = x;
         for (int i = -1; i < actions.size(); i++) {
            final int w = boxWidth(i);
            if (i >= 0) {
               fillRect(queue, 0.2f, 0.25f, 0.35f, 0.8f, xBox + 1, y + 1, w - 2, height - 2);
            }
            text.moveTo(xBox + 4, y + text.getHeight() + 2);
            text.paint(queue, i < 0 ? caption() : (i + 1) + " " + actions.get(i).getName());
            xBox += w;
         }
      }

      @Override
      void leftPressed(int xMouse, int yMouse, int clickCount) {
         int xBox = x + boxWidth(-1);
         for (int i = 0; i < actions.size(); i++) {
            xBox += boxWidth(i);
            if (xMouse < xBox) {
               pressButton(i);
               return;
            }
         }
      }

      @Override
      void rightPressed(int xMouse, int yMouse, int clickCount) {
         if (selected != null) {
            hud.popupRequested(xMouse, yMouse, selected.getHoverName(), selected.getId());
         }
      }
   }

   /**
    * The window tracking the skills that rose while it is shown, the latest first, with saved
    * arrangements: places of the window under the numbers 0 to 9.
    */
   public static final class SkillTracker extends ListWindow {
      private static final int MAX_LINES = 10;
      private static final int ARRANGEMENTS = 10;
      /** The values seen last, by skill id. */
      private final Map<Long, Float> lastValues = new HashMap<>();
      /** The lines of the skills that rose, by skill id, the latest last. */
      private final Map<Long, String> gains = new LinkedHashMap<>();
      /** Saved places: x, y, width, height by arrangement number. */
      private final Map<Integer, int[]> arrangements = new HashMap<>();
      private int arrangement;

      SkillTracker() {
         super("Skill tracker", 250, 150);
      }

      /** Compares the skills with the values seen last; every tick while shown. */
      @Override
      public void gameTick() {
         for (SkillLogic skill : hud.world.getPlayer().getSkillSet().getSkills()) {
            final Float last = lastValues.put(skill.getId(), skill.getValue());
            if (last != null && skill.getValue() > last) {
               gains.remove(skill.getId());
               gains.put(skill.getId(), skill.getName() + " " + SkillsWindow.format(skill.getValue()) + " (+" + SkillsWindow.format(skill.getValue() - last) + ")");
            }
         }
         final List<String> lines = new ArrayList<>(gains.values());
         Collections.reverse(lines);
         setLines(lines.subList(0, Math.min(MAX_LINES, lines.size())));
         super.gameTick();
      }

      /** Saves the current arrangement under its own number. */
      public void saveArrangement() {
         saveArrangement(arrangement);
      }

      public void saveArrangement(int arrangement) {
         this.arrangement = arrangement;
         arrangements.put(arrangement, new int[] {x, y, width, height});
      }

      /** Moves the window to the place saved under arrangement, if any. */
      public void loadArrangement(int arrangement) {
         this.arrangement = arrangement;
         final int[] place = arrangements.get(arrangement);
         if (place != null) {
            setLocation(place[0], place[1], place[2], place[3]);
         }
      }

      public void nextArrangement() {
         loadArrangement((arrangement + 1) % ARRANGEMENTS);
      }

      public void prevArrangement() {
         loadArrangement((arrangement + ARRANGEMENTS - 1) % ARRANGEMENTS);
      }
   }

   /** The player's health and stamina bars. */
   public static final class HealthBar extends StaticComponent implements com.torrodex.client.game.PlayerTitleChangeListener {
      private static final int BAR_WIDTH = 200;
      private static final int BAR_HEIGHT = 8;
      /** The player's titles, shown with the bars' values. */
      private String normalTitle = "";
      private String meditationTitle = "";

      HealthBar() {
         super("Health bar");
      }

      /** Places the bars again after the player's state changed: at the bottom left of the screen. */
      public void refreshPosition() {
         setLocation(4, SCREEN_HEIGHT - 4 * (BAR_HEIGHT + 2) - 4, BAR_WIDTH, 4 * (BAR_HEIGHT + 2));
      }

      @Override
      protected void renderComponent(com.torrodex.client.renderer.backend.Queue queue, float alpha) {
         final com.torrodex.client.game.PlayerObj player = hud.world.getPlayer();
         // Damage, stamina, hunger and thirst run 0 to 1; health is what damage leaves.
         renderBar(queue, 0, 1f - player.getDamage(), 0.8f, 0.1f, 0.1f);
         renderBar(queue, 1, player.getStamina(), 0.2f, 0.7f, 0.2f);
         renderBar(queue, 2, 1f - player.getHunger(), 0.8f, 0.6f, 0.2f);
         renderBar(queue, 3, 1f - player.getThirst(), 0.2f, 0.4f, 0.9f);
      }

      private void renderBar(com.torrodex.client.renderer.backend.Queue queue, int row, float value, float r, float g, float b) {
         final int yBar = y + row * (BAR_HEIGHT + 2);
         fillRect(queue, 0f, 0f, 0f, 0.7f, x, yBar, width, BAR_HEIGHT);
         fillRect(queue, r, g, b, 1f, x + 1, yBar + 1, (int) ((width - 2) * Math.max(0f, Math.min(1f, value))), BAR_HEIGHT - 2);
      }

      @Override
      public void pick(PickData pickData, int xMouse, int yMouse) {
         final com.torrodex.client.game.PlayerObj player = hud.world.getPlayer();
         pickData.addText(String.format("Health %.0f%%, stamina %.0f%%", (1f - player.getDamage()) * 100f, player.getStamina() * 100f));
         pickData.addText(String.format("Hunger %.0f%%, thirst %.0f%%", player.getHunger() * 100f, player.getThirst() * 100f));
         if (!normalTitle.isEmpty()) {
            pickData.addText("Title: " + normalTitle);
         }
         if (!meditationTitle.isEmpty()) {
            pickData.addText("Meditation title: " + meditationTitle);
         }
      }

      @Override
      public void playerNormalTitleChanged(String title) {
         normalTitle = title;
      }

      @Override
      public void playerMeditationTitleChanged(String title) {
         meditationTitle = title;
      }
   }

   /** The compass, shown while the player carries one: the direction the player looks. */
   private static final class Compass extends StaticComponent {
      private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
      /** Quality of the compass, 0 for none. */
      private int ql;

      Compass() {
         super("Compass");
      }

      @Override
      boolean isAvailable() {
         return ql > 0;
      }

      @Override
      protected void renderComponent(com.torrodex.client.renderer.backend.Queue queue, float alpha) {
         if (ql <= 0) {
            return;
         }
         final float yaw = hud.world.getPlayer().getPos().xRot.getValue();
         final String direction = DIRECTIONS[Math.floorMod(Math.round(yaw / 45f), 8)];
         fillRect(queue, 0f, 0f, 0f, 0.6f, x, y, width, height);
         text.moveTo(x + (width - text.getWidth(direction)) / 2, y + (height + text.getHeight()) / 2);
         text.paint(queue, direction);
      }
   }

   /** Icons of the status effects on the player, with their names and the time left. */
   public static final class StatusEffectComponent extends StaticComponent {
      private final Map<Long, StatusEffect> effects = new java.util.LinkedHashMap<>();
      /** The player's spell effects, shown after the status effects. */
      com.torrodex.client.game.SpellEffectSet spellEffects;

      StatusEffectComponent() {
         super("Status effects");
      }

      /** @param duration seconds the effect lasts, 0 or less for no end */
      public void addStatusEffect(long id, int typeId, int duration, String name) {
         effects.put(id, new StatusEffect(name, duration > 0 ? System.nanoTime() + duration * 1000000000L : 0L));
         resize();
      }

      public void removeStatusEffect(long id) {
         effects.remove(id);
         resize();
      }

      private void resize() {
         setSize(200, Math.max(1, lines().size()) * (text.getHeight() + 4));
      }

      @Override
      public void gameTick() {
         resize();
      }

      /** Each status effect with the seconds left, then each spell effect's name. */
      List<String> lines() {
         final List<String> lines = new ArrayList<>();
         final long now = System.nanoTime();
         for (StatusEffect effect : effects.values()) {
            lines.add(effect.end == 0L ? effect.name : effect.name + " " + Math.max(0L, (effect.end - now) / 1000000000L) + "s");
         }
         for (com.torrodex.client.game.SpellEffect effect : spellEffects.getSpellEffects()) {
            lines.add(effect.getName());
         }
         return lines;
      }

      @Override
      protected void renderComponent(com.torrodex.client.renderer.backend.Queue queue, float alpha) {
         int yLine = y;
         for (String line : lines()) {
            fillRect(queue, 0f, 0f, 0f, 0.5f, x, yLine, text.getWidth(line) + 8, text.getHeight() + 2);
            text.moveTo(x + 4, yLine + text.getHeight());
            text.paint(queue, line);
            yLine += text.getHeight() + 4;
         }
      }

      private static final class StatusEffect {
         final String name;
         /** System.nanoTime when it ends, 0 for no end. */
         final long end;

         StatusEffect(String name, long end) {
            this.name = name;
            this.end = end;
         }
      }
   }


   /** Shows the plan of a deed. */
   public static final class DeedWindow extends ListWindow {
      DeedWindow() {
         super("Deed plan", 300, 150);
      }

      public void setup(int questionId, String deedName, int tokenX, int tokenY, int startX, int startY, int endX, int endY, int perimeterSize) {
         setLines(Arrays.asList(deedName,
               "Token at " + tokenX + ", " + tokenY,
               "From " + startX + ", " + startY + " to " + endX + ", " + endY + " (" + (endX - startX + 1) + " x " + (endY - startY + 1) + " tiles)",
               "Perimeter: " + perimeterSize + " tiles"));
      }
   }

   /** Lists the villages looking for members. */
   public static final class LookingForVillageWindow extends ListWindow {
      /** The line of each village, by id. */
      private final Map<Integer, String> villages = new LinkedHashMap<>();

      LookingForVillageWindow() {
         super("Villages looking for citizens", 350, 250);
      }

      public void addItem(int id, String villageName, String description, String creator, boolean isOnline) {
         villages.put(id, villageName + " (" + creator + (isOnline ? ", online" : ", offline") + "): " + description);
         setLines(new ArrayList<>(villages.values()));
      }
   }

   /** The player's timers, counting up from their start. */
   public static final class TimerComponent extends ListWindow {
      /** By timer id: nanoseconds counted before the last start, and that start (-1 while paused). */
      private final Map<String, long[]> timers = new LinkedHashMap<>();

      TimerComponent() {
         super("Timers", 200, 120);
      }

      /** Runs a "timers start|stop|pause id" console command; start also resumes a paused timer. */
      public void consoleCommand(String[] args) {
         final String id = args[2];
         final long now = System.nanoTime();
         final long[] timer = timers.get(id);
         if (args[1].equals("start")) {
            if (timer == null) {
               timers.put(id, new long[] {0L, now});
            } else if (timer[1] < 0) {
               timer[1] = now;
            }
            hud.toggleComponent(this, true);
         } else if (args[1].equals("pause")) {
            if (timer != null && timer[1] >= 0) {
               timer[0] += now - timer[1];
               timer[1] = -1;
            }
         } else if (args[1].equals("stop")) {
            timers.remove(id);
         } else {
            System.out.println("Usage: timers <start|stop|pause> <id>");
         }
         showTimers();
      }

      @Override
      public void gameTick() {
         showTimers();
         super.gameTick();
      }

      private void showTimers() {
         final long now = System.nanoTime();
         final List<String> lines = new ArrayList<>();
         for (Map.Entry<String, long[]> entry : timers.entrySet()) {
            final long[] timer = entry.getValue();
            final long seconds = (timer[0] + (timer[1] < 0 ? 0 : now - timer[1])) / 1000000000L;
            lines.add(entry.getKey() + ": " + seconds / 60 + ":" + String.format("%02d", seconds % 60) + (timer[1] < 0 ? " (paused)" : ""));
         }
         setLines(lines);
      }
   }

   /** The main menu: options, HUD settings and quit, and the HUD parts the player can open. */
   public static final class MainMenu extends ListWindow {
      private final Map<WurmComponent, Boolean> available = new LinkedHashMap<>();

      MainMenu() {
         super("Main menu", 200, 150, "Options", "HUD settings", "Quit");
      }

      /** Shows or hides the entry of component. */
      void setAvailable(WurmComponent component, boolean available) {
         this.available.put(component, available);
         final List<String> lines = new ArrayList<>();
         for (Map.Entry<WurmComponent, Boolean> entry : this.available.entrySet()) {
            if (entry.getValue()) {
               lines.add(label(entry.getKey()));
            }
         }
         setLines(lines);
      }

      /** The name a HUD part is listed under: a window's title, else its kind. */
      static String label(WurmComponent component) {
         return component instanceof WWindow ? ((WWindow) component).getTitle() : component.getClass().getSimpleName();
      }

      @Override
      void buttonClicked(String label) {
         hud.toggleComponent(this, false);
         if (label.equals("Options")) {
            hud.toggleOptionsWindow();
         } else if (label.equals("HUD settings")) {
            hud.toggleHudSettings();
         } else {
            hud.showQuitConfirmationWindow();
         }
      }
   }

   /** The window telling which HUD parts are shown, hidden, or not available. */
   public static final class HudSettings extends ListWindow {
      private final Map<WurmComponent, Boolean> available = new LinkedHashMap<>();

      HudSettings() {
         super("HUD settings", 250, 150);
      }

      /** Shows or hides the entry of component. */
      void setAvailable(WurmComponent component, boolean available) {
         this.available.put(component, available);
      }

      @Override
      public void gameTick() {
         final List<String> lines = new ArrayList<>();
         for (Map.Entry<WurmComponent, Boolean> entry : available.entrySet()) {
            lines.add(MainMenu.label(entry.getKey()) + ": " + (!entry.getValue() ? "not available" : hud.isComponentEnabled(entry.getKey()) ? "shown" : "hidden"));
         }
         setLines(lines);
         super.gameTick();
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
      private com.torrodex.client.renderer.backend.Offscreen offscreen;
      private Pipeline pipeline;
      private com.torrodex.client.renderer.backend.Queue queue;
      private float lastRotation = Float.NaN;

      /**
       * Draws the body into the texture, turned by rotation (degrees), when the rotation changed
       * or force is set.
       */
      void requestRender(PlayerBodyRenderable body, float rotation, int width, int height, boolean force) {
         if (offscreen == null || offscreen.getWidth() != width || offscreen.getHeight() != height) {
            offscreen = new com.torrodex.client.renderer.backend.Offscreen();
            offscreen.init(width, height, true, false, false, true, false);
            pipeline = new Pipeline(offscreen);
            queue = new com.torrodex.client.renderer.backend.Queue(128, false);
            pipeline.addQueue(80, queue);
            force = true;
         }
         if (!force && rotation == lastRotation) {
            return;
         }
         lastRotation = rotation;
         pipeline.clear(true, true, com.torrodex.client.renderer.Color.ZERO, 1.0f);
         pipeline.setViewport(0, 0, offscreen.getWidth(), offscreen.getHeight());
         queue.getProjectionMatrix().perspectiveProjection((float) width / height, 45.0f, 0.01f, 100f);
         queue.setViewMatrix(null);
         body.renderPaperDoll(queue, false, (float) Math.toRadians(rotation), 0f, 0f, 0f);
         pipeline.flush();
         queue.clear();
      }

      /** The rendered image, or null before the first render. */
      Texture getTexture() {
         return offscreen == null ? null : offscreen.getTexture();
      }
   }

   /**
    * The combat window: the fight style, the position, focus, stun, shield and ranged state, and
    * the special moves on offer, which the keys SPECIAL_MOVE1 to 5 use.
    */
   public static final class FightWindow extends ListWindow {
      private static final String[] STYLES = {"normal", "aggressive", "defensive"};
      public final RangedToggle toggleRanged = new RangedToggle();
      /** The moves the server told of, in order, and their names. */
      private final List<Short> moves = new ArrayList<>();
      private final List<String> moveNames = new ArrayList<>();
      /** Non-zero at index i: move i is on offer. */
      private byte[] options = new byte[0];
      private byte style;
      private String focus = "";
      private float distance;
      private float footing;
      private byte stance;
      private boolean shield;
      private boolean stunned;
      private int ranged;

      FightWindow() {
         super("Fight", 250, 220);
      }

      public void addMove(short move, String moveName) {
         if (!moves.contains(move)) {
            moves.add(move);
            moveNames.add(moveName);
         }
         update();
      }

      public void setFocusLevel(byte focusLevel, String message) {
         focus = "Focus " + focusLevel + ": " + message;
         update();
      }

      public void setHitMode(byte style) {
         this.style = style;
         update();
      }

      /** Sets the special moves currently offered. */
      public void setOptions(byte[] options) {
         this.options = options.clone();
         update();
      }

      public void toggleShield(boolean on) {
         shield = on;
         update();
      }

      public void toggleStunned(boolean stunned) {
         this.stunned = stunned;
         update();
      }

      /** Uses offered move index (1 to 5); an index with no move on offer does nothing. */
      public void triggerMove(int index) {
         final List<Short> offered = new ArrayList<>();
         for (int i = 0; i < Math.min(options.length, moves.size()); i++) {
            if (options[i] != 0) {
               offered.add(moves.get(i));
            }
         }
         if (index >= 1 && index <= offered.size()) {
            hud.sendCombatAction(offered.get(index - 1));
         }
      }

      public void updatePosition(float distance, float footing, byte stance) {
         this.distance = distance;
         this.footing = footing;
         this.stance = stance;
         update();
      }

      private void update() {
         final List<String> lines = new ArrayList<>();
         lines.add("Style: " + (style >= 0 && style < STYLES.length ? STYLES[style] : String.valueOf(style)));
         lines.add(String.format(Locale.ROOT, "Distance %.1f m, footing %d%%, stance %d", distance, Math.round(footing * 100), stance));
         if (!focus.isEmpty()) {
            lines.add(focus);
         }
         if (stunned) {
            lines.add("Stunned");
         }
         if (shield) {
            lines.add("Shield raised");
         }
         if (ranged != 0) {
            lines.add("Ranged attacks");
         }
         int key = 1;
         for (int i = 0; i < Math.min(options.length, moves.size()); i++) {
            if (options[i] != 0) {
               lines.add(key++ + ". " + moveNames.get(i));
            }
         }
         setLines(lines);
      }

      /** The ranged attack toggle. */
      public final class RangedToggle {
         public void setRangedValue(int value) {
            ranged = value;
            update();
         }
      }
   }
}
