/*
 * Keeps the client's settings as static option objects and gives console-style helpers to list,
 * find, change, save and reload them. Each option passes one category set to its constructor.
 * setOptionValue and isDynamic decide what a change does purely by which of those sets holds the
 * option. The allOptions map is the shared registry that the dump, search, set, save and load
 * helpers walk. Several getters turn a MultiOption's index into a concrete value: a thread
 * priority, texture size, LOD factor, image extension or AWT interpolation hint.
 * checkOptionsVersion upgrades stored settings by falling through numbered migration steps, keyed
 * on settingsVersion.
 */
package com.torrodex.client.options;

import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.util.GLHelper;

import java.awt.RenderingHints;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/**
 * Only static members and a private constructor, so all option state is global and shared by every
 * caller in the client.
 */
public final class Options {
    /**
     * True only when WurmMain.IS_RELEASE is false. The two debug flags below and the GL error
     * check in applyFogCoordinateSourceOption key off it.
     */
    public static final boolean USE_DEV_DEBUG = WurmMain.IS_RELEASE ? false : true;
    public static final int SHOW_BBOX = 0;
    /**
     * Mutable at runtime. It starts true in non-release builds and false in release builds, and
     * the same holds for the surface water flag below.
     */
    public static boolean SHOW_COLLISION_DATA = USE_DEV_DEBUG ? true : false;
    public static boolean SHOW_SURFACE_WATER = USE_DEV_DEBUG ? true : false;
    public static final boolean SHOW_MODEL_LOADING = false;
    public static final boolean SHOW_BOUNDING_BOXES = false;
    public static boolean SHOW_GRAPHICS_DEBUG = false;

    /**
     * Registry read by every bulk helper below. LinkedHashMap keeps insertion order, so
     * saveAllOptions, touchAllOptions and the substring search in findOptionValue visit options in
     * that order, while dumpOptionValues sorts its own copy. It is package-private, so other
     * classes in this package can reach it directly.
     */
    static final Map<String, Option> allOptions = new LinkedHashMap<>();
    /**
     * Options in this set are the only ones setOptionValue applies live: it stores the value,
     * notifies listeners and asks the world to refresh.
     */
    private static final Set<Option> dynamicOptions = new HashSet<>();
    /**
     * Options in this set are written by setOptionValue, but listeners are not notified and no
     * world refresh is requested.
     */
    private static final Set<Option> aaOptions = new HashSet<>();
    /**
     * Handled the same way as aaOptions. anisotropicFilteringLevel is the option constructed with
     * this set here.
     */
    private static final Set<Option> anisoOptions = new HashSet<>();
    /**
     * Refused by setOptionValue with a "cannot be changed while playing" message, and reported as
     * not dynamic by isDynamic. The migration steps in checkOptionsVersion still write several of
     * these through set, for example vsyncEnabled and readEula.
     */
    private static final Set<Option> readonlyOptions = new HashSet<>();
    /**
     * Refused by setOptionValue with a "has no effect" message, and reported as not dynamic by
     * isDynamic.
     */
    private static final Set<Option> deadOptions = new HashSet<>();
    /**
     * Written like aaOptions, with no listeners and no refresh, but the confirmation line is
     * prefixed with "[Experimental]". isDynamic returns true for these.
     */
    private static final Set<Option> partialOptions = new HashSet<>();
    /**
     * Refused by setOptionValue with a "does not support changing yet" message, and reported as
     * not dynamic by isDynamic.
     */
    private static final Set<Option> unreadyOptions = new HashSet<>();

