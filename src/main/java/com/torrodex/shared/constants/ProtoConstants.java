package com.torrodex.shared.constants;

/**
 * Opcodes of the protocol between client and server, for both directions. A frame is an int length,
 * a byte opcode and the payload; the length counts the opcode and the payload. Payloads use
 * DataOutputStream: strings by writeUTF, arrays as an int count (-1 for null) and the items, 2D
 * arrays as an array of arrays. The two directions number their opcodes apart, so the same value
 * means different things going up and coming down.
 */
public interface ProtoConstants {
   /** Status query a server list sends on a fresh connection; no payload. */
   byte CMD_STATUS_QUERY = 1;
   /** Answer: name (UTF), players (int), max players (int), version (UTF), password required (boolean). */
   byte CMD_STATUS_REPLY = 2;

   // Client to server.

   /** The sign-in ticket (byte array) and whether it was renewed (boolean). */
   byte CMD_STEAM_AUTH_TICKET = 3;
   /** User name, password, server password, steam id (UTF each), extra tile data wanted (boolean). */
   byte CMD_LOGIN = 4;
   /** x, y, h, x rotation (floats), key bits (byte), layer (int), speed change (boolean), move and fall modifiers (floats). */
   byte CMD_MOVE_TO = 5;
   /** x, y, h, x rotation (floats), key bits, flags (bytes), layer (int), bridge id (long), ground offset (int), speed change (boolean). */
   byte CMD_MOVE_TO_MOD = 6;
   /** Each as changed flag and value: mount speed (short), wind impact (byte), speed (float), wind (flag only), climbing (boolean). */
   byte CMD_MOVE_CHANGES = 7;
   /** Bridge id (long), -10 for none. */
   byte CMD_NEW_BRIDGE_ID = 8;
   /** Teleport counter (int). */
   byte CMD_TELEPORT_OK = 9;
   /** Flying (boolean). */
   byte CMD_FLYING = 10;
   /** Window and text (UTF each). */
   byte CMD_MESSAGE = 11;
   /** Question id (int). */
   byte CMD_PERMISSIONS_BACK = 12;
   /** Player name (UTF). */
   byte CMD_PERMISSIONS_ADDED_MANUALLY = 13;
   /** Question id (int), new name, new owner (UTF), manage (boolean), player ids (long[]), allowed (boolean[][]). */
   byte CMD_PERMISSIONS_APPLY_CHANGES = 14;
   /** No payload; answered by CMD_SET_MAP_PERMISSIONS_ANNOTATIONS. */
   byte CMD_REQUEST_MAP_PERMISSIONS = 15;
   /** Annotation id (long), type (byte). */
   byte CMD_REMOVE_ANNOTATION = 16;
   /** Window id, parent id (longs). */
   byte CMD_OPEN_INVENTORY = 17;
   /** Target id (long), item ids (long[]). */
   byte CMD_MOVE_SOME_ITEMS = 18;
   /** Item ids (long[]). */
   byte CMD_EQUIP_SOME_ITEMS = 19;
   /** No payload. */
   byte CMD_REQUEST_FULL_RECIPE_LIST = 20;
   /** Recipe id (short). */
   byte CMD_REQUEST_FOR_RECIPE = 21;
   /** Recipe id (short), favourite (boolean). */
   byte CMD_RECIPE_FAVOURITE = 22;
   /** Recipe id (short). */
   byte CMD_MARK_RECIPE = 23;
   /** Recipe id (short), notes (UTF). */
   byte CMD_RECIPE_NOTES = 24;
   /** Recipe id (short). */
   byte CMD_REMOVE_RECIPE = 25;
   /** Target id (long), action id (short). */
   byte CMD_ACTION = 26;
   /** Target ids (long[]), action id (short). */
   byte CMD_ACTION_ON_SEVERAL = 27;
   /** Action id (short). */
   byte CMD_LOCAL_ACTION = 28;
   /** Item id (long), -1 for none. */
   byte CMD_ACTIVATE_ITEM = 29;
   /** Request id (byte), source id (long), target ids (long[]); answered by CMD_ADD_AVAILABLE_ACTIONS. */
   byte CMD_REQUEST_ACTIONS = 30;
   /** Target id (long). */
   byte CMD_DEFAULT_ACTION = 31;
   /** Action id (short). */
   byte CMD_COMBAT_ACTION = 32;
   /** Category (byte), text (UTF). */
   byte CMD_NEW_TICKET = 33;
   /** Form id (int), count (int), then name and value (UTF each) per field. */
   byte CMD_BML_ANSWER = 34;
   /** Reason (UTF); the client closes the connection after it. */
   byte CMD_DISCONNECT = 35;
   /** Server name (UTF), x, y (ints), type (byte), name (UTF), icon (byte); answered by CMD_ADD_MAP_ANNOTATIONS. */
   byte CMD_ADD_ANNOTATION = 36;
   /** Agrees to the trade as it stands (boolean), or takes the agreement back. */
   byte CMD_TRADE_AGREE = 37;
   /** No payload; ends the trade. */
   byte CMD_CLOSE_TRADE = 38;
   /** New face (long), mirror item id (long). */
   byte CMD_NEW_FACE = 39;
   /** Text of the village's recruitment ad (UTF). */
   byte CMD_RECRUITMENT_AD = 40;
   /** No payload; answered by CMD_ADD_CREATION_CATEGORY_LISTS and CMD_ADD_ITEM_TO_CREATION_LIST. */
   byte CMD_REQUEST_CREATION_LIST = 41;
   /** Structure id (long), after the server's CMD_REQUEST_STRUCTURE_CREATION_LIST; answered by the creation window's messages. */
   byte CMD_REQUEST_CREATION_LIST_FOR_STRUCTURE = 42;
   /** Item id (long), id of what it is put on (long, -1 for nothing), x, y, h, rotation (floats). */
   byte CMD_PLACE_ITEM = 43;

