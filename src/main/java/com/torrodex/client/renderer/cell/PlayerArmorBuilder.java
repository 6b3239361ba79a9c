/*
 * Turns an item name, kingdom id and gender into the mesh and texture names a player's armor is
 * drawn with. The data comes from the World's armor mesh table, which is parsed from XML on first
 * use and then kept on the World. Most public methods find their entry through getArmorMeshData,
 * which builds keys of the form item + kingdom suffix + gender and falls back step by step to the
 * default kingdom, then to male, then to a shortened item name. The mesh methods write
 * place-to-mesh pairs into a map the caller owns. The texture methods fill a caller-owned map of
 * PlayerArmorBuilderComponent per place through addToTextureList.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.KingdomInfo;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ItemColorsXml;

import java.util.Map;

/**
 * Class that makes the names of the textures and models based on a few specific
 * functions with the textures of this project. <br>
 * 
 */
public final class PlayerArmorBuilder {

	private PlayerArmorBuilder() {
	}

	/**
	 * Maps 1, 2 and 3 to the rare, supreme and fantastic folders; 0, negative or any other id
	 * falls back to rare.
	 */
	private static String getRarityFolderName(byte rareId) {
		String rarityFolderName = "";

		switch (rareId) {
			case 1:
				rarityFolderName = "rare";
				break;
			case 2:
				rarityFolderName = "supreme";
				break;
			case 3:
				rarityFolderName = "fantastic";
				break;
			default:
				rarityFolderName = "rare";
				break;
		}

		return rarityFolderName;
	}

	/**
	 * Writes each mesh place of the matching entry into armorDrawing, overwriting any earlier
	 * value under the same key; when no entry matches, the map is left untouched.
	 */
	public static void setArmorMeshes(World world, String itemName, byte kingdomId, boolean isMale, Map<String, String> armorDrawing) {
		// The parsed table is stored on the World, so the XML is parsed only once per World and
		// later calls reuse it.
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = PlayerArmorBuilder.getArmorMeshData(world, itemName, kingdomId, isMale);
		if (armorMeshData == null) {
			return;
		}

		String[] meshPlaces = armorMeshData.getMeshPlaces();
		String[] meshNames = armorMeshData.getMeshNames();

		// Places and names are paired by index, so a length mismatch writes nothing rather than
		// pairing the wrong entries.
		if (meshPlaces.length != armorMeshData.getMeshNames().length) {
			return;
		}

		for (int i = 0; i < meshPlaces.length; i++) {
			// The listed places are single body parts and keep their key as is; any other place is
			// treated as a pair, so place "shoulder" with mesh "plate" becomes "shoulderL" to
			// "plateL" and "shoulderR" to "plateR".
			if (meshPlaces[i].equals("torso") || meshPlaces[i].equals("legs") || meshPlaces[i].equals("tasset") || meshPlaces[i].equals("cape")
					|| meshPlaces[i].equals("belt") || meshPlaces[i].equals("tabardTop") || meshPlaces[i].equals("tabardDown") || meshPlaces[i].equals("helmetNeck")
					|| meshPlaces[i].equals("helmetTorso")) {
				armorDrawing.put(meshPlaces[i], meshNames[i]);
			} else {
				armorDrawing.put(meshPlaces[i] + "L", meshNames[i] + "L");
				armorDrawing.put(meshPlaces[i] + "R", meshNames[i] + "R");
			}
		}
	}

	/**
	 * Unlike the other overload, every place gets the same caller-given suffix instead of the left
	 * and right split, and null arrays or null mesh names are skipped.
	 */
	public static void setArmorMeshes(World world, String itemName, String sufixToAdd, byte kingdomId, boolean isMale, Map<String, String> armorDrawing) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = PlayerArmorBuilder.getArmorMeshData(world, itemName, kingdomId, isMale);
		if (armorMeshData == null) {
			return;
		}

		String[] meshPlaces = armorMeshData.getMeshPlaces();
		String[] meshNames = armorMeshData.getMeshNames();

