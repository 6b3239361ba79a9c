/*
 * Shows the player's equipment as a window of frames around a body outline, fed by inventory
 * listener callbacks. Body parts arriving from the inventory become frames keyed by their item id,
 * and items and wounds whose parent id is one of those body parts are attached to that frame. The
 * slot table supplies window offsets, wound hotspots and icon sheet cells, and every render
 * recomputes absolute positions from the window origin. Mouse handlers share state set on press
 * (pressed slot, press on the player view or on its toggle button) that drag and release read
 * back. A toggle switches between a wound overlay and a rotatable rendered player model, and hover
 * text, context menus, drops and command targets are resolved against the same slot layout.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.SkillLogicSet;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaListener;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.util.ItemTypeUtilites;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to the player inventory view, so its frames fill only as body parts and items are
 * reported through the add, remove and update callbacks.
 */
public class PaperDollInventory extends WWindow implements InventoryMetaListener {

    private final WurmBorderPanel mainPanel;
    /**
     * Frames keyed by the id of the body-part item that owns them, not by equipment slot number;
     * lookups by slot go through getFrameIdFromEquipmtnSlot, which scans the values.
     */
    private final Map<Long, PaperDollSlot> frameList = new HashMap<>();

    private ResourceTexture background;
    private ResourceTexture frame;
    /**
     * Side length in pixels of a square equipment frame, used both to size each frame and as the
     * hit box in getSlotNumberAt.
     */
    private final int frameSize = 44;
    private ResourceTexture playerBackground;
    private ResourceTexture wound;
    private ResourceTexture emptyFrameSheet;
    private ResourceTexture woundPropertiesIcon;

    private ResourceTexture bodyWound1;
    private ResourceTexture bodyWound2;
    private ResourceTexture bodyWound3;
    private ResourceTexture bodyWound4;
    private ResourceTexture bodyWound5;
    private ResourceTexture bodyWound6;
    private ResourceTexture bodyWound7;
    private ResourceTexture bodyWound8;
    private ResourceTexture bodyWound9;
    private ResourceTexture bodyWound10;

    /**
     * Equipment slot under the cursor at the last left press, or -1 when none; drag start and item
     * activation compare against it, and leftReleased resets it to -1.
     */
    private byte lastPressedEquipmentSlot = -1;
    /**
     * Slot whose wound list was last toggled or pressed, or -1; getWoundAt only searches the open
     * wound list of this slot.
     */
    private byte lastPressedWoundSlot = -1;
    private final PlayerBodyRenderable playerBody;

    /**
     * Layout table for each equipment slot: frame offset from the window origin, the wound hotspot
     * rectangle, and the cell on the icon sheet used for the empty-frame picture. Slot ids 12, 13
     * and 24 have no entry, so lookups for them fall back to defaults in the helpers below.
     */
    private enum EquipementSlots {
        // slot,x, y,wound x,wound y,wound widht,wound height, texure x sheetCoord, texure y sheetCoord. coord math 32*coord/texturesize
        EQUIPMENT_SLOT_LEFT_HAND((byte) 0, 272, 320, 0, 0, 16, 16, 2, 1),
        EQUIPMENT_SLOT_RIGHT_HAND((byte) 1, 10, 320, 81, 232, 16, 16, 1, 1),

        EQUIPMENT_SLOT_ARMOR_HEAD((byte) 2, 140, 28, 141, 79, 39, 45, 12, 0),
        EQUIPMENT_SLOT_ARMOR_TORSO((byte) 3, 10, 128, 129, 124, 57, 98, 5, 0),
        EQUIPMENT_SLOT_ARMOR_LEGS((byte) 4, 140, 416, 122, 222, 70, 126, 2, 0),

        EQUIPMENT_SLOT_ARMOR_LEFT_ARM((byte) 5, 272, 176, 186, 129, 28, 93, 3, 0),
        EQUIPMENT_SLOT_ARMOR_RIGHT_ARM((byte) 6, 10, 176, 106, 128, 23, 94, 4, 0),

        EQUIPMENT_SLOT_ARMOR_LEFT_HAND((byte) 7, 272, 272, 201, 222, 23, 40, 8, 0),
        EQUIPMENT_SLOT_ARMOR_RIGHT_HAND((byte) 8, 10, 272, 104, 222, 16, 39, 7, 0),

        EQUIPMENT_SLOT_ARMOR_LEFT_FOOT((byte) 9, 236, 416, 161, 348, 24, 28, 0, 1),
        EQUIPMENT_SLOT_ARMOR_RIGHT_FOOT((byte) 10, 44, 416, 131, 348, 30, 25, 15, 0),

        EQUIPMENT_SLOT_SHIELD((byte) 11, 272, 224, 200, 290, 16, 16, 13, 0),
        EQUIPMENT_SLOT_CAPE((byte) 14, 44, 28, 200, 310, 16, 16, 3, 1),
        EQUIPMENT_SLOT_TABARD((byte) 15, 10, 224, 200, 330, 16, 16, 6, 0),
        EQUIPMENT_SLOT_RIGHT_RING((byte) 16, 10, 368, 200, 350, 16, 16, 9, 0),
        EQUIPMENT_SLOT_LEFT_RING((byte) 17, 272, 368, 200, 370, 16, 16, 9, 0),

        EQUIPMENT_LEFT_SHOULDER((byte) 18, 272, 80, 188, 356, 16, 16, 5, 1),
        EQUIPMENT_RIGHT_SHOULDER((byte) 19, 10, 80, 200, 350, 16, 16, 4, 1),
        EQUIPMENT_SLOT_BACK((byte) 20, 92, 28, 200, 390, 16, 16, 14, 0),
        EQUIPMENT_SLOT_NECK((byte) 21, 236, 28, 200, 410, 16, 16, 10, 0),

        EQUIPMENT_SLOT_BELT((byte) 22, 92, 416, 200, 430, 16, 16, 0, 0),
        EQUIPMENT_SLOT_QUIVER((byte) 23, 188, 416, 200, 450, 16, 16, 1, 0),
        EQUIPMENT_SLOT_FACE((byte) 25, 188, 28, 202, 79, 32, 41, 11, 0);

        private final byte id;
        private final int xPosition;
        private final int yPosition;
        private final int woundXPosition;
        private final int woundYPosition;
        private final int woundHeight;
        private final int woundWidht;
        private final float textureCoordinateX;
        private final float textureCoordinateY;
        private final float textureCoordinateX2;
        private final float textureCoordinateY2;