    /**
     * checkOptionsVersion casts this to int. Stored values 0 to 8 run migration steps; anything
     * else, including 9 or a negative number, takes the default branch and counts as current.
     */
    public static final LongOption settingsVersion = new LongOption("settings_version", readonlyOptions, 9L);
    public static final DisplayOption screenSettings = new DisplayOption("display_settings", readonlyOptions);
    public static final FloatRangeOption screenBrightness = new FloatRangeOption("screen_brightness", dynamicOptions, 0.0f, -1.0f, 1.0f);
    public static final BooleanOption debugMode = new BooleanOption("debug_mode", readonlyOptions, false);
    /**
     * The mapping helpers below read a MultiOption's value() as a zero-based position in its
     * trailing label list; for example getLODMultiplier treats 0, 1 and 2 as the Short, Normal and
     * Far entries of lod.
     */
    public static final MultiOption waterDetail = new MultiOption("water_detail", dynamicOptions, 2, "Low", "Medium", "High");
    public static final MultiOption reflections = new MultiOption("reflections", dynamicOptions, 2, "Disabled", "Sky", "Sky & Terrain", "Sky, Terrain & Trees", "Almost Everything");
    public static final MultiOption terrainDetail = new MultiOption("terrain_res", readonlyOptions, 2, "Low", "Medium", "High");
    public static final MultiOption treeRenderingDistance = new MultiOption("trees", dynamicOptions, 3, "Very Short", "Short", "Medium", "Far", "Extreme");
    public static final MultiOption structureRenderingDistance = new MultiOption("structure_render_distance", dynamicOptions, 3, "Very Short", "Short", "Medium", "Far", "Extreme");
    public static final MultiOption itemCreatureRenderingDistance = new MultiOption("item_creature_render_distance", dynamicOptions, 3, "Very Short", "Short", "Medium", "Far", "Extreme");
    public static final MultiOption tileDecorations = new MultiOption("tiledecorations", unreadyOptions, 2, "Very Sparse", "Sparse", "Medium", "Dense", "Extreme");
    public static final MultiOption caveDetail = new MultiOption("cavedetail", dynamicOptions, 2, "Low", "Medium", "High");
    public static final MultiOption skyDetail = new MultiOption("skydetail", unreadyOptions, 1, "Low", "Medium", "High");
    public static final BooleanOption renderDistant = new BooleanOption("render_distant_terrain", unreadyOptions, true);
    public static final BooleanOption normalMapping = new BooleanOption("normal_maps", readonlyOptions, false);
    public static final BooleanOption fastYield = new BooleanOption("fast_yield", dynamicOptions, false);
    public static final BooleanOption useCompressedTexture = new BooleanOption("compressed_textures", unreadyOptions, false);
    public static final BooleanOption useCompressedTextureS3TC = new BooleanOption("compressed_textures_S3TC", unreadyOptions, true);
    /**
     * getScreenshotFileFomat returns "png" for index 0 and "jpg" for index 1 or any other value.
     */
    public static final MultiOption screenshotFileFormat = new MultiOption("screenshot_file_format", dynamicOptions, 1, "PNG", "JPG");
    /**
     * Read by applyFogCoordinateSourceOption. Index 0 leaves the GL fog state untouched, 1 selects
     * the current fog coordinate and 2 the fragment depth. Being unready, it cannot be changed
     * from the console.
     */
    public static final MultiOption fogCoordSrc = new MultiOption("fog_coord_src", unreadyOptions, 0, "Ignore", "Current Fog Coordinate (Faster)", "Current Fragment Depth (Nicer)");
    public static final MultiOption enableFontSmoothing = new MultiOption("font_antialias", readonlyOptions, 2, "Off", "Dynamic", "On");
    public static final MultiOption antialiasSampleLevel = new MultiOption("use_antialiasing", readonlyOptions, 1, "0", "2", "4", "8", "16");
    public static final MultiOption anisotropicFilteringLevel = new MultiOption("use_anisotropic_filtering", anisoOptions, 4, "1", "2", "4", "8", "16");
    public static final MultiOption modelLoaderThreadCount = new MultiOption("model_loading_threads", readonlyOptions, 3, "1", "2", "3", "4", "8");
    public static final BooleanOption useFastClockWorkAround = new BooleanOption("use_fast_clock_work_around", readonlyOptions, true);
    /**
     * Both priority options are turned into Java thread priorities by
     * convertWurmOptionToThreadPriority; index 2, Normal, yields 5.
     */
    public static final MultiOption gameClientThreadPriority = new MultiOption("game_client_thread_priority", readonlyOptions, 2, "Minimum", "Low", "Normal", "High", "Very High");
    public static final MultiOption modelLoaderThreadPriority = new MultiOption("model_loader_thread_priority", readonlyOptions, 2, "Minimum", "Low", "Normal", "High", "Very High");
    /**
     * If passed to getTextureSize, its four choices Low to Very High map to 256, 512, 1024 and
     * 2048.
     */
    public static final MultiOption maxTextureSize = new MultiOption("max_texture_size", partialOptions, 2, "Low", "Medium", "High", "Very High");
    /**
     * Its labels match what getTextureSize returns for indexes 0 to 3.
     */
    public static final MultiOption playerTextureSize = new MultiOption("player_texture_size", readonlyOptions, 2, "256", "512", "1024", "2048");
    public static final MultiOption reflectionTextureSize = new MultiOption("reflection_texture_size", dynamicOptions, 2, "Low", "Medium", "High");
    public static final MultiOption offscreenTextureSize = new MultiOption("offscreen_texture_size", dynamicOptions, 2, "Low", "Medium", "High", "Very High");
    /**
     * Index 6, "No Limit", falls into getTextureSize's default branch and becomes 16384. Indexes 0
     * to 5 give the sizes their labels show.
     */
    public static final MultiOption megaTextureSize = new MultiOption("mega_texture_size", readonlyOptions, 6, "256", "512", "1024", "2048", "4096", "8192", "No Limit");
    /**
     * Converted to an AWT interpolation hint by getTextureScalingHint. As a partial option,
     * console changes are stored but not broadcast to listeners.
     */
    public static final MultiOption textureScalingHint = new MultiOption("hint_texture_scaling", partialOptions, 2, "Nearest Neighbour (Fastest)", "Bilinear", "Bicubic (Nicest)");
    public static final MultiOption selfAnimationplayback = new MultiOption("animation_playback_self", dynamicOptions, 0, "All", "Walking Only", "None");
    public static final MultiOption colladaAnimations = new MultiOption("collada_animations", readonlyOptions, 3, "None", "Low", "Medium", "High", "Extreme");

