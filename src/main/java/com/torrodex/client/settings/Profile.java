/*
 * Keeps one lazily built profile that maps a player name and a config name onto folders under
 * PlayerFiles, and loads and saves settings, keybindings, password, statistics and player data as
 * property files. getProfile runs init, which first converts a legacy flat layout and then selects
 * the remembered player (whose config.txt names its config) or the default config. loadPlayer and
 * loadConfig switch the selection and reload settings only when the name changes. launchProfile
 * loads per-player data and returns a PlayerProfile bound to the current folders; its
 * handleGameQuit calls finalizeProfile, which writes everything back. The public static Properties
 * objects are state shared between these loads and saves.
 */
package com.torrodex.client.settings;

import com.torrodex.client.game.SkillLogicSet;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.options.Options;
import com.torrodex.client.startup.DesEncrypter;
import com.torrodex.client.util.Computer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public final class Profile {
   private static final String AUTORUN_NAME = "autorun.txt";
   private static final String CONFIG_NAME = "config.txt";
   private static final String FILTER_NAME = "words.dat";
   public static final String KEYBINDS_NAME = "keybindings.txt";
   private static final String PASSWORD_NAME = "password.txt";
   private static final String SETTINGS_NAME = "gamesettings.txt";
   private static final String STATS_NAME = "stats.txt";
   /**
    * Test-server sessions use a separate player data file name, so the two server types keep
    * separate player data.
    */
   private static final String PLAYER_DATA_NAME = WurmMain.USES_TEST_SERVER ? "playerdata_test.txt" : "playerdata.txt";
   private static final String WINDOWS_NAME = "windows_%dx%d.txt";
   private static final String WINDOWS_NAME_LEGACY = "window_positions.txt";
   private static final String SCREENSHOT_FORMAT = "wurm.%s.%s";
   private static final String DUMP_SKILL_FORMAT = "skills.%s.txt";
   private static final String DUMP_DEBUG_FORMAT = "debug.%s.txt";
   private static final String PLAYERS_DIR = "players";
   private static final String CONFIGS_DIR = "configs";
   private static final String LOGS_DIR = "logs";
   private static final String SCREENSHOTS_DIR = "screenshots";
   private static final String DUMPS_DIR = "dumps";
   private static final String LOGS_DIR_TEST = "test_logs";
   private static final String SCREENSHOTS_DIR_TEST = "test_screenshots";
   private static final String DUMPS_DIR_TEST = "test_dumps";
   private static final String DEFAULT_CONFIG = "default";
   private static final String DEFAULT_AUTORUN = "defaults/autorun.txt";
   private static final String DEFAULT_KEYBINDS = "defaults/keybindings.txt";
   private static final String DEFAULT_FILTER = "defaults/badwords.dat";
   private File wurmDir;
   private File playerListDir;
   private File configListDir;
   private String playerName;
   private String configName;
   private static DesEncrypter encrypter = new DesEncrypter();
   private static final String PASSWORD_KEY = "thisisnotsecurebutpeopleaskedforit";
   /**
    * Set through PlayerProfile.registerSkillSet; finalizeProfile dumps it on exit when the
    * saveSkillsOnExit option is on and the game was launched.
    */
   SkillLogicSet skillSet;
   /**
    * Set through PlayerProfile.registerSavePosManager; finalizeProfile asks it to write window
    * positions only if launchProfile ran.
    */
   SavePosManager savePosManager;
   /**
    * Becomes true only after init finishes, so getProfile keeps calling init until one run
    * completes.
    */
   private boolean initialized = false;
   /**
    * Game settings of the current config: loadSettings reads gamesettings.txt into it, and
    * saveSettings writes it back after Options.saveAllOptions.
    */
   public static final Properties properties = new Properties();
   /**
    * Filled from the player's stats.txt at launch and written back at finalize, only when the game
    * was launched.
    */
   public static final Properties statistics = new Properties();
   public static final Properties playerData = new Properties();
   /**
    * Cleared and reread from password.txt on each getPassword call.
    */
   private static final Properties passwordProperties = new Properties();
   /**
    * Guard flags for launchProfile and finalizeProfile; a second call prints a warning and a stack
    * trace but still runs.
    */
   private boolean gameStarted = false;
   private boolean gameStopped = false;
   /**
    * Minute resolution, so files created within the same minute rely on getGenericFile's numeric
    * suffix; it is reached only through the synchronized getCurrentTimeString because
    * SimpleDateFormat is not thread-safe.
    */
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmm");
   /**
    * Pads timelapse frame ids to ten digits, e.g. id 42 becomes 0000000042.
    */
   protected static final DecimalFormat screenshotIdFormater = new DecimalFormat("0000000000");
   /**
    * Created eagerly, but its folders and selections are filled only by the first getProfile call.
    */
   private static final Profile instance = new Profile();

   public static Profile getProfile() {
      if (!instance.initialized) {
         instance.init();
      }

      return instance;
   }

   private Profile() {
   }

   /**
    * checkProfileVersion must run before the players and configs folders are created, because it
    * detects the legacy layout by both being absent. It may store a converted user in GlobalData
    * before the saved player is read below, so that user is the one loaded.
    */
   private void init() {
      this.wurmDir = new File("PlayerFiles");
      this.playerListDir = new File(this.wurmDir, "players");
      this.configListDir = new File(this.wurmDir, "configs");
      this.checkProfileVersion();
      Computer.ensureDirectoryExists(this.playerListDir, true);
      Computer.ensureDirectoryExists(this.configListDir, true);
      String savedPlayer = GlobalData.getWurmPlayer();
      if (savedPlayer != null) {
         this.loadPlayer(savedPlayer);
      } else {
         this.loadConfig("default");
      }

      this.initialized = true;
   }

   /**
    * new File with a null child throws NullPointerException, so with no player selected this
    * throws; callers that can run without a player, such as getPassword and loadSettings, test
    * playerName first.
    */
   public File getPlayerDir() {
      return this.getPlayerDir(this.playerName);
   }

   private File getPlayerDir(String player) {
      return new File(this.playerListDir, player);
   }

   public File getConfigDir() {
      return this.getConfigDir(this.configName);
   }

   private File getConfigDir(String config) {
      return new File(this.configListDir, config);
   }

   /**
    * Only subfolders count as players; plain files are ignored and names are sorted without regard
    * to case.
    */
   public String[] getPlayerList() {
      List<String> players = new ArrayList<>();
      File[] candidates = this.playerListDir.listFiles();

      for(File candidate : candidates) {
         if (candidate.isDirectory()) {
            players.add(candidate.getName());
         }
      }

      players.sort((s1, s2) -> s1.compareToIgnoreCase(s2));
      return players.toArray(new String[0]);
   }

   public String[] getConfigList() {
      List<String> configs = new ArrayList<>();
      File[] candidates = this.configListDir.listFiles();

      for(File candidate : candidates) {
         if (candidate.isDirectory()) {
            configs.add(candidate.getName());
         }
      }

      configs.sort((s1, s2) -> s1.compareToIgnoreCase(s2));
      return configs.toArray(new String[0]);
   }

   public String getPlayer() {
      return this.playerName;
   }

   public String getConfig() {
      return this.configName;
   }

   /**
    * Rereads password.txt on every call, so changes on disk are picked up; with no player
    * selected, or no stored entry, the result is an empty string.
    */
   public String getPassword() {
      if (this.playerName == null) {
         System.out.println("No user player active, not loading password.");
         return "";
      } else {
         this.loadPassword();
         String enc_pass = passwordProperties.getProperty("player_password");
         return enc_pass == null ? "" : encrypter.decrypt(enc_pass, "thisisnotsecurebutpeopleaskedforit");
      }
   }

   /**
    * A null password is stored as an empty, unencrypted value; the file is written immediately.
    */
   public void setPassword(String newPassword) {
      String enc_pass = newPassword == null ? "" : encrypter.encrypt(newPassword, "thisisnotsecurebutpeopleaskedforit");
      passwordProperties.setProperty("player_password", enc_pass);
      this.savePassword();
   }

   public void createPlayer(String name) {
      File newDir = this.getPlayerDir(name);
      Computer.ensureDirectoryExists(newDir, false);
   }

   public void createConfig(String name) {
      File newDir = this.getConfigDir(name);
      Computer.ensureDirectoryExists(newDir, false);
   }

   /**
    * Rejects null and does nothing if this player is already selected. The first line of the
    * player's config.txt, trimmed, names the config to use.
    */
   public void loadPlayer(String player) {
      if (player == null) {
         throw new NullPointerException();
      } else if (!player.equals(this.playerName)) {
         this.playerName = player;
         System.out.println("Loading character " + this.playerName);
         File playerDir = this.getPlayerDir();
         if (!playerDir.isDirectory()) {
            System.out.println("Could not find character '" + this.playerName + "', creating it.");
            this.createPlayer(this.playerName);
         }

         // Starts as default so that a missing, empty or unreadable config.txt falls back to it.
         String conf = "default";
         BufferedReader br = null;

         try {
            File configFile = new File(playerDir, "config.txt");
            if (configFile.exists()) {
               br = new BufferedReader(new FileReader(configFile));
               String text = br.readLine();
               br.close();
               conf = text == null ? "default" : text.trim();
            }
         } catch (IOException e) {
            System.out.println("Error reading player config.");
            e.printStackTrace();
         } finally {
            if (br != null) {
               try {
                  br.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }

         // When the config is unchanged, loadConfig would return early, so settings are reloaded
         // directly if keybindings come from the player folder, which has just changed. With
         // config-sourced keybindings and the same config, loadConfig returns without reloading.
         if (conf.equals(this.configName) && Options.keybindingsSource.value() != 0) {
            this.loadSettings();
         } else {
            this.loadConfig(conf);
         }
      }
   }

   /**
    * Rejects null and ignores the current name; otherwise it creates the config folder if absent
    * and loads its settings.
    */
   public void loadConfig(String config) {
      if (config == null) {
         throw new NullPointerException();
      } else if (!config.equals(this.configName)) {
         this.configName = config;
         System.out.println("Loading config " + this.configName);
         File configDir = this.getConfigDir();
         if (!configDir.isDirectory()) {
            System.out.println("Could not find config '" + this.configName + "', creating it.");
            this.createConfig(this.configName);
         }

         this.loadSettings();
      }
   }

   /**
    * Writes the current config name into the player's config.txt, which loadPlayer reads later to
    * restore this pairing.
    */
   public void associateConfig() {
      File configFile = new File(this.getPlayerDir(), "config.txt");
      Computer.writeOneLiner(configFile, this.getConfig());
   }

   /**
    * Saves keybindings as well, unlike the shutdown save done by finalizeProfile.
    */
   public void storeConfig() {
      this.saveSettings(false);
   }

   private void loadPassword() {
      passwordProperties.clear();
      File passFile = new File(this.getPlayerDir(), "password.txt");
      if (passFile.exists()) {
         Computer.loadPropertiesGeneric(passFile, passwordProperties);
      }
   }

   private void savePassword() {
      Computer.savePropertiesGeneric(new File(this.getPlayerDir(), "password.txt"), passwordProperties, "Wurm Unlimited client saved password");
   }

   /**
    * properties is not cleared before loading, so keys missing from the new file keep their
    * earlier values. Keybindings come from the player folder only when keybindingsSource is
    * nonzero and a player is selected; otherwise they come from the config folder.
    */
   private void loadSettings() {
      File fileSettings = new File(this.getConfigDir(), "gamesettings.txt");
      if (fileSettings.exists()) {
         Computer.loadPropertiesGeneric(fileSettings, properties);
      }

      Options.touchAllOptions();
      File fileKeybinds;
      if (Options.keybindingsSource.value() != 0 && this.playerName != null) {
         fileKeybinds = new File(this.getPlayerDir(), "keybindings.txt");
      } else {
         fileKeybinds = new File(this.getConfigDir(), "keybindings.txt");
      }

      // A missing keybinding file is seeded from the bundled default; the existence check below
      // covers seeding that produced no file.
      if (!fileKeybinds.isFile()) {
         Computer.copyInternalFile("defaults/keybindings.txt", fileKeybinds);
      }

      if (fileKeybinds.exists()) {
         WurmSettingsFX.loadAllKeybinds(fileKeybinds);
      }

      Options.checkOptionsVersion();
   }

   /**
    * With isShutingDown true, only options and game settings are written. The keybinding file
    * choice mirrors loadSettings; saveAllKeybinds receives no file, so here the file is only
    * checked and seeded.
    */
   private void saveSettings(boolean isShutingDown) {
      Options.saveAllOptions();
      Computer.savePropertiesGeneric(new File(this.getConfigDir(), "gamesettings.txt"), properties, "Wurm Unlimited client properties");
      if (!isShutingDown) {
         File fileKeybinds;
         if (Options.keybindingsSource.value() == 0 || this.playerName == null) {
            fileKeybinds = new File(this.getConfigDir(), "keybindings.txt");
         } else {
            fileKeybinds = new File(this.getPlayerDir(), "keybindings.txt");
         }

         if (!fileKeybinds.isFile()) {
            Computer.copyInternalFile("defaults/keybindings.txt", fileKeybinds);
         }

         if (fileKeybinds.exists()) {
            WurmSettingsFX.saveAllKeybinds();
         }
      }
   }

   private void loadStatistics() {
      File statsFile = new File(this.getPlayerDir(), "stats.txt");
      if (statsFile.exists()) {
         Computer.loadPropertiesGeneric(statsFile, statistics);
      }
   }

   private void saveStatistics() {
      Computer.savePropertiesGeneric(new File(this.getPlayerDir(), "stats.txt"), statistics, "Wurm Unlimited client saved statistics");
   }

   /**
    * playerData is filled before PlayerData.loadData runs, and savePlayerData writes it only after
    * PlayerData.saveData runs.
    */
   private void loadPlayerData() {
      File playerDataFile = new File(this.getPlayerDir(), PLAYER_DATA_NAME);
      if (playerDataFile.exists()) {
         Computer.loadPropertiesGeneric(new File(this.getPlayerDir(), PLAYER_DATA_NAME), playerData);
      }

      PlayerData.loadData();
   }

   private void savePlayerData() {
      PlayerData.saveData();
      Computer.savePropertiesGeneric(new File(this.getPlayerDir(), PLAYER_DATA_NAME), playerData, "Wurm Unlimited saved player data");
   }

   /**
    * Stores the player in GlobalData so the next init selects it, loads player data and
    * statistics, and names the console log console.<player>.log in PlayerFiles. The returned
    * PlayerProfile puts logs, screenshots and dumps inside the player folder, with test_ names on
    * the test server.
    */
   public PlayerProfile launchProfile() {
      if (this.gameStarted) {
         System.out.println("ERROR: handleGameStart called more than once.");
         Thread.dumpStack();
      }

      this.gameStarted = true;
      GlobalData.setWurmPlayer(this.playerName);
      this.loadPlayerData();
      this.loadStatistics();
      File consoleFile = new File(this.wurmDir, "console." + this.playerName + ".log");
      if (WurmMain.USES_TEST_SERVER) {
         return new PlayerProfile(this.getPlayerDir(), this.getConfigDir(), consoleFile, "test_logs", "test_screenshots", "test_dumps");
      } else {
         return new PlayerProfile(this.getPlayerDir(), this.getConfigDir(), consoleFile, "logs", "screenshots", "dumps");
      }
   }

   /**
    * Player data, statistics, the skill dump and window positions are saved only if launchProfile
    * ran; settings are saved in every case.
    */
   void finalizeProfile() {
      if (this.gameStopped) {
         System.out.println("ERROR: handleGameQuit called more than once.");
         Thread.dumpStack();
      }

      this.gameStopped = true;
      if (this.gameStarted) {
         this.savePlayerData();
      }

      // true skips the keybinding save.
      this.saveSettings(true);
      if (this.gameStarted) {
         this.saveStatistics();
         if (Options.saveSkillsOnExit.value()) {
            if (this.skillSet != null) {
               this.skillSet.dumpToFile();
            } else {
               System.out.println("There was no registered skillset, nothing to dump.");
            }
         }

         if (this.savePosManager != null) {
            this.savePosManager.savePositions();
         }
      }
   }

   /**
    * Runs only when neither the players nor the configs folder exists. Without a legacy
    * gamesettings.txt, the install is treated as new. Otherwise the flat files are copied into
    * configs/default and, if player_username is set, into that player's folder. A load failure
    * returns with only the empty folders created.
    */
   private void checkProfileVersion() {
      if (!this.playerListDir.isDirectory() && !this.configListDir.isDirectory()) {
         File settingsFile = new File(this.wurmDir, "gamesettings.txt");
         if (!settingsFile.isFile()) {
            String cleanName = Computer.filterUsername(settingsFile.toString());
            System.out.println("No game settings found, assuming new install: " + cleanName);
         } else {
            System.out.println("Old profile format detected, starting conversion.");
            Computer.ensureDirectoryExists(this.playerListDir, true);
            Computer.ensureDirectoryExists(this.configListDir, true);
            Properties props = new Properties();
            FileInputStream fis = null;

            try {
               fis = new FileInputStream(settingsFile);
               props.load(fis);
            } catch (IOException e) {
               e.printStackTrace();
               System.out.println("Error opening legacy settings file: " + settingsFile);
               System.out.println("Creating clean install, user can migrate manually.");
               return;
            } finally {
               if (fis != null) {
                  try {
                     fis.close();
                  } catch (IOException e) {
                  }
               }
            }

            File configDir = new File(this.configListDir, "default");
            Computer.ensureDirectoryExists(configDir, true);
            Computer.copyFile(new File(this.wurmDir, "autorun.txt"), new File(configDir, "autorun.txt"));
            Computer.copyFile(new File(this.wurmDir, "gamesettings.txt"), new File(configDir, "gamesettings.txt"));
            Computer.copyFile(new File(this.wurmDir, "keybindings.txt"), new File(configDir, "keybindings.txt"));
            String user = props.getProperty("player_username");
            if (user != null) {
               GlobalData.setWurmPlayer(user);
               this.createPlayer(user);
               File playerDir = this.getPlayerDir(user);
               Computer.copyFile(new File(this.wurmDir, "password.txt"), new File(playerDir, "password.txt"));
               Computer.copyFile(new File(this.wurmDir, "stats.txt"), new File(playerDir, "stats.txt"));
               // Read as colon-separated tokens: the first is skipped and the next two are width
               // and height, e.g. a:1280:720 copies the legacy file to windows_1280x720.txt.
               String dimString = props.getProperty("screen_device");
               if (dimString != null) {
                  StringTokenizer st = new StringTokenizer(dimString, ":");
                  st.nextToken();
                  Integer w = new Integer(st.nextToken());
                  Integer h = new Integer(st.nextToken());
                  Computer.copyFile(new File(this.wurmDir, "window_positions.txt"), new File(playerDir, formatWindowPositionsName(w, h)));
               } else {
                  System.out.println("Could not find resolution, ignoring window positions.");
               }
            }

            System.out.println("Screenshots, logs and skill dumps will not be moved, as there is a new structure for those.");
         }
      }
   }

   /**
    * e.g. 1920 and 1080 give windows_1920x1080.txt; the conversion and
    * PlayerProfile.getWindowPositionsFile both use this name.
    */
   static String formatWindowPositionsName(Integer w, Integer h) {
      return String.format("windows_%dx%d.txt", w, h);
   }

   static synchronized String getCurrentTimeString() {
      return dateFormat.format(new Date());
   }

   /**
    * Inner class tied to the outer Profile: its register methods set the outer skillSet and
    * savePosManager, which finalizeProfile reads.
    */
   public final class PlayerProfile {
      private final File playerDir;
      private final File configDir;
      private final File consoleFile;
      private final File logsDir;
      private final File screenshotsDir;
      private final File dumpsDir;

      /**
       * Paths are fixed at construction, so a later loadPlayer or loadConfig does not change where
       * this instance points.
       */
      PlayerProfile(File playerDir, File configDir, File consoleFile, String logsName, String screenshotsName, String dumpsName) {
         this.playerDir = playerDir;
         this.configDir = configDir;
         this.consoleFile = consoleFile;
         this.logsDir = new File(playerDir, logsName);
         this.screenshotsDir = new File(playerDir, screenshotsName);
         this.dumpsDir = new File(playerDir, dumpsName);
      }

      public void registerSavePosManager(SavePosManager man) {
         Profile.this.savePosManager = man;
      }

      public void registerSkillSet(SkillLogicSet set) {
         Profile.this.skillSet = set;
      }

      /**
       * An execSource of 0 picks the config folder and any other value picks the player folder;
       * the option is read on each call.
       */
      public File getScriptFile(String name) {
         return Options.execSource.value() == 0 ? new File(this.configDir, name) : new File(this.playerDir, name);
      }

      /**
       * Follows execSource through getScriptFile and seeds a missing file from the bundled
       * default.
       */
      public File getWordFilterFile() {
         File filterFile = this.getScriptFile("words.dat");
         if (!filterFile.isFile()) {
            Computer.copyInternalFile("defaults/badwords.dat", filterFile);
         }

         return filterFile;
      }

      /**
       * An autorunSource of 0 picks the config folder and any other value picks the player folder;
       * a missing file is seeded from the bundled default.
       */
      public File getAutorunFile() {
         File autorunFile;
         if (Options.autorunSource.value() == 0) {
            autorunFile = new File(this.configDir, "autorun.txt");
         } else {
            autorunFile = new File(this.playerDir, "autorun.txt");
         }

         if (!autorunFile.isFile()) {
            Computer.copyInternalFile("defaults/autorun.txt", autorunFile);
         }

         return autorunFile;
      }

      /**
       * Unlike loadSettings, this does not check for a selected player, since this object always
       * holds a player folder.
       */
      public File getKeybindsFile() {
         File keybindsFile;
         if (Options.keybindingsSource.value() == 0) {
            keybindsFile = new File(this.configDir, "keybindings.txt");
         } else {
            keybindsFile = new File(this.playerDir, "keybindings.txt");
         }

         if (!keybindsFile.isFile()) {
            Computer.copyInternalFile("defaults/keybindings.txt", keybindsFile);
         }

         return keybindsFile;
      }

      public File getWindowPositionsFile(int width, int height) {
         String fName = Profile.formatWindowPositionsName(width, height);
         return new File(this.playerDir, fName);
      }

      public File getDebugDumpFile() {
         return this.getGenericFile(this.dumpsDir, "debug.%s.txt");
      }

      public File getSkillDumpFile() {
         return this.getGenericFile(this.dumpsDir, "skills.%s.txt");
      }

      public File getScreenshotFile() {
         String typeString = Options.getScreenshotFileFomat();
         return this.getGenericFile(this.screenshotsDir, "wurm.%s.%s", typeString);
      }

      /**
       * Frames go into wurm.timelapse.<series> under the screenshots folder and are named by the
       * padded id; e.g. series 3, id 42 and type png give wurm.timelapse.3/0000000042.png.
       * Existing files are not checked for.
       */
      public File getScreenshotFileIncremental(long series, long id) {
         String typeString = Options.getScreenshotFileFomat();
         Computer.ensureDirectoryExists(this.screenshotsDir, false);
         File finalScreenDir = new File(this.screenshotsDir.getAbsolutePath() + File.separator + "wurm.timelapse." + series);
         Computer.ensureDirectoryExists(finalScreenDir, false);
         File candidate = new File(finalScreenDir, Profile.screenshotIdFormater.format(id) + "." + typeString);
         return candidate;
      }

      /**
       * Creates the folder, then passes the time stamp as the first format argument with rest
       * after it; e.g. wurm.%s.%s with rest {png} gives wurm.<time>.png, and if that exists,
       * wurm.<time>_1.png, then _2, and so on.
       */
      public File getGenericFile(File dir, String format, Object... rest) {
         Computer.ensureDirectoryExists(dir, false);
         String timeString = Profile.getCurrentTimeString();
         Object[] paddedRest = new Object[rest.length + 1];
         System.arraycopy(rest, 0, paddedRest, 1, rest.length);
         paddedRest[0] = timeString;
         String fName = String.format(format, paddedRest);

         // Append an increasing suffix to the time stamp until the name is free
         int i = 0;
         File candidate;
         for(candidate = new File(dir, fName); candidate.exists(); candidate = new File(dir, fName)) {
            paddedRest[0] = timeString + "_" + ++i;
            fName = String.format(format, paddedRest);
         }

         return candidate;
      }

      /**
       * Creates the logs folder on demand and uses the given name unchanged.
       */
      public File getLogFile(String fName) {
         File logs = this.logsDir;
         Computer.ensureDirectoryExists(logs, false);
         return new File(logs, fName);
      }

      public File getConsoleLog() {
         return this.consoleFile;
      }

      /**
       * Delegates to finalizeProfile, so the same warning on a second call applies.
       */
      public void handleGameQuit() {
         Profile.this.finalizeProfile();
      }
   }
}