        /**
         * Wound offsets are shifted by 3 and 21, the same offsets renderBackground draws the
         * background at, so the table's wound numbers are relative to the background image. Sheet
         * cells become normalised texture coordinates on a 512 by 256 sheet of 32 pixel icons: the
         * head entry (12, 0) gives x 12*32/512 = 0.75 to 13*32/512 = 0.8125 and y 0 to 32/256 =
         * 0.125.
         */
        EquipementSlots(byte id, int xPosition, int yPosition, int woundXPosition, int woundYPosition, int woundWidht, int woundHeight, int numberOnTextureSheetX, int numberOnTextureSheetY) {
            this.id = id;
            this.xPosition = xPosition;
            this.yPosition = yPosition;
            this.woundXPosition = woundXPosition + 3;
            this.woundYPosition = woundYPosition + 21;
            this.woundWidht = woundWidht;
            this.woundHeight = woundHeight;

            this.textureCoordinateX = (float) numberOnTextureSheetX * 32f / ICON_SHEET_WIDHT;
            this.textureCoordinateY = (float) numberOnTextureSheetY * 32f / ICON_SHEET_HEIGHT;
            this.textureCoordinateX2 = (float) (numberOnTextureSheetX + 1) * 32f / ICON_SHEET_WIDHT;
            this.textureCoordinateY2 = (float) (numberOnTextureSheetY + 1) * 32f / ICON_SHEET_HEIGHT;

        }

        byte getId() {
            return id;
        }

        int getXPosition() {
            return xPosition;
        }

        int getYPosition() {
            return yPosition;
        }

        int getWoundXPosition() {
            return woundXPosition;
        }

        int getWoundYPosition() {
            return woundYPosition;
        }

        int getWoundWidht() {
            return woundWidht;
        }

        int getWoundHeight() {
            return woundHeight;
        }

        float getTextureCoordinateX() {
            return textureCoordinateX;
        }

        float getTextureCoordinateY() {
            return textureCoordinateY;
        }

        float getTextureCoordinateX2() {
            return textureCoordinateX2;
        }

        float getTextureCoordinateY2() {
            return textureCoordinateY2;
        }
    }

    /**
     * Fixed-size list view over all enum values, searched linearly by the position and hit-test
     * helpers; iteration follows declaration order, so the first matching rectangle wins.
     */
    private List<EquipementSlots> slotList;
    private ResourceTexture equippedWeightTexture;
    private PaperDollSlot equippedWeightItem;
    private final int equippedWeightOffsetX = 7;
    private final int equippedWeightOffsetY = 23;

    /**
     * Item reported with parent id -1, kept only so its weight can be added to the equipment
     * weight in the hover text.
     */
    private InventoryMetaItem inventoryItem;

    private ResourceTexture bodyTexture;
    private PaperDollSlot bodyItem;
    private final int bodyOffsetX = 7;
    private final int bodyOffsetY = 412;
    private ResourceTexture handTexture;
    private PaperDollSlot workingHandItem;
    private final int workinghandOffsetX = 282;
    private final int workinghandOffsetY = 418;

    private boolean leftClickedAtPlayerButton = false;
    private ResourceTexture showPlayerButton;
    private final int showPlayerButtondwidht = 36;
    private final int showPlayerButtonHeight = 71;
    private boolean showPlayer = false;
    private final int playerX = 59;
    private final int playerY = 89;
    private final int playerWidth = 205;
    private final int playerHeight = 308;

    private boolean leftClickedAtPlayer = false;
    /**
     * Accumulated horizontal mouse movement in pixels while dragging on the player view, passed
     * unchanged to the paper doll renderer as the model rotation.
     */
    private float rotation;
    /**
     * Mouse x at the previous press or drag event; rotation adds the difference from it.
     */
    private int lastMX;

    private static final float ICON_SHEET_WIDHT = (float) 512;
    private static final float ICON_SHEET_HEIGHT = (float) 256;
    /**
     * Number of body parts received since the last availability pass; reset to 0 each time it
     * reaches maxBodyparts.
     */
    private int bodypartCount = 0;
    /**
     * With the 23 slot table entries this is 24; the aux-24 body part handled in addBodyPart has
     * no table entry, so the extra one lets the count reach this value once every part, that one
     * included, has been added.
     */
    private final int maxBodyparts;

    /**
     * Registers with the inventory view before the panel exists, so callbacks can arrive as soon
     * as the view reports items; textures are not loaded here, so loadTextures must run before
     * frames built in addBodyPart get their textures.
     */
    PaperDollInventory(PlayerBodyRenderable playerBody, InventoryMetaWindowView playerInventory) {
        super("Character");

        this.playerBody = playerBody;
        playerInventory.addItemListener(this);

        setTitle("Character");

        resizable = false;

        mainPanel = new WurmBorderPanel("Character");
        slotList = Arrays.asList(EquipementSlots.values());
        maxBodyparts = slotList.size() + 1;

        setComponent(mainPanel);

    }

    /**
     * Looks up every texture the window draws by resource key; frames created before this runs
     * hold whatever the fields contained at that time, since addFrameItem copies the references
     * into each slot.
     */
    public void loadTextures() {
        background = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.background");
        frame = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.frame");
        wound = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.wound");
        handTexture = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.handTexture");
        bodyTexture = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyTexture");
        equippedWeightTexture = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.weight_icon");
        showPlayerButton = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodySwitchButton");
        woundPropertiesIcon = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.woundDot");
        bodyWound1 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound1");
        bodyWound2 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound2");
        bodyWound3 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound3");
        bodyWound4 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound4");
        bodyWound5 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound5");
        bodyWound6 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound6");
        bodyWound7 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound7");
        bodyWound8 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound8");
        bodyWound9 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound9");
        bodyWound10 = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.bodyWound10");
        emptyFrameSheet = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.emptyFrameSheet");
        playerBackground = ResourceTextureLoader.getNearestTexture("img.gui.paperdoll.playerBackground");
    }

    /**
     * Sorts each reported item into one of three paths by its type bits: body parts create frames,
     * wounds attach to their parent frame, and anything else is equipped into the parent frame,
     * after which slot exclusions and the backpack or quiver buttons are updated. A null item is
     * ignored.
     */
    @Override
    public void addInventoryItem(InventoryMetaItem item) {
        if (item != null) {
            short typeBits = item.getTypeBits();
            if (ItemTypeUtilites.isBodypart(typeBits)) {
                addBodyPart(item);
                bodypartCount++;
                // Once the count of body parts reaches maxBodyparts, the equipped items already
                // attached are re-checked so the shield, left hand and right hand exclusions hold
                // for items that arrived before every frame existed.
                if (bodypartCount == maxBodyparts) {
                    checkAvilibilityOnAllSlots();
                    bodypartCount = 0;
                }
            } else {
                if (ItemTypeUtilites.isWound(typeBits)) {
                    addWound(item.getParentId(), item);
                } else {
                    addItem(item.getParentId(), item);
                    setAvailabilityOnSlotsWhenAddingItem(item);
                    checkIfShouldSetActivity(item.getParentId());
                }
            }
        }
    }