    public static final BooleanOption enableContributionCulling = new BooleanOption("enable_contribution_culling", dynamicOptions, false);
    /**
     * checkOptionsVersion resets this to 200, and turns culling on, when upgrading from version 7
     * or older.
     */
    public static final RangeOption contributionCullingStatic = new RangeOption("contribution_culling", dynamicOptions, 200, 0, 200);
    public static final BooleanOption enableLod = new BooleanOption("enable_lod", dynamicOptions, true);
    /**
     * getLODMultiplier maps Short, Normal and Far to 0.5, 1.0 and 2.0.
     */
    public static final MultiOption lod = new MultiOption("lod", dynamicOptions, 1, "Short", "Normal", "Far");
    public static final BooleanOption tileTransitions = new BooleanOption("tile_transitions", dynamicOptions, true);
    public static final BooleanOption renderSunGlare = new BooleanOption("render_sun_glare", dynamicOptions, false);
    public static final BooleanOption prettyTrees = new BooleanOption("use_tree_models", dynamicOptions, true);
    public static final BooleanOption limitDynamicLights = new BooleanOption("limit_dynamic_lights", dynamicOptions, true);
    /**
     * The version-3 migration sets this to 8 and the version-7 step sets it to 7. Because the
     * steps fall through, an upgrade from version 3 or below ends at 7.
     */
    public static final RangeOption maxDynamicLights = new RangeOption("max_dynamic_lights", dynamicOptions, 8, 1, 16);
    public static final BooleanOption phobiaModels = new BooleanOption("use_phobia_models", readonlyOptions, false);
    public static final BooleanOption prettyWeather = new BooleanOption("use_weather_particles", dynamicOptions, true);
    public static final BooleanOption useNonAlphaParticles = new BooleanOption("use_non_alpha_particles", dynamicOptions, true);
    public static final BooleanOption useAlphaParticles = new BooleanOption("use_alpha_particles", dynamicOptions, true);
    public static final BooleanOption rememberPassword = new BooleanOption("remember_password", readonlyOptions, true);
    public static final BooleanOption updateOptionalPacks = new BooleanOption("update_optional", deadOptions, true);
    public static final BooleanOption readEula = new BooleanOption("has_read_eula", readonlyOptions, false);
    public static final BooleanOption startDedicatedServer = new BooleanOption("start_dedicated_server", readonlyOptions, false);
    public static final MultiOption sendClientData = new MultiOption("submit_client_data", readonlyOptions, 0, "Ask Every Time", "Always Submit", "Never Submit");
    public static final MultiOption soundEngine = new MultiOption("sound_engine", readonlyOptions, 2, "Disable", "Software", "Hardware (OpenAL)");
    public static final BooleanOption eigcPushToTalkEnabled = new BooleanOption("togglePushToTalk", dynamicOptions, true);
    public static final BooleanOption cacheSounds = new BooleanOption("sound_cache_enabled", dynamicOptions, true);
    public static final BooleanOption soundDoppler = new BooleanOption("sound_doppler_enabled", dynamicOptions, false);
    public static final BooleanOption playMusic = new BooleanOption("sound_play_music", unreadyOptions, true);
    public static final BooleanOption playFootsteps = new BooleanOption("sound_play_footsteps", unreadyOptions, true);
    public static final BooleanOption playCombat = new BooleanOption("sound_play_combat", dynamicOptions, true);
    public static final BooleanOption playDoor = new BooleanOption("sound_play_door", dynamicOptions, true);
    public static final BooleanOption playEmotes = new BooleanOption("sound_play_emotes", dynamicOptions, true);
    public static final BooleanOption playWork = new BooleanOption("sound_play_work", dynamicOptions, true);
    public static final BooleanOption playAmbients = new BooleanOption("sound_play_ambients", unreadyOptions, true);
    public static final BooleanOption playBuzz = new BooleanOption("sound_play_buzz", unreadyOptions, true);
    public static final BooleanOption playWeather = new BooleanOption("sound_play_weather", unreadyOptions, true);
    public static final BooleanOption playPMAlert = new BooleanOption("sound_play_PMAlert", dynamicOptions, false);
    public static final RangeOption buzzLevel = new RangeOption("sound_buzzlevel", unreadyOptions, 2, 0, 20);
    public static final RangeOption footStepsLevel = new RangeOption("sound_footstepslevel", unreadyOptions, 10, 0, 20);
    public static final RangeOption musicsLevel = new RangeOption("sound_music_level", unreadyOptions, 5, 0, 10);
    public static final RangeOption soundAlGain = new RangeOption("sound_al_gain", dynamicOptions, 15, 0, 30);