		if (meshPlaces == null || meshNames == null) {
			return;
		}

		if (meshPlaces.length != meshNames.length) {
			return;
		}

		for (int i = 0; i < meshPlaces.length; i++) {
			// A null name is skipped, so its place keeps whatever value the map already had.
			if (meshNames[i] != null) {
				armorDrawing.put(meshPlaces[i] + sufixToAdd, meshNames[i] + sufixToAdd);
			}
		}
	}

	/**
	 * Reports the entry's first flag, or false when no entry matches.
	 */
	public static boolean getArmorMeshDataBoolean1(World world, String itemName, byte kingdomId, boolean isMale) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = PlayerArmorBuilder.getArmorMeshData(world, itemName, kingdomId, isMale);
		if (armorMeshData == null) {
			return false;
		}

		return armorMeshData.getBoolean1();
	}

	public static boolean getArmorMeshDataBoolean2(World world, String itemName, byte kingdomId, boolean isMale) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = PlayerArmorBuilder.getArmorMeshData(world, itemName, kingdomId, isMale);
		if (armorMeshData == null) {
			return false;
		}

		return armorMeshData.getBoolean2();
	}

	/**
	 * Unlike the other two flag getters, this one answers true when no entry matches.
	 */
	public static boolean getArmorMeshDataBoolean3(World world, String itemName, byte kingdomId, boolean isMale) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = PlayerArmorBuilder.getArmorMeshData(world, itemName, kingdomId, isMale);
		if (armorMeshData == null) {
			return true;
		}

		return armorMeshData.getBoolean3();
	}

	/**
	 * Adds each texture of the matching entry to armorTextureList, splitting non-single places
	 * into L and R entries the same way setArmorMeshes does, with the item's material colour and
	 * the given dye colours attached.
	 */
	public static void setArmorTextures(World world, String armorName, byte kingdomId, boolean isMale, Map<String, PlayerArmorBuilderComponent> armorTextureList,
			byte rareId, Color color, Color secondaryColor) {

		ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(world, armorName, kingdomId, isMale);

		if (armorMesh == null) {
			return;
		}

		// The alpha flags are read by the same index without a length check, so that array must be
		// at least as long as the texture places.
		if (armorMesh.getTexturePlaces().length != armorMesh.getTextureNames().length) {
			return;
		}

		for (int i = 0; i < armorMesh.getTexturePlaces().length; i++) {
			if (armorMesh.getTexturePlaces()[i].equals("torso") || armorMesh.getTexturePlaces()[i].equals("legs") || armorMesh.getTexturePlaces()[i].equals("tasset")
					|| armorMesh.getTexturePlaces()[i].equals("cape") || armorMesh.getTexturePlaces()[i].equals("belt") || armorMesh.getTexturePlaces()[i].equals("tabardTop")
					|| armorMesh.getTexturePlaces()[i].equals("tabardDown") || armorMesh.getTexturePlaces()[i].equals("helmetNeck")
					|| armorMesh.getTexturePlaces()[i].equals("helmetTorso")) {
				PlayerArmorBuilder.addToTextureList(armorName, armorMesh.getTexturePlaces()[i], armorMesh.getTextureNames()[i], armorMesh.getTextureHasAlpha()[i],
						armorTextureList, color, secondaryColor);
			} else {
				PlayerArmorBuilder.addToTextureList(armorName, armorMesh.getTexturePlaces()[i] + "L", armorMesh.getTextureNames()[i], armorMesh.getTextureHasAlpha()[i],
						armorTextureList, color, secondaryColor);
				PlayerArmorBuilder.addToTextureList(armorName, armorMesh.getTexturePlaces()[i] + "R", armorMesh.getTextureNames()[i], armorMesh.getTextureHasAlpha()[i],
						armorTextureList, color, secondaryColor);
			}
		}
	}

	/**
	 * Same as setArmorTextures, but every place gets the given suffix and no left and right split
	 * is made.
	 */
	public static void setArmorTexturesWithSufix(World world, String armorName, String sufix, byte kingdomId, boolean isMale,
			Map<String, PlayerArmorBuilderComponent> armorTextureList, byte rareId, Color color, Color secondaryColor) {

		ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(world, armorName, kingdomId, isMale);

		if (armorMesh == null) {
			return;
		}

		if (armorMesh.getTexturePlaces().length != armorMesh.getTextureNames().length) {
			return;
		}

		for (int i = 0; i < armorMesh.getTexturePlaces().length; i++) {
			PlayerArmorBuilder.addToTextureList(armorName, armorMesh.getTexturePlaces()[i] + sufix, armorMesh.getTextureNames()[i], armorMesh.getTextureHasAlpha()[i],
					armorTextureList, color, secondaryColor);
		}
	}

	/**
	 * Returns the path of the rarity texture for the given texture place.
	 * 
	 * @param rareId
	 *            1 = rare 2 = supreme 3 = fantastic
	 **/
	private static String getRareTextureName(String texturePlace, String textureName, byte rareId) {
		// With place "torso" and rareId 2 the result is textures/supreme/torso.png.
		String rarityFolder = getRarityFolderName(rareId);
		String newTextureName = "textures/"; // highest folder
		newTextureName += rarityFolder + "/";
		newTextureName += texturePlace + ".png";

		return newTextureName;
	}

	/**
	 * Returns the first texture of the "baseSkin" entry for this kingdom and gender, or an empty
	 * string when there is no entry or it lists no textures.
	 */
	public static String getBaseSkinTextureName(World world, byte kingdomId, boolean isMale) {
		ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(world, "baseSkin", kingdomId, isMale);

		if (armorMesh == null || armorMesh.getTextureNames().length == 0) {
			return "";
		}

		return armorMesh.getTextureNames()[0];
	}

	public static String getBaseClothTextureName(World world, byte kingdomId, boolean isMale) {
		ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(world, "baseCloth", kingdomId, isMale);

		if (armorMesh == null || armorMesh.getTextureNames().length == 0) {
			return "";
		}

		return armorMesh.getTextureNames()[0];
	}

	/** Looks up the armor mesh data for the item, kingdom and gender. */
	public static ArmorMeshData getArmorMeshData(World world, String itemName, byte kingdomId, boolean isMale) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		ArmorMeshData armorMeshData = null;
		// The kingdom suffix comes from the world's kingdom list when the id is found there;
		// otherwise ids 1 to 3 use built-in suffixes, and 4 or any other id uses _default.
		String kingdom = "_default";
		{
			KingdomInfo kingdomInfo = world.getKingdomList().get(kingdomId);

			if (kingdomInfo != null) {
				kingdom = "_" + kingdomInfo.getSuffix();
			} else {
				// unknown kingdom: fall back to the built-in suffixes
				switch (kingdomId) {
					case 1:
						kingdom = "_jenn";
						break;

					case 2:
						kingdom = "_molr";
						break;

					case 3:
						kingdom = "_hots";
						break;

					case 4:
						kingdom = "_default";
						break;

					default:
						kingdom = "_default";
						break;
				}
			}

		}

		// For a female, both female keys (kingdom, then default) are tried before both male keys,
		// so an item with only a male entry is still found.
		if (isMale) {
			armorMeshData = getMaleArmor(world, itemName, kingdom);
		} else {
			// fall back to the male armor if there is no female version
			armorMeshData = getFemaleArmor(world, itemName, kingdom);
			if (armorMeshData == null) {
				armorMeshData = getMaleArmor(world, itemName, kingdom);
			}
		}

		// Only when every full-name key fails is the lookup repeated once with the name cut at its
		// last dot.
		if (armorMeshData == null) {
			armorMeshData = getArmorMeshDataRemoveLastInMapping(world, itemName, kingdomId, isMale);
		}
		return armorMeshData;
	}

	/** Looks up the armor mesh data with the item name cut at its last '.'. */
	public static ArmorMeshData getArmorMeshDataRemoveLastInMapping(World world, String itemName1, byte kingdomId, boolean isMale) {
		if (world.getArmorMeshDataList() == null) {
			world.setArmorMeshDataList(ArmorXmlParser.parse());
		}

		String itemName = "";
		// A null name, or one without a dot, becomes empty, so the keys then hold only the kingdom
		// suffix and gender.
		if (itemName1 != null && itemName1.lastIndexOf('.') != -1) {
			itemName = itemName1.substring(0, itemName1.lastIndexOf('.'));

		}

		ArmorMeshData armorMeshData = null;
		String kingdom = "_default";

		{
			KingdomInfo kingdomInfo = world.getKingdomList().get(kingdomId);

			if (kingdomInfo != null) {
				kingdom = "_" + kingdomInfo.getSuffix();
			} else {
				// unknown kingdom: fall back to the built-in suffixes
				switch (kingdomId) {
					case 1:
						kingdom = "_jenn";
						break;

					case 2:
						kingdom = "_molr";
						break;

					case 3:
						kingdom = "_hots";
						break;

					case 4:
						kingdom = "_default";
						break;

					default:
						kingdom = "_default";
						break;
				}
			}
		}

		if (isMale) {
			armorMeshData = getMaleArmor(world, itemName, kingdom);
		} else {
			armorMeshData = getFemaleArmor(world, itemName, kingdom);
			if (armorMeshData == null) {
				armorMeshData = getMaleArmor(world, itemName, kingdom);
			}
		}

		return armorMeshData;
	}

	/**
	 * Tries item + kingdom + "_male", then item + "_default_male"; e.g. "helm_molr_male" then
	 * "helm_default_male".
	 */
	private static ArmorMeshData getMaleArmor(World world, String itemName, String kingdom) {
		ArmorMeshData armorMeshData = null;
		armorMeshData = world.getArmorMeshDataList().get(itemName + kingdom + "_male");
		if (armorMeshData == null) {
			armorMeshData = world.getArmorMeshDataList().get(itemName + "_default" + "_male");
		}
		return armorMeshData;
	}

	private static ArmorMeshData getFemaleArmor(World world, String itemName, String kingdom) {
		ArmorMeshData armorMeshData = null;

		armorMeshData = world.getArmorMeshDataList().get(itemName + kingdom + "_female");
		if (armorMeshData == null) {
			armorMeshData = world.getArmorMeshDataList().get(itemName + "_default" + "_female");
		}

		return armorMeshData;
	}

	/**
	 * Creates the place's component on first use, then records the texture and its colours, all
	 * keyed by texture name.
	 */
	private static void addToTextureList(String itemName, String texturePlace, String textureName, boolean hasAlpha, Map<String, PlayerArmorBuilderComponent> armorTextureList,
			Color color, Color secondaryColor) {
		if (!armorTextureList.containsKey(texturePlace)) {
			armorTextureList.put(texturePlace, new PlayerArmorBuilderComponent());
		}

		Color materialColor = ItemColorsXml.findItemColor(itemName);

		// Textures with alpha are appended as layers over what the place already holds; an opaque
		// texture clears the list first, so it replaces every earlier layer and call order decides
		// what remains.
		if (hasAlpha) {
			armorTextureList.get(texturePlace).getTextureList().add(textureName);
		} else {
			armorTextureList.get(texturePlace).getTextureList().clear();
			armorTextureList.get(texturePlace).getTextureList().add(textureName);
		}

		// Colours are stored only when present, so a null colour leaves any colour already stored
		// for that texture name.
		if (materialColor != null) {
			armorTextureList.get(texturePlace).getMaterialMap().put(textureName, materialColor);
		}

		if (color != null) {
			armorTextureList.get(texturePlace).getColorMap().put(textureName, color);
		}

		if (secondaryColor != null) {
			armorTextureList.get(texturePlace).getSecondaryColorMap().put(textureName, secondaryColor);
		}
	}
}
