package com.torrodex.client.console;

import com.torrodex.client.ClientProperties;
import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.World;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.ItemColorsXml;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.ArmorXmlParser;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.effects.FirePillarEffect;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.collada.importer.ColladaImporter;
import com.torrodex.client.renderer.terrain.TerrainLod;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.client.renderer.terrain.TilePropertiesXml;
import com.torrodex.client.renderer.terrain.weather.WeatherControls;
import com.torrodex.client.resources.textures.PlayerFaceTextureBuilder;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.client.util.Computer;
import com.torrodex.common.CommonProperties;
import com.torrodex.math.Vector3f;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.IoUtilities;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.lwjgl.input.Keyboard;

public final class WurmConsole {
    private static class ConsoleException
    extends RuntimeException {
        private static final long serialVersionUID = 6934020837956721807L;

        ConsoleException(String message) {
            super(message);
        }
    }

    private static final Map<String, String> legacyKeys = new HashMap<String, String>();
    private static final int BUTTON_CODE_OFFSET = 4096;
    private static final int SHIFT_BIT = 65536;
    private static final int ALT_BIT = 131072;
    private static final int CONTROL_BIT = 262144;
    private final World world;
    private final Map<Integer, KeyBinding> keyBinds = new HashMap<Integer, KeyBinding>();
    private ArrayList<CustomParticleEffect> testEffectList = null;

    public WurmConsole(World world) {
        this.world = world;
        this.executeKeybinds();
        if (this.keyBinds.isEmpty()) {
            System.out.println("No keybinds found, reverting to default.");
            if (!WurmClientBase.getProfileManager().getKeybindsFile().delete()) {
                throw GameCrashedException.forCrash("Unable to delete invalid keybinds file.");
            }
            this.executeKeybinds();
        }
    }

    public void executeAutorun() {
        this.executeFile(WurmClientBase.getProfileManager().getAutorunFile());
    }

    public void executeKeybinds() {
        this.keyBinds.clear();
        this.executeFile(WurmClientBase.getProfileManager().getKeybindsFile());
    }

    public void executeFile(String filename) {
        this.executeFile(WurmClientBase.getProfileManager().getScriptFile(filename));
        WurmSettingsFX.saveAllKeybinds();
        this.world.getHud().updateBinds(false);
    }