    public static final MultiOption guiTransparancy = new MultiOption("gui_opacity", dynamicOptions, 3, "0% (Transparent)", "25%", "50%", "75%", "100% (Opaque)");
    public static final MultiOption guiSkins = new MultiOption("gui_skin", dynamicOptions, 1, "Classic", "Ironwood", "Classic Light");
    public static final RangeOption freeLookModeSensitivity = new RangeOption("free_look_mode_sensitivity", dynamicOptions, 10, 1, 21);
    public static final BooleanOption freeLookModeDisableOnOpenComponent = new BooleanOption("free_look_mode_disable_on_open_component", dynamicOptions, false);
    public static final BooleanOption freeLookModeDisableOnCloseComponent = new BooleanOption("free_look_mode_disable_on_close_component", dynamicOptions, false);
    public static final BooleanOption freeLookModeDisableOnCombat = new BooleanOption("free_look_mode_disable_on_combat", dynamicOptions, false);
    public static final BooleanOption bobView = new BooleanOption("viewport_bob", deadOptions, true);
    public static final BooleanOption chatCensor = new BooleanOption("censor_chat", dynamicOptions, true);
    public static final BooleanOption timestamps = new BooleanOption("setting_timestamps", dynamicOptions, true);
    public static final BooleanOption markTextRead = new BooleanOption("mark_text_read", dynamicOptions, true);
    public static final BooleanOption silentFriends = new BooleanOption("silent_friends_update", dynamicOptions, false);
    public static final BooleanOption localInEvent = new BooleanOption("local_list_in_event", readonlyOptions, false);
    public static final BooleanOption isExtraTileData = new BooleanOption("send_extra_tile_data", readonlyOptions, false);
    /**
     * The default is computed once, at class load. It is true only when the JVM default locale
     * equals the pl-PL locale exactly, so a plain "pl" locale with no country gives false.
     */
    public static final BooleanOption disableSelectAllShortcut = new BooleanOption("disable_select_all_shortcut", dynamicOptions, Locale.getDefault().equals(Locale.forLanguageTag("pl-PL")));
    /**
     * GL feature options. The first migration step calls setInCore on seven of these eight, all
     * but useDepthClamping. Steps 4 and 5 then adjust useFBO and useVBO numerically through
     * value().
     */
    public static final GLOption useGLSL = new GLOption("glsl_enabled", readonlyOptions, true);
    public static final GLOption useVBO = new GLOption("vbo_enabled", readonlyOptions, false);
    public static final GLOption useFBO = new GLOption("fbo_enabled", readonlyOptions, true);
    public static final GLOption useMultiDraw = new GLOption("multidraw_enabled", readonlyOptions, false);
    public static final GLOption useNonPowerOfTwo = new GLOption("non_power_of_two", readonlyOptions, false);
    public static final GLOption useAutoMipMaps = new GLOption("auto_mipmaps_enabled", readonlyOptions, false);
    public static final GLOption useOcclusionQueries = new GLOption("occlusion_queries_enabled", readonlyOptions, true);
    public static final GLOption useDepthClamping = new GLOption("depth_clamp_enabled", readonlyOptions, true);
    public static final BooleanOption renderPicked = new BooleanOption("outline_picking", dynamicOptions, true);
    public static final MultiOption shadowMapSize = new MultiOption("shadow_mapsize", dynamicOptions, 1, "Small", "Medium", "Large", "Huge");
    public static final MultiOption shadowLevel = new MultiOption("shadow_level", dynamicOptions, 0, "Disabled", "Simple Objects", "Objects", "Objects & Structures", "Everything");
    public static final MultiOption rendererType = new MultiOption("renderer_type", dynamicOptions, 0, "Legacy", "Modern");
    public static final BooleanOption useBloom = new BooleanOption("render_bloom", dynamicOptions, false);
    public static final BooleanOption useVignette = new BooleanOption("render_vignette", dynamicOptions, false);
    public static final BooleanOption useFXAA = new BooleanOption("render_fxaa", dynamicOptions, false);
    public static final BooleanOption logExtraErrors = new BooleanOption("log_extra_errors", dynamicOptions, false);
    public static final BooleanOption inverseMouse = new BooleanOption("inverse_mouse", dynamicOptions, false);

    public static final RangeOption fontSizeStatic = new RangeOption("font_static", readonlyOptions, 11, 10, 26);
    public static final RangeOption fontSizeDefault = new RangeOption("font_default", readonlyOptions, 11, 10, 26);
    public static final RangeOption fontSizeItalian = new RangeOption("font_italian", deadOptions, 11, 10, 26);
    public static final RangeOption fontSizeBold = new RangeOption("font_bold", deadOptions, 11, 10, 26);
    public static final RangeOption fontSizeHeader = new RangeOption("font_header", readonlyOptions, 24, 10, 36);
    public static final RangeOption fontSizeMonospaced = new RangeOption("font_monospaced", deadOptions, 11, 10, 26);
    public static final BooleanOption saveSkillsOnExit = new BooleanOption("save_skills_on_quit", dynamicOptions, false);
    public static final BooleanOption impColumn = new BooleanOption("impColumn", partialOptions, true);
    public static final BooleanOption showKChat = new BooleanOption("showKChat", deadOptions, true);
    public static final MultiOption eventLogRotation = new MultiOption("event_log_rotation", readonlyOptions, 2, "Disable", "Single File", "Monthly Files", "Daily Files");
    public static final MultiOption ircLogRotation = new MultiOption("irc_log_rotation", readonlyOptions, 2, "Disable", "Single File", "Monthly Files", "Daily Files");
    public static final MultiOption otherLogRotation = new MultiOption("other_log_rotation", readonlyOptions, 2, "Disable", "Single File", "Monthly Files", "Daily Files");
    public static final MultiOption keyboardLayout = new MultiOption("keyboard_layout", dynamicOptions, 0, "Default", "Cyrillic", "Greek");
    public static final MultiOption ircNotifications = new MultiOption("irc_notif", dynamicOptions, 0, "Everything", "Messages", "Messages With My Name");
    public static final MultiOption customTimerSource = new MultiOption("custim_timer_source", readonlyOptions, 1, "Profile Folder", "Player Folder");
    public static final StringOption customTimer1 = new StringOption("customTimer1", dynamicOptions, "-1|-1");
    public static final StringOption customTimer2 = new StringOption("customTimer2", dynamicOptions, "-1|-1");
    public static final StringOption customTimer3 = new StringOption("customTimer3", dynamicOptions, "-1|-1");
    public static final StringOption customTimer4 = new StringOption("customTimer4", dynamicOptions, "-1|-1");
    public static final StringOption customTimer5 = new StringOption("customTimer5", dynamicOptions, "-1|-1");
    public static final StringOption connectByIpIp = new StringOption("connectByIpIp", dynamicOptions, "127.0.0.1");
    /**
     * The port is held as text, like the address above, so whatever uses it has to parse it into a
     * number.
     */
    public static final StringOption connectByIpPort = new StringOption("connectByIpport", dynamicOptions, "3724");
    public static final MultiOption keybindingsSource = new MultiOption("key_bindings_source", readonlyOptions, 0, "Profile Folder", "Player Folder");
    public static final MultiOption autorunSource = new MultiOption("auto_run_source", readonlyOptions, 0, "Profile Folder", "Player Folder");
    public static final MultiOption execSource = new MultiOption("exec_source", dynamicOptions, 0, "Profile Folder", "Player Folder");
    public static final BooleanOption mountRotation = new BooleanOption("mount_rotation", dynamicOptions, false);

