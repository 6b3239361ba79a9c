// Stands in for the game server's message encoding: which opcode and payload each message has.
package com.torrodex.stubs.gameserver;

import com.torrodex.shared.constants.ProtoConstants;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the protocol by name, each with its opcode and the types of its payload, and the
 * reading and writing of payloads by those types. A type string has one letter per value: B byte,
 * S short, I int, J long, F float, Z boolean, T text (writeUTF); "[x" is an int count (-1 for
 * null) and that many x; "(xy..)" is a group of values; "?x" a present flag and, if set, an x.
 * Server messages are named as the client's ServerConnectionListenerClass handlers (overloads have
 * names of their own: multicolorTextMessage, setHungerAndNutrients, setWallDamageState,
 * useItemWithRarity, addRecipeDetails); enums go as their code, a list of actions as
 * [(S id, T name)].
 */
final class Messages implements ProtoConstants {
   /** A recipe ingredient, an ingredient group and a recipe, as the client reads them. */
   private static final String INGREDIENT = "(TBSSZZT)";
   private static final String GROUP = "?(TS[" + INGREDIENT + "Z)";
   private static final String RECIPE = "(STBSZZTT" + GROUP + GROUP + "[" + INGREDIENT + "[" + INGREDIENT + "[(T[" + GROUP + "))";

   /** A message: its name, opcode and payload types. */
   static final class Message {
      final String name;
      final byte opcode;
      final String types;

      Message(String name, byte opcode, String types) {
         this.name = name;
         this.opcode = opcode;
         this.types = types;
      }
   }

   private static final Map<String, Message> SERVER_MESSAGES = new HashMap<>();
   private static final Map<Byte, Message> CLIENT_MESSAGES = new HashMap<>();

