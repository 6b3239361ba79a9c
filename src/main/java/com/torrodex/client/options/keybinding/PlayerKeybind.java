/*
 * Defines the fixed set of player key bindings. Each constant pairs a human-readable label, a
 * command string and a category taken from PlayerKeybindCategory. The three values are set once by
 * the constructor and are only read back through the three getters. For most constants the command
 * equals the constant's own name, but some differ and a group of HUD entries store quoted
 * lower-case phrases. Code that looks a binding up by command text must therefore compare against
 * getCommand() rather than name(). Grouping comes from the category field, not from the source
 * comment headings or the declaration position.
 */
package com.torrodex.client.options.keybinding;

import static com.torrodex.client.options.keybinding.PlayerKeybindCategory.*;

/**
 * Declaration order sets each constant's ordinal and the order values() returns, so inserting or
 * moving a constant shifts the ordinals of everything after it. Categories are not contiguous in
 * that order: ITEM constants appear in two separate runs. Anything that groups bindings should
 * filter on getCategory() instead of relying on position.
 */
public enum PlayerKeybind {
    // Player Movement
    MOVE_FORWARD("Move forward", "MOVE_FORWARD", MOVEMENT),
    MOVE_BACK("Move backwards", "MOVE_BACK", MOVEMENT),
    MOVE_LEFT("Move left", "MOVE_LEFT", MOVEMENT),
    MOVE_RIGHT("Move right", "MOVE_RIGHT", MOVEMENT),
    TURN_LEFT("Turn left", "TURN_LEFT", MOVEMENT),
    /**
     * The constant name and its command text differ here: name() yields TURN_RIGH while
     * getCommand() yields TURN_RIGHT. valueOf("TURN_RIGHT") would therefore throw
     * IllegalArgumentException, and a lookup from a stored command string has to go through
     * getCommand().
     */
    TURN_RIGH("Turn right", "TURN_RIGHT", MOVEMENT),
    TURN_UP("Turn up", "TURN_UP", MOVEMENT),
    TURN_DOWN("Turn down", "TURN_DOWN", MOVEMENT),
    GLANCE_LEFT("Glance left", "GLANCE_LEFT", MOVEMENT),
    GLANCE_RIGHT("Glance right", "GLANCE_RIGHT", MOVEMENT),
    AUTORUN("Autorun", "AUTORUN", MOVEMENT),
    STRAFE("Strafe", "STRAFE", MOVEMENT),
    CENTER_VIEW("Center view", "CENTER_VIEW", MOVEMENT),
    /**
     * The command holds literal double-quote characters around a two-word phrase. getCommand()
     * returns the quotes as part of the value, 21 characters in all: 19 for the phrase plus the
     * two quotes. The command also no longer matches name().
     */
    TOGGLE_FREE_LOOK_MODE("Toggle free look mode", "\"toggle freelookmode\"", MOVEMENT),
    // HUD / Ui
    TOGGLE_CHAT("Toggle chat", "TOGGLE_CHAT", HUD),
    /**
     * NEXT_TAB/PREVIOUS_TAB and NEXT_WINDOW/PREVIOUS_WINDOW form two forward/backward pairs. Each
     * pair uses the same command style as the constant name.
     */
    NEXT_TAB("Next tab", "NEXT_TAB", HUD),
    PREVIOUS_TAB("Previous tab", "PREVIOUS_TAB", HUD),
    NEXT_WINDOW("Next window", "NEXT_WINDOW", HUD),
    PREVIOUS_WINDOW("Previous window", "PREVIOUS_WINDOW", HUD),
    MAIN_MENU("Main menu", "MAIN_MENU", HUD),
    STOP_OR_MAIN_MENU("Stop or main menu", "STOP_OR_MAIN_MENU", HUD),
    /**
     * Eight numbered select-button constants run from 1 to 8, with no slot 0. Their ordinals
     * follow the numbers, so SELECT_BUTTON_1 precedes SELECT_BUTTON_8 in values().
     */
    SELECT_BUTTON_1("Select button 1", "SELECT_BUTTON_1", HUD),
    SELECT_BUTTON_2("Select button 2", "SELECT_BUTTON_2", HUD),
    SELECT_BUTTON_3("Select button 3", "SELECT_BUTTON_3", HUD),
    SELECT_BUTTON_4("Select button 4", "SELECT_BUTTON_4", HUD),
    SELECT_BUTTON_5("Select button 5", "SELECT_BUTTON_5", HUD),
    SELECT_BUTTON_6("Select button 6", "SELECT_BUTTON_6", HUD),
    SELECT_BUTTON_7("Select button 7", "SELECT_BUTTON_7", HUD),
    SELECT_BUTTON_8("Select button 8", "SELECT_BUTTON_8", HUD),
    /**
     * Toolbelt slots are numbered 1 to 10, ten constants in all. This differs from the arrangement
     * constants below, which use digits 1 to 9 and then 0.
     */
    ACTIVATE_TOOL1("Activate toolbelt slot 1", "ACTIVATE_TOOL1", HUD),
    ACTIVATE_TOOL2("Activate toolbelt slot 2", "ACTIVATE_TOOL2", HUD),
    ACTIVATE_TOOL3("Activate toolbelt slot 3", "ACTIVATE_TOOL3", HUD),
    ACTIVATE_TOOL4("Activate toolbelt slot 4", "ACTIVATE_TOOL4", HUD),
    ACTIVATE_TOOL5("Activate toolbelt slot 5", "ACTIVATE_TOOL5", HUD),
    ACTIVATE_TOOL6("Activate toolbelt slot 6", "ACTIVATE_TOOL6", HUD),
    ACTIVATE_TOOL7("Activate toolbelt slot 7", "ACTIVATE_TOOL7", HUD),
    ACTIVATE_TOOL8("Activate toolbelt slot 8", "ACTIVATE_TOOL8", HUD),
    ACTIVATE_TOOL9("Activate toolbelt slot 9", "ACTIVATE_TOOL9", HUD),
    ACTIVATE_TOOL10("Activate toolbelt slot 10", "ACTIVATE_TOOL10", HUD),
    /**
     * Ten load constants are declared with digits 1 to 9 followed by 0. In values() order,
     * LOAD_TOOLBELT0 comes after LOAD_TOOLBELT9 rather than first.
     */
    LOAD_TOOLBELT1("Load toolbelt arrangement 1", "LOAD_TOOLBELT1", HUD),
    LOAD_TOOLBELT2("Load toolbelt arrangement 2", "LOAD_TOOLBELT2", HUD),
    LOAD_TOOLBELT3("Load toolbelt arrangement 3", "LOAD_TOOLBELT3", HUD),
    LOAD_TOOLBELT4("Load toolbelt arrangement 4", "LOAD_TOOLBELT4", HUD),
    LOAD_TOOLBELT5("Load toolbelt arrangement 5", "LOAD_TOOLBELT5", HUD),
    LOAD_TOOLBELT6("Load toolbelt arrangement 6", "LOAD_TOOLBELT6", HUD),
    LOAD_TOOLBELT7("Load toolbelt arrangement 7", "LOAD_TOOLBELT7", HUD),
    LOAD_TOOLBELT8("Load toolbelt arrangement 8", "LOAD_TOOLBELT8", HUD),
    LOAD_TOOLBELT9("Load toolbelt arrangement 9", "LOAD_TOOLBELT9", HUD),
    LOAD_TOOLBELT0("Load toolbelt arrangement 0", "LOAD_TOOLBELT0", HUD),
    /**
     * The unnumbered SAVE_TOOLBELT comes before ten numbered saves, making eleven save constants
     * against ten load constants. It has no numbered counterpart on the load side.
     */
    SAVE_TOOLBELT("Save current toolbelt arrangement", "SAVE_TOOLBELT", HUD),
    SAVE_TOOLBELT1("Save toolbelt arrangement 1", "SAVE_TOOLBELT1", HUD),
    SAVE_TOOLBELT2("Save toolbelt arrangement 2", "SAVE_TOOLBELT2", HUD),
    SAVE_TOOLBELT3("Save toolbelt arrangement 3", "SAVE_TOOLBELT3", HUD),
    SAVE_TOOLBELT4("Save toolbelt arrangement 4", "SAVE_TOOLBELT4", HUD),
    SAVE_TOOLBELT5("Save toolbelt arrangement 5", "SAVE_TOOLBELT5", HUD),
    SAVE_TOOLBELT6("Save toolbelt arrangement 6", "SAVE_TOOLBELT6", HUD),
    SAVE_TOOLBELT7("Save toolbelt arrangement 7", "SAVE_TOOLBELT7", HUD),
    SAVE_TOOLBELT8("Save toolbelt arrangement 8", "SAVE_TOOLBELT8", HUD),
    SAVE_TOOLBELT9("Save toolbelt arrangement 9", "SAVE_TOOLBELT9", HUD),
    SAVE_TOOLBELT0("Save toolbelt arrangement 0", "SAVE_TOOLBELT0", HUD),
    /**
     * NEXT_TOOLBELT and PREV_TOOLBELT cycle arrangements rather than name one. The command keeps
     * the shortened PREV spelling used in the constant name.
     */
    NEXT_TOOLBELT("Next toolbelt arrangement", "NEXT_TOOLBELT", HUD),
    PREV_TOOLBELT("Previous toolbelt arrangement", "PREV_TOOLBELT", HUD),
    /**
     * Skill-tracker saves mirror the toolbelt layout: one unnumbered save plus digits 1 to 9 and
     * 0, eleven constants in total.
     */
    SAVE_SKILL_TRACKER("Save current skill tracker arrangement", "SAVE_SKILL_TRACKER", HUD),
    SAVE_SKILL_TRACKER1("Save skill tracker arrangement 1", "SAVE_SKILL_TRACKER1", HUD),
    SAVE_SKILL_TRACKER2("Save skill tracker arrangement 2", "SAVE_SKILL_TRACKER2", HUD),
    SAVE_SKILL_TRACKER3("Save skill tracker arrangement 3", "SAVE_SKILL_TRACKER3", HUD),
    SAVE_SKILL_TRACKER4("Save skill tracker arrangement 4", "SAVE_SKILL_TRACKER4", HUD),
    SAVE_SKILL_TRACKER5("Save skill tracker arrangement 5", "SAVE_SKILL_TRACKER5", HUD),
    SAVE_SKILL_TRACKER6("Save skill tracker arrangement 6", "SAVE_SKILL_TRACKER6", HUD),
    SAVE_SKILL_TRACKER7("Save skill tracker arrangement 7", "SAVE_SKILL_TRACKER7", HUD),
    SAVE_SKILL_TRACKER8("Save skill tracker arrangement 8", "SAVE_SKILL_TRACKER8", HUD),
    SAVE_SKILL_TRACKER9("Save skill tracker arrangement 9", "SAVE_SKILL_TRACKER9", HUD),
    SAVE_SKILL_TRACKER0("Save skill tracker arrangement 0", "SAVE_SKILL_TRACKER0", HUD),
    /**
     * Ten skill-tracker loads follow, again ordered 1 to 9 then 0. As with the toolbelt, there is
     * no unnumbered load entry.
     */
    LOAD_SKILL_TRACKER1("Load skill tracker arrangement 1", "LOAD_SKILL_TRACKER1", HUD),
    LOAD_SKILL_TRACKER2("Load skill tracker arrangement 2", "LOAD_SKILL_TRACKER2", HUD),
    LOAD_SKILL_TRACKER3("Load skill tracker arrangement 3", "LOAD_SKILL_TRACKER3", HUD),
    LOAD_SKILL_TRACKER4("Load skill tracker arrangement 4", "LOAD_SKILL_TRACKER4", HUD),
    LOAD_SKILL_TRACKER5("Load skill tracker arrangement 5", "LOAD_SKILL_TRACKER5", HUD),
    LOAD_SKILL_TRACKER6("Load skill tracker arrangement 6", "LOAD_SKILL_TRACKER6", HUD),
    LOAD_SKILL_TRACKER7("Load skill tracker arrangement 7", "LOAD_SKILL_TRACKER7", HUD),
    LOAD_SKILL_TRACKER8("Load skill tracker arrangement 8", "LOAD_SKILL_TRACKER8", HUD),
    LOAD_SKILL_TRACKER9("Load skill tracker arrangement 9", "LOAD_SKILL_TRACKER9", HUD),
    LOAD_SKILL_TRACKER0("Load skill tracker arrangement 0", "LOAD_SKILL_TRACKER0", HUD),
    /**
     * NEXT_SKILL_TRACKER and PREV_SKILL_TRACKER repeat the cycling pair used for the toolbelt,
     * placed after the numbered entries.
     */
    NEXT_SKILL_TRACKER("Next skill tracker arrangement", "NEXT_SKILL_TRACKER", HUD),
    PREV_SKILL_TRACKER("Previous skill tracker arrangement", "PREV_SKILL_TRACKER", HUD),
    TOGGLE_CLIMB("Toggle climb", "TOGGLE_CLIMB", HUD),
    TOGGLE_FAITHFUL("Toggle faithful", "TOGGLE_FAITHFUL", HUD),
    TOGGLE_LAWFUL("Toggle lawful", "TOGGLE_LAWFUL", HUD),
    TOGGLE_FIGHT_SPAM("Toggle fight spam", "TOGGLE_FIGHT_SPAM", HUD),
    TOGGLE_CHARACTER_WINDOW("Toggle character window", "TOGGLE_CHARACTER_WINDOW", HUD),
    TOGGLE_CHARACTER("Toggle character", "TOGGLE_CHARACTER", HUD),
    TOGGLE_MAP("Toggle map", "TOGGLE_MAP", HUD),
    TOGGLE_VALREI_MAP("Toggle valrei map", "TOGGLE_VALREI_MAP", HUD),
    TOGGLE_HUD_SETTINGS("Toggle hud settings", "TOGGLE_HUD_SETTINGS", HUD),
    TOGGLE_BACKPACK("Toggle backpack", "TOGGLE_BACKPACK", HUD),
    TOGGLE_QUIVER("Toggle quiver", "TOGGLE_QUIVER", HUD),
    TOGGLE_CRAFTING("Toggle crafting window", "TOGGLE_CRAFTING", HUD),
    TOGGLE_CRAFTING_RECIPES("Toggle crafting recipes", "TOGGLE_CRAFTING_RECIPES", HUD),
    TOGGLE_COOKBOOK("Toggle cookbook window", "TOGGLE_COOKBOOK", HUD),
    /**
     * From here to Quit, every command is a quoted lower-case phrase instead of an upper-case
     * identifier. The quote characters are stored in the string and returned by getCommand().
     */
    TOGGLE_CONSOLE("Toggle console", "\"toggle console\"", HUD),
    TOGGLE_SKILLS("Toggle skills", "\"toggle skills\"", HUD),
    TOGGLE_INVENTORY("Toggle inventory", "\"toggle inventory\"", HUD),
    TOGGLE_STATS("Toggle stats", "\"toggle stats\"", HUD),
    /**
     * Four constants, from CHECK_SLEEP to TOGGLE_FIGHT, store a quoted say phrase whose second
     * word starts with a slash. For example, TOGGLE_FIGHT's command is the quoted text say /fl,
     * which shares no word with its display name.
     */
    CHECK_SLEEP("Check sleep", "\"say /sleep\"", HUD),
    CHECK_TIME("Check time", "\"say /time\"", HUD),
    TOGGLE_MISSION("Toggle mission", "\"say /mission\"", HUD),
    TOGGLE_FIGHT("Toggle fight", "\"say /fl\"", HUD),
    /**
     * TOGGLE_GUI and SCREENSHOT keep the quoted-phrase form. SCREENSHOT's command is a single
     * quoted word with no space inside the quotes.
     */
    TOGGLE_GUI("Toggle gui", "\"toggle gui\"", HUD),
    SCREENSHOT("Screenshot", "\"screenshot\"", HUD),
    /**
     * This constant is written in mixed case, so name() returns Quit. Because Enum.valueOf is
     * case-sensitive, valueOf("QUIT") throws IllegalArgumentException.
     */
    Quit("Quit", "\"quit\"", HUD),
    // Actions
    EXAMINE("Examine", "EXAMINE", ACTION),
    /**
     * DEFAULT_TERRAFORM_ACTION is filed under ACTION, not TERRAFORM, so filtering by the TERRAFORM
     * category will not include it.
     */
    DEFAULT_TERRAFORM_ACTION("Default terraform action", "DEFAULT_TERRAFORM_ACTION", ACTION),
    EQUIP("Equip", "EQUIP", ACTION),
    EQUIP_LEFT("Equip left", "EQUIP_LEFT", ACTION),
    EQUIP_RIGHT("Equip right", "EQUIP_RIGHT", ACTION),
    UNEQUIP("Unequip", "UNEQUIP", ACTION),
    FIRSTAID("First aid", "FIRSTAID", ACTION),
    TREAT("Treat", "TREAT", ACTION),
    ABSORB("Absorb", "ABSORB", ACTION),
    CLIMB_UP("Climb up", "CLIMB_UP", ACTION),
    CLIMB_DOWN("Climb down", "CLIMB_DOWN", ACTION),
    TRACK("Track", "TRACK", ACTION),
    FISH("Fish", "FISH", ACTION),
    STOP("Stop", "STOP", ACTION),
    SELL("Sell", "SELL", ACTION),
    TRADE("Trade", "TRADE", ACTION),
    FILET("Filet", "FILET", ACTION),
    /**
     * None of this constant's strings match its name: the display text is Secure and the command
     * is SECURE. Looking it up by name() and by getCommand() gives different keys.
     */
    PLANT_SIGN("Secure", "SECURE", ACTION),
    /**
     * PLANT_LEFT and PLANT_RIGHT are ACTION bindings, while PLANT and PLANT_CENTER further down
     * are NATURE bindings. The four planting entries therefore split across two categories.
     */
    PLANT_LEFT("Plant on left", "PLANT_LEFT", ACTION),
    PLANT_RIGHT("Plant on right", "PLANT_RIGHT", ACTION),
    INVESTIGATE("Investigate tile", "INVESTIGATE", ACTION),
    // Crafting
    ADD_TO_CRAFTING_WINDOW("Add to crafting window", "ADD_TO_CRAFTING_WINDOW", CRAFTING),
    IMPROVE("Improve", "IMPROVE", CRAFTING),
    REPAIR("Repair", "REPAIR", CRAFTING),
    CONTINUE("Continue", "CONTINUE", CRAFTING),
    FINISH("Finish", "FINISH", CRAFTING),
    PLAN_BUILDING("Plan building", "PLAN_BUILDING", CRAFTING),
    FINALIZE_BUILDING("Finalize building", "FINALIZE_BUILDING", CRAFTING),
    // Items & Ground
    ACTIVATE("Activate", "ACTIVATE", ITEM),
    OPEN("Open", "OPEN", ITEM),
    CLOSE("Close", "CLOSE", ITEM),
    TAKE("Take", "TAKE", ITEM),
    DROP("Drop", "DROP", ITEM),
    DROP_AS_PILE("Drop as pile", "DROP_AS_PILE", ITEM),
    COMBINE("Combine", "COMBINE", ITEM),
    LOCK("Lock", "LOCK", ITEM),
    UNLOCK("Unlock", "UNLOCK", ITEM),
    DRAG("Drag", "DRAG", ITEM),
    STOP_DRAGGING("Stop dragging", "STOP_DRAGGING", ITEM),
    PUSH("Push", "PUSH", ITEM),
    PUSH_GENTLY("Push gently", "PUSH_GENTLY", ITEM),
    PULL("Pull", "PULL", ITEM),
    PULL_GENTLY("Pull gently", "PULL_GENTLY", ITEM),
    TURN_CLOCKWISE("Turn clockwise", "TURN_CLOCKWISE", ITEM),
    TURN_COUNTERCLOCKWISE("Turn counterclockwise", "TURN_COUNTERCLOCKWISE", ITEM),
    SIT("Sit", "SIT", ITEM),
    STAND_UP("Stand up", "STAND_UP", ITEM),
    MEDITATE("Meditate", "MEDITATE", ITEM),
    SACRIFICE("Sacrifice", "SACRIFICE", ITEM),
    LOAD_CARGO("Load cargo", "LOAD_CARGO", ITEM),
    UNLOAD_CARGO("Unload cargo", "UNLOAD_CARGO", ITEM),
    MOVE_CENTER("Move to center", "MOVE_CENTER", ITEM),
    /**
     * The command is IDENTIFY, shorter than the constant name IDENTIFY_FRAGMENT, whereas
     * COMBINE_FRAGMENT below keeps its full name as its command.
     */
    IDENTIFY_FRAGMENT("Identify fragment", "IDENTIFY", ITEM),
    COMBINE_FRAGMENT("Combine fragment", "COMBINE_FRAGMENT", ITEM),
    // Creatures
    LEAD("Lead", "LEAD", CREATURE),
    STOP_LEADING("Stop leading", "STOP_LEADING", CREATURE),
    TAME("Tame", "TAME", CREATURE),
    FEED("Feed", "FEED", CREATURE),
    BREED("Breed", "BREED", CREATURE),
    GROOM("Groom", "GROOM", CREATURE),
    BUTCHER("Butcher", "BUTCHER", CREATURE),
    BURY("Bury", "BURY", CREATURE),
    BURY_ALL("Bury all", "BURY_ALL", CREATURE),
    SHEAR("Shear", "SHEAR", CREATURE),
    MILK("Milk", "MILK", CREATURE),
    // Nature, Farming & Foraging
    HARVEST("Harvest", "HARVEST", NATURE),
    FARM("Farm", "FARM", NATURE),
    SOW("Sow", "SOW", NATURE),
    CULTIVATE("Cultivate", "CULTIVATE", NATURE),
    PICK_SPROUT("Pick sprout", "PICK_SPROUT", NATURE),
    PRUNE("Prune", "PRUNE", NATURE),
    CUT_DOWN("Cut down", "CUT_DOWN", NATURE),
    CHOP_UP("Chop up", "CHOP_UP", NATURE),
    FORAGE("Forage", "FORAGE", NATURE),
    FORAGE_VEG("Forage vegetable", "FORAGE_VEG", NATURE),
    FORAGE_RESOURCE("Forage resource", "FORAGE_RESOURCE", NATURE),
    FORAGE_BERRIES("Forage berries", "FORAGE_BERRIES", NATURE),
    BOTANIZE("Botanize", "BOTANIZE", NATURE),
    BOTANIZE_SEEDS("Botanize seeds", "BOTANIZE_SEEDS", NATURE),
    BOTANIZE_HERBS("Botanize herbs", "BOTANIZE_HERBS", NATURE),
    BOTANIZE_RESOURCE("Botanize resources", "BOTANIZE_RESOURCE", NATURE),
    BOTANIZE_SPICES("Botanize spices", "BOTANIZE_SPICES", NATURE),
    /**
     * The slash in this display name appears only in the label. The command remains the plain
     * identifier PICK.
     */
    PICK("Pick herb/spice", "PICK", NATURE),
    PICK_FLOWERS("Pick flower", "PICK_FLOWERS", NATURE),
    PLANT("Plant naturally", "PLANT", NATURE),
    PLANT_CENTER("Plant in center", "PLANT_CENTER", NATURE),
    /**
     * GATHER is labelled Gather grass here in NATURE, while COLLECT in TERRAFORM is labelled
     * Gather snow. Their display texts share a verb, but their commands and categories differ.
     */
    GATHER("Gather grass", "GATHER", NATURE),
    TRIM("Trim grass", "TRIM", NATURE),
    // Terraforming & Mining
    DIG("Dig", "DIG", TERRAFORM),
    DIG_TO_PILE("Dig to pile", "DIG_TO_PILE", TERRAFORM),
    PACK("Pack", "PACK", TERRAFORM),
    PAVE("Pave", "PAVE", TERRAFORM),
    PAVE_CORNER("Pave nearest corner", "PAVE_CORNER", TERRAFORM),
    DREDGE("Dredge", "DREDGE", TERRAFORM),
    LEVEL("Level", "LEVEL", TERRAFORM),
    FLATTEN("Flatten", "FLATTEN", TERRAFORM),
    FLATTEN_BORDER("Flatten border", "FLATTEN_BORDER", TERRAFORM),
    MINE_SURFACE("Mine surface", "MINE_SURFACE", TERRAFORM),
    /**
     * The display text is just Tunnel, while the command keeps the full MINE_TUNNEL identifier.
     */
    MINE_TUNNEL("Tunnel", "MINE_TUNNEL", TERRAFORM),
    MINE_FORWARD("Mine forward", "MINE_FORWARD", TERRAFORM),
    MINE_DOWN("Mine down", "MINE_DOWN", TERRAFORM),
    MINE_UP("Mine up", "MINE_UP", TERRAFORM),
    PROSPECT("Prospect", "PROSPECT", TERRAFORM),
    ANALYSE("Analyse", "ANALYSE", TERRAFORM),
    COLLECT("Gather snow", "COLLECT", TERRAFORM),
    // Fighting & Weaponry
    TARGET("Target", "TARGET", FIGHTING),
    TARGET_HOSTILE("Target hostile", "TARGET_HOSTILE", FIGHTING),
    NO_TARGET("No target", "NO_TARGET", FIGHTING),
    FIGHT_DEFENSIVE("Fight defensive", "FIGHT_DEFENSIVE", FIGHTING),
    FIGHT_NORMAL("Fight normal", "FIGHT_NORMAL", FIGHTING),
    FIGHT_AGGRESSIVELY("Fight aggressively", "FIGHT_AGGRESSIVELY", FIGHTING),
    /**
     * Nine aim constants cover a three-by-three grid: upper, middle (written without a row word,
     * as in AIM_LEFT) and lower rows, each with left, middle and right. Capitalisation of the
     * display text varies between rows.
     */
    AIM_UPPER_LEFT("Aim upper Left", "AIM_UPPER_LEFT", FIGHTING),
    AIM_UPPER_MIDDLE("Aim upper Middle", "AIM_UPPER_MIDDLE", FIGHTING),
    AIM_UPPER_RIGHT("Aim upper Right", "AIM_UPPER_RIGHT", FIGHTING),
    AIM_LEFT("Aim left", "AIM_LEFT", FIGHTING),
    AIM_MIDDLE("Aim middle", "AIM_MIDDLE", FIGHTING),
    AIM_RIGHT("Aim right", "AIM_RIGHT", FIGHTING),
    AIM_LOWER_LEFT("Aim lower left", "AIM_LOWER_LEFT", FIGHTING),
    AIM_LOWER_MIDDLE("Aim lower middle", "AIM_LOWER_MIDDLE", FIGHTING),
    AIM_LOWER_RIGHT("Aim lower right", "AIM_LOWER_RIGHT", FIGHTING),
    /**
     * Seven archery entries follow. Each display name is prefixed with Archery, while the commands
     * keep the bare constant names.
     */
    SHOOT("Archery Shoot", "SHOOT", FIGHTING),
    QUICK_SHOT("Archery Quick Shot", "QUICK_SHOT", FIGHTING),
    SHOOT_FACE("Archery Shoot Face", "SHOOT_FACE", FIGHTING),
    SHOOT_TORSO("Archery Shoot Torso", "SHOOT_TORSO", FIGHTING),
    SHOOT_LEFTARM("Archery Shoot Left Arm", "SHOOT_LEFTARM", FIGHTING),
    SHOOT_RIGHTARM("Archery Shoot Right Arm", "SHOOT_RIGHTARM", FIGHTING),
    SHOOT_LEGS("Archery Shoot Legs", "SHOOT_LEGS", FIGHTING),
    DEFEND_LEFT("Defend left", "DEFEND_LEFT", FIGHTING),
    DEFEND_RIGHT("Defend right", "DEFEND_RIGHT", FIGHTING),
    DEFEND_UPPER("Defend upper", "DEFEND_UPPER", FIGHTING),
    DEFEND_LOWER("Defend lower", "DEFEND_LOWER", FIGHTING),
    FOCUS("Focus", "FOCUS", FIGHTING),
    SHIELD_BASH("Shield bash", "SHIELD_BASH", FIGHTING),
    /**
     * Five special moves are numbered 1 to 5, each with its own command.
     */
    SPECIAL_MOVE1("Special move 1", "SPECIAL_MOVE1", FIGHTING),
    SPECIAL_MOVE2("Special move 2", "SPECIAL_MOVE2", FIGHTING),
    SPECIAL_MOVE3("Special move 3", "SPECIAL_MOVE3", FIGHTING),
    SPECIAL_MOVE4("Special move 4", "SPECIAL_MOVE4", FIGHTING),
    SPECIAL_MOVE5("Special move 5", "SPECIAL_MOVE5", FIGHTING),
    // Miscellaneous & Devotion
    PRAY("Pray", "PRAY", PRIEST),
    /**
     * The PRIEST category holds exactly four constants, PRAY through LINK. Nothing else in the
     * enum uses that category.
     */
    PREACH("Preach", "PREACH", PRIEST),
    LISTEN("Listen", "LISTEN", PRIEST),
    LINK("Link", "LINK", PRIEST),
    /**
     * Although these constants sit under the devotion heading, WINCH through FIRE carry the ITEM
     * category. getCategory() groups them with the item bindings declared earlier, not with
     * PRIEST.
     */
    WINCH("Winch", "WINCH", ITEM),
    WINCH5("Winch 5", "WINCH5", ITEM),
    WINCH10("Winch 10", "WINCH10", ITEM),
    UNWIND("Unwind", "UNWIND", ITEM),
    LOAD("Load", "LOAD", ITEM),
    UNLOAD("Unload", "UNLOAD", ITEM),
    FIRE("Fire", "FIRE", ITEM),
    // Spells
    BLESS("Bless", "BLESS", SPELLS),
    /**
     * The spell section, from BLESS to REBIRTH, holds 92 constants. Every one has category SPELLS
     * and a command identical to its constant name, so valueOf(getCommand()) returns the same
     * constant for each spell.
     */
    DISPEL("Dispel", "DISPEL", SPELLS),
    DIRT_SPELL("Dirt spell", "DIRT_SPELL", SPELLS),
    LOCATE_SOUL("Locate soul", "LOCATE_SOUL", SPELLS),
    LIGHT_TOKEN("Light token", "LIGHT_TOKEN", SPELLS),
    NOLOCATE("Nolocate", "NOLOCATE", SPELLS),
    CURE_LIGHT("Cure light", "CURE_LIGHT", SPELLS),
    CURE_MEDIUM("Cure medium", "CURE_MEDIUM", SPELLS),
    CURE_SERIOUS("Cure serious", "CURE_SERIOUS", SPELLS),
    HUMID_DRIZZLE("Humid drizzle", "HUMID_DRIZZLE", SPELLS),
    WARD("Ward", "WARD", SPELLS),
    WILD_GROWTH("Wild growth", "WILD_GROWTH", SPELLS),
    LIGHT_OF_FO("Light of fo", "LIGHT_OF_FO", SPELLS),
    WRATH_OF_MAGRANON("Wrath of magranon", "WRATH_OF_MAGRANON", SPELLS),
    DISINTEGRATE("Disintegrate", "DISINTEGRATE", SPELLS),
    MASS_STAMINA("Mass stamina", "MASS_STAMINA", SPELLS),
    FIRE_PILLAR("Fire pillar", "FIRE_PILLAR", SPELLS),
    MOLE_SENSES("Mole senses", "MOLE_SENSES", SPELLS),
    STRONGWALL("Strongwall", "STRONGWALL", SPELLS),
    LOCATE_ARTIFACT("Locate artifact", "LOCATE_ARTIFACT", SPELLS),
    TORNADO("Tornado", "TORNADO", SPELLS),
    TENTACLES("Tentacles", "TENTACLES", SPELLS),
    REVEAL_CREATURES("Reveal creatures", "REVEAL_CREATURES", SPELLS),
    ICE_PILLAR("Ice pillar", "ICE_PILLAR", SPELLS),
    REVEAL_SETTLEMENTS("Reveal settlements", "REVEAL_SETTLEMENTS", SPELLS),
    FUNGUS_TRAP("Fungus trap", "FUNGUS_TRAP", SPELLS),
    FUNGUS_SPELL("Fungus", "FUNGUS_SPELL", SPELLS),
    PAINRAIN("Painrain", "PAINRAIN", SPELLS),
    SCORN_OF_LIBILA("Scorn of Libila", "SCORN_OF_LIBILA", SPELLS),
    BEARPAWS("Bearpaws", "BEARPAWS", SPELLS),
    WILLOWSPINE("Willowspine", "WILLOWSPINE", SPELLS),
    SIXTH_SENSE("Sixth sense", "SIXTH_SENSE", SPELLS),
    MORNING_FOG("Morning fog", "MORNING_FOG", SPELLS),
    CHARM("Charm", "CHARM", SPELLS),
    REFRESH_SPELL("Refresh spell", "REFRESH_SPELL", SPELLS),
    OAKSHELL("Oakshell", "OAKSHELL", SPELLS),
    FOREST_GIANT_STRENGTH("Forest giant strength", "FOREST_GIANT_STRENGTH", SPELLS),
    TANGLEWEAVE("Tangleweave", "TANGLEWEAVE", SPELLS),
    GENESIS("Genesis", "GENESIS", SPELLS),
    HEAL_SPELL("Heal spell", "HEAL_SPELL", SPELLS),
    FRANTIC_CHARGE("Frantic charge", "FRANTIC_CHARGE", SPELLS),
    FIRE_HEART("Fire heart", "FIRE_HEART", SPELLS),
    DOMINATE("Dominate", "DOMINATE", SPELLS),
    SMITE("Smite", "SMITE", SPELLS),
    GOAT_SHAPE("Goat shape", "GOAT_SHAPE", SPELLS),
    SHARD_OF_ICE("Shard of ice", "SHARD_OF_ICE", SPELLS),
    EXCEL("Excel", "EXCEL", SPELLS),
    WISDOM_OF_VYNORA("Wisdom of vynora", "WISDOM_OF_VYNORA", SPELLS),
    DRAIN_HEALTH("Drain health", "DRAIN_HEALTH", SPELLS),
    PHANTASMS("Phantasms", "PHANTASMS", SPELLS),
    ROTTING_GUT("Rotting gut", "ROTTING_GUT", SPELLS),
    WEAKNESS("Weakness", "WEAKNESS", SPELLS),
    TRUEHIT("Truehit", "TRUEHIT", SPELLS),
    HELL_STRENGTH("Hell strength", "HELL_STRENGTH", SPELLS),
    DRAIN_STAMINA("Drain stamina", "DRAIN_STAMINA", SPELLS),
    WORM_BRAINS("Worm brains", "WORM_BRAINS", SPELLS),
    LIBILAS_DEMISE("Libilas demise", "LIBILAS_DEMISE", SPELLS),
    LURKER_IN_THE_WOODS("Lurker in the woods", "LURKER_IN_THE_WOODS", SPELLS),
    LIFETRANSFER("Lifetransfer", "LIFETRANSFER", SPELLS),
    VESSEL("Vessel", "VESSEL", SPELLS),
    DARK_MESSENGER("Dark messenger", "DARK_MESSENGER", SPELLS),
    COURIER("Courier", "COURIER", SPELLS),
    VENOM("Venom", "VENOM", SPELLS),
    BREAK_ALTAR("Break altar", "BREAK_ALTAR", SPELLS),
    FOS_TOUCH("Fos touch", "FOS_TOUCH", SPELLS),
    FOS_DEMISE("Fos demise", "FOS_DEMISE", SPELLS),
    DRAGONS_DEMISE("Dragons demise", "DRAGONS_DEMISE", SPELLS),
    VYNORAS_DEMISE("Vynoras demise", "VYNORAS_DEMISE", SPELLS),
    MAGRANONS_SHIELD("Magranons shield", "MAGRANONS_SHIELD", SPELLS),
    FLAMING_AURA("Flaming aura", "FLAMING_AURA", SPELLS),
    LURKER_IN_THE_DARK("Lurker in the dark", "LURKER_IN_THE_DARK", SPELLS),
    SELFHEALERS_DEMISE("Selfhealers demise", "SELFHEALERS_DEMISE", SPELLS),
    AURA_OF_SHARED_PAIN("Aura of shared pain", "AURA_OF_SHARED_PAIN", SPELLS),
    SUNDER("Sunder", "SUNDER", SPELLS),
    ANIMALS_DEMISE("Animals demise", "ANIMALS_DEMISE", SPELLS),
    CIRCLE_OF_CUNNING("Circle of cunning", "CIRCLE_OF_CUNNING", SPELLS),
    OPULENCE("Opulence", "OPULENCE", SPELLS),
    FROSTBRAND("Frostbrand", "FROSTBRAND", SPELLS),
    MIND_STEALER("Mind stealer", "MIND_STEALER", SPELLS),
    LURKER_IN_THE_DEEP("Lurker in the deep", "LURKER_IN_THE_DEEP", SPELLS),
    VYNORAS_HAND("Vynoras hand", "VYNORAS_HAND", SPELLS),
    MEND("Mend", "MEND", SPELLS),
    WIND_OF_AGES("Wind of ages", "WIND_OF_AGES", SPELLS),
    NIMBLENESS("Nimbleness", "NIMBLENESS", SPELLS),
    HUMANS_DEMISE("Humans demise", "HUMANS_DEMISE", SPELLS),
    ROTTING_TOUCH("Rotting touch", "ROTTING_TOUCH", SPELLS),
    MAGRANONS_DEMISE("Magranons demise", "MAGRANONS_DEMISE", SPELLS),
    BLOODTHIRST("Bloodthirst", "BLOODTHIRST", SPELLS),
    WEB_ARMOUR("Web armour", "WEB_ARMOUR", SPELLS),
    BLESSINGS_OF_THE_DARK("Blessings of the dark", "BLESSINGS_OF_THE_DARK", SPELLS),
    LIBILAS_SHIELDING("Libilas shielding", "LIBILAS_SHIELDING", SPELLS),
    REBIRTH("Rebirth", "REBIRTH", SPELLS),
    /**
     * This lone semicolon ends the constant list. The Java language requires it because fields and
     * a constructor follow the constants.
     */
    ;
    /**
     * All three fields are final and assigned only in the constructor. Each constant's label,
     * command and category stay fixed for the life of the program and are shared by every user of
     * that constant.
     */
    private final String                displayName;
    private final String                command;
    private final PlayerKeybindCategory category;

    /**
     * An enum constructor is implicitly private and runs once per constant during class
     * initialisation, in declaration order. It stores its arguments as given. Every constant shown
     * passes non-null literals, so none of the getters returns null.
     */
    PlayerKeybind(String displayName, String command, PlayerKeybindCategory category) {
        this.displayName = displayName;
        this.command = command;
        this.category = category;
    }

    /**
     * Returns the label exactly as written in the constant's declaration. Capitalisation is not
     * normalised, so entries such as Aim upper Left and Aim lower left differ in case.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the stored command verbatim, including any embedded double quotes. For most
     * constants this equals name(), but the quoted HUD phrases and entries such as TURN_RIGH,
     * PLANT_SIGN and IDENTIFY_FRAGMENT do not.
     */
    public String getCommand() {
        return command;
    }

    /**
     * The category decides grouping. Because ITEM constants appear in two separate runs of the
     * declaration order, collecting one category means filtering values() with this getter.
     */
    public PlayerKeybindCategory getCategory(){
        return category;
    }
}