    /**
     * The outline colours take their defaults from OutlineColors. The remaining colours below use
     * local three-component arrays whose components all lie between 0 and 1.
     */
    public static final ColorOption colorNeutralOutline = new ColorOption("color_outline_neutral", dynamicOptions, OutlineColors.NEUTRAL.array());
    public static final ColorOption colorAllyOutline = new ColorOption("color_outline_ally", dynamicOptions, OutlineColors.ALLY.array());
    public static final ColorOption colorFriendOutline = new ColorOption("color_outline_friend", dynamicOptions, OutlineColors.FRIEND.array());
    public static final ColorOption colorHostileOutline = new ColorOption("color_outline_hostile", dynamicOptions, OutlineColors.HOSTILE.array());

    /**
     * Each default lives in a private array next to its option, so no code outside this class can
     * reach it by name.
     */
    private static final float[] colorSystemDefault = new float[] { 0.5f, 1.0f, 0.5f };
    public static final ColorOption colorSystem = new ColorOption("color_system", dynamicOptions, colorSystemDefault);
    private static final float[] colorErrorDefault = new float[] { 1.0f, 0.3f, 0.3f };
    public static final ColorOption colorError = new ColorOption("color_error", dynamicOptions, colorErrorDefault);
    private static final float[] colorWhiteDefault = new float[] { 1.0f, 1.0f, 1.0f };
    public static final ColorOption colorWhite = new ColorOption("color_white", dynamicOptions, colorWhiteDefault);
    private static final float[] colorBlackDefault = new float[] { 0.0f, 0.0f, 0.0f };
    public static final ColorOption colorBlack = new ColorOption("color_black", dynamicOptions, colorBlackDefault);
    private static final float[] colorNavyBlueDefault = new float[] { 0.23f, 0.39f, 1.0f };
    public static final ColorOption colorNavyBlue = new ColorOption("color_navy_blue", dynamicOptions, colorNavyBlueDefault);
    private static final float[] colorGreenDefault = new float[] { 0.4f, 0.72f, 0.47f };
    public static final ColorOption colorGreen = new ColorOption("color_green", dynamicOptions, colorGreenDefault);
    private static final float[] colorRedDefault = new float[] { 1.0f, 0.0f, 0.0f };
    public static final ColorOption colorRed = new ColorOption("color_red", dynamicOptions, colorRedDefault);
    private static final float[] colorMaroonDefault = new float[] { 0.5f, 0.0f, 0.0f };
    public static final ColorOption colorMaroon = new ColorOption("color_maroon", dynamicOptions, colorMaroonDefault);
    private static final float[] colorPurpleDefault = new float[] { 0.5f, 0.0f, 0.5f };
    public static final ColorOption colorPurple = new ColorOption("color_purple", dynamicOptions, colorPurpleDefault);
    private static final float[] colorOrangeDefault = new float[] { 1.0f, 0.58f, 0.04f };
    public static final ColorOption colorOrange = new ColorOption("color_orange", dynamicOptions, colorOrangeDefault);
    private static final float[] colorYellowDefault = new float[] { 1.0f, 1.0f, 0.0f };
    public static final ColorOption colorYellow = new ColorOption("color_yellow", dynamicOptions, colorYellowDefault);
    private static final float[] colorLimeDefault = new float[] { 0.5f, 1.0f, 0.5f };
    public static final ColorOption colorLime = new ColorOption("color_lime", dynamicOptions, colorLimeDefault);
    private static final float[] colorTealDefault = new float[] { 0.0f, 0.5f, 0.5f };
    public static final ColorOption colorTeal = new ColorOption("color_teal", dynamicOptions, colorTealDefault);
    private static final float[] colorCyanDefault = new float[] { 0.0f, 1.0f, 1.0f };
    public static final ColorOption colorCyan = new ColorOption("color_cyan", dynamicOptions, colorCyanDefault);
    private static final float[] colorRoyalBlueDefault = new float[] { 0.5f, 0.5f, 1.0f };
    public static final ColorOption colorRoyalBlue = new ColorOption("color_royal_blue", dynamicOptions, colorRoyalBlueDefault);
    private static final float[] colorFuchsiaDefault = new float[] { 1.0f, 0.0f, 1.0f };
    public static final ColorOption colorFuchsia = new ColorOption("color_fuchsia", dynamicOptions, colorFuchsiaDefault);
    private static final float[] colorGreyDefault = new float[] { 0.5f, 0.75f, 1.0f };
    public static final ColorOption colorGrey = new ColorOption("color_grey", dynamicOptions, colorGreyDefault);
    private static final float[] colorSilverDefault = new float[] { 0.75f, 0.75f, 0.75f };
    public static final ColorOption colorSilver = new ColorOption("color_silver", dynamicOptions, colorSilverDefault);