   static {
      client("statusQuery", CMD_STATUS_QUERY, "");
      client("steamAuthTicket", CMD_STEAM_AUTH_TICKET, "[BZ");
      client("login", CMD_LOGIN, "TTTTZ");
      client("moveTo", CMD_MOVE_TO, "FFFFBIZFF");
      client("moveToMod", CMD_MOVE_TO_MOD, "FFFFBBIJIZ");
      client("moveChanges", CMD_MOVE_CHANGES, "ZSZBZFZZZ");
      client("newBridgeId", CMD_NEW_BRIDGE_ID, "J");
      client("teleportOk", CMD_TELEPORT_OK, "I");
      client("flying", CMD_FLYING, "Z");
      client("message", CMD_MESSAGE, "TT");
      client("permissionsBack", CMD_PERMISSIONS_BACK, "I");
      client("permissionsAddedManually", CMD_PERMISSIONS_ADDED_MANUALLY, "T");
      client("permissionsApplyChanges", CMD_PERMISSIONS_APPLY_CHANGES, "ITTZ[J[[Z");
      client("requestMapPermissions", CMD_REQUEST_MAP_PERMISSIONS, "");
      client("removeAnnotation", CMD_REMOVE_ANNOTATION, "JB");
      client("openInventory", CMD_OPEN_INVENTORY, "JJ");
      client("moveSomeItems", CMD_MOVE_SOME_ITEMS, "J[J");
      client("equipSomeItems", CMD_EQUIP_SOME_ITEMS, "[J");
      client("requestFullRecipeList", CMD_REQUEST_FULL_RECIPE_LIST, "");
      client("requestForRecipe", CMD_REQUEST_FOR_RECIPE, "S");
      client("recipeFavourite", CMD_RECIPE_FAVOURITE, "SZ");
      client("markRecipe", CMD_MARK_RECIPE, "S");
      client("recipeNotes", CMD_RECIPE_NOTES, "ST");
      client("removeRecipe", CMD_REMOVE_RECIPE, "S");
      client("action", CMD_ACTION, "JS");
      client("actionOnSeveral", CMD_ACTION_ON_SEVERAL, "[JS");
      client("localAction", CMD_LOCAL_ACTION, "S");
      client("activateItem", CMD_ACTIVATE_ITEM, "J");
      client("requestActions", CMD_REQUEST_ACTIONS, "BJ[J");
      client("defaultAction", CMD_DEFAULT_ACTION, "J");
      client("combatAction", CMD_COMBAT_ACTION, "S");
      client("newTicket", CMD_NEW_TICKET, "BT");
      client("bmlAnswer", CMD_BML_ANSWER, "I[(TT)");
      client("disconnect", CMD_DISCONNECT, "T");
      client("addAnnotation", CMD_ADD_ANNOTATION, "TIIBTB");
      client("tradeAgree", CMD_TRADE_AGREE, "Z");
      client("closeTrade", CMD_CLOSE_TRADE, "");
      client("newFace", CMD_NEW_FACE, "JJ");
      client("recruitmentAd", CMD_RECRUITMENT_AD, "T");
      client("requestCreationList", CMD_REQUEST_CREATION_LIST, "");
      client("requestCreationListForStructure", CMD_REQUEST_CREATION_LIST_FOR_STRUCTURE, "J");
      client("placeItem", CMD_PLACE_ITEM, "JJFFFF");

      server("statusReply", CMD_STATUS_REPLY, "TIITZ");
      server("steamAuthResult", CMD_STEAM_AUTH_RESULT, "ZT");
      server("loginReply", CMD_LOGIN_REPLY, "ZTJZZ");
      server("loginResult", CMD_LOGIN_RESULT, "TTFFFFIJJBBIBJF");
      server("serverTime", CMD_SERVER_TIME, "JJ");
      server("clearTextWindow", CMD_CLEAR_TEXT_WINDOW, "T");
      server("textMessage", CMD_TEXT_MESSAGE, "TFFFTB");
      server("multicolorTextMessage", CMD_MULTICOLOR_TEXT_MESSAGE, "T[(TB)B");
      server("teleport", CMD_TELEPORT, "ZFFFFIIZBI");
      server("setSpeedModifier", CMD_SET_SPEED_MODIFIER, "F");
      server("addTheCreature", CMD_ADD_THE_CREATURE, "JTTTBFFFFBZBZIBBBJB");
      server("moveTheCreature", CMD_MOVE_THE_CREATURE, "JBBB");
      server("moveCreature", CMD_MOVE_CREATURE, "JBBFB");
      server("deleteCreature", CMD_DELETE_CREATURE, "J");
      server("playDeadThenReplaceWithCorpse", CMD_PLAY_DEAD_THEN_REPLACE_WITH_CORPSE, "JJTTTBFFFFBTSFI");
      server("startMoving", CMD_START_MOVING, "");
      server("tileSomeStripFar", CMD_TILE_SOME_STRIP_FAR, "SS[[SSS[[B");
      server("tileSomeStrip", CMD_TILE_SOME_STRIP, "SS[[I[[SSS[[B");
      server("addAvailableActions", CMD_ADD_AVAILABLE_ACTIONS, "B[(ST)T");
      server("addAvailableSelectionBarActions", CMD_ADD_AVAILABLE_SELECTION_BAR_ACTIONS, "B[(ST)");
      server("updateSelectionbarActions", CMD_UPDATE_SELECTIONBAR_ACTIONS, "J");
      server("setSelectedItemForKeeping", CMD_SET_SELECTED_ITEM_FOR_KEEPING, "J");
      server("addItem", CMD_ADD_ITEM, "JTTTBFFFFBTSFJBBJI");
      server("addNewProjectile", CMD_ADD_NEW_PROJECTILE, "JBTTB(FFF)(FFF)(FFF)FB");
      server("addProjectile", CMD_ADD_PROJECTILE, "JBTTBFFFFBFFFJJFF");
      server("removeItem", CMD_REMOVE_ITEM, "J");
      server("tileSomeStripCave", CMD_TILE_SOME_STRIP_CAVE, "SSS[[IS[[S[[B");
      server("setActionString", CMD_SET_ACTION_STRING, "JTS");
      server("setUpdatePlayerKingdom", CMD_SET_UPDATE_PLAYER_KINGDOM, "B");
      server("setTargetCreature", CMD_SET_TARGET_CREATURE, "J");
      server("setHasTarget", CMD_SET_HAS_TARGET, "JZ");
      server("setCreatureDamage", CMD_SET_CREATURE_DAMAGE, "JF");
      server("setItemState", CMD_SET_ITEM_STATE, "JS");
      server("resetMovement", CMD_RESET_MOVEMENT, "");
      server("stopSoundEngine", CMD_STOP_SOUND_ENGINE, "");
      server("checkIfStartSoundEngine", CMD_CHECK_IF_START_SOUND_ENGINE, "");
      server("addEffect", CMD_ADD_EFFECT, "JSFFFITFF");
      server("addComplexEffect", CMD_ADD_COMPLEX_EFFECT, "JJSFFFIFFIBB");
      server("removeEffect", CMD_REMOVE_EFFECT, "J");
      server("setStamina", CMD_SET_STAMINA, "FF");
      server("setHunger", CMD_SET_HUNGER, "FB");
      server("setHungerAndNutrients", CMD_SET_HUNGER_AND_NUTRIENTS, "FBBBBB");
      server("setThirst", CMD_SET_THIRST, "F");
      server("setWeight", CMD_SET_WEIGHT, "F");
      server("setTimeleft", CMD_SET_TIMELEFT, "S");
      server("addHouse", CMD_ADD_HOUSE, "JTSSB");
      server("addBridge", CMD_ADD_BRIDGE, "JTSSB");
      server("removeHouse", CMD_REMOVE_HOUSE, "J");
      server("removeStructure", CMD_REMOVE_STRUCTURE, "J");
      server("buildMark", CMD_BUILD_MARK, "JSSB");
      server("addWall", CMD_ADD_WALL, "JIIIBBTFFFFBTZ");
      server("setWallOpen", CMD_SET_WALL_OPEN, "JIIIBZB");
      server("setWallPassable", CMD_SET_WALL_PASSABLE, "JIIIBZB");
      server("showHtml", CMD_SHOW_HTML, "TT");
      server("rename", CMD_RENAME, "IJT");
      server("openTradeWindow", CMD_OPEN_TRADE_WINDOW, "TZ");
      server("closeTradeWindow", CMD_CLOSE_TRADE_WINDOW, "");
      server("setTradeAgree", CMD_SET_TRADE_AGREE, "Z");
      server("tradeChanged", CMD_TRADE_CHANGED, "I");
      server("renameItem", CMD_RENAME_ITEM, "JTTBTSB");
      server("changeModelName", CMD_CHANGE_MODEL_NAME, "JT");
      server("addFence", CMD_ADD_FENCE, "IIIBSFFFFBT");
      server("removeFence", CMD_REMOVE_FENCE, "IIIBB");
      server("openWall", CMD_OPEN_WALL, "IIIBZZB");
      server("openFence", CMD_OPEN_FENCE, "IIIBZZZB");
      server("addMineDoor", CMD_ADD_MINE_DOOR, "IIB");
      server("removeMineDoor", CMD_REMOVE_MINE_DOOR, "II");
      server("openMineDoor", CMD_OPEN_MINE_DOOR, "II");
      server("closeMineDoor", CMD_CLOSE_MINE_DOOR, "II");
      server("playSound", CMD_PLAY_SOUND, "TFFFFFFZ");
      server("playMusic", CMD_PLAY_MUSIC, "TFFFFFF");
      server("setStatusString", CMD_SET_STATUS_STRING, "T");
      server("joinGroup", CMD_JOIN_GROUP, "TTJ");
      server("partGroup", CMD_PART_GROUP, "TT");
      server("setCreatureAttitude", CMD_SET_CREATURE_ATTITUDE, "JI");
      server("addToAchievementList", CMD_ADD_TO_ACHIEVEMENT_LIST, "ITTBJI");
      server("addAchievement", CMD_ADD_ACHIEVEMENT, "ZZITTBJI");
      server("openPersonalGoalsWindow", CMD_OPEN_PERSONAL_GOALS_WINDOW, "");
      server("addToPersonalGoalList", CMD_ADD_TO_PERSONAL_GOAL_LIST, "ITTBZ");
      server("updatePersonalGoalList", CMD_UPDATE_PERSONAL_GOAL_LIST, "IZ");
      server("addToKingdomList", CMD_ADD_TO_KINGDOM_LIST, "BTT");
      server("setWeather", CMD_SET_WEATHER, "FFFFFF");
      server("setClimbing", CMD_SET_CLIMBING, "Z");
      server("setStunned", CMD_SET_STUNNED, "Z");
      server("setToggle", CMD_SET_TOGGLE, "II");
      server("toggleArcheryMode", CMD_TOGGLE_ARCHERY_MODE, "I");
      server("setDead", CMD_SET_DEAD, "Z");
      server("setCreatureLayer", CMD_SET_CREATURE_LAYER, "JI");
      server("toggleClientFeature", CMD_TOGGLE_CLIENT_FEATURE, "II");
      server("attachEffect", CMD_ATTACH_EFFECT, "JBBBBB");
      server("unattachEffect", CMD_UNATTACH_EFFECT, "JB");
      server("setEquipment", CMD_SET_EQUIPMENT, "JITBFFFFFF");
      server("setDamageState", CMD_SET_DAMAGE_STATE, "JB");
      server("setWallDamageState", CMD_SET_WALL_DAMAGE_STATE, "JJB");
      server("useItem", CMD_USE_ITEM, "JTFFFFFF");
      server("useItemWithRarity", CMD_USE_ITEM_WITH_RARITY, "JTBFFFFFF");
      server("repaint", CMD_REPAINT, "JFFFFI");
      server("resize", CMD_RESIZE, "JFFF");
      server("setRarity", CMD_SET_RARITY, "JB");
      server("setBridgeId", CMD_SET_BRIDGE_ID, "JJ");
      server("attachCreature", CMD_ATTACH_CREATURE, "JJFFFB");
      server("setVehicleController", CMD_SET_VEHICLE_CONTROLLER, "JJFFFFFFFB");
      server("setWater", CMD_SET_WATER, "IIII");
      server("playAnimation", CMD_PLAY_ANIMATION, "JTZZ");
      server("playAnimationWithTargetItem", CMD_PLAY_ANIMATION_WITH_TARGET_ITEM, "JTZZJ");
      server("setStance", CMD_SET_STANCE, "JB");
      server("setGroundOffset", CMD_SET_GROUND_OFFSET, "IZ");
      server("setWindImpact", CMD_SET_WIND_IMPACT, "B");
      server("setMountSpeed", CMD_SET_MOUNT_SPEED, "S");
      server("setNewFace", CMD_SET_NEW_FACE, "JJ");
      server("openPortalMap", CMD_OPEN_PORTAL_MAP, "");
      server("setCurrentServerInformation", CMD_SET_CURRENT_SERVER_INFORMATION, "ZIT");
      server("addMapAnnotations", CMD_ADD_MAP_ANNOTATIONS, "JBTIITB");
      server("removeMapAnnotations", CMD_REMOVE_MAP_ANNOTATIONS, "JBT");
      server("clearMapAnnotationsByType", CMD_CLEAR_MAP_ANNOTATIONS_BY_TYPE, "B");
      server("addValreiMapCreatureEntity", CMD_ADD_VALREI_MAP_CREATURE_ENTITY, "JIFFFFFFFTIIJI");
      server("addValreiMapDemiGodEntity", CMD_ADD_VALREI_MAP_DEMI_GOD_ENTITY, "JTIFFFFFFFTIIJI");
      server("addValreiMapCustomDeityEntity", CMD_ADD_VALREI_MAP_CUSTOM_DEITY_ENTITY, "JTIFFFFFFFTIIJI");
      server("addValreiCollectibleEntityToHex", CMD_ADD_VALREI_COLLECTIBLE_ENTITY_TO_HEX, "ITT");
      server("addValreiSourceTokenEntityToHex", CMD_ADD_VALREI_SOURCE_TOKEN_ENTITY_TO_HEX, "ITT");
      server("updateValreiMapCreatureEntity", CMD_UPDATE_VALREI_MAP_CREATURE_ENTITY, "JIFFFFFFFTIIJI");
      server("updateValreMapCreatureTimeToMove", CMD_UPDATE_VALRE_MAP_CREATURE_TIME_TO_MOVE, "JJ");
      server("updateValreiFightList", CMD_UPDATE_VALREI_FIGHT_LIST, "[J[T");
      server("openValreiFightWindow", CMD_OPEN_VALREI_FIGHT_WINDOW, "JTJT[S[[B");
      server("cancelPlacingItem", CMD_CANCEL_PLACING_ITEM, "");
      server("startPlacingItem", CMD_START_PLACING_ITEM, "JTTBFB");
      server("setIsUnfinishedViewForCreationWindow", CMD_SET_IS_UNFINISHED_VIEW_FOR_CREATION_WINDOW, "Z");
      server("clearItemListsForCreationWindow", CMD_CLEAR_ITEM_LISTS_FOR_CREATION_WINDOW, "");
      server("setCurrentCategoryForCreationWindow", CMD_SET_CURRENT_CATEGORY_FOR_CREATION_WINDOW, "T");
      server("addCreationGroundItem", CMD_ADD_CREATION_GROUND_ITEM, "TJFFFSB");
      server("replaceCreationGroundItem", CMD_REPLACE_CREATION_GROUND_ITEM, "JTJFFFSB");
      server("setActionResult", CMD_SET_ACTION_RESULT, "Z");
      server("updateCreationGroundItem", CMD_UPDATE_CREATION_GROUND_ITEM, "JFFF");
      server("removeCreationGroundItem", CMD_REMOVE_CREATION_GROUND_ITEM, "J");
      server("addCreationCategoryLists", CMD_ADD_CREATION_CATEGORY_LISTS, "[(STS)S");
      server("addItemToCreationList", CMD_ADD_ITEM_TO_CREATION_LIST, "STS");
      server("addCreationItem", CMD_ADD_CREATION_ITEM, "TSSS");
      server("sortCreationItemList", CMD_SORT_CREATION_ITEM_LIST, "");
      server("requestStructureCreationList", CMD_REQUEST_STRUCTURE_CREATION_LIST, "J");
      server("addPlonk", CMD_ADD_PLONK, "S");
      server("setMapPermissionsAnnotations", CMD_SET_MAP_PERMISSIONS_ANNOTATIONS, "ZZ");
      server("addLookingForVillageItem", CMD_ADD_LOOKING_FOR_VILLAGE_ITEM, "ITTTZ");
      server("setRotation", CMD_SET_ROTATION, "JF");
      server("setAvailableServer", CMD_SET_AVAILABLE_SERVER, "BZ");
      server("addFightMove", CMD_ADD_FIGHT_MOVE, "ST");
      server("toggleShield", CMD_TOGGLE_SHIELD, "Z");
      server("setFightStyle", CMD_SET_FIGHT_STYLE, "B");
      server("addSpellEffect", CMD_ADD_SPELL_EFFECT, "JTBBBIF");
      server("addStatusEffect", CMD_ADD_STATUS_EFFECT, "JIIT");
      server("removeStatusEffect", CMD_REMOVE_STATUS_EFFECT, "J");
      server("addTileEffect", CMD_ADD_TILE_EFFECT, "IIIBZII");
      server("removeTileEffect", CMD_REMOVE_TILE_EFFECT, "III");
      server("removeSpellEffect", CMD_REMOVE_SPELL_EFFECT, "J");
      server("setSkill", CMD_SET_SKILL, "JJTFFB");
      server("updateSkill", CMD_UPDATE_SKILL, "JFB");
      server("openInventoryWindow", CMD_OPEN_INVENTORY_WINDOW, "JT");
      server("openInventoryContainerWindow", CMD_OPEN_INVENTORY_CONTAINER_WINDOW, "J");
      server("openaManageRecruitmentAdWindow", CMD_OPENA_MANAGE_RECRUITMENT_AD_WINDOW, "T");
      server("openWindofOfType", CMD_OPEN_WINDOF_OF_TYPE, "B");
      server("closeInventoryWindow", CMD_CLOSE_INVENTORY_WINDOW, "J");
      server("addFakeInventoryItem", CMD_ADD_FAKE_INVENTORY_ITEM, "JJ");
      server("removeFakeInventoryItem", CMD_REMOVE_FAKE_INVENTORY_ITEM, "JJ");
      server("addInventoryItem", CMD_ADD_INVENTORY_ITEM, "JJJSTTTBFFFFFFISSBBB");
      server("removeInventoryItem", CMD_REMOVE_INVENTORY_ITEM, "JJ");
      server("updateInventoryItem", CMD_UPDATE_INVENTORY_ITEM, "JJJTTFFFFFFISBBB");
      server("updateInventoryItemData", CMD_UPDATE_INVENTORY_ITEM_DATA, "JJFFFS");
      server("updateInventoryItemParent", CMD_UPDATE_INVENTORY_ITEM_PARENT, "JJJ");
      server("updateInventoryItemName", CMD_UPDATE_INVENTORY_ITEM_NAME, "JJT");
      server("updateInventoryItemCustomName", CMD_UPDATE_INVENTORY_ITEM_CUSTOM_NAME, "JJT");
      server("updateInventoryItemColor", CMD_UPDATE_INVENTORY_ITEM_COLOR, "JJFFF");
      server("updateInventoryItemPrice", CMD_UPDATE_INVENTORY_ITEM_PRICE, "JJ");
      server("updateInventoryItemTemperature", CMD_UPDATE_INVENTORY_ITEM_TEMPERATURE, "JJB");
      server("updateInventoryItemType", CMD_UPDATE_INVENTORY_ITEM_TYPE, "JJST");
      server("showBMLForm", CMD_SHOW_BML_FORM, "STIIZZFFFT");
      server("setFightMoveOptions", CMD_SET_FIGHT_MOVE_OPTIONS, "[BS");
      server("setFightPosition", CMD_SET_FIGHT_POSITION, "FFB");
      server("addMissionState", CMD_ADD_MISSION_STATE, "JTTTJJJFZBT");
      server("removeMissionState", CMD_REMOVE_MISSION_STATE, "J");
      server("addTemplateItem", CMD_ADD_TEMPLATE_ITEM, "IT");
      server("addClothing", CMD_ADD_CLOTHING, "JIBZFFFFFFBB");
      server("removeClothing", CMD_REMOVE_CLOTHING, "JB");
      server("addMountItem", CMD_ADD_MOUNT_ITEM, "JIBBB");
      server("removeMountItem", CMD_REMOVE_MOUNT_ITEM, "JIB");
      server("addMountSaddle", CMD_ADD_MOUNT_SADDLE, "J");
      server("removeMountSaddle", CMD_REMOVE_MOUNT_SADDLE, "J");
      server("addMountBags", CMD_ADD_MOUNT_BAGS, "JB");
      server("removeMountBags", CMD_REMOVE_MOUNT_BAGS, "J");
      server("addBarding", CMD_ADD_BARDING, "JB");
      server("removeBarding", CMD_REMOVE_BARDING, "J");
      server("changeMountShoe", CMD_CHANGE_MOUNT_SHOE, "JBZB");
      server("addBridle", CMD_ADD_BRIDLE, "J");
      server("removeBridle", CMD_REMOVE_BRIDLE, "J");
      server("setWaystoneData", CMD_SET_WAYSTONE_DATA, "J[B[B[T[I");
      server("setLinksProtection", CMD_SET_LINKS_PROTECTION, "B[I[I[Z[J[B");
      server("setLinks", CMD_SET_LINKS, "B[I[I[Z[J[B[B");
      server("hideLinks", CMD_HIDE_LINKS, "");
      server("focusLevelChanged", CMD_FOCUS_LEVEL_CHANGED, "BJT");
      server("removeWall", CMD_REMOVE_WALL, "JIIIBB");
      server("addRoof", CMD_ADD_ROOF, "JIISBBBBFB");
      server("removeRoof", CMD_REMOVE_ROOF, "JIISB");
      server("addFloor", CMD_ADD_FLOOR, "JIISBBBBB");
      server("removeFloor", CMD_REMOVE_FLOOR, "JIISB");
      server("addBridgePart", CMD_ADD_BRIDGE_PART, "JIISBBBBBBB");
      server("removeBridgePart", CMD_REMOVE_BRIDGE_PART, "JIISB");
      server("updatePlayerTitles", CMD_UPDATE_PLAYER_TITLES, "TT");
      server("updateSleepBonusInfo", CMD_UPDATE_SLEEP_BONUS_INFO, "BI");
      server("updateTargetStatus", CMD_UPDATE_TARGET_STATUS, "JBF");
      server("openFaceCustomization", CMD_OPEN_FACE_CUSTOMIZATION, "JJ");
      server("drumrollStarted", CMD_DRUMROLL_STARTED, "");
      server("clearFriendsList", CMD_CLEAR_FRIENDS_LIST, "");
      server("updateFriendList", CMD_UPDATE_FRIEND_LIST, "TIJTZT");
      server("clearSupportTickets", CMD_CLEAR_SUPPORT_TICKETS, "");
      server("updateSupportTicket", CMD_UPDATE_SUPPORT_TICKET, "JBTTB");
      server("updateSupportTicketData", CMD_UPDATE_SUPPORT_TICKET_DATA, "JITT");
      server("removeSupportTicket", CMD_REMOVE_SUPPORT_TICKET, "J");
      server("closePlanWindow", CMD_CLOSE_PLAN_WINDOW, "");
      server("openPlanWindow", CMD_OPEN_PLAN_WINDOW, "TBBBIIIIIIBT");
      server("setupPermissionsManagement", CMD_SETUP_PERMISSIONS_MANAGEMENT, "ITTTZZZZZTTTTTTTTTTTT[T[T[T[T[J[T[JT[T[J[T[J[[Z");
      server("permissionsManuallyAddReply", CMD_PERMISSIONS_MANUALLY_ADD_REPLY, "TJ");
      server("permissionsApplyChangeFail", CMD_PERMISSIONS_APPLY_CHANGE_FAIL, "IT");
      server("permissionsHide", CMD_PERMISSIONS_HIDE, "");
      server("showDeedPlan", CMD_SHOW_DEED_PLAN, "ITIIIIIII");
      server("showList", CMD_SHOW_LIST, "");
      server("addRecipe", CMD_ADD_RECIPE, "STZBSZZT");
      server("addRecipeDetails", CMD_ADD_RECIPE_DETAILS, RECIPE);
      server("changeRecipeFavourite", CMD_CHANGE_RECIPE_FAVOURITE, "SZ");
      server("changeRecipeNotes", CMD_CHANGE_RECIPE_NOTES, "ST");
   }