   // Server to client.

   /** Success (boolean), failure message (UTF). */
   byte CMD_STEAM_AUTH_RESULT = 3;
   /** Success (boolean), status text (UTF), retry in seconds (long), developer (boolean), may fly (boolean). */
   byte CMD_LOGIN_REPLY = 4;

   // One per handler of ServerConnectionListenerClass, in its order; the payload is the handler's
   // parameters in declared order (enums by their code, a List<PlayerAction> as a count and id and
   // name per action, a Vector3f as three floats). Overloads have names of their own here.
   byte CMD_LOGIN_RESULT = 5;
   byte CMD_SERVER_TIME = 6;
   byte CMD_CLEAR_TEXT_WINDOW = 7;
   byte CMD_TEXT_MESSAGE = 8;
   byte CMD_MULTICOLOR_TEXT_MESSAGE = 9;
   byte CMD_TELEPORT = 10;
   byte CMD_SET_SPEED_MODIFIER = 11;
   byte CMD_ADD_THE_CREATURE = 12;
   byte CMD_MOVE_THE_CREATURE = 13;
   byte CMD_MOVE_CREATURE = 14;
   byte CMD_DELETE_CREATURE = 15;
   byte CMD_PLAY_DEAD_THEN_REPLACE_WITH_CORPSE = 16;
   byte CMD_START_MOVING = 17;
   byte CMD_TILE_SOME_STRIP_FAR = 18;
   byte CMD_TILE_SOME_STRIP = 19;
   byte CMD_ADD_AVAILABLE_ACTIONS = 20;
   byte CMD_ADD_AVAILABLE_SELECTION_BAR_ACTIONS = 21;
   byte CMD_UPDATE_SELECTIONBAR_ACTIONS = 22;
   byte CMD_SET_SELECTED_ITEM_FOR_KEEPING = 23;
   byte CMD_ADD_ITEM = 24;
   byte CMD_ADD_NEW_PROJECTILE = 25;
   byte CMD_ADD_PROJECTILE = 26;
   byte CMD_REMOVE_ITEM = 27;
   byte CMD_TILE_SOME_STRIP_CAVE = 28;
   byte CMD_SET_ACTION_STRING = 29;
   byte CMD_SET_UPDATE_PLAYER_KINGDOM = 30;
   byte CMD_SET_TARGET_CREATURE = 31;
   byte CMD_SET_HAS_TARGET = 32;
   byte CMD_SET_CREATURE_DAMAGE = 33;
   byte CMD_SET_ITEM_STATE = 34;
   byte CMD_RESET_MOVEMENT = 35;
   byte CMD_STOP_SOUND_ENGINE = 36;
   byte CMD_CHECK_IF_START_SOUND_ENGINE = 37;
   byte CMD_ADD_EFFECT = 38;
   byte CMD_ADD_COMPLEX_EFFECT = 39;
   byte CMD_REMOVE_EFFECT = 40;
   byte CMD_SET_STAMINA = 41;
   byte CMD_SET_HUNGER = 42;
   byte CMD_SET_HUNGER_AND_NUTRIENTS = 43;
   byte CMD_SET_THIRST = 44;
   byte CMD_SET_WEIGHT = 45;
   byte CMD_SET_TIMELEFT = 46;
   byte CMD_ADD_HOUSE = 47;
   byte CMD_ADD_BRIDGE = 48;
   byte CMD_REMOVE_HOUSE = 49;
   byte CMD_REMOVE_STRUCTURE = 50;
   byte CMD_BUILD_MARK = 51;
   byte CMD_ADD_WALL = 52;
   byte CMD_SET_WALL_OPEN = 53;
   byte CMD_SET_WALL_PASSABLE = 54;
   byte CMD_SHOW_HTML = 55;
   byte CMD_RENAME = 56;
   byte CMD_OPEN_TRADE_WINDOW = 57;
   byte CMD_CLOSE_TRADE_WINDOW = 58;
   byte CMD_SET_TRADE_AGREE = 59;
   byte CMD_TRADE_CHANGED = 60;
   byte CMD_RENAME_ITEM = 61;
   byte CMD_CHANGE_MODEL_NAME = 62;
   byte CMD_ADD_FENCE = 63;
   byte CMD_REMOVE_FENCE = 64;
   byte CMD_OPEN_WALL = 65;
   byte CMD_OPEN_FENCE = 66;
   byte CMD_ADD_MINE_DOOR = 67;
   byte CMD_REMOVE_MINE_DOOR = 68;
   byte CMD_OPEN_MINE_DOOR = 69;
   byte CMD_CLOSE_MINE_DOOR = 70;
   byte CMD_PLAY_SOUND = 71;
   byte CMD_PLAY_MUSIC = 72;
   byte CMD_SET_STATUS_STRING = 73;
   byte CMD_JOIN_GROUP = 74;
   byte CMD_PART_GROUP = 75;
   byte CMD_SET_CREATURE_ATTITUDE = 76;
   byte CMD_ADD_TO_ACHIEVEMENT_LIST = 77;
   byte CMD_ADD_ACHIEVEMENT = 78;
   byte CMD_OPEN_PERSONAL_GOALS_WINDOW = 79;
   byte CMD_ADD_TO_PERSONAL_GOAL_LIST = 80;
   byte CMD_UPDATE_PERSONAL_GOAL_LIST = 81;
   byte CMD_ADD_TO_KINGDOM_LIST = 82;
   byte CMD_SET_WEATHER = 83;
   byte CMD_SET_CLIMBING = 84;
   byte CMD_SET_STUNNED = 85;
   byte CMD_SET_TOGGLE = 86;
   byte CMD_TOGGLE_ARCHERY_MODE = 87;
   byte CMD_SET_DEAD = 88;
   byte CMD_SET_CREATURE_LAYER = 89;
   byte CMD_TOGGLE_CLIENT_FEATURE = 90;
   byte CMD_ATTACH_EFFECT = 91;
   byte CMD_UNATTACH_EFFECT = 92;
   byte CMD_SET_EQUIPMENT = 93;
   byte CMD_SET_DAMAGE_STATE = 94;
   byte CMD_SET_WALL_DAMAGE_STATE = 95;
   byte CMD_USE_ITEM = 96;
   byte CMD_USE_ITEM_WITH_RARITY = 97;
   byte CMD_REPAINT = 98;
   byte CMD_RESIZE = 99;
   byte CMD_SET_RARITY = 100;
   byte CMD_SET_BRIDGE_ID = 101;
   byte CMD_ATTACH_CREATURE = 102;
   byte CMD_SET_VEHICLE_CONTROLLER = 103;
   byte CMD_SET_WATER = 104;
   byte CMD_PLAY_ANIMATION = 105;
   byte CMD_PLAY_ANIMATION_WITH_TARGET_ITEM = 106;
   byte CMD_SET_STANCE = 107;
   byte CMD_SET_GROUND_OFFSET = 108;
   byte CMD_SET_WIND_IMPACT = 109;
   byte CMD_SET_MOUNT_SPEED = 110;
   byte CMD_SET_NEW_FACE = 111;
   byte CMD_OPEN_PORTAL_MAP = 112;
   byte CMD_SET_CURRENT_SERVER_INFORMATION = 113;
   byte CMD_ADD_MAP_ANNOTATIONS = 114;
   byte CMD_REMOVE_MAP_ANNOTATIONS = 115;
   byte CMD_CLEAR_MAP_ANNOTATIONS_BY_TYPE = 116;
   byte CMD_ADD_VALREI_MAP_CREATURE_ENTITY = 117;
   byte CMD_ADD_VALREI_MAP_DEMI_GOD_ENTITY = 118;
   byte CMD_ADD_VALREI_MAP_CUSTOM_DEITY_ENTITY = 119;
   byte CMD_ADD_VALREI_COLLECTIBLE_ENTITY_TO_HEX = 120;
   byte CMD_ADD_VALREI_SOURCE_TOKEN_ENTITY_TO_HEX = 121;
   byte CMD_UPDATE_VALREI_MAP_CREATURE_ENTITY = 122;
   byte CMD_UPDATE_VALRE_MAP_CREATURE_TIME_TO_MOVE = 123;
   byte CMD_UPDATE_VALREI_FIGHT_LIST = 124;
   byte CMD_OPEN_VALREI_FIGHT_WINDOW = 125;
   byte CMD_CANCEL_PLACING_ITEM = 126;
   byte CMD_START_PLACING_ITEM = 127;
   byte CMD_SET_IS_UNFINISHED_VIEW_FOR_CREATION_WINDOW = (byte) 128;
   byte CMD_CLEAR_ITEM_LISTS_FOR_CREATION_WINDOW = (byte) 129;
   byte CMD_SET_CURRENT_CATEGORY_FOR_CREATION_WINDOW = (byte) 130;
   byte CMD_ADD_CREATION_GROUND_ITEM = (byte) 131;
   byte CMD_REPLACE_CREATION_GROUND_ITEM = (byte) 132;
   byte CMD_SET_ACTION_RESULT = (byte) 133;
   byte CMD_UPDATE_CREATION_GROUND_ITEM = (byte) 134;
   byte CMD_REMOVE_CREATION_GROUND_ITEM = (byte) 135;
   byte CMD_ADD_CREATION_CATEGORY_LISTS = (byte) 136;
   byte CMD_ADD_ITEM_TO_CREATION_LIST = (byte) 137;
   byte CMD_ADD_CREATION_ITEM = (byte) 138;
   byte CMD_SORT_CREATION_ITEM_LIST = (byte) 139;
   byte CMD_REQUEST_STRUCTURE_CREATION_LIST = (byte) 140;
   byte CMD_ADD_PLONK = (byte) 141;
   byte CMD_SET_MAP_PERMISSIONS_ANNOTATIONS = (byte) 142;
   byte CMD_ADD_LOOKING_FOR_VILLAGE_ITEM = (byte) 143;
   byte CMD_SET_ROTATION = (byte) 144;
   byte CMD_SET_AVAILABLE_SERVER = (byte) 145;
   byte CMD_ADD_FIGHT_MOVE = (byte) 146;
   byte CMD_TOGGLE_SHIELD = (byte) 147;
   byte CMD_SET_FIGHT_STYLE = (byte) 148;
   byte CMD_ADD_SPELL_EFFECT = (byte) 149;
   byte CMD_ADD_STATUS_EFFECT = (byte) 150;
   byte CMD_REMOVE_STATUS_EFFECT = (byte) 151;
   byte CMD_ADD_TILE_EFFECT = (byte) 152;
   byte CMD_REMOVE_TILE_EFFECT = (byte) 153;
   byte CMD_REMOVE_SPELL_EFFECT = (byte) 154;
   byte CMD_SET_SKILL = (byte) 155;
   byte CMD_UPDATE_SKILL = (byte) 156;
   byte CMD_OPEN_INVENTORY_WINDOW = (byte) 157;
   byte CMD_OPEN_INVENTORY_CONTAINER_WINDOW = (byte) 158;
   byte CMD_OPENA_MANAGE_RECRUITMENT_AD_WINDOW = (byte) 159;
   byte CMD_OPEN_WINDOF_OF_TYPE = (byte) 160;
   byte CMD_CLOSE_INVENTORY_WINDOW = (byte) 161;
   byte CMD_ADD_FAKE_INVENTORY_ITEM = (byte) 162;
   byte CMD_REMOVE_FAKE_INVENTORY_ITEM = (byte) 163;
   byte CMD_ADD_INVENTORY_ITEM = (byte) 164;
   byte CMD_REMOVE_INVENTORY_ITEM = (byte) 165;
   byte CMD_UPDATE_INVENTORY_ITEM = (byte) 166;
   byte CMD_UPDATE_INVENTORY_ITEM_DATA = (byte) 167;
   byte CMD_UPDATE_INVENTORY_ITEM_PARENT = (byte) 168;
   byte CMD_UPDATE_INVENTORY_ITEM_NAME = (byte) 169;
   byte CMD_UPDATE_INVENTORY_ITEM_CUSTOM_NAME = (byte) 170;
   byte CMD_UPDATE_INVENTORY_ITEM_COLOR = (byte) 171;
   byte CMD_UPDATE_INVENTORY_ITEM_PRICE = (byte) 172;
   byte CMD_UPDATE_INVENTORY_ITEM_TEMPERATURE = (byte) 173;
   byte CMD_UPDATE_INVENTORY_ITEM_TYPE = (byte) 174;
   byte CMD_SHOW_BML_FORM = (byte) 175;
   byte CMD_SET_FIGHT_MOVE_OPTIONS = (byte) 176;
   byte CMD_SET_FIGHT_POSITION = (byte) 177;
   byte CMD_ADD_MISSION_STATE = (byte) 178;
   byte CMD_REMOVE_MISSION_STATE = (byte) 179;
   byte CMD_ADD_TEMPLATE_ITEM = (byte) 180;
   byte CMD_ADD_CLOTHING = (byte) 181;
   byte CMD_REMOVE_CLOTHING = (byte) 182;
   byte CMD_ADD_MOUNT_ITEM = (byte) 183;
   byte CMD_REMOVE_MOUNT_ITEM = (byte) 184;
   byte CMD_ADD_MOUNT_SADDLE = (byte) 185;
   byte CMD_REMOVE_MOUNT_SADDLE = (byte) 186;
   byte CMD_ADD_MOUNT_BAGS = (byte) 187;
   byte CMD_REMOVE_MOUNT_BAGS = (byte) 188;
   byte CMD_ADD_BARDING = (byte) 189;
   byte CMD_REMOVE_BARDING = (byte) 190;
   byte CMD_CHANGE_MOUNT_SHOE = (byte) 191;
   byte CMD_ADD_BRIDLE = (byte) 192;
   byte CMD_REMOVE_BRIDLE = (byte) 193;
   byte CMD_SET_WAYSTONE_DATA = (byte) 194;
   byte CMD_SET_LINKS_PROTECTION = (byte) 195;
   byte CMD_SET_LINKS = (byte) 196;
   byte CMD_HIDE_LINKS = (byte) 197;
   byte CMD_FOCUS_LEVEL_CHANGED = (byte) 198;
   byte CMD_REMOVE_WALL = (byte) 199;
   byte CMD_ADD_ROOF = (byte) 200;
   byte CMD_REMOVE_ROOF = (byte) 201;
   byte CMD_ADD_FLOOR = (byte) 202;
   byte CMD_REMOVE_FLOOR = (byte) 203;
   byte CMD_ADD_BRIDGE_PART = (byte) 204;
   byte CMD_REMOVE_BRIDGE_PART = (byte) 205;
   byte CMD_UPDATE_PLAYER_TITLES = (byte) 206;
   byte CMD_UPDATE_SLEEP_BONUS_INFO = (byte) 207;
   byte CMD_UPDATE_TARGET_STATUS = (byte) 208;
   byte CMD_OPEN_FACE_CUSTOMIZATION = (byte) 209;
   byte CMD_DRUMROLL_STARTED = (byte) 210;
   byte CMD_CLEAR_FRIENDS_LIST = (byte) 211;
   byte CMD_UPDATE_FRIEND_LIST = (byte) 212;
   byte CMD_CLEAR_SUPPORT_TICKETS = (byte) 213;
   byte CMD_UPDATE_SUPPORT_TICKET = (byte) 214;
   byte CMD_UPDATE_SUPPORT_TICKET_DATA = (byte) 215;
   byte CMD_REMOVE_SUPPORT_TICKET = (byte) 216;
   byte CMD_CLOSE_PLAN_WINDOW = (byte) 217;
   byte CMD_OPEN_PLAN_WINDOW = (byte) 218;
   byte CMD_SETUP_PERMISSIONS_MANAGEMENT = (byte) 219;
   byte CMD_PERMISSIONS_MANUALLY_ADD_REPLY = (byte) 220;
   byte CMD_PERMISSIONS_APPLY_CHANGE_FAIL = (byte) 221;
   byte CMD_PERMISSIONS_HIDE = (byte) 222;
   byte CMD_SHOW_DEED_PLAN = (byte) 223;
   byte CMD_SHOW_LIST = (byte) 224;
   byte CMD_ADD_RECIPE = (byte) 225;
   byte CMD_ADD_RECIPE_DETAILS = (byte) 226;
   byte CMD_CHANGE_RECIPE_FAVOURITE = (byte) 227;
   byte CMD_CHANGE_RECIPE_NOTES = (byte) 228;
}