    public static final BooleanOption loadInventoryStartup = new BooleanOption("loadInventoryStartup", dynamicOptions, true);
    public static final BooleanOption colorItemsDamage = new BooleanOption("colorItemsDamage", readonlyOptions, true);
    public static final BooleanOption thirdPersonCamera = new BooleanOption("thirdPerson", dynamicOptions, false);
    public static final RangeOption fovHorizontal = new RangeOption("fov_horizontal", readonlyOptions, 80, 60, 110);
    public static final RangeOption fpsLimitBackground = new RangeOption("fps_limit_background", dynamicOptions, 30, 5, 60);
    public static final RangeOption fpsLimit = new RangeOption("fps_limit", dynamicOptions, 60, 15, 120);
    public static final BooleanOption fpsLimitEnabled = new BooleanOption("fps_limit_enabled", dynamicOptions, true);
    public static final BooleanOption useNanoTimer = new BooleanOption("use_nano_timer", readonlyOptions, false);
    public static final BooleanOption hidePersonalGoalOnStarup = new BooleanOption("hide_personal_goal", dynamicOptions, false);
    public static final BooleanOption hideOnScreenInfoMessages = new BooleanOption("hide_onscreen_info_messages", dynamicOptions, false);
    public static final BooleanOption hideOnScreenFailMessages = new BooleanOption("hide_onscreen_fail_messages", dynamicOptions, false);
    public static final BooleanOption hideOnScreenHostileMessages = new BooleanOption("hide_onscreen_hostile_messages", dynamicOptions, false);
    public static final BooleanOption hideMenuExamine = new BooleanOption("hide_menu_examine", dynamicOptions, false);
    public static final BooleanOption hideMenuSpamMode = new BooleanOption("hide_menu_spam_mode", dynamicOptions, true);
    public static final BooleanOption hideMenuNoTarget = new BooleanOption("hide_menu_no_target", dynamicOptions, false);
    public static final BooleanOption hideMenuStop = new BooleanOption("hide_menu_stop", dynamicOptions, false);
    public static final BooleanOption showBodyInInventory = new BooleanOption("show_body_in_inventory", readonlyOptions, false);
    public static final BooleanOption showOldQuickbarButtons = new BooleanOption("show_old_quickbar", readonlyOptions, false);
    public static final BooleanOption treeListOutline = new BooleanOption("treelist_outline", dynamicOptions, true);
    public static final BooleanOption highResBinoculars = new BooleanOption("high_res_binoculars", dynamicOptions, true);
    public static final MultiOption skillgainMinimum = new MultiOption("skillgain_minimum", dynamicOptions, 1, "Never", "Per 1.0 Increase", "Per 0.1 Increase", "Per 0.01 Increase", "Per 0.001 Increase", "Always");
    public static final BooleanOption hideAlignmentSkillgain = new BooleanOption("skillgain_no_alignment", dynamicOptions, true);
    public static final BooleanOption hideFavorSkillgain = new BooleanOption("skillgain_no_favor", dynamicOptions, true);
    public static final BooleanOption noWorldRender = new BooleanOption("no_world_render", dynamicOptions, false);
    public static final BooleanOption noTerrainRender = new BooleanOption("no_terrain_render", dynamicOptions, false);
    public static final BooleanOption noBrightness = new BooleanOption("no_brightness", dynamicOptions, false);
    public static final BooleanOption modelsAreResident = new BooleanOption("resident_models", readonlyOptions, false);
    public static final LongOption testMode = new LongOption("test_mode", dynamicOptions, 0L);
    public static final BooleanOption attachEquipment = new BooleanOption("test_attach_equipment", dynamicOptions, false);
    public static final BooleanOption materialAsSuffix = new BooleanOption("material_as_suffix", readonlyOptions, true);
    public static final BooleanOption shiftDragEnabled = new BooleanOption("enable_shift_drag", dynamicOptions, false);
    public static final BooleanOption hideInactiveFriendsFromList = new BooleanOption("hide_inactive_friends", readonlyOptions, false);
    
    public static final RangeOption shiftDragDefault = new RangeOption("shift_drag_default", dynamicOptions, 10, 1, 100);
    public static final BooleanOption vsyncEnabled = new BooleanOption("enable_vsync", readonlyOptions, false);
    public static final BooleanOption logGLErrors = new BooleanOption("log_gl_errors", dynamicOptions, false);
    public static final BooleanOption debugsEnabled = new BooleanOption("enable_debugs", dynamicOptions, false);
    public static final RangeOption seasonOverride = new RangeOption("season_override", readonlyOptions, 0, 0, 4);
    public static final BooleanOption gpuSkinning = new BooleanOption("gpu_skinning", dynamicOptions, true);
    public static final BooleanOption glslDebugLoading = new BooleanOption("glsl_debug_loading", dynamicOptions, false);
    public static final RangeOption maxShaderLights = new RangeOption("max_shader_lights", readonlyOptions, 8, 2, 8);
    /**
     * A plain static flag, not an Option, so it never enters allOptions and is never dumped,
     * saved, loaded or set from the console.
     */
    public static boolean debugsEnabledThisFrame;

    /**
     * Private so the class can never be instantiated; everything is reached through its static
     * members.
     */
    private Options() {}
    
    /**
     * A callback with two calls: one asks the user a question and returns a boolean answer, the
     * other shows a message and returns nothing.
     */
    public interface OptionsCheckCallback {
        boolean showConfirmDialog(String paramString);
        
        void showMessageDialog(String paramString);
    }
    
    /**
     * Prints every option to standard output, one per line, sorted by key.
     */
    public static void dumpOptionValues() { dumpOptionValues(System.out, null); }
    
    /**
     * Copies the registry's values into an array and sorts only that copy, so allOptions keeps its
     * insertion order. With a null separator each option gets its own line through println.
     * Otherwise all options are printed on a single line, with the separator between them and no
     * line break at the end. Each entry is printed with its toString.
     */
    public static void dumpOptionValues(final PrintStream dst, final String separator) {
        Option[] options = allOptions.values().toArray(new Option[0]);
        Arrays.sort(options, new Comparator<Option>(){
            @Override
            public int compare(Option o1, Option o2)
            {
                // Natural String order is case-sensitive, so uppercase sorts before lowercase. For
                // example, "sound_play_PMAlert" comes before "sound_play_ambients" because 'P'
                // (80) is less than 'a' (97).
                return o1.key.compareTo(o2.key);
            }});
        if( separator == null ) {
            for(Option opt: options) {
                dst.println(opt);
            }
        } else {
            // The first option is printed before the loop so separators appear only between items.
            // With three options and ", ", the output reads "a, b, c" with nothing trailing.
            dst.print(options[0]);
            for(int i=1; i<options.length; i++) {
                dst.print(separator);
                dst.print(options[i]);
            }
        }
    }
    