   private Messages() {
   }

   private static void client(String name, byte opcode, String types) {
      CLIENT_MESSAGES.put(opcode, new Message(name, opcode, types));
   }

   private static void server(String name, byte opcode, String types) {
      SERVER_MESSAGES.put(name, new Message(name, opcode, types));
   }

   /** The server message with this name, or null. */
   static Message serverMessage(String name) {
      return SERVER_MESSAGES.get(name);
   }

   /** The client message with this opcode, or null. */
   static Message clientMessage(byte opcode) {
      return CLIENT_MESSAGES.get(opcode);
   }

   /**
    * The frame body (opcode and payload) of a server message. Values: numbers, Booleans, Strings,
    * and Lists or arrays for "[" and "(" types; null for an absent array or "?" value.
    */
   static byte[] encode(Message message, List<?> values) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(message.opcode);
      writeGroup(out, message.types, 0, message.types.length(), values);
      return bytes.toByteArray();
   }

   /** The values of a client message's payload, arrays and groups as Lists. */
   static List<Object> decode(Message message, DataInputStream in) throws IOException {
      return readGroup(in, message.types, 0, message.types.length());
   }

   /** The index just after the type that starts at pos. */
   private static int end(String types, int pos) {
      char c = types.charAt(pos);
      if (c == '[' || c == '?') {
         return end(types, pos + 1);
      }
      if (c == '(') {
         int p = pos + 1;
         while (types.charAt(p) != ')') {
            p = end(types, p);
         }
         return p + 1;
      }
      return pos + 1;
   }

   private static void writeGroup(DataOutputStream out, String types, int from, int to, List<?> values) throws IOException {
      int i = 0;
      for (int p = from; p < to; p = end(types, p)) {
         if (i >= values.size()) {
            throw new IllegalArgumentException("too few values for " + types.substring(from, to));
         }
         write(out, types, p, values.get(i++));
      }
      if (i != values.size()) {
         throw new IllegalArgumentException("too many values for " + types.substring(from, to));
      }
   }

   private static void write(DataOutputStream out, String types, int pos, Object value) throws IOException {
      switch (types.charAt(pos)) {
         case 'B':
            out.writeByte(((Number) value).byteValue());
            break;
         case 'S':
            out.writeShort(((Number) value).shortValue());
            break;
         case 'I':
            out.writeInt(((Number) value).intValue());
            break;
         case 'J':
            out.writeLong(((Number) value).longValue());
            break;
         case 'F':
            out.writeFloat(((Number) value).floatValue());
            break;
         case 'Z':
            out.writeBoolean((Boolean) value);
            break;
         case 'T':
            out.writeUTF(String.valueOf(value));
            break;
         case '[':
            if (value == null) {
               out.writeInt(-1);
            } else {
               List<?> items = items(value);
               out.writeInt(items.size());
               for (Object item : items) {
                  write(out, types, pos + 1, item);
               }
            }
            break;
         case '?':
            out.writeBoolean(value != null);
            if (value != null) {
               write(out, types, pos + 1, value);
            }
            break;
         case '(':
            writeGroup(out, types, pos + 1, end(types, pos) - 1, items(value));
            break;
         default:
            throw new IllegalArgumentException("bad type " + types);
      }
   }

   /** A List or an array (of any kind) as a List. */
   private static List<?> items(Object value) {
      if (value instanceof List) {
         return (List<?>) value;
      }
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
         items.add(Array.get(value, i));
      }
      return items;
   }

   private static List<Object> readGroup(DataInputStream in, String types, int from, int to) throws IOException {
      List<Object> values = new ArrayList<>();
      for (int p = from; p < to; p = end(types, p)) {
         values.add(read(in, types, p));
      }
      return values;
   }

   private static Object read(DataInputStream in, String types, int pos) throws IOException {
      switch (types.charAt(pos)) {
         case 'B':
            return in.readByte();
         case 'S':
            return in.readShort();
         case 'I':
            return in.readInt();
         case 'J':
            return in.readLong();
         case 'F':
            return in.readFloat();
         case 'Z':
            return in.readBoolean();
         case 'T':
            return in.readUTF();
         case '[': {
            int count = in.readInt();
            if (count < 0) {
               return null;
            }
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < count; i++) {
               items.add(read(in, types, pos + 1));
            }
            return items;
         }
         case '?':
            return in.readBoolean() ? read(in, types, pos + 1) : null;
         case '(':
            return readGroup(in, types, pos + 1, end(types, pos) - 1);
         default:
            throw new IllegalArgumentException("bad type " + types);
      }
   }

   /**
    * The values of a script line after its message name: numbers, true/false, null, "quoted text"
    * (with \" and \\), [lists] of values, and bare words as text. Commas separate like spaces.
    */
   static List<Object> parse(String text) {
      return parseList(text, new int[] { 0 }, false);
   }

   private static List<Object> parseList(String text, int[] pos, boolean bracketed) {
      List<Object> values = new ArrayList<>();
      while (true) {
         while (pos[0] < text.length() && (Character.isWhitespace(text.charAt(pos[0])) || text.charAt(pos[0]) == ',')) {
            pos[0]++;
         }
         if (pos[0] >= text.length()) {
            if (bracketed) {
               throw new IllegalArgumentException("missing ] in " + text);
            }
            return values;
         }
         char c = text.charAt(pos[0]);
         if (c == ']') {
            if (!bracketed) {
               throw new IllegalArgumentException("unexpected ] in " + text);
            }
            pos[0]++;
            return values;
         }
         if (c == '[') {
            pos[0]++;
            values.add(parseList(text, pos, true));
         } else if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while (text.charAt(pos[0]) != '"') {
               if (text.charAt(pos[0]) == '\\') {
                  pos[0]++;
               }
               sb.append(text.charAt(pos[0]++));
            }
            pos[0]++;
            values.add(sb.toString());
         } else {
            int start = pos[0];
            while (pos[0] < text.length() && !Character.isWhitespace(text.charAt(pos[0])) && ",]".indexOf(text.charAt(pos[0])) < 0) {
               pos[0]++;
            }
            values.add(word(text.substring(start, pos[0])));
         }
      }
   }

   private static Object word(String word) {
      if (word.equals("true") || word.equals("false")) {
         return Boolean.valueOf(word);
      }
      if (word.equals("null")) {
         return null;
      }
      try {
         return Long.valueOf(word);
      } catch (NumberFormatException notWhole) {
         try {
            return Double.valueOf(word);
         } catch (NumberFormatException notNumber) {
            return word;
         }
      }
   }

   /** Values for the log: lists and long runs shortened. */
   static String describe(List<?> values) {
      String text = values.toString();
      return text.length() > 300 ? text.substring(0, 300) + "...]" : text;
   }

   static List<Object> list(Object... values) {
      return Arrays.asList(values);
   }
}