    /**
     * Applies the hand exclusions from what is currently equipped: a shield blocks the left hand,
     * a left-hand item blocks the shield and, if two-handed, also the right hand, and a two-handed
     * right-hand item blocks both shield and left hand. It only ever marks frames unavailable and
     * never makes any available again.
     */
    private void checkAvilibilityOnAllSlots() {
        PaperDollSlot slot = getFrameFromSlotnumber(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId());
        if (slot != null) {
            if (slot.getEquippedItem() != null) {
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), false);
            }
        }
        slot = getFrameFromSlotnumber(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId());
        if (slot != null && slot.getEquippedItem() != null) {
            setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), false);
            InventoryMetaItem item = slot.getEquippedItem().getItem();
            if (ItemTypeUtilites.isTwoHanded(item.getTypeBits())) {
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_RIGHT_HAND.getId(), false);
            }
        }
        slot = getFrameFromSlotnumber(EquipementSlots.EQUIPMENT_SLOT_RIGHT_HAND.getId());
        if (slot != null && slot.getEquippedItem() != null) {
            InventoryMetaItem item = slot.getEquippedItem().getItem();
            if (ItemTypeUtilites.isTwoHanded(item.getTypeBits())) {
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), false);
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), false);
            }
        }
    }

    /**
     * Lights the backpack or quiver state button when an item is put into the back or quiver
     * frame; items in other frames leave the buttons unchanged.
     */
    private void checkIfShouldSetActivity(long parentId) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_BACK.getId()) {
                hud.getPlayerStateButtons().setActiveOnButton(PlayerStateButtons.StateButtonsProperties.BACKPACK, true);
            } else if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_QUIVER.getId()) {
                hud.getPlayerStateButtons().setActiveOnButton(PlayerStateButtons.StateButtonsProperties.QUIVER, true);
            }
        }
    }

    /**
     * Counterpart of checkIfShouldSetActivity, which also disables the button, so the backpack or
     * quiver button turns both inactive and disabled when the item in that frame is removed.
     */
    private void checkIfShouldRemoveActivity(long parentId) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_BACK.getId()) {
                hud.getPlayerStateButtons().setActiveOnButton(PlayerStateButtons.StateButtonsProperties.BACKPACK, false);
                hud.getPlayerStateButtons().setEnabledOnButton(PlayerStateButtons.StateButtonsProperties.BACKPACK, false);
            } else if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_QUIVER.getId()) {
                hud.getPlayerStateButtons().setActiveOnButton(PlayerStateButtons.StateButtonsProperties.QUIVER, false);
                hud.getPlayerStateButtons().setEnabledOnButton(PlayerStateButtons.StateButtonsProperties.QUIVER, false);
            }
        }
    }

    /**
     * A two-handed item always blocks the shield and the opposite hand; for instance a two-handed
     * item in the left hand blocks the right hand, and in any other frame it blocks the left hand.
     * A one-handed item only links the shield and left hand, each blocking the other. Nothing
     * happens when the parent frame is unknown.
     */
    private void setAvailabilityOnSlotsWhenAddingItem(InventoryMetaItem item) {
        PaperDollSlot slot = frameList.get(item.getParentId());
        if (slot != null) {
            if (ItemTypeUtilites.isTwoHanded(item.getTypeBits())) {
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), false);
                if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId()) {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_RIGHT_HAND.getId(), false);
                } else {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), false);
                }
            } else {
                if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId()) {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), false);
                } else if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId()) {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), false);
                }
            }
        }
    }

    /**
     * Releasing a two-handed item frees the shield and both hands regardless of which hand held
     * it; otherwise only the shield and left-hand pair is freed, mirroring
     * setAvailabilityOnSlotsWhenAddingItem.
     */
    private void setAvailabilityOnSlotsWhenRemovingItem(InventoryMetaItem item) {
        PaperDollSlot slot = frameList.get(item.getParentId());
        if (slot != null) {
            if (ItemTypeUtilites.isTwoHanded(item.getTypeBits())) {
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), true);
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_RIGHT_HAND.getId(), true);
                setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), true);

            } else {
                if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId()) {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId(), true);
                } else if (slot.getEquipmentSlot() == EquipementSlots.EQUIPMENT_SLOT_LEFT_HAND.getId()) {
                    setAvailabilityOnFrames(EquipementSlots.EQUIPMENT_SLOT_SHIELD.getId(), true);
                }
            }
        }
    }

    /**
     * The body part's aux data holds its equipment slot number; negative values create nothing.
     * Aux 24 creates no frame but two free-standing slots, the body icon and the weight icon, both
     * wrapping the same item and sized 34 by 58. The armour right-hand part (slot 8) gets a normal
     * frame plus the working-hands icon at its own offset.
     */
    private void addBodyPart(InventoryMetaItem item) {
        byte equipmentSlot = item.getAuxData();
        if (equipmentSlot >= 0) {
            if (equipmentSlot == 24) {

                bodyItem = new PaperDollSlot((byte) -1, item, bodyTexture, null, 0, 0, 0, 0, bodyOffsetX, bodyOffsetY, 34, 58, null, null, 0, 0);
                equippedWeightItem = new PaperDollSlot((byte) -1, item, equippedWeightTexture, null, 0, 0, 0, 0, equippedWeightOffsetX, equippedWeightOffsetY, 34, 58, null, null, 0, 0);
            } else {
                if (equipmentSlot == EquipementSlots.EQUIPMENT_SLOT_ARMOR_RIGHT_HAND.getId()) {
                    addFrameItem(item.getId(), equipmentSlot, item);
                    workingHandItem = new PaperDollSlot((byte) 8, item, handTexture, null, 0, 0, 0, 0, workinghandOffsetX, workinghandOffsetY, 38, 50, null, null, 0, 0);
                } else {
                    addFrameItem(item.getId(), equipmentSlot, item);
                }
            }
        }
    }

    /**
     * Builds a frame from the slot table, falling back to a 16 by 16 wound area and the whole
     * sheet (0 to 1) as texture coordinates when the slot number has no entry; the position
     * helpers then return the bare window origin. A second body part with the same id replaces the
     * earlier frame in the map.
     */
    private void addFrameItem(long id, byte equipmentSlot, InventoryMetaItem item) {
        int xPos = getPositionX(equipmentSlot);
        int yPos = getPositionY(equipmentSlot);
        int woundWidth = 16;
        int woundHeight = 16;
        float texCoordX = 0;
        float texCoordY = 0;
        float texCoordX2 = 1;
        float texCoordY2 = 1;

        EquipementSlots eqSlot = getEquipementSlots(equipmentSlot);
        if (eqSlot != null) {
            woundWidth = eqSlot.getWoundWidht();
            woundHeight = eqSlot.getWoundHeight();
            texCoordX = eqSlot.getTextureCoordinateX();
            texCoordY = eqSlot.getTextureCoordinateY();
            texCoordX2 = eqSlot.getTextureCoordinateX2();
            texCoordY2 = eqSlot.getTextureCoordinateY2();

        }
        frameList.put(id, new PaperDollSlot(equipmentSlot, item, frame, emptyFrameSheet, texCoordX, texCoordY, texCoordX2, texCoordY2, xPos, yPos, frameSize, frameSize, getwoundTexture(equipmentSlot), woundPropertiesIcon, woundWidth, woundHeight));
    }

    /**
     * An item is attached only when its parent frame already exists, replacing whatever the frame
     * held. An item with an unknown parent is dropped, except parent id -1, which is stored as the
     * inventory item for the weight readout.
     */
    private void addItem(long parentId, InventoryMetaItem item) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            slot.setEquipedItem(new PaperDollItem(slot.getEquipmentSlot(), item, 32, 32));
        } else {
            if (parentId == -1) {
                inventoryItem = item;
            }
        }
    }

    /**
     * Wounds are attached as 16 by 16 items to the frame of the body part they belong to; wounds
     * for an unknown parent are ignored.
     */
    private void addWound(long parentId, InventoryMetaItem item) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            slot.addWound(new PaperDollItem(slot.getEquipmentSlot(), item, 16, 16));
        }
    }

    /**
     * Slots 2 to 10 use the body wound texture of the same number, slot 25 uses the first one, and
     * every other slot falls back to the generic wound texture.
     */
    private ResourceTexture getwoundTexture(byte id) {
        switch (id) {
            case 2:
                return bodyWound2;
            case 3:
                return bodyWound3;
            case 4:
                return bodyWound4;
            case 5:
                return bodyWound5;
            case 6:
                return bodyWound6;
            case 7:
                return bodyWound7;
            case 8:
                return bodyWound8;
            case 9:
                return bodyWound9;
            case 10:
                return bodyWound10;
            case 25:
                return bodyWound1;
            default:
                return wound;
        }
    }


    /**
     * Wounds are removed by their own id from the parent frame; any other item empties the parent
     * frame and then frees the linked hand slots and resets the backpack or quiver button.
     * Body-part removals follow the non-wound path too, so their frames stay in the map.
     */
    @Override
    public void removeInventoryItem(InventoryMetaItem item) {
        if (item != null) {
            short typeBits = item.getTypeBits();
            if (ItemTypeUtilites.isWound(typeBits)) {
                removeWound(item.getParentId(), item.getId());
            } else {
                removeItem(item.getParentId());
                setAvailabilityOnSlotsWhenRemovingItem(item);
                checkIfShouldRemoveActivity(item.getParentId());
            }
        }
    }

    private void removeItem(long parentId) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            slot.setEquipedItem(null);
        }
    }

    private void removeWound(long parentId, long woundId) {
        PaperDollSlot slot = frameList.get(parentId);
        if (slot != null) {
            slot.removeWound(woundId);
        }
    }

    /**
     * Only wound updates are acted on, by asking the parent frame to refresh its wounds; updates
     * to equipped items are ignored.
     */
    @Override
    public void updateInventoryItem(InventoryMetaItem item) {
        if (item != null) {
            short typeBits = item.getTypeBits();
            if (ItemTypeUtilites.isWound(typeBits)) {
                PaperDollSlot slot = frameList.get(item.getParentId());
                if (slot != null) {
                    slot.updateWounds();
                }
            }
        }
    }

    @Override
    public void addFakeInventoryItem(long parentId) {
    }

    @Override
    public void removeFakeInventoryItem(long parentId) {
    }

    /**
     * Resolves the cursor to a frame in two steps: the slot table gives the slot number under the
     * cursor, and the frame scan turns that into the body-part id used as the map key. A miss
     * yields -1 at both steps and a null frame.
     */
    private PaperDollSlot getFrameAt(int xMouse, int yMouse) {
        byte slotNumber = getSlotNumberAt(xMouse, yMouse);
        long id = getFrameIdFromEquipmtnSlot(slotNumber);
        return frameList.get(id);
    }

    /**
     * Same two-step lookup as getFrameAt, but hit-tested against the wound hotspot rectangles
     * instead of the frame squares.
     */
    private PaperDollSlot getWoundSlotAt(int xMouse, int yMouse) {
        byte slotNumber = getWoundButtonAt(xMouse, yMouse);
        long id = getFrameIdFromEquipmtnSlot(slotNumber);
        return frameList.get(id);
    }

    private PaperDollSlot getFrameFromSlotnumber(byte slotNumber) {
        long id = getFrameIdFromEquipmtnSlot(slotNumber);
        return frameList.get(id);
    }

    /**
     * Does nothing when no frame exists for the slot, so exclusions requested before the body part
     * arrives are lost until checkAvilibilityOnAllSlots runs.
     */
    private void setAvailabilityOnFrames(byte slotNumber, boolean availability) {
        PaperDollSlot slot = getFrameFromSlotnumber(slotNumber);
        if (slot != null) {
            slot.setIsAvailable(availability);
        }
    }

    /**
     * The frame decides whether the point falls on its equipped item; an empty frame square under
     * the cursor still yields null here.
     */
    private PaperDollItem getItemAt(int xMouse, int yMouse) {
        PaperDollSlot slot = getFrameAt(xMouse, yMouse);
        if (slot != null) {
            return slot.getEquippedItemAt(xMouse, yMouse);
        }
        return null;
    }

    public InventoryMetaItem getInventoryMetaItemAt(int xMouse, int yMouse) {
        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            return item.getItem();
        }
        return null;
    }


    /**
     * Equipped items take precedence, then the working-hands icon, then the body icon.
     */
    public DraggableComponent getDraggableComponentAt(int xMouse, int yMouse) {
        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            return item;
        } else if (workingHandItem.checkIfHovered(xMouse, yMouse)) {
            return workingHandItem;
        } else if (bodyItem.checkIfHovered(xMouse, yMouse)) {
            return bodyItem;
        }
        return null;
    }

    /**
     * Ignores the cursor's slot and only searches the wound list of the last pressed wound slot,
     * and only while that list is open.
     */
    private PaperDollItem getWoundAt(int xMouse, int yMouse) {
        long id = getFrameIdFromEquipmtnSlot(lastPressedWoundSlot);
        PaperDollSlot slot = frameList.get(id);
        if (slot != null && slot.isWoundButtonOpen()) {
            return slot.getWoundAt(xMouse, yMouse);
        }
        return null;
    }

    @Override
    public void gameTick() {
        super.gameTick();
    }

    /**
     * In both modes the toggle button is tinted red while any frame has wounds, grey at half
     * intensity while the button is being pressed, and white otherwise, with the wound check
     * winning over the press. Wound markers are drawn only in wound mode; in player mode the
     * player background goes under the frames and the rendered model is queued last, on top of
     * everything else.
     */
    @Override
    protected void renderComponent(Queue queue, float alpha) {
        super.renderComponent(queue, alpha);
        renderBackground(queue);

        if (showPlayer) {
            renderResourceTexture(queue, x + playerX, y + playerY, playerWidth + 1, playerHeight + 4, playerBackground, 1, 1, 1, 1);
            renderFrames(queue);

            float tr;
            float tg;
            float tb;
            float ta;
            if (hasWound()) {
                tr = 1.0f;
                tg = 0.0f;
                tb = 0.0f;
                ta = 1.0f;
            } else if (leftClickedAtPlayerButton) {
                tb = 0.5f;
                tg = 0.5f;
                tr = 0.5f;
                ta = 1.0f;
            } else {
                ta = 1.0f;
                tb = 1.0f;
                tg = 1.0f;
                tr = 1.0f;
            }
            renderResourceTexture(queue, x + playerX, y + playerY, showPlayerButtondwidht, showPlayerButtonHeight, showPlayerButton, tr, tg, tb, ta);
        } else {
            renderFrames(queue);
            renderWounds(queue);
            float tr;
            float tg;
            float tb;
            float ta;
            if (hasWound()) {
                tr = 1.0f;
                tg = 0.0f;
                tb = 0.0f;
                ta = 1.0f;
            } else if (leftClickedAtPlayerButton) {
                tb = 0.5f;
                tg = 0.5f;
                tr = 0.5f;
                ta = 1.0f;
            } else {
                ta = 1.0f;
                tb = 1.0f;
                tg = 1.0f;
                tr = 1.0f;
            }
            renderResourceTexture(queue, x + playerX, y + playerY, showPlayerButtondwidht, showPlayerButtonHeight, showPlayerButton, tr, tg, tb, ta);
        }


        if (showPlayer) {
            renderPapderDoll(queue);
        }
    }

    /**
     * The background sits 3 pixels right of and 21 pixels below the window origin, the same shift
     * applied to the wound hotspots in the slot table.
     */
    private void renderBackground(Queue queue) {
        renderResourceTexture(queue, x + 3, y + 21, 320, 450, background, 1, 1, 1, 1);
    }

    /**
     * Positions are reset from the window origin on every pass, because the window can move and
     * because renderWounds leaves each frame at its wound position. A frame is highlighted when
     * its equipped item is the HUD's current source item; the hands and body icons pass that flag
     * in the other argument position, and the weight icon is never highlighted.
     */
    private void renderFrames(Queue queue) {
        for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
            byte id = item.getValue().getEquipmentSlot();
            item.getValue().setPosition(getPositionX(id), getPositionY(id));
            boolean isActive = false;
            if (item.getValue().getEquippedItem() != null) {
                isActive = isItemActive(item.getValue().getEquippedItem().getItem());
            }

            item.getValue().render(queue, isActive, false);
        }
        if (workingHandItem != null) {
            boolean isActive = isItemActive(workingHandItem.getItem());
            workingHandItem.setPosition(x + workinghandOffsetX, y + workinghandOffsetY);
            workingHandItem.render(queue, false, isActive);
        }
        if (bodyItem != null) {
            boolean isActive = isItemActive(bodyItem.getItem());
            bodyItem.setPosition(x + bodyOffsetX, y + bodyOffsetY);
            bodyItem.render(queue, false, isActive);
        }
        if (equippedWeightItem != null) {
            equippedWeightItem.setPosition(x + equippedWeightOffsetX, y + equippedWeightOffsetY);
            equippedWeightItem.render(queue, false, false);
        }
    }

    /**
     * Compares by reference, so only the very object held as the HUD source item counts as active.
     */
    private boolean isItemActive(InventoryMetaItem item) {
        if (hud.getSourceItem() != null) {
            if (item != null) {
                if (item == hud.getSourceItem()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any frame reports wounds; with no frames it is false.
     */
    private boolean hasWound() {
        for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
            if (item.getValue().hasWounds()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two passes over the frames: markers first, then open wound lists, so every open list is
     * queued after all markers. Each frame is left positioned at its wound hotspot until
     * renderFrames moves it back.
     */
    private void renderWounds(Queue queue) {
        for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
            byte id = item.getValue().getEquipmentSlot();
            item.getValue().setPosition(getWoundPositionX(id), getWoundPositionY(id));
            item.getValue().renderWounds(queue);
        }
        for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
            byte id = item.getValue().getEquipmentSlot();
            item.getValue().setPosition(getWoundPositionX(id), getWoundPositionY(id));
            item.getValue().renderWoundsOpen(queue);
        }
    }

    /**
     * Absolute x of a slot's frame; an unknown slot number yields the window origin itself.
     */
    private int getPositionX(byte slot) {
        for (EquipementSlots eqslot : slotList) {
            if (eqslot.getId() == slot) {
                return x + eqslot.getXPosition();
            }
        }
        return x;
    }

    private EquipementSlots getEquipementSlots(byte slot) {
        for (EquipementSlots eqslot : slotList) {
            if (eqslot.getId() == slot) {
                return eqslot;
            }
        }
        return null;
    }

    /**
     * Absolute y of a slot's frame, with the same fallback to the window origin as getPositionX.
     */
    private int getPositionY(byte slot) {
        for (EquipementSlots eqslot : slotList) {
            if (eqslot.getId() == slot) {
                return y + eqslot.getYPosition();
            }
        }
        return y;
    }

    /**
     * Unlike the frame helpers, an unknown slot yields 0 rather than the window origin.
     */
    private int getWoundPositionX(byte slot) {
        for (EquipementSlots eqslot : slotList) {
            if (eqslot.getId() == slot) {
                return x + eqslot.getWoundXPosition();
            }
        }
        return 0;
    }

    private int getWoundPositionY(byte slot) {
        for (EquipementSlots eqslot : slotList) {
            if (eqslot.getId() == slot) {
                return y + eqslot.getWoundYPosition();
            }
        }
        return 0;
    }


    /**
     * Draws a whole texture (coordinates 0,0 to 1,1) with the given tint; a texture that is still
     * null is skipped, so nothing appears before loadTextures has run.
     */
    private void renderResourceTexture(Queue queue, int xPosition, int yPosition, int width, int height, ResourceTexture texture,
                                       float tr, float tg, float tb, float ta) {
        if (texture != null) {
            Renderer.texturedQuadAlphaBlend(queue, texture, tr, tg, tb, ta, xPosition, yPosition, width, height, 0.0f, 0.0f,
                    1.0f, 1.0f);
        }
    }

    /**
     * Builds hover text with this precedence: in wound mode an entry in the open wound list, then
     * a wound hotspot that has wounds; then an equipped item, an empty frame (with its custom name
     * if any), the hands icon, the body icon, the weight icon, and finally the mode toggle button.
     * A wound hotspot without wounds clears the text but falls through to the later checks.
     */
    @Override
    public void pick(PickData pickData, int xMouse, int yMouse) {
        PaperDollSlot slot = getWoundSlotAt(xMouse, yMouse);
        if (!showPlayer) {
            PaperDollItem item = getWoundAt(xMouse, yMouse);
            if (item != null) {
                pickData.reset();
                pickData.addText(item.getItemName() + " (" + item.getItem().getCustomName() + ")");
                pickData.addText("Damage: " + item.getDamage());
                return;
            } else if (slot != null) {
                pickData.reset();
                if (slot.hasWounds()) {
                    pickData.addText(slot.getItemName() + " wounds");
                    pickData.addText("Damage: " + slot.getTotalWoundDamage());
                    return;
                }
            }
        }
        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            pickData.reset();
            pickData.addText(item.getItem().getDisplayName());
            pickData.addText("QL: " + item.getQl());
            pickData.addText("Damage: " + item.getDamage());
            return;
        } else {
            slot = getFrameAt(xMouse, yMouse);
            if (slot != null) {
                pickData.reset();
                String nameWithCustom = slot.getItemName();
                if (!slot.getItem().getCustomName().isEmpty()) {
                    nameWithCustom += " (" + slot.getItem().getCustomName() + ")";
                }
                pickData.addText(nameWithCustom);
                return;
            } else if (isItemHovered(workingHandItem, xMouse, yMouse)) {
                pickData.reset();
                pickData.addText("hands");
                return;
            } else if (isItemHovered(bodyItem, xMouse, yMouse)) {
                pickData.reset();
                pickData.addText(bodyItem.getItemName());
                return;
            } else if (isItemHovered(equippedWeightItem, xMouse, yMouse)) {
                pickData.reset();
                pickData.addText("equipment weight: " + equippedWeightItem.getWeight());
                if (inventoryItem != null) {
                    pickData.addText("inventory weight: " + inventoryItem.getWeight());
                    final float totalWeight = equippedWeightItem.getWeight() + inventoryItem.getWeight();
                    pickData.addText("total weight: " + totalWeight);
                }
                // Speed limits scale with the floored body strength skill while the maximum uses
                // the unfloored value; for a skill of 25.6 the text shows 50, 87.5, 175 and a
                // maximum of 179.2.
                final float bs = SkillLogicSet.getSkill("Body strength").getValue();

                final double bsFloor = Math.floor(bs);

                pickData.addText("");
                pickData.addText("100% speed limit: " + bsFloor * 2);
                pickData.addText("75% speed limit: " + bsFloor * 3.5);
                pickData.addText("25% speed limit: " + bsFloor * 7);
                pickData.addText("max weight: " + bs * 7);

                return;
            }
        }

        if (isHovered(xMouse, yMouse, playerX, playerY, showPlayerButtondwidht, showPlayerButtonHeight)) {
            pickData.reset();
            if (showPlayer) {
                pickData.addText("show wounds");
            } else {
                pickData.addText("show player");
            }
            return;
        }
    }

    /**
     * In wound mode a single wound opens its own menu and a hotspot opens one menu for all its
     * wounds, using the id list form when there is more than one. An empty id array opens nothing
     * but still stops the search; otherwise the equipped item, hands icon or body icon under the
     * cursor is used.
     */
    @Override
    protected void rightPressed(int xMouse, int yMouse, int clickCount) {
        lastMX = xMouse;
        if (!showPlayer) {
            PaperDollItem item = getWoundAt(xMouse, yMouse);
            if (item != null) {
                hud.popupRequested(xMouse, yMouse, item.getItem().getDisplayName(), item.getId());
                return;
            }
            PaperDollSlot slot = getWoundSlotAt(xMouse, yMouse);
            if (slot != null) {
                long[] ids = slot.getAllWoundsId();
                if (ids != null) {
                    if (ids.length == 1) {
                        hud.popupRequested(xMouse, yMouse, slot.getItem().getDisplayName() + " wounds", ids[0]);
                    } else if (ids.length > 1) {
                        hud.popupRequested(xMouse, yMouse, slot.getItem().getDisplayName() + " wounds", ids[0], ids);
                    }
                    return;
                }
            }
        }

        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            hud.popupRequested(xMouse, yMouse, item.getItem().getDisplayName(), item.getId());
        } else if (isItemHovered(workingHandItem, xMouse, yMouse)) {
            hud.popupRequested(xMouse, yMouse, workingHandItem.getItem().getDisplayName(), workingHandItem.getItemId());
        } else if (isItemHovered(bodyItem, xMouse, yMouse)) {
            hud.popupRequested(xMouse, yMouse, bodyItem.getItem().getDisplayName(), bodyItem.getItemId());
        }
    }


    /**
     * Frame hit boxes include both edges, so a frame at offset 10 answers for cursor offsets 10
     * through 54, that is 45 pixels.
     */
    private byte getSlotNumberAt(int xMouse, int yMouse) {
        for (EquipementSlots eqslot : slotList) {
            float xpos = x + eqslot.getXPosition();
            float ypos = y + eqslot.getYPosition();
            if (xMouse >= xpos && xMouse <= xpos + frameSize) {
                if (yMouse >= ypos && yMouse <= ypos + frameSize) {
                    return eqslot.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Hit-tests the wound hotspots from the slot table with both edges included, in declaration
     * order; -1 when none matches.
     */
    private byte getWoundButtonAt(int xMouse, int yMouse) {
        for (EquipementSlots eqslot : slotList) {
            float xpos = x + eqslot.getWoundXPosition();
            float ypos = y + eqslot.getWoundYPosition();
            float woundWidht = eqslot.getWoundWidht();
            float woundHeight = eqslot.getWoundHeight();
            if (xMouse >= xpos && xMouse <= xpos + woundWidht) {
                if (yMouse >= ypos && yMouse <= ypos + woundHeight) {
                    return eqslot.getId();
                }
            }
        }
        return -1;
    }

    /**
     * A drop on a frame sends a move into that frame's body-part id. When no frame is under the
     * cursor but the point lies in the player view area, the items are sent as an auto-equip
     * instead. Inventory tree rows send all targets selected in their list; the other three
     * draggable kinds send just their own item, and any other dragged object is ignored.
     */
    @Override
    public final void itemDropped(int xMouse, int yMouse, DraggableComponent draggedObject) {
        byte slotNumber = getSlotNumberAt(xMouse, yMouse);
        long id = getFrameIdFromEquipmtnSlot(slotNumber);
        boolean isDropAutoEquip = false;

        if (id == -1 && isHovered(xMouse, yMouse, playerX, playerY, playerWidth, playerHeight)) {
            isDropAutoEquip = true;
        }

        if (draggedObject instanceof InventoryListComponent.InventoryTreeListItem) {
            InventoryListComponent.InventoryTreeListItem draggedItem = (InventoryListComponent.InventoryTreeListItem) draggedObject;
            if (isDropAutoEquip) {
                hud.world.getServerConnection().sendEquipSomeItems(draggedItem.getOwner().getSelectedCommandTargets());
            } else {
                hud.world.getServerConnection().sendMoveSomeItems(id, draggedItem.getOwner().getSelectedCommandTargets());
            }
        } else if (draggedObject instanceof PaperDollItem) {
            PaperDollItem draggedItem = (PaperDollItem) draggedObject;
            if (isDropAutoEquip) {
                hud.world.getServerConnection().sendEquipSomeItems(getCommandTargetsFrom(draggedItem.getItem()));
            } else {
                hud.world.getServerConnection().sendMoveSomeItems(id, getCommandTargetsFrom(draggedItem.getItem()));
            }
        } else if (draggedObject instanceof InventoryContainerWindow.InventoryContainerItem) {
            InventoryContainerWindow.InventoryContainerItem draggedItem = (InventoryContainerWindow.InventoryContainerItem) draggedObject;
            if (isDropAutoEquip) {
                hud.world.getServerConnection().sendEquipSomeItems(getCommandTargetsFrom(draggedItem.getItem()));
            } else {
                hud.world.getServerConnection().sendMoveSomeItems(id, getCommandTargetsFrom(draggedItem.getItem()));
            }
        } else if (draggedObject instanceof ToolBeltComponent.ToolBeltItem) {
            ToolBeltComponent.ToolBeltItem draggedItem = (ToolBeltComponent.ToolBeltItem) draggedObject;
            if (isDropAutoEquip) {
                hud.world.getServerConnection().sendEquipSomeItems(getCommandTargetsFrom(draggedItem.getItem()));
            } else {
                hud.world.getServerConnection().sendMoveSomeItems(id, getCommandTargetsFrom(draggedItem.getItem()));
            }
        }
    }


    /**
     * A drag starts only if the cursor is over an item or icon whose slot matches the one recorded
     * at press time, so moving out of a frame and over another does not pick that one up. Rotation
     * is updated before lastMX so the delta is measured from the previous event.
     */
    @Override
    protected void mouseDragged(int xMouse, int yMouse) {
        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            if (item.getEquipmentSlot() == lastPressedEquipmentSlot) {
                hud.startDrag(item);
            }
        } else if (isItemHovered(workingHandItem, xMouse, yMouse)) {
            if (workingHandItem.getEquipmentSlot() == lastPressedEquipmentSlot) {
                hud.startDrag(workingHandItem);
            }
        } else if (isItemHovered(bodyItem, xMouse, yMouse)) {
            if (bodyItem.getEquipmentSlot() == lastPressedEquipmentSlot) {
                hud.startDrag(bodyItem);
            }
        }

        updatePaperDollModelRotation(xMouse);
        lastMX = xMouse;
        super.mouseDragged(xMouse, yMouse);
    }

    /**
     * Wraps a single item id for server commands; null in, null out.
     */
    public long[] getCommandTargetsFrom(InventoryMetaItem item) {
        if (item != null) {
            return new long[]{item.getId()};
        }
        return null;
    }

    /**
     * Records what the press landed on for the later drag and release: the frame slot, or failing
     * that the body or hands icon. A press on the player view counts only in player mode, and the
     * toggle button press is stored for tinting and for the toggle on release.
     */
    @Override
    protected void leftPressed(int xMouse, int yMouse, int clickCount) {
        loadTextures();
        byte equipmentSlot = getSlotNumberAt(xMouse, yMouse);
        lastPressedEquipmentSlot = equipmentSlot;
        if (lastPressedEquipmentSlot == -1) {
            if (isItemHovered(bodyItem, xMouse, yMouse)) {
                lastPressedEquipmentSlot = bodyItem.getEquipmentSlot();
            } else if (isItemHovered(workingHandItem, xMouse, yMouse)) {
                lastPressedEquipmentSlot = workingHandItem.getEquipmentSlot();
            }
        }

        if (showPlayer) {
            leftClickedAtPlayer = checkIfClickedAtPlayer(xMouse, yMouse);
        }
        leftClickedAtPlayerButton = isHovered(xMouse, yMouse, playerX, playerY, showPlayerButtondwidht, showPlayerButtonHeight);
        lastMX = xMouse;
        super.leftPressed(xMouse, yMouse, clickCount);
    }

    private boolean checkIfClickedAtPlayer(int xMouse, int yMouse) {
        if (xMouse >= x + playerX && xMouse <= x + playerX + playerWidth) {
            if (yMouse >= y + playerY && yMouse <= y + playerY + playerHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the horizontal movement only while the press began on the player view and the cursor
     * stays 20 pixels inside either window edge; for example moving from 100 to 112 adds 12.
     */
    private void updatePaperDollModelRotation(int xMouse) {
        if (leftClickedAtPlayer) {
            if (xMouse >= x + 20 && xMouse <= x + width - 20) {
                rotation += (float) (xMouse - lastMX);
            }
        }
    }

    /**
     * Release handlers run in a fixed order and the first that reports handling stops the rest:
     * pick a wound, toggle a wound list, activate an equipped item, activate the hands or body
     * icon. The view toggle is independent and needs both press and release on the button. Press
     * state is cleared afterwards so the next drag starts fresh.
     */
    @Override
    protected void leftReleased(int xMouse, int yMouse) {
        boolean dontDoAnything = checkIfActivateWound(xMouse, yMouse);
        if (!dontDoAnything) {
            dontDoAnything = checkIfToggleWoundList(xMouse, yMouse);
        }
        if (!dontDoAnything) {
            dontDoAnything = checkIfActivateItem(xMouse, yMouse);
        }
        if (!dontDoAnything) {
            dontDoAnything = checkIfActivateSlots(xMouse, yMouse);
        }
        if (leftClickedAtPlayerButton) {
            if (isHovered(xMouse, yMouse, playerX, playerY, showPlayerButtondwidht, showPlayerButtonHeight)) {
                showPlayer = !showPlayer;
            }
        }

        lastPressedEquipmentSlot = -1;
        leftClickedAtPlayer = false;
        leftClickedAtPlayerButton = false;
        super.leftReleased(xMouse, yMouse);
    }

    /**
     * With a wound list recorded, releasing on one of its wounds makes that wound the active tool
     * item. Otherwise the frame slot under the cursor is stored as the pressed wound slot, which
     * checkIfToggleWoundList then overwrites or clears.
     */
    private boolean checkIfActivateWound(int xMouse, int yMouse) {
        if (lastPressedWoundSlot != -1) {
            PaperDollItem woundItem = getWoundAt(xMouse, yMouse);
            if (woundItem != null) {
                hud.setActiveToolItem(woundItem.getItem());
                return true;
            }
        }
        byte equipmentSlot = getSlotNumberAt(xMouse, yMouse);
        lastPressedWoundSlot = equipmentSlot;
        return false;
    }

    /**
     * Releasing on a wound hotspot toggles that slot's wound list and sends a release to every
     * other frame; releasing elsewhere sends a release to all frames and forgets the pressed wound
     * slot. It reports handled only when the slot actually toggled.
     */
    private boolean checkIfToggleWoundList(int xMouse, int yMouse) {
        boolean doNothingMore = false;
        PaperDollSlot slotToPress = getWoundSlotAt(xMouse, yMouse);
        if (slotToPress != null) {
            for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
                PaperDollSlot slot = item.getValue();
                if (slot != null) {
                    if (slot.getEquipmentSlot() == slotToPress.getEquipmentSlot()) {
                        boolean didToggle = slot.toggleWoundButton(xMouse, yMouse);
                        lastPressedWoundSlot = slot.getEquipmentSlot();
                        if (didToggle) {
                            doNothingMore = true;
                        }
                    } else {
                        slot.leftReleased();
                    }
                }
            }
        } else {
            for (Map.Entry<Long, PaperDollSlot> item : frameList.entrySet()) {
                item.getValue().leftReleased();
            }
            lastPressedWoundSlot = -1;
        }
        return doNothingMore;
    }

    /**
     * Any item under the cursor consumes the release, but it becomes the active tool only when the
     * press started in the same slot.
     */
    private boolean checkIfActivateItem(int xMouse, int yMouse) {
        PaperDollItem item = getItemAt(xMouse, yMouse);
        if (item != null) {
            if (item.getEquipmentSlot() == lastPressedEquipmentSlot) {
                hud.setActiveToolItem(item.getItem());
            }
            return true;
        }
        return false;
    }

    /**
     * The hands icon is checked before the body icon, so it wins where they overlap.
     */
    private boolean checkIfActivateSlots(int xMouse, int yMouse) {
        if (isItemHovered(workingHandItem, xMouse, yMouse)) {
            hud.setActiveToolItem(workingHandItem.getItem());
            return true;
        } else if (isItemHovered(bodyItem, xMouse, yMouse)) {
            hud.setActiveToolItem(bodyItem.getItem());
            return true;
        }
        return false;
    }

    /**
     * Scans the frames for the first one with the given slot number and returns its body-part item
     * id, which is also its map key; with no match it returns -1, which callers pass straight to
     * the map.
     */
    private long getFrameIdFromEquipmtnSlot(byte equipmentSlot) {
        for (Map.Entry<Long, PaperDollSlot> frameSlot : frameList.entrySet()) {
            PaperDollSlot slot = frameSlot.getValue();
            if (slot != null) {
                if (slot.getEquipmentSlot() == equipmentSlot) {
                    return slot.getItemId();
                }
            }
        }
        return -1;
    }


    @Override
    protected void closePressed() {
        hud.togglePaperdollInventoryVisible();
    }

    /**
     * Asks the shared paper doll renderer to draw the player body at the current rotation into a
     * texture of the view size, then draws that texture over the view. The vertical texture values
     * here are 1 and -1, unlike the 0 and 1 used by renderResourceTexture.
     */
    private void renderPapderDoll(Queue queue) {
        hud.getPaperDollRendererInventory().requestRender(playerBody, rotation, playerWidth, playerHeight, false);
        Texture texture = hud.getPaperDollRendererInventory().getTexture();
        if (texture != null) {
            Renderer.texturedQuadAlphaBlend(queue, texture, 1, 1, 1, 1, x + playerX, y + playerY, playerWidth, playerHeight, 0f, 1f, 1f, -1f);
        }
    }

    private boolean isItemHovered(PaperDollSlot slot, int xMouse, int yMouse) {
        if (slot != null) {
            return slot.checkIfHovered(xMouse, yMouse);
        }
        return false;
    }

    /**
     * Offsets are relative to the window origin and the far edges are excluded, unlike the
     * inclusive frame tests in getSlotNumberAt.
     */
    private boolean isHovered(int xMouse, int yMouse, int x1, int y1, int width, int height) {
        if (yMouse >= y + y1 && yMouse < y + y1 + height) {
            if (xMouse >= x + x1 && xMouse < x + x1 + width) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens or closes the container window of whatever is equipped in the given slot, such as a
     * backpack on the back; returns false when the frame or item is missing, otherwise the HUD's
     * result.
     */
    public boolean toggleContainer(byte id) {
        PaperDollSlot slot = getFrameFromSlotnumber(id);
        if (slot != null) {
            PaperDollItem equippedItem = slot.getEquippedItem();
            if (equippedItem != null) {
                return hud.toggleInventoryContainerWindow(equippedItem.getId());
            }
        }
        return false;
    }

    /**
     * Resolves command targets with the same precedence as the mouse handlers: a wound in the open
     * list, then every wound of the hotspot (wound mode only), then the equipped item, hands icon
     * or body icon. It returns null when nothing applies.
     */
    @Override
    public final long[] getCommandTargetsFrom(int xMouse, int yMouse) {
        PaperDollItem item = getWoundAt(xMouse,yMouse);
        if(item != null){
            return getCommandTargetsFrom(item.getItem());
        }
        PaperDollSlot slot = getWoundSlotAt(xMouse, yMouse);
        if (slot != null) {
            if (!showPlayer) {
                return slot.getAllWoundsId();
            }
        }
        item = getItemAt(xMouse, yMouse);
        if (item != null) {
            return getCommandTargetsFrom(item.getItem());
        } else if (isItemHovered(workingHandItem, xMouse, yMouse)) {
            return getCommandTargetsFrom(workingHandItem.getItem());
        } else if (isItemHovered(bodyItem, xMouse, yMouse)) {
            return getCommandTargetsFrom(bodyItem.getItem());
        }
        return null;
    }

    /**
     * True only when the frame for the slot exists and its equipped item carries the given id.
     */
    public boolean isItemIdEquipedInSlot(long id, byte equipmentSlot) {
        PaperDollSlot slot = getFrameFromSlotnumber(equipmentSlot);
        if (slot != null) {
            PaperDollItem equippedItem = slot.getEquippedItem();
            if (equippedItem != null) {
                if (equippedItem.getId() == id) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the item behind the working-hands icon, which exists only after the armour
     * right-hand body part has been added.
     */
    public InventoryMetaItem getHandItem() {
        return workingHandItem.getItem();
    }
}