    /**
     * Calls saveValue on every option in registry order. How each value is persisted is up to its
     * Option subclass.
     */
    public static void saveAllOptions() { for(Option opt: allOptions.values()) { opt.saveValue(); } }
    
    /**
     * Calls loadValue on every option in registry order.
     */
    public static void touchAllOptions() { for(Option opt: allOptions.values()) { opt.loadValue(); } }
    
    /**
     * Maps a thread priority option to a Java thread priority.
     * 0 - Minimum
     * 1 - Low
     * 2 - Normal
     * 3 - High
     * 4 - Very High
     */
    public static int convertWurmOptionToThreadPriority(final MultiOption option) {
        // Java thread priorities run from 1 to 10, with 5 as the normal priority. 5 is also the
        // result when the option is null, because the switch is skipped.
        int priority = 5;
        if (option != null) {
            // Indexes 0 to 4 map to the odd values 1, 3, 5, 7 and 9, so High (3) gives 7 and the
            // method never returns 10.
            switch (option.value()) {
                case 0: {
                    priority = 1;
                    break;
                }
                case 1: {
                    priority = 3;
                    break;
                }
                case 2: {
                    priority = 5;
                    break;
                }
                case 3: {
                    priority = 7;
                    break;
                }
                case 4: {
                    priority = 9;
                    break;
                }
                // Any other index prints a warning and falls back to 5, the same as Normal.
                default: {
                    System.out.println("Unexpected Thread priority value so going to use NORM_PRIORITY.");
                    priority = 5;
                    break;
                }
            }
        }
        return priority;
    }
    
    /**
     * Issues OpenGL fog state calls through LWJGL, so it must run on a thread that has a current
     * GL context.
     */
    public static final void applyFogCoordinateSourceOption() {
        // Fog Coordinate Source Control:
        //    controls where OpenGL fog gets its coordinates from
        if (fogCoordSrc.value() != 0) {
            // A nonzero index other than 1 or 2 makes no GL call, but still runs the dev-build
            // error check below.
            if (fogCoordSrc.value() == 1) {
                GL11.glFogi(GL14.GL_FOG_COORDINATE_SOURCE, GL14.GL_FOG_COORDINATE);
            }
            else if (fogCoordSrc.value() == 2) {
                GL11.glFogi(GL14.GL_FOG_COORDINATE_SOURCE, GL14.GL_FRAGMENT_DEPTH);
            }
            // The GL error check runs only when USE_DEV_DEBUG is true, that is, in non-release
            // builds.
            if (Options.USE_DEV_DEBUG) {
                GLHelper.checkGlError("WARNING: The was an error while applying Fog Coordinate Source Option");
            }
        }
    }
    
    /**
     * Returns one of the java.awt.RenderingHints interpolation values, usable with the
     * KEY_INTERPOLATION hint of a Graphics2D. Index 1 gives bilinear and index 2 bicubic.
     */
    public static final Object getTextureScalingHint() {
        Object hint;

        switch ( textureScalingHint.value() ) {
            case 0:
                hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                break;
            case 1:
                hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                break;
            case 2:
                hint = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                break;
            // Out-of-range indexes fall back to nearest neighbour, the same result as index 0.
            default:
                hint = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                break;
        }

        return hint;
    }
    
    /**
     * Maps the MultiOption value to a texture dimension.
     *
     * 0 - 256
     * 1 - 512
     * 2 - 1024
     * 3 - 2048
     * 4 - 4096
     * 5 - 8192
     * other - 16384
     */
    public static final int getTextureSize(final MultiOption option) {
        // The option must not be null, since value() is called on it directly. For indexes 0 to 5
        // the result equals 256 shifted left by the index, so index 3 gives 256 << 3 = 2048. Every
        // other value, including negatives and 6, returns 16384.
        switch ( option.value() ) {
            case 0:
                return 256;
            case 1:
                return 512;
            case 2:
                return 1024;
            case 3:
                return 2048;
            case 4:
                return 4096;
            case 5:
                return 8192;
            default:
                return 16384;
        }
    }

    /**
     * The factor doubles with each step: Short halves and Far doubles the Normal factor of 1.0.
     * Any unexpected index also uses 1.0.
     */
    public static final float getLODMultiplier() {
        float optionsLodMultiplier = 1.0F;

        switch ( lod.value() ) {
            case 0:
                optionsLodMultiplier = 0.5F;
                break;
            case 1:
                optionsLodMultiplier = 1.0F;
                break;
            case 2:
                optionsLodMultiplier = 2.0F;
                break;
            default:
                optionsLodMultiplier = 1.0F;
                break;
        }

        return optionsLodMultiplier;
    }

    /**
     * Returns a lowercase extension with no dot. Only index 0 yields "png"; every other index
     * yields "jpg".
     */
    public static final String getScreenshotFileFomat() {
        String fileFormat;
        switch ( screenshotFileFormat.value() ) {
            case 0:
                fileFormat = "png";
                break;
            case 1:
                fileFormat = "jpg";
                break;
            default:
                fileFormat = "jpg";
                break;
        }
        return fileFormat;
    }
    
