package com.torrodex.client.game.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One item of an inventory window, as the server describes it, with its contents.
 */
public final class InventoryMetaItem {
   private static final String[] TEMPERATURE_STATES = { "", "frozen", "very cold", "cold", "warm", "hot", "very hot",
         "glowing hot" };
   private static final float[][] RARITY_COLORS = { { 1.0f, 1.0f, 1.0f }, { 0.4f, 0.6f, 1.0f }, { 0.0f, 1.0f, 1.0f },
         { 1.0f, 0.0f, 1.0f } };

   private final long id;
   private long parentId;
   private short type;
   private String baseName;
   private String hoverText;
   private String customName;
   private byte materialId;
   private float quality;
   private float damage;
   private float weight;
   private int price;
   private short improveIconId;
   private float r;
   private float g;
   private float b;
   private short typeBits;
   private byte temperature;
   private byte rarity;
   private byte auxData;
   private boolean colorOverride;
   private boolean markedForUpdate;
   private final List<InventoryMetaItem> children = new CopyOnWriteArrayList<>();

   public InventoryMetaItem(long id, long parentId, short type, String baseName, String hoverText, String customName,
         byte materialId, float quality, float damage, float weight, int price, short improveIconId, float r, float g,
         float b, short typeBits, byte temperature, byte rarity, byte auxData) {
      this.id = id;
      this.type = type;
      this.hoverText = hoverText;
      this.typeBits = typeBits;
      this.auxData = auxData;
      update(parentId, baseName, customName, quality, damage, weight, price, improveIconId, r, g, b, temperature, rarity,
            materialId);
   }

   public long getId() {
      return id;
   }

   public long getParentId() {
      return parentId;
   }

   /** The icon id. */
   public short getType() {
      return type;
   }

   public String getBaseName() {
      return baseName;
   }

   public String getHoverText() {
      return hoverText;
   }

   public String getCustomName() {
      return customName;
   }

   public byte getMaterialId() {
      return materialId;
   }

   public float getQuality() {
      return quality;
   }

   public float getDamage() {
      return damage;
   }

   public float getWeight() {
      return weight;
   }

   public int getPrice() {
      return price;
   }

   public short getImproveIconId() {
      return improveIconId;
   }

   public float getR() {
      return r;
   }

   public float getG() {
      return g;
   }

   public float getB() {
      return b;
   }

   /** Flags read with ItemTypeUtilites. */
   public short getTypeBits() {
      return typeBits;
   }

   /** The temperature state, 0 (none) to 7. */
   public byte getTemperature() {
      return temperature;
   }

   public byte getRarity() {
      return rarity;
   }

   /** The equipment slot for body parts. */
   public byte getAuxData() {
      return auxData;
   }

   /** True when the colour was set on purpose rather than by the material. */
   public boolean isColorOverride() {
      return colorOverride;
   }

   /** True while the item waits to be redrawn after a change. */
   public boolean isMarkedForUpdate() {
      return markedForUpdate;
   }

   /** The contained items. */
   public List<InventoryMetaItem> getChildren() {
      return children;
   }

   /** The name shown: "base - custom" when the item has a custom name, else the base name. */
   public String getDisplayName() {
      return customName == null || customName.isEmpty() ? baseName : baseName + " - " + customName;
   }

   /** The name items are grouped (piled) by: the base name. */
   public String getGroupName() {
      return baseName;
   }

   /** The text of the temperature state (1 to 7, coldest first), e.g. "hot"; empty for others. */
   public String getTemperatureStateText() {
      return temperature > 0 && temperature < TEMPERATURE_STATES.length ? TEMPERATURE_STATES[temperature] : "";
   }

   /** The rgb of the rarity: white for none, then rare, supreme, fantastic. */
   public float[] getRarityColors() {
      return RARITY_COLORS[Math.max(0, Math.min(rarity, RARITY_COLORS.length - 1))].clone();
   }

   /** True for an unfinished item (one still being built; its name starts "unfinished "). */
   public boolean isUnfinished() {
      return baseName != null && baseName.startsWith("unfinished ");
   }

   void update(long parentId, String baseName, String customName, float quality, float damage, float weight, int price,
         short improveIconId, float r, float g, float b, byte temperature, byte rarity, byte materialId) {
      this.parentId = parentId;
      this.baseName = baseName;
      this.customName = customName;
      this.quality = quality;
      this.damage = damage;
      this.weight = weight;
      this.price = price;
      this.improveIconId = improveIconId;
      this.r = r;
      this.g = g;
      this.b = b;
      this.temperature = temperature;
      this.rarity = rarity;
      this.materialId = materialId;
   }

   void setData(float quality, float damage, float weight, short improveIconId) {
      this.quality = quality;
      this.damage = damage;
      this.weight = weight;
      this.improveIconId = improveIconId;
   }

   void setParentId(long parentId) {
      this.parentId = parentId;
   }

   void setBaseName(String baseName) {
      this.baseName = baseName;
   }

   void setCustomName(String customName) {
      this.customName = customName;
   }

   void setColor(float r, float g, float b, boolean colorOverride) {
      this.r = r;
      this.g = g;
      this.b = b;
      this.colorOverride = colorOverride;
   }

   void setTemperature(byte temperature) {
      this.temperature = temperature;
   }

   void setType(short type, String hoverText) {
      this.type = type;
      this.hoverText = hoverText;
   }

   void setMarkedForUpdate(boolean markedForUpdate) {
      this.markedForUpdate = markedForUpdate;
   }
}