    private void executeFile(File scriptFile) {
        String cleanFilename = Computer.filterUsername(scriptFile.toString());
        if (!scriptFile.exists()) {
            System.out.println("Not executing " + cleanFilename + " because it doesn't exist.");
            return;
        }
        System.out.println("Executing " + cleanFilename);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(scriptFile)));
            String line = "";
            while ((line = br.readLine()) != null) {
                this.handleInput(line, true);
            }
        }
        catch (IOException e) {
            System.out.println("Error executing " + cleanFilename + ": " + e.toString());
        }
        finally {
            IoUtilities.closeClosable(br);
        }
    }

    public void showBml(String filename) {
        BufferedReader br = null;
        try {
            File bmlFile = WurmClientBase.getProfileManager().getScriptFile(filename);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(bmlFile)));
            String bml = "";
            String line = "";
            while ((line = br.readLine()) != null) {
                bml = bml + line;
            }
            this.world.getHud().showBml(bml);
        }
        catch (Exception e) {
            System.out.println("Error executing file: " + e.toString());
        }
        finally {
            IoUtilities.closeClosable(br);
        }
    }

    public void handleInput(String input, boolean silent) {
        if (input.startsWith("//") || input.startsWith("#")) {
            return;
        }
        String[] commands = input.split(";");
        int len = commands.length;
        if (len > 3) {
            len = 3;
            System.out.println("More than three commands per line is not supported.");
        }
        for (int i = 0; i < len; ++i) {
            String command = commands[i].trim();
            if (command.length() == 0) continue;
            try {
                this.handleInput2(command, silent);
            }
            catch (ConsoleException e) {
                System.out.println(e.getMessage());
            }
            catch (Exception e) {
                System.out.println("Error parsing command <" + command + ">");
                e.printStackTrace();
            }
        }
    }

    private void handleInput2(String input, boolean silent) {
        String[] data = input.split("\\s+");
        String cmd = data[0].toLowerCase();
        if (cmd.equals("bind")) {
            this.bind(data, silent);
        } else if (cmd.equals("cmd")) {
            System.out.println("Raw fight commands are no longer supported, use the keybinds instead.");
        } else if (cmd.equals("dump")) {
            this.dump(data);
        } else if (cmd.equals("exec")) {
            this.requireLength(data, 2, "Usage: exec <filename>");
            this.executeFile(data[1]);
        } else if (cmd.startsWith("fightmove")) {
            System.out.println("Raw fight commands are no longer supported, use the keybinds instead.");
        } else if (cmd.equals("irc")) {
            String nickname = this.world.getUsername();
            String serverName = "irc.rizon.net";
            int serverPort = 6667;
            String serverPassword = null;
            if (data.length > 1) {
                switch (data.length) {
                case 5: {
                    nickname = data[4];
                }
                case 4: {
                    serverPassword = data[3];
                }
                case 3: {
                    serverPort = Integer.parseInt(data[2]);
                }
                case 2: {
                    serverName = data[1];
                }
                }
            }
            this.world.getHud().addIrcWindow(nickname, nickname, serverName, serverPort, serverPassword);
        } else if (cmd.equals("ircsay")) {
            this.requireLength(data, 2, "Usage: ircsay <text>");
            this.world.getHud().ircsay(this.join(data, 1));
        } else if (cmd.equals("quit")) {
            this.world.getHud().showQuitConfirmationWindow();
        } else if (cmd.equals("reallyquit")) {
            System.out.println("Quitting Wurm as requested by ReallyQuit console command.");
            WurmClientBase.performShutdown();
        } else if (cmd.equals("refresh")) {
            System.out.println("Performing the requested terrain refresh");
            this.world.setWantsRefresh(true);
        } else if (cmd.equals("resize")) {
            this.resizeWindow(data, silent);
        } else if (cmd.equals("say")) {
            this.requireLength(data, 2, "Usage: say <text>");
            this.world.getServerConnection().sendmessage5(":Local", this.join(data, 1));
        } else if (cmd.equals("screenshot")) {
            this.world.setScreenShotRequired(true, -1L, -1L);
        } else if (cmd.equals("sensitivity")) {
            this.requireLength(data, 2, "Usage: sensitivity <0-9>");
            this.world.getPlayer().setMouseSensitivity(Float.parseFloat(data[1]));
        } else if (cmd.equals("setoption")) {
            this.requireLength(data, 2, "Usage: setoption <name> [<value>]");
            if (data.length > 2) {
                Options.setOptionValue(data[1], data[2]);
            } else {
                Options.findOptionValue(data[1]);
            }
        } else if (cmd.equals("loadtoolbelt")) {
            this.requireLength(data, 2, "Usage: loadtoolbelt <0-9>");
            this.world.getHud().getToolBelt().loadArrangement(Integer.parseInt(data[1]));
        } else if (cmd.equals("nexttoolbelt")) {
            this.world.getHud().getToolBelt().nextArrangement();
        } else if (cmd.equals("prevtoolbelt")) {
            this.world.getHud().getToolBelt().prevArrangement();
        } else if (cmd.equals("savetoolbelt")) {
            this.requireLength(data, 2, "Usage: savetoolbelt <0-9>");
            this.world.getHud().getToolBelt().saveArrangement(Integer.parseInt(data[1]));
        } else if (cmd.equals("settoolbelt")) {
            this.requireLength(data, 3, "Usage: settoolbelt <id> <slot>");
            this.world.getHud().getToolBelt().setItem(Long.parseLong(data[1]), Integer.parseInt(data[2]) - 1);
        } else if (cmd.equals("switchlight")) {
            System.out.println("No alternate lighting exists.");
        } else if (cmd.equals("toggle")) {
            this.toggle(data);
        } else if (cmd.equals("timers")) {
            this.requireLength(data, 3, "Usage: timers <start|stop|pause> <id>");
            this.world.getHud().timerComponent.consoleCommand(data);
        } else if (cmd.equals("firepillar")) {
            FirePillarEffect firePillarEffect = new FirePillarEffect(this.world, this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerPosH(), 0, 100, true);
            this.world.getWorldRenderer().getEffectRenderer().addEffect(firePillarEffect);
        } else if (!cmd.equals("projectile")) {
            if (cmd.equals("loadmodel")) {
                int column;
                int i;
                int rows;
                String modelName = "model.item.cylinder.collada";
                if (data.length > 1 && data[1].length() > 0) {
                    modelName = data[1];
                }
                int newNumber = rows = 1;
                if (data.length > 2 && data[2].length() > 0) {
                    newNumber = Integer.parseInt(data[2]);
                    rows = Math.max(rows, newNumber);
                }
                int newNumber2 = column = 1;
                if (data.length > 3 && data[3].length() > 0) {
                    newNumber2 = Integer.parseInt(data[3]);
                    column = Math.max(column, newNumber2);
                }
                Random rand = new Random();
                for (i = 0; i < rows; ++i) {
                    for (int j = 0; j < column; ++j) {
                        long id = rand.nextLong();
                        GroundItemData gItem = new GroundItemData(id, modelName, modelName.replace("model.creature.", "").replace(".collada", ""), "", (byte)0, this.world.getPlayer().getPlayerBody().getXPos() + (float)(i * 2), this.world.getPlayer().getPlayerBody().getYPos() + (float)(j * 2), this.world.getNearTerrainBuffer().getInterpolatedHeight(this.world.getPlayer().getPlayerBody().getXPos() + (float)(i * 2), this.world.getPlayer().getPlayerBody().getYPos() + (float)(j * 2)), this.world.getPlayer().getPlayerBody().getRot(), 0.0f, 0.0f, 0.0f, 0.0f, 0, "HEJ", (short)1, 1.0f, (byte)0, -10L, (byte)0, -10L, 0);
                        GroundItemCellRenderable itemC = new GroundItemCellRenderable(gItem);
                        itemC.initialize();
                        this.world.getCellRenderer().addRenderable(itemC);
                    }
                }
            } else if (cmd.equals("wiki")) {
                this.requireLength(data, 2, "Usage: wiki <subject>");
                this.world.getHud().showHelpFor(this.join(data, 1, '_'));
            } else if (cmd.equals("timelapse")) {
                if (ScreenshotsThread.getInstance().isRunning()) {
                    ScreenshotsThread.getInstance().stopTimelapse();
                    System.out.println("Screenshot capturing stopped.");
                } else {
                    int delay = -1;
                    try {
                        delay = data.length > 1 ? Integer.parseInt(data[1]) : -1;
                    }
                    catch (Exception ex) {
                        throw new ConsoleException("Usage: timelapse <seconds>\nTakes screenshot every N seconds.");
                    }
                    if (delay < 1) {
                        throw new ConsoleException("Usage: timelapse <seconds>\nTakes screenshot every N seconds.");
                    }
                    ScreenshotsThread.getInstance().setWorld(this.world);
                    ScreenshotsThread.getInstance().setDelay(delay * 1000);
                    ScreenshotsThread.getInstance().startTimelapse();
                    System.out.println("Screenshot capturing started - every " + delay + " seconds.");
                }
            } else if (cmd.equals("findbind")) {
                this.requireLength(data, 2, "Usage: findbind <action>");
                ArrayList<String> keys = this.getKeysForAction(data[1]);
                if (!keys.isEmpty()) {
                    String lastKey = keys.get(keys.size() - 1);
                    StringBuilder sb = new StringBuilder();
                    sb.append("The following keys are bound to '");
                    sb.append(data[1]);
                    sb.append("': ");
                    for (String key : keys) {
                        sb.append(key);
                        if (key.equals(lastKey)) continue;
                        sb.append(", ");
                    }
                    System.out.println(sb.toString());
                } else {
                    System.out.println("No key has been bound to the action: " + data[1]);
                }
            } else if (cmd.equals("sysinfo")) {
                int mb = 1048576;
                Runtime r = Runtime.getRuntime();
                System.out.println("CPUs: " + r.availableProcessors());
                System.out.println("Memory:");
                System.out.println("    Total: " + r.totalMemory() / (long)mb + "m (Current heap memory size)");
                System.out.println("     Used: " + (r.totalMemory() - r.freeMemory()) / (long)mb + "m (Current amount of heap used)");
                System.out.println("     Free: " + r.freeMemory() / (long)mb + "m (Available heap space left)");
                System.out.println("      Max: " + r.maxMemory() / (long)mb + "m (Total heap can grow only to this size)");
            } else if (cmd.equals("buildinfo")) {
                System.out.println("Client version: " + ClientProperties.VERSION.getProperty().getValue());
                System.out.println("Client build: " + ClientProperties.COMMIT.getProperty().getValue());
                System.out.println("Client build time: " + ClientProperties.BUILD_TIME.getProperty().getValue());
                System.out.println("Common version: " + CommonProperties.VERSION.getProperty().getValue());
                System.out.println("Common build: " + CommonProperties.COMMIT.getProperty().getValue());
                System.out.println("Common build time: " + CommonProperties.BUILD_TIME.getProperty().getValue());
            } else if (cmd.equals("showcollidables")) {
                this.world.getHud().showCollidables(true);
            } else if (cmd.equals("hidecollidables")) {
                this.world.getHud().showCollidables(false);
            } else if (!this.handleDevInput(cmd, data)) {
                System.out.println("Unknown command: " + cmd);
            }
        }
    }

    private boolean handleDevInput(String cmd, String[] data) {
        if ((this.world.getServerConnection().canFly() || Options.USE_DEV_DEBUG) && cmd.equals("flight")) {
            this.world.getPlayer().toggleFlying();
            return true;
        } else if ((this.world.getServerConnection().canFly() || Options.USE_DEV_DEBUG) && cmd.equals("weather")) {
            this.world.getWeather().setIgnoreWeather(true);
            new WeatherControls(this.world).start();
            return true;
        } else if (!this.world.getServerConnection().isDev() && !Options.USE_DEV_DEBUG) {
            return false;
        }
        if (cmd.equals("anims")) {
            CellRenderable.logAnims = !CellRenderable.logAnims;
            if (CellRenderable.logAnims) {
                System.out.println("Now logging animations");
            } else {
                System.out.println("Stopped logging animations");
            }
        } else if (cmd.equals("togglelines")) {
            Queue.toggleDoLines();
        } else if (cmd.equals("togglecolladadebug")) {
            ColladaImporter.DEBUG_COLLADA = !ColladaImporter.DEBUG_COLLADA;
            if (ColladaImporter.DEBUG_COLLADA) {
                System.out.println("Now logging Collada");
            } else {
                System.out.println("Stopped logging Collada");
            }
        } else if (cmd.equals("togglegraphicsdebug")) {
            Options.SHOW_GRAPHICS_DEBUG = !Options.SHOW_GRAPHICS_DEBUG;
            if (Options.SHOW_GRAPHICS_DEBUG) {
                System.out.println("Now showing graphic debug");
            } else {
                System.out.println("Stopped showing graphic debug");
            }
        } else if (cmd.equals("cell")) {
            Cell cell = this.world.getCellRenderer().findCell(this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerLayer());
            if (cell != null) {
                String cellString = "X: ";
                cellString = cellString + (int)(cell.getXCenter() / 64.0f - 0.5f);
                cellString = cellString + " Y: ";
                cellString = cellString + (int)(cell.getYCenter() / 64.0f - 0.5f);
                System.out.println(cellString);
            }
        } else if (cmd.equals("togglecelllights")) {
            Cell cell = this.world.getCellRenderer().findCell(this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerLayer());
            if (cell != null) {
                cell.debugLightManager = !cell.debugLightManager;
            }
        } else if (cmd.equals("togglecellstructurelights")) {
            Cell cell = this.world.getCellRenderer().findCell(this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerLayer());
            if (cell != null) {
                cell.debugStructureLightManager = !cell.debugStructureLightManager;
            }
        } else if (cmd.equals("toggleterrainlights")) {
            this.requireLength(data, 2, "Usage: toggleterrainlights <detail>");
            if (data.length > 1) {
                try {
                    TerrainLod.toggleDebugLights(Integer.parseInt(data[1]));
                }
                catch (Exception exception) {
                }
            }
        } else if (cmd.equals("togglefacedebug")) {
            PlayerFaceTextureBuilder.DEBUG_MODE = !PlayerFaceTextureBuilder.DEBUG_MODE;
            if (PlayerFaceTextureBuilder.DEBUG_MODE) {
                System.out.println("Now logging Face Customization");
            } else {
                System.out.println("Stopped logging Face Customization");
            }
        } else if (cmd.equals("disconnect")) {
            this.world.getServerConnection().disconnect("Player requested reconnection");
        } else if (cmd.equals("playsound")) {
            this.requireLength(data, 2, "Usage: playsound <resource>");
            this.world.getSoundEngine().play(WurmClientBase.getResourceManager().getResource(data[1]), new FixedSoundSource((float)(Math.random() - 0.5) + SoundEngine.getPlayerPosition().getX(0.0f), (float)(Math.random() - 0.5) + SoundEngine.getPlayerPosition().getY(0.0f), 0.0f), 1.0f, 5.0f, 1.0f, false, true);
        } else if (cmd.equals("toggleserversound")) {
            this.world.toggleServerSound();
        } else if (cmd.equals("resourcedump")) {
            WurmClientBase.getResourceManager().getAllState(data.length > 1 ? data[1] : null);
        } else if (cmd.equals("resourceinfo")) {
            WurmClientBase.getResourceManager().getState(data[1]);
        } else if (cmd.equals("showbml")) {
            this.requireLength(data, 2, "Usage: showbml <filename>");
            this.showBml(data[1]);
        } else if (cmd.equals("facecustomization")) {
            this.world.getHud().openFaceCustomization(0L, 0L);
        } else if (cmd.equals("characterwindow")) {
            this.world.getHud().toggleCharacterWindowVisible();
        } else if (cmd.equals("skilltracker")) {
            this.world.getHud().toggleSkillTrackerVisible();
        } else if (cmd.equals("quickbar")) {
            this.world.getHud().togglePlayerStateButtonsVisible();
        } else if (cmd.equals("creation")) {
            this.world.getHud().toggleCreationWindowVisible();
        } else if (cmd.equals("creationlist")) {
            this.world.getHud().toggleCreationListWindowVisible();
        } else if (cmd.equals("cooking")) {
            this.world.getHud().toggleRecipeListWindowVisible();
        } else if (cmd.equals("multicolor")) {
            List<MulticolorLineSegment> segments = new ArrayList<MulticolorLineSegment>();
            segments.add(new MulticolorLineSegment("RED ", (byte)4));
            segments.add(new MulticolorLineSegment("GRN ", (byte)3));
            segments.add(new MulticolorLineSegment("BLU ", (byte)2));
            segments.add(new MulticolorLineSegment("someother colored segment, which is incredibly long, so I can test line wrapping properly... ", (byte)7));
            segments.add(new MulticolorLineSegment("aaand a bit longer line with another color.", (byte)5));
            this.world.getHud().textMessage(":Event", segments);
        } else if (cmd.equals("devtimelapse")) {
            if (!WurmMain.IS_RELEASE) {
                if (TimelapseThread.getInstance().isRunning()) {
                    TimelapseThread.getInstance().stopTimelapse();
                } else {
                    int delay = data.length > 1 ? Integer.parseInt(data[1]) : 16;
                    if (delay < 1 || delay > 100) {
                        throw new ConsoleException("Usage: devtimelapse <delay 1-100>");
                    }
                    TimelapseThread.getInstance().setWorld(this.world);
                    TimelapseThread.getInstance().setDelay(delay);
                    TimelapseThread.getInstance().startTimelapse();
                }
            }
        } else if (cmd.equals("drumrolltest")) {
            this.world.setDrumrollEffectRequested(true);
        } else if (cmd.equals("modelinfo")) {
            ModelResourceLoader.showModelDebug();
        } else if (cmd.equals("reloadarmor")) {
            this.world.setArmorMeshDataList(ArmorXmlParser.parse());
        } else if (cmd.equals("reloadparticles")) {
            CustomParticleEffectXml.reloadParticlesFile();
        } else if (cmd.equals("reloadcolors")) {
            ItemColorsXml.reloadItemColors(this.world);
        } else if (cmd.equals("reloadtiles")) {
            TilePropertiesXml.reloadTiles();
            TerrainTexture.reloadNormalMaps();
        } else if (cmd.equals("terrainshine")) {
            if (data.length > 1) {
                float shininess = Float.parseFloat(data[1]);
                TerrainLod.setShininess(shininess);
            }
        } else if (cmd.equals("effect")) {
            if (data.length < 2) {
                return false;
            }
            float distance = 4.0f;
            float rot = (float)((double)(this.world.getPlayerRotX() + 90.0f) * Math.PI / 180.0);
            float tilt = (float)((double)(this.world.getPlayerRotY() + 180.0f) * Math.PI / 180.0);
            Vector3f targetPos = new Vector3f((float)((double)distance * Math.cos(rot) * Math.cos(tilt)), (float)((double)distance * Math.sin(rot) * Math.cos(tilt)), (float)((double)distance * Math.sin(tilt)));
            targetPos = new Vector3f(this.world.getPlayerPosX(), this.world.getPlayerPosY(), this.world.getPlayerPosH()).add(targetPos);
            CustomParticleEffect effTest = this.world.getServerConnection().getServerConnectionListener().addGenericParticle(data[1], targetPos.x, targetPos.y, Math.max(this.world.getPlayerPosH(), targetPos.z + this.world.getPlayer().getCameraHeightOffSet()), (byte)this.world.getPlayerLayer());
            if (this.testEffectList == null) {
                this.testEffectList = new ArrayList<CustomParticleEffect>();
            }
            this.testEffectList.add(effTest);
        } else if (cmd.equals("cleareffects")) {
            if (this.testEffectList != null) {
                for (CustomParticleEffect e : this.testEffectList) {
                    if (e == null) continue;
                    e.removeEffectInNextGameTick();
                }
                this.testEffectList.clear();
            }
        } else if (cmd.equals("mouselight")) {
            this.world.getWorldRenderer().toggleDebugLight();
        } else {
            return false;
        }
        return true;
    }

    private void requireLength(String[] array, int length, String error) {
        if (array.length < length) {
            throw new ConsoleException(error);
        }
    }

    private String join(String[] array, int fromIndex) {
        return this.join(array, fromIndex, ' ');
    }

    private String join(String[] array, int fromIndex, char combiner) {
        StringBuilder sb = new StringBuilder(array[fromIndex]);
        for (int i = fromIndex + 1; i < array.length; ++i) {
            sb.append(combiner);
            sb.append(array[i]);
        }
        return sb.toString();
    }

    private void toggle(String[] data) {
        String ERROR_USAGE = "Usage: toggle (achievements | chat | compass | console | debug | event | fightspam | friends | gui | health | improve | inventory | mainmenu | menubar | mouselook | options | selected | skills | skilltracker | spelleffects | stats | target | timers  | toolbelt | wikisearch | support | freelookmode | cookbook)";
        this.requireLength(data, 2, "Usage: toggle (achievements | chat | compass | console | debug | event | fightspam | friends | gui | health | improve | inventory | mainmenu | menubar | mouselook | options | selected | skills | skilltracker | spelleffects | stats | target | timers  | toolbelt | wikisearch | support | freelookmode | cookbook)");
        String window = data[1].toLowerCase();
        if (window.equals("achievements")) {
            this.world.getHud().toggleAchievementWindowVisible();
        } else if (window.equals("chat")) {
            this.world.getHud().toggleChatWindow();
        } else if (window.equals("compass")) {
            this.world.getHud().toggleCompassVisible();
        } else if (window.equals("console")) {
            this.world.getHud().toggleConsoleVisible();
        } else if (window.equals("debug")) {
            this.world.getHud().toggleDebug();
        } else if (window.equals("event")) {
            this.world.getHud().toggleEventWindow();
        } else if (window.equals("fightspam")) {
            this.world.sendLocalAction(PlayerAction.SPAM_MODE);
        } else if (window.equals("friends")) {
            this.world.getHud().openFriends();
        } else if (window.equals("support")) {
            this.world.getHud().openSupportTab();
        } else if (window.equals("gui")) {
            this.world.getHud().toggleGui();
        } else if (window.equals("health") || window.equals("healthbar")) {
            this.world.getHud().toggleHealthBarVisible();
        } else if (window.equals("improve") || window.equals("imp")) {
            System.out.println("'toggle improve' has been removed. Right-click the imp header instead.");
        } else if (window.equals("inventory")) {
            this.world.getHud().toggleInventoryVisible();
        } else if (window.equals("equipment")) {
            this.world.getHud().toggleEquipmentVisible();
        } else if (window.equals("keyboard_hints")) {
            System.out.println("'toggle keyboard_hints' has been removed. Right-click the menu bar instead.");
        } else if (window.equals("mainmenu")) {
            this.world.getHud().toggleMainMenu();
        } else if (window.equals("menubar")) {
            this.world.getHud().toggleMenuWindow();
        } else if (window.equals("freelookmode")) {
            this.world.getClient().getEventHandler().toggleFreeLookMode();
        } else if (window.equals("mouselook")) {
            this.world.getClient().getEventHandler().toggleMouseLook();
        } else if (window.equals("options")) {
            this.world.getHud().toggleOptionsWindow();
        } else if (window.equals("selected")) {
            this.world.getHud().toggleSelectedBarVisible();
        } else if (window.equals("skills")) {
            this.world.getHud().toggleSkillsVisible();
        } else if (window.equals("skilltracker")) {
            this.world.getHud().toggleSkillTrackerVisible();
        } else if (window.equals("spelleffects")) {
            this.world.getHud().toggleSpellEffectsVisible();
        } else if (window.equals("stats")) {
            this.world.getHud().toggleStats();
        } else if (window.equals("target")) {
            this.world.getHud().toggleTargetWindowVisible();
        } else if (window.equals("timers")) {
            this.world.getHud().toggleTimersVisible();
        } else if (window.equals("toolbelt")) {
            this.world.getHud().toggleToolbeltVisible();
        } else if (window.equals("wikisearch")) {
            this.world.getHud().toggleWikiSearchVisible();
        } else if (window.equals("character")) {
            this.world.getHud().togglePaperdollInventoryVisible();
        } else if (window.equals("characterwindow")) {
            this.world.getHud().toggleCharacterWindowVisible();
        } else if (window.equals("quickbar")) {
            this.world.getHud().togglePlayerStateButtonsVisible();
        } else if (window.equals("tickets")) {
            this.world.getHud().toggleTicketWindow();
        } else if (window.equals("cookbook")) {
            this.world.getHud().toggleRecipeListWindowVisible();
        } else {
            System.out.println("Can't toggle \"" + window + "\", no such thing to toggle.");
            System.out.println("Usage: toggle (achievements | chat | compass | console | debug | event | fightspam | friends | gui | health | improve | inventory | mainmenu | menubar | mouselook | options | selected | skills | skilltracker | spelleffects | stats | target | timers  | toolbelt | wikisearch | support | freelookmode | cookbook)");
            if (window.equals("firstpersonmode")) {
                System.out.println("firstpersonmode toggle have been removed, please use freelookmode toggle instead.");
            }
        }
    }

    private int translateKeyString(String key) {
        String[] keyParts = key.toUpperCase(Locale.ENGLISH).split("[-+]");
        String keyName = keyParts[keyParts.length - 1];
        String mappedKeyName = legacyKeys.get(keyName);
        if (mappedKeyName != null) {
            System.out.println("Translating legacy key " + keyName + " to " + mappedKeyName);
            keyName = mappedKeyName;
        }
        if ("ALT".equals(keyName) || "CTRL".equals(keyName) || "SHIFT".equals(keyName)) {
            System.out.println("Keybinds must include at least one normal key.");
            return 0;
        }
        int rawKeyCode = keyName.startsWith("MOUSE") ? 4096 + Integer.parseInt(keyName.substring(5)) : Keyboard.getKeyIndex(keyName);
        if (rawKeyCode == 0) {
            return 0;
        }
        int keyCode = rawKeyCode;
        for (int i = 0; i < keyParts.length - 1; ++i) {
            if ("ALT".equals(keyParts[i])) {
                keyCode += 131072;
                continue;
            }
            if ("CTRL".equals(keyParts[i])) {
                keyCode += 262144;
                continue;
            }
            if (!"SHIFT".equals(keyParts[i])) continue;
            keyCode += 65536;
        }
        return keyCode;
    }

    private String normalizeKeyString(String key, int keyCode) {
        String[] keyParts = key.toUpperCase(Locale.ENGLISH).split("[-+]");
        String rawKeyName = keyParts[keyParts.length - 1];
        String normalizedKeyName = rawKeyName.charAt(0) + rawKeyName.substring(1).toLowerCase(Locale.ENGLISH);
        if ((keyCode & 131072) > 0) {
            normalizedKeyName = "Alt+" + normalizedKeyName;
        }
        if ((keyCode & 65536) > 0) {
            normalizedKeyName = "Shift+" + normalizedKeyName;
        }
        if ((keyCode & 262144) > 0) {
            normalizedKeyName = "Ctrl+" + normalizedKeyName;
        }
        return normalizedKeyName;
    }

    private void bind(String[] data, boolean silent) {
        this.requireLength(data, 2, "Usage: bind <key> [<action>|\"<command>\"]");
        String key = data[1];
        if (data.length == 2) {
            int keyCode = this.translateKeyString(key);
            if (keyCode == 0) {
                System.out.println("Invalid key name '" + key + "'");
                return;
            }
            KeyBinding binding = this.keyBinds.get(keyCode);
            if (binding == null) {
                String normalizedKeyString = this.normalizeKeyString(key, keyCode);
                System.out.println("No bind for " + normalizedKeyString);
            } else {
                System.out.println(binding);
            }
        } else {
            this.bind(key, this.join(data, 2), silent);
        }
    }

    private void bind(String key, String event, boolean silent) {
        int keyCode = this.translateKeyString(key);
        if (keyCode == 0) {
            System.out.println("Invalid keybind '" + key + "'");
            return;
        }
        String normalizedKeyName = this.normalizeKeyString(key, keyCode);
        String command = event;
        ActionClass action = null;
        if (event.charAt(0) != '\"') {
            command = command.toUpperCase(Locale.ENGLISH);
            try {
                action = ActionClass.valueOf(command);
            }
            catch (IllegalArgumentException e) {
                if (!silent) {
                    System.out.println(command + " is not a supported action.");
                    return;
                }
                System.out.println("Warning: Unrecognized action " + command);
                action = ActionClass.UNSUPPORTED_ACTION;
            }
        }
        KeyBinding binding = new KeyBinding(normalizedKeyName, command, action);
        if (binding.strCommand.length() > 0) {
            this.keyBinds.put(keyCode, binding);
        } else {
            this.keyBinds.remove(keyCode);
        }
        if (!silent) {
            System.out.println(binding);
            WurmSettingsFX.addKeybind(event, key, false);
            WurmSettingsFX.saveAllKeybinds();
            this.world.getHud().updateBinds(false);
        }
    }

    private void resizeWindow(String[] data, boolean silent) {
        boolean fullscreen;
        boolean maximized;
        boolean resizable;
        if (silent) {
            throw new ConsoleException("Error: resize cannot be used indirectly.");
        }
        String ERROR_USAGE = "Usage: resize (fullscreen|maximized|windowed|resizable) width height [refresh rate]";
        this.requireLength(data, 2, "Usage: resize (fullscreen|maximized|windowed|resizable) width height [refresh rate]");
        String mode = data[1];
        if ("fullscreen".equalsIgnoreCase(mode)) {
            fullscreen = true;
            maximized = false;
            resizable = false;
        } else if ("maximized".equalsIgnoreCase(mode)) {
            fullscreen = false;
            maximized = true;
            resizable = false;
        } else if ("windowed".equalsIgnoreCase(mode)) {
            fullscreen = false;
            maximized = false;
            resizable = false;
        } else if ("resizable".equalsIgnoreCase(mode)) {
            fullscreen = false;
            maximized = false;
            resizable = true;
        } else {
            throw new ConsoleException("Usage: resize (fullscreen|maximized|windowed|resizable) width height [refresh rate]");
        }
        // Only maximized mode may omit width and height
        if (fullscreen || !maximized) {
            this.requireLength(data, 4, "Usage: resize (fullscreen|maximized|windowed|resizable) width height [refresh rate]");
        }
        int width = data.length > 2 ? Integer.parseInt(data[2]) : Options.screenSettings.width;
        int height = data.length > 3 ? Integer.parseInt(data[3]) : Options.screenSettings.height;
        int freq = data.length > 4 ? Integer.parseInt(data[4]) : Options.screenSettings.hz;
        if (Options.screenSettings.fullscreen != fullscreen) {
            this.world.setWantsRefresh(true);
        }
        Options.screenSettings.set(maximized, width, height, freq, fullscreen, resizable);
        WurmClientBase.getGameWindow().updateWindow();
    }

    public void saveKeyBindings() {
        File scriptFile = WurmClientBase.getProfileManager().getKeybindsFile();
        try {
            PrintStream ps = new PrintStream(scriptFile);
            ps.println("// This file contains your saved key bindings, DO NOT EDIT IT.");
            ps.println("// The contents are replaced with your active keybinds every time you quit the game.");
            ps.println("// If you want to add a new key binding, use bind in the game console instead.");
            ps.println("// Use autorun.txt for non-bind commands that should run on game start.");
            ps.println("");
            ps.println("// This file will be automatically created with default values if it is missing.");
            ps.println("// So if you ever manage to mess up this file, just delete it to get a clean one.");
            this.dumpKeyBindings(ps);
            ps.close();
            System.out.println("Keybindings saved.");
        }
        catch (FileNotFoundException e) {
            System.out.println("Unable to save binds to " + scriptFile);
        }
    }

    private void dump(String[] data) {
        String ERROR_USAGE = "Usage: dump (binds|debug|options|skills)";
        this.requireLength(data, 2, "Usage: dump (binds|debug|options|skills)");
        String printString = data[1].toLowerCase();
        if (printString.equals("binds")) {
            System.out.println("Dumping keybinds to console.");
            this.dumpKeyBindings(System.out);
            System.out.println("End of keybinds.");
        } else if (printString.equals("debug")) {
            Debugs.dumpToFile();
        } else if (printString.equals("options")) {
            System.out.println("Dumping Wurm option values to console.");
            Options.dumpOptionValues();
            System.out.println("End of option values.");
        } else if (printString.equals("skills")) {
            this.world.getPlayer().getSkillSet().dumpToFile();
        } else {
            System.out.println("Can't dump <" + printString + "> - unknown value");
            System.out.println("Usage: dump (binds|debug|options|skills)");
        }
    }

    private void dumpKeyBindings(PrintStream ps) {
        for (KeyBinding bind : this.keyBinds.values()) {
            ps.println(bind);
        }
    }

    public void toggleButton(int button, boolean pressed) {
        this.toggleKey(4096 + button, pressed);
    }

    public void toggleKey(int keyCode, boolean bPressed) {
        boolean isAltDown;
        if (bPressed) {
            KeyBinding binding = this.getCurrentBinding(keyCode);
            if (binding == null) {
                return;
            }
            if (binding.action != null) {
                this.world.getPlayer().toggleKey(binding.action, bPressed);
            } else {
                this.handleInput(binding.strCommand.replace("\"", ""), false);
            }
        } else {
            boolean isShiftDown = this.world.getPlayer().isShiftDown();
            isAltDown = this.world.getPlayer().isAltDown();
            boolean isControlDown = this.world.getPlayer().isControlDown();
            ArrayList<Integer> aPossibleStates = new ArrayList<Integer>();
            aPossibleStates.add(keyCode);
            if (isShiftDown) {
                aPossibleStates.add(keyCode + 65536);
            }
            if (isAltDown) {
                aPossibleStates.add(keyCode + 131072);
            }
            if (isControlDown) {
                aPossibleStates.add(keyCode + 262144);
            }
            if (isShiftDown && isAltDown) {
                aPossibleStates.add(keyCode + 65536 + 131072);
            }
            if (isShiftDown && isControlDown) {
                aPossibleStates.add(keyCode + 65536 + 262144);
            }
            if (isAltDown && isControlDown) {
                aPossibleStates.add(keyCode + 131072 + 262144);
            }
            if (isShiftDown && isAltDown && isControlDown) {
                aPossibleStates.add(keyCode + 65536 + 131072 + 262144);
            }
            for (int i = 0; i < aPossibleStates.size(); ++i) {
                KeyBinding binding = this.keyBinds.get(aPossibleStates.get(i));
                if (binding == null || binding.action == null) continue;
                this.world.getPlayer().toggleKey(binding.action, bPressed);
            }
        }
    }

    public boolean playerOverride(int keyCode) {
        switch (keyCode) {
            case 59: 
            case 60: 
            case 61: 
            case 62: 
            case 63: 
            case 64: 
            case 65: 
            case 66: 
            case 67: 
            case 68: 
            case 87: 
            case 88: {
                return true;
            }
        }
        KeyBinding binding = this.getCurrentBinding(keyCode);
        if (binding != null && binding.action != null) {
            switch (binding.action) {
                case NEXT_TAB: 
                case PREVIOUS_TAB: 
                case NEXT_WINDOW: 
                case PREVIOUS_WINDOW: {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static int getMetaCode(int keyCode, boolean isShiftDown, boolean isAltDown, boolean isControlDown) {
        int metaCode = keyCode;
        if (isShiftDown) {
            metaCode += 65536;
        }
        if (isAltDown) {
            metaCode += 131072;
        }
        if (isControlDown) {
            metaCode += 262144;
        }
        return metaCode;
    }

    public KeyBinding getBinding(int metaCode) {
        return this.keyBinds.get(metaCode);
    }

    public String getAllBinding(ActionClass binding) {
        String button = "";
        for (Map.Entry<Integer, KeyBinding> entry : this.keyBinds.entrySet()) {
            KeyBinding keyBinding = entry.getValue();
            if (keyBinding == null || keyBinding.action != binding) continue;
            button = button + entry.getValue().strName + ", ";
        }
        if (button.lastIndexOf(44) != -1) {
            button = button.substring(0, button.lastIndexOf(44));
        }
        return button;
    }

    public String getFirstBinding(ActionClass binding) {
        String button = "";
        for (Map.Entry<Integer, KeyBinding> entry : this.keyBinds.entrySet()) {
            KeyBinding keyBinding = entry.getValue();
            if (keyBinding == null || keyBinding.action != binding) continue;
            button = button + entry.getValue().strName;
            break;
        }
        return button;
    }

    private ArrayList<String> getKeysForAction(String action) {
        ArrayList<String> keys = new ArrayList<String>();
        for (KeyBinding bind : this.keyBinds.values()) {
            if (!action.equalsIgnoreCase(bind.getStrCommand())) continue;
            keys.add(bind.getStrName());
        }
        return keys;
    }

    public KeyBinding getCurrentBinding(int keyCode) {
        int metaCode = WurmConsole.getMetaCode(keyCode, this.world.getPlayer().isShiftDown(), this.world.getPlayer().isAltDown(), this.world.getPlayer().isControlDown());
        return this.getBinding(metaCode);
    }

    public void removeKeybinding(String key, String modifier, String command) {
        if (key.isEmpty()) {
            return;
        }
        String keyToChange = "";
        if (!modifier.isEmpty()) {
            keyToChange = keyToChange + modifier + "+";
        }
        int keyCode = this.translateKeyString(keyToChange += key);
        if (keyCode == 0) {
            System.out.println("Invalid keybind '" + key + "'");
            return;
        }
        KeyBinding keybind = this.getBinding(keyCode);
        if (keybind != null && keybind.strCommand.toUpperCase(Locale.ENGLISH).equals(command.toUpperCase(Locale.ENGLISH))) {
            this.keyBinds.remove(keyCode);
        }
    }

    static {
        legacyKeys.put("BACK_SLASH", "BACKSLASH");
        legacyKeys.put("BACK_SPACE", "BACK");
        legacyKeys.put("CAPS_LOCK", "CAPITAL");
        legacyKeys.put("CLOSE_BRACKET", "RBRACKET");
        legacyKeys.put("ENTER", "RETURN");
        legacyKeys.put("OPEN_BRACKET", "LBRACKET");
        legacyKeys.put("PAGE_DOWN", "NEXT");
        legacyKeys.put("PAGE_UP", "PRIOR");
        legacyKeys.put("SCROLL_LOCK", "SCROLL");
        legacyKeys.put("SEPARATOR", "DECIMAL");
        legacyKeys.put("PLUS", "ADD");
        legacyKeys.put("BACK_QUOTE", "GRAVE");
    }
}