    /**
     * Tries an exact key lookup first. On a hit, only that option is printed, even if other keys
     * also contain the text. Otherwise every key containing the text is printed, in registry
     * order, and a final line reports when nothing matched.
     */
    public static void findOptionValue(final String key) {
        final Option exact = allOptions.get(key);
        if( exact != null ) {
            System.out.println(exact);
            return;
        }
        System.out.println("Looking for options matching '"+key+"':");
        boolean found = false;
        for(String candidate: allOptions.keySet()) {
            // indexOf is case-sensitive and matches anywhere in the key. An empty search string
            // returns 0 here, so it matches every key unless an option was stored under the empty
            // key and the exact lookup already returned.
            if( candidate.indexOf(key) != -1 ) {
                System.out.println(allOptions.get(candidate));
                found = true;
            }
        }
        if( ! found ) {
            System.out.println("No matches found.");
        }
    }
    
    /**
     * Unknown keys only print a message. Nothing is thrown and no option changes.
     */
    public static void setOptionValue(final String key, final String value) {
        final Option option = allOptions.get(key);
        if( option == null ) {
            System.out.println("No such option '"+key+"'");
            return;
        }
        
        setOptionValue(option, value);
    }
    
    /**
     * Set membership is tested in this fixed order, and the first set that contains the option
     * decides the outcome. An option in none of the sets gets an error line and is left unchanged.
     * Only dynamic options fall through to the shared update at the end; aa, aniso and partial
     * options are written with setString but skip notifyListeners and the world refresh.
     */
    public static void setOptionValue(final Option option, final String value) {
        if( dynamicOptions.contains(option) ) {
            // Handled by the common update below
        } else if( aaOptions.contains(option) ) {
            option.setString(value);
            System.out.println(option.key+" now has value "+option.valueString());
            return;
        } else if( anisoOptions.contains(option) ) {
            option.setString(value);
            System.out.println(option.key+" now has value "+option.valueString());
            return;
        } else if( readonlyOptions.contains(option) ) {
            System.out.println(option.key+" cannot be changed while playing.");
            return;
        } else if( deadOptions.contains(option) ) {
            System.out.println(option.key+" has no effect.");
            return;
        } else if( partialOptions.contains(option) ) {
            option.setString(value);
            System.out.println("[Experimental] "+option.key+" now has value "+option.valueString());
            return;
        } else if( unreadyOptions.contains(option) ) {
            System.out.println(option.key+" does not support changing yet.");
            return;
        } else {
            System.out.println("Error: No change handler for "+option);
            return;
        }
        
        // The value is stored before notifyListeners runs, so listeners see the new value. The
        // confirmation line then prints the value as the option reports it after setString.
        option.setString(value);
        option.notifyListeners();
        System.out.println(option.key+" now has value "+option.valueString());
        
        // Requests a world refresh after every live change, so CellRenderable.world must already
        // be set up whenever a dynamic option is changed this way.
        CellRenderable.world.setWantsRefresh(true);
        
    }
    
    /**
     * Returns false only for read-only, dead and unready options. Dynamic, aa, aniso and partial
     * options, and any option in none of the sets, count as dynamic. This is broader than the live
     * path in setOptionValue, which notifies listeners only for dynamicOptions.
     */
    public static boolean isDynamic(final Option option) {
        if( readonlyOptions.contains(option) ) {
            return false;
        }
        if( deadOptions.contains(option) ) {
            return false;
        }
        if( unreadyOptions.contains(option) ) {
            return false;
        }
        return true;
    }

    /**
     * Reads settingsVersion once. For stored versions 0 to 8 it runs every step from that
     * version's case down to case 7, then the shared tail after the switch. For example, a stored
     * 5 raises useFBO by one, clears readEula, then turns contribution culling on, sets it to 200
     * and sets maxDynamicLights to 7.
     */
    public static final void checkOptionsVersion() {
        // Older versions fall through so every later migration step is applied.
        switch ( (int) settingsVersion.value() ) {

            // Versions 0 to 2 share one step that calls setInCore on seven GL options before
            // falling into step 3.
            case 0:
            case 1:
            case 2:
                useAutoMipMaps.setInCore();
                useFBO.setInCore();
                useGLSL.setInCore();
                useMultiDraw.setInCore();
                useNonPowerOfTwo.setInCore();
                useOcclusionQueries.setInCore();
                useVBO.setInCore();
            // Step 3 forces dynamic light limiting on with a cap of 8 and turns vsync off. Step 7
            // later lowers the cap to 7 for every upgrade that passes through here.
            case 3:
                limitDynamicLights.set(true);
                maxDynamicLights.set(8);
                vsyncEnabled.set(false);
            case 4:
                // Step 4 lowers useFBO and useVBO by one, and step 5 then raises useFBO by one. So
                // a stored 4 ends with useFBO back where it started and only useVBO lower.
                useFBO.set(useFBO.value() - 1);
                useVBO.set(useVBO.value() - 1);
            case 5:
                useFBO.set(useFBO.value() + 1);
            case 6:
                // Every upgrade from version 6 or below resets has_read_eula to false.
                readEula.set(false);
            case 7:
                enableContributionCulling.set(true);
                contributionCullingStatic.set(200);
                maxDynamicLights.set(7);
                // Case 7 ends the chain of steps. Versions 7 and 8 both go on to the tail below,
                // which only the default case skips by returning.
                break;
            case 8:
                break;
            // Versions 9 and above, and negative values, print "Options up-to-date!" and return,
            // so the test-server tail and the settingsVersion write never run for them.
            default:
                System.out.println("Options up-to-date!");
                return;
        }
        // Test-server builds also get normal mapping switched on during any upgrade that reaches
        // this point.
        if (WurmMain.USES_TEST_SERVER) {
            normalMapping.set(true);
        }
        settingsVersion.setString("Intentionally resetting settings version.");
    }
}
