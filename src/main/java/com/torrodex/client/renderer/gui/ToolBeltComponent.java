/*
 * Draws the player's tool belt in the HUD, either horizontal or vertical, keeps it in step with
 * the player's inventory, and turns mouse input into slot clicks, drag and drop, and switching
 * between arrangements. A ToolBelt instance holds the slot contents and the arrangements. It
 * shares the ten-element items array with this component and calls back through its overrides to
 * resize, activate a tool or report a save. Rendering rebuilds two vertex buffers only when resize
 * has flagged a change or the slot count has moved: the belt, made of a start quad, repeated
 * middle quads and an end quad, and one icon quad that is translated to each slot. Geometry for
 * both drawing and hit tests comes from the SMALL or LARGE texture layout, and size, orientation,
 * lock and visibility are saved and restored as bit flags.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaListener;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.settings.PlayerData;
import com.torrodex.client.settings.WindowPosition;
import com.torrodex.shared.util.ItemTypeUtilites;

import java.nio.FloatBuffer;
import java.text.DecimalFormat;

public final class ToolBeltComponent extends StaticComponent implements InventoryMetaListener, WindowSerializer {

    /**
     * Wraps an inventory item so it can be dragged out of the belt. The type is read once at
     * construction, so the icon follows that cached type.
     */
    public static class ToolBeltItem implements DraggableComponent {

        private final InventoryMetaItem item;
        private final Short itemType;

        public ToolBeltItem(InventoryMetaItem item) {
            this.item = item;
            this.itemType = item.getType();
        }

        @Override
        public void getHoverDescription(PickData pd) {
            pd.addText(this.item.getBaseName());
        }

        @Override
        public Texture getIcon() {
            return InventoryListComponent.getIcon(itemType);
        }

        public InventoryMetaItem getItem() {
            return item;
        }

        @Override
        public int getIconSize() {
            // Only the width of the looked-up icon texture is returned as the size.
            return getIcon().getWidth();
        }
    }

    /**
     * Pixel layout of the two belt textures. Each texture is cut at xCoordMiddleSlot and
     * xCoordEndSlot into a start piece, a middle strip drawn once per extra slot, and an end
     * piece. For SMALL that gives widths 42, 28 and 34; for LARGE it gives 84, 44 and 57.
     */
    private enum ToolBeltProperties {
        /**
         * Arguments follow constructor order: texture size, texture name, icon size, the two cut x
         * coordinates, the icon margins, the vertical icon offset, then the margins of the
         * arrangement label.
         */
        SMALL(104, 40, "img.texture.gui.toolbelt.small.new", 16,
              42, 70, 3, 10, 3f, 36, 18),
        LARGE(185, 80, "img.texture.gui.toolbelt.large.new", 32,
              84, 128, 0, 20, 7f, 71, 36),
        ;

        // Real image dimensions
        private final int textureWidth;
        private final int textureHeight;

        /**
         * Edge length of the square icon quad in pixels: 16 for SMALL, 32 for LARGE.
         */
        private final int iconSize;

        // Coordinates in image on texture
        private final int xCoordMiddleSlot;
        private final int xCoordEndSlot;

        // Positioning
        private final int slotMarginLeft;
        /**
         * slotMarginLeft and slotMarginTop offset the icon inside a slot and are exposed as
         * getIconMarginLeft and getIconMarginTop.
         */
        private final int slotMarginTop;
        private final int arrangementMarginLeft;
        private final int arrangementMarginTop;

        private final String textureName;
        /**
         * Extra x offset added before iconMarginTop when the belt is vertical. The vertical icon
         * quad, the vertical count text and the vertical hit test all use it.
         */
        public final float iconOffsetVertical;

        ToolBeltProperties(int textureWidth, int textureHeight, String textureName, int iconSize,
                           int xCoordMiddleSlot, int xCoordEndSlot,
                           int slotMarginLeft, int slotMarginTop, float iconOffsetVertical, int arrangementMarginLeft, int arrangementMarginTop) {
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
            this.textureName = textureName;

            this.iconSize = iconSize;

            this.xCoordMiddleSlot = xCoordMiddleSlot;
            this.xCoordEndSlot = xCoordEndSlot;

            this.slotMarginLeft = slotMarginLeft;
            this.slotMarginTop = slotMarginTop;

            this.iconOffsetVertical = iconOffsetVertical;
            this.arrangementMarginLeft = arrangementMarginLeft;
            this.arrangementMarginTop = arrangementMarginTop;
        }

        public int getTextureHeight() {
            return textureHeight;
        }

        public int getTextureWidth() {
            return textureWidth;
        }

        public String getTextureName() {
            return textureName;
        }

        public int getIconSize() {
            return iconSize;
        }

        public int getIconMarginLeft() {
            return slotMarginLeft;
        }

        public int getIconMarginTop() {
            return slotMarginTop;
        }

        /**
         * The start piece spans texture x from 0 to xCoordMiddleSlot, the middle strip from
         * xCoordMiddleSlot to xCoordEndSlot, and the end piece from xCoordEndSlot to the texture
         * width.
         */
        public int getStartXLeft() {
            return 0;
        }

        public int getStartXRight() {
            return xCoordMiddleSlot;
        }

        public int getStartWidth() {
            return xCoordMiddleSlot;
        }

        public int getMiddleXLeft() {
            return xCoordMiddleSlot;
        }

        public int getMiddleXRight() {
            return xCoordEndSlot;
        }

        public int getMiddleWidth() {
            return xCoordEndSlot - xCoordMiddleSlot;
        }

        public int getEndXLeft() {
            return xCoordEndSlot;
        }

        public int getEndXRight() {
            return textureWidth;
        }

        public int getEndWidth() {
            return textureWidth - xCoordEndSlot;
        }

        /**
         * Texture coordinates are the pixel cuts divided by the texture width. For example, the
         * LARGE middle strip runs from 84/185 ≈ 0.454 to 128/185 ≈ 0.692.
         */
        public float getStartTCoordLeft() {
            return (float) getStartXLeft() / (float) getTextureWidth();
        }

        public float getStartTCoordRight() {
            return (float) getStartXRight() / (float) getTextureWidth();
        }

        public float getMiddleTCoordLeft() {
            return (float) getMiddleXLeft() / (float) getTextureWidth();
        }

        public float getMiddleTCoordRight() {
            return (float) getMiddleXRight() / (float) getTextureWidth();
        }

        public float getEndTCoordLeft() {
            return (float) getEndXLeft() / (float) getTextureWidth();
        }

        public float getEndTCoordRight() {
            return (float) getEndXRight() / (float) getTextureWidth();
        }

        public int getArrangementMarginLeft() {
            return arrangementMarginLeft;
        }

        public int getArrangementMarginTop() {
            return arrangementMarginTop;
        }
    }

    /**
     * Bits packed into WindowPosition.flags by createPositionHints and read back by
     * restorePositionHints. Each option has its own bit, so small plus vertical is 1 | 8 = 9.
     */
    private static final int FLAG_SMALL = 1;
    private static final int FLAG_HIDDEN = 2;
    private static final int FLAG_DISABLED = 4;
    private static final int FLAG_VERTICAL = 8;

    /**
     * Tooltip numbers get two decimals and at least one integer digit, so 0.5 prints as 0.50 and
     * 45.5 as 45.50.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("##0.00");
    /**
     * Slot contents indexed by slot number. The same array is passed to ToolBelt, so a write from
     * either side is seen by both. Ten entries match the ten-slot cap in setQl.
     */
    private final ToolBeltItem[] items = new ToolBeltItem[10];
    private final ToolBelt toolBelt;
    /**
     * Slot count the vertex buffers were last built for; each frame compares it with the current
     * count.
     */
    private int generatedSlotCount;
    /**
     * Set by resize so the next render rebuilds the buffers even when the slot count is unchanged,
     * for example after a size or orientation toggle.
     */
    private boolean forceRebuild;

    private final VertexBuffer vboBelt;
    private final Matrix modelBelt;
    private final VertexBuffer vboIcon;
    private final Matrix modelIcon;
    private final DragController dragger;
    /**
     * Slot where the last left press hit an item. A click activates or clears only when the
     * release lands on this same slot, and item dragging starts only from it.
     */
    private int lastPressedEquipmentSlot = -1;
    /**
     * Slot a belt item was dragged from, so dropping it back onto that same slot activates it
     * instead of only re-placing it.
     */
    private int draggedFromSlot = -1;

    private final TextureButton nextArrangements;
    private final TextureButton previousArrangements;

    ToolBeltComponent(final InventoryMetaWindowView playerInventory) {
        super("Tool belt");

        // Presses and drags that miss the slots and the arrow buttons go to this controller; its
        // disabled state is saved as FLAG_DISABLED.
        dragger = new DragController(this);

        // Registers for inventory events; additions and removals are forwarded to the tool belt
        // further down.
        playerInventory.addItemListener(this);

        // The anonymous subclass routes tool belt events back into this component and the HUD. Its
        // id lookup yields null when the inventory has no item with that id.
        toolBelt = new ToolBelt(playerInventory, items) {
            @Override
            public void onSlotCountChanged(int newSlotCount) {
                // Any change of slot count recomputes the size and schedules a buffer rebuild.
                ToolBeltComponent.this.resize();
            }

            @Override
            protected void activateItemInSlot(int slot) {
                hud.setActiveTool(slot);
            }

            @Override
            protected void onArrangementSaved(int arrangementNumber) {
                hud.textMessage(":Event", 1f, 1f, 1f, "Toolbelt arrangement " + arrangementNumber + " saved.");
            }

            @Override
            protected ToolBeltItem toolBeltItemForId(long toolId) {
                final InventoryMetaItem toolItem = playerInventory.getItem(toolId);
                return toolItem == null ? null : new ToolBeltItem(toolItem);
            }
        };

        // Capacity passed for the belt buffer. At the ten-slot maximum the belt writes 11 quads,
        // which is 44 vertices of five floats each.
        int beltLen = 88;
        vboBelt = VertexBuffer.create(VertexBuffer.Usage.GUI, beltLen, true, false, false, false, false, 2, 0, false, true);
        modelBelt = Matrix.createIdentity();

        // Room for one quad only; the same icon geometry is reused for every slot by changing the
        // translation.
        vboIcon = VertexBuffer.create(VertexBuffer.Usage.GUI, 4, true, false, false, false, false, 2, 0, false, true);
        modelIcon = Matrix.createIdentity();
        generatedSlotCount = 0;

        // The layout must be chosen before resize, which reads it to compute the size. LARGE is
        // the default until restorePositionHints runs.
        beltProperties = ToolBeltProperties.LARGE;
        resize();

        this.nextArrangements = new TextureButton("img.texture.gui.toolbelt.arrowUp", 16, 16, 0, 0, "Next toolbelt", 0, 0);
        this.previousArrangements = new TextureButton("img.texture.gui.toolbelt.arrowDown", 16, 16, 0, 0, "Previous toolbelt", 0, 0);
    }

    public void loadTexture() {
        this.nextArrangements.loadTexture();
        this.previousArrangements.loadTexture();
    }

    /**
     * Maps a quality level to a slot count by integer division by ten, capped at 10 from 99
     * upward. For example, ql 45 gives 4 slots and ql 98 gives 9. A ql below 10 gives 0, which
     * reports the belt as unavailable to both menus.
     */
    void setQl(final int ql) {
        final int slots = ql >= 99 ? 10 : (ql / 10);
        toolBelt.setSlotCount(slots);

        hud.mainMenu.setAvailable(this, isAvailable());
        hud.hudSettings.setAvailable(this, isAvailable());
    }

    public ToolBelt getToolBelt() {
        return toolBelt;
    }

    @Override
    protected void renderComponent(final Queue queue, float alpha) {
        // Generate the vertex buffers for the background and icons.
        float tr = 1.0f;
        float tg = 1.0f;
        float tb = 1.0f;
        float ta = 1.0f;

        // Buffers are rebuilt here rather than in resize, so toggles, restores and slot count
        // changes all take effect on the next frame.
        if (generatedSlotCount != toolBelt.getSlotCount() || forceRebuild) {
            if (vertical) {
                generateBuffersVertical();
            } else {
                generateBuffers();
            }
            generatedSlotCount = toolBelt.getSlotCount();
            forceRebuild = false;
        }

        // Render the background
        Primitive pbelt = queue.reservePrimitive();
        pbelt.copyStateFrom(Renderer.stateAlphaBlend);
        pbelt.type = Primitive.Type.QUADS;
        // Quad count: start and end pieces plus one middle per slot after the first, which is
        // slots + 1; 10 slots draw 11 quads.
        pbelt.num = toolBelt.getSlotCount() + 1;
        pbelt.texture[0] = ResourceTextureLoader.getTexture(beltProperties.getTextureName());
        pbelt.texture[1] = null;
        pbelt.texenv[0] = Primitive.TexEnv.MODULATE;
        pbelt.r = tr;
        pbelt.g = tg;
        pbelt.b = tb;
        pbelt.a = ta;
        pbelt.vertex = vboBelt;
        pbelt.index = null;
        pbelt.clipRect = HeadsUpDisplay.scissor.getCurrent();

        // Belt vertices are relative to the component origin, and this translation places them at
        // x, y.
        modelBelt.setTranslation((float) x, (float) y, 0.0f);
        queue.queue(pbelt, modelBelt);

        // Render the item icons.
        for (int i = 0; i < toolBelt.getSlotCount(); ++i) {
            if (items[i] == null)
                continue;

            // Tint per icon: green when the item is the HUD's source item, grey and translucent
            // when unfinished, and half transparent when it has children and its base name does
            // not end with "t hand". Otherwise it is opaque white. The chosen values stay in tr to
            // ta after the loop.
            if (this.items[i].getItem() == hud.getSourceItem()) {
                tr = 0.0f;
                tg = 1.0f;
                tb = 0.5f;
                ta = 1.0f;
            } else if (this.items[i].getItem().isUnfinished()) {
                tr = 0.5f;
                tg = 0.5f;
                tb = 0.5f;
                ta = 0.4f;
            } else if (!(this.items[i].getItem().getChildren() == null || this.items[i].getItem().getChildren().isEmpty()
                    || this.items[i].getItem().getBaseName().endsWith("t hand"))) {
                tr = 1.0f;
                tg = 1.0f;
                tb = 1.0f;
                ta = 0.5f;
            } else {
                tr = 1.0f;
                tg = 1.0f;
                tb = 1.0f;
                ta = 1.0f;
            }

            Primitive p = queue.reservePrimitive();
            p.copyStateFrom(Renderer.stateAlphaBlend);
            p.texture[0] = this.items[i].getIcon();
            p.texture[1] = null;
            p.texenv[0] = Primitive.TexEnv.MODULATE;
            p.type = Primitive.Type.QUADS;
            p.num = 1;
            p.vertex = vboIcon;
            p.index = null;
            p.r = tr;
            p.b = tb;
            p.g = tg;
            p.a = ta;
            p.clipRect = HeadsUpDisplay.scissor.getCurrent();

            // Shifts the shared icon quad by one middle-strip width per slot along the belt's
            // axis. In LARGE, slot 3 sits 3 × 44 = 132 pixels past slot 0.
            modelIcon.setTranslation(
                    (float) x + (vertical ? 0 : i * beltProperties.getMiddleWidth()),
                    (float) y + (vertical ? i * beltProperties.getMiddleWidth() : 0), 0.0f);
            queue.queue(p, modelIcon);
        }

        // Arrow buttons are drawn after the icons and before the counts and the arrangement
        // number.
        renderArrengementButtons(queue);

        // Render the item counts of containers.
        for (int i = 0; i < toolBelt.getSlotCount(); ++i) {
            // The count label is skipped for empty slots, items without a child list, types
            // flagged by toolbeltIgnoreContents, empty containers and items whose base name ends
            // with "t hand".
            if (this.items[i] == null || this.items[i].getItem().getChildren() == null || ItemTypeUtilites.toolbeltIgnoreContents(items[i].item.getTypeBits()))
                continue;

            final int itemcount = this.items[i].getItem().getChildren().size();
            if (itemcount <= 0 || this.items[i].getItem().getBaseName().endsWith("t hand"))
                continue;

            // The count turns green when the container's first child is the HUD's source item.
            if (this.items[i].getItem().getChildren().get(0) == hud.getSourceItem()) {
                tr = 0.0f;
                tg = 1.0f;
                tb = 0.5f;
            } else {
                tr = 0.9f;
                tg = 0.9f;
                tb = 0.9f;
            }

            final String count = Integer.toString(itemcount);
            if (vertical) {
                // In the vertical layout the axes swap: the count is centred across the icon
                // column and placed half an icon plus half a text height down the slot.
                int xTextPos = x + (int) beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop() + (beltProperties.getIconSize() - text.getWidth(count)) / 2;
                int yTextPos = y + beltProperties.getStartWidth() + i * beltProperties.getMiddleWidth() + (beltProperties.getIconSize() + text.getHeight()) / 2;
                text.moveTo(xTextPos, yTextPos);
                text.paint(queue, count);
            } else {
                // Centres the count over the icon. For example, LARGE slot 2 with a 10-pixel-wide
                // string gives x + 84 + 88 + 0 + (32 − 10) / 2 = x + 183.
                int xTextPos = x + beltProperties.getStartWidth() + i * beltProperties.getMiddleWidth() + beltProperties.getIconMarginLeft() + (beltProperties.getIconSize() - text.getWidth(count)) / 2;
                int yTextPos = y + beltProperties.getIconMarginTop() + (beltProperties.getIconSize() + text.getHeight()) / 2;
                text.moveTo(xTextPos, yTextPos);
                text.paint(queue, count, tr, tg, tb, 1);
            }
        }

        // Number of the arrangement currently loaded, taken from PlayerData.
        final String arrangementNumber = Integer.toString(PlayerData.lastToolBelt);

        int xArrangementPos;
        int yArrangementPos;
        if (vertical) {
            // The vertical belt texture is rotated, so the label margins swap axes and the
            // horizontal offset is measured back from the belt thickness.
            xArrangementPos = x + beltProperties.getTextureHeight() - beltProperties.getArrangementMarginTop() - (text.getWidth(arrangementNumber) / 2);
            yArrangementPos = y - 2 + beltProperties.getArrangementMarginLeft() + (text.getHeight() / 2);
        } else {
            // Centres the label on arrangementMarginLeft − 2. For example, LARGE with a
            // 6-pixel-wide label gives x + 71 − 2 − 3 = x + 66.
            xArrangementPos = x + beltProperties.getArrangementMarginLeft() - 2 - (text.getWidth(arrangementNumber) / 2);
            yArrangementPos = y + beltProperties.getArrangementMarginTop() + (text.getHeight() / 2);
        }
        text.moveTo(xArrangementPos, yArrangementPos);
        text.paint(queue, arrangementNumber);
    }

    /**
     * Return the slot number for position on screen, or -1 if no slot matches
     *
     * @param xMouse    Mouse x
     * @param yMouse    Mouse y
     * @param relaxed   accept any position within a slot, not only over its icon
     * @return slot
     */
    private int getSlotNumberAt(final int xMouse, final int yMouse, final boolean relaxed) {
        // Offsets are measured from the end of the start piece, so the slot index is the offset
        // divided by the middle width and the remainder locates the pointer inside that slot.
        int xx, yy;
        int slot = -1;
        if (vertical) {
            xx = xMouse - x;
            yy = yMouse - y - beltProperties.getStartWidth();

            if (xx > 0 && xx <= beltProperties.getTextureHeight() && yy > 0) {
                // Points more than slotCount middle-widths past the start piece give an index at
                // or above the slot count and are rejected; the last slot lies in the front of the
                // end piece.
                int slotNumber = yy / beltProperties.getMiddleWidth();
                int inSlotPos = yy % beltProperties.getMiddleWidth() - beltProperties.getIconMarginLeft();
                yy = yy - beltProperties.getIconMarginTop();

                // The vertical test mirrors the horizontal one with the axes swapped. The icon
                // column spans iconOffsetVertical + iconMarginTop up to that value plus iconSize,
                // which is 27 to 59 in LARGE.
                if (relaxed && slotNumber < toolBelt.getSlotCount()) {
                    slot = slotNumber;
                } else if (inSlotPos > 0
                        && inSlotPos < beltProperties.getIconSize() &&
                        slotNumber < toolBelt.getSlotCount()
                        && xx > (beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop())
                        && xx < (beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop() + beltProperties.getIconSize())) {
                    slot = slotNumber;
                }
            }
        } else {
            // Horizontal example, LARGE: a pointer at (x + 150, y + 30) gives xx = 66, slot 66 /
            // 44 = 1, inSlotPos = 22 and yy = 10. Both lie inside the 32-pixel icon, so slot 1 is
            // returned. Any point over the start piece gives xx ≤ 0 and so -1.
            xx = xMouse - x - beltProperties.getStartWidth();
            yy = yMouse - y;

            if (xx > 0 && yy > 0 && yy <= beltProperties.getTextureHeight()) {
                int slotNumber = xx / beltProperties.getMiddleWidth();
                int inSlotPos = xx % beltProperties.getMiddleWidth() - beltProperties.getIconMarginLeft();
                yy = yy - beltProperties.getIconMarginTop();

                // Relaxed mode, used for drops and drag tracking, ignores the icon margins. Strict
                // mode requires the pointer strictly inside the icon square, so the icon's edge
                // pixels miss.
                if (relaxed && slotNumber < toolBelt.getSlotCount()) {
                    slot = slotNumber;
                } else if (inSlotPos > 0
                        && inSlotPos < beltProperties.getIconSize() &&
                        slotNumber < toolBelt.getSlotCount()
                        && yy > 0 && yy < beltProperties.getIconSize()) {
                    slot = slotNumber;
                }
            }
        }

        return slot;
    }

    /**
     * Strict lookup: only a pointer over an icon yields an item. Gaps, empty slots and the start
     * piece give null.
     */
    protected InventoryMetaItem getSlotItemAt(final int xMouse, final int yMouse) {
        final ToolBeltItem toolBeltItem = getSlotToolbeltItemAt(xMouse, yMouse);
        return toolBeltItem == null ? null : toolBeltItem.getItem();
    }

    private ToolBeltItem getSlotToolbeltItemAt(final int xMouse, final int yMouse) {
        int slot = getSlotNumberAt(xMouse, yMouse, false);
        return slot != -1 ? this.items[slot] : null;
    }

    @Override
    protected void itemDropped(final int xMouse, final int yMouse, final DraggableComponent draggedItem) {
        boolean makeActive = false;
        // Drops use the relaxed test, so anywhere within a slot's strip counts. A drop that misses
        // every slot returns here without calling the superclass.
        int itemsIndex = getSlotNumberAt(xMouse, yMouse, true);
        if (itemsIndex == -1)
            return;

        InventoryMetaItem di = null;
        // Each draggable source type exposes its inventory item differently. Any other type leaves
        // di null, and nothing is placed.
        if (draggedItem instanceof InventoryListComponent.InventoryTreeListItem) {
            di = ((InventoryListComponent.InventoryTreeListItem) draggedItem).item;
        } else if (draggedItem instanceof PaperDollItem) {
            di = ((PaperDollItem) draggedItem).getItem();
        } else if (draggedItem instanceof PaperDollSlot) {
            di = ((PaperDollSlot) draggedItem).getItem();
        } else if (draggedItem instanceof InventoryContainerWindow.InventoryContainerItem) {
            di = ((InventoryContainerWindow.InventoryContainerItem) draggedItem).getItem();
        } else if (draggedItem instanceof ToolBeltItem) {
            di = ((ToolBeltItem) draggedItem).getItem();
            // Dropping a belt item back onto its own slot marks it for activation.
            if (draggedFromSlot != -1 && draggedFromSlot == itemsIndex) {
                makeActive = true;
            }
        }

        if (di != null) {
            // Removing the item first keeps it from occupying two slots when it moves within the
            // belt.
            toolBelt.removeItem(di);

            // Blank out the item in the toolslots.
            for (int i = 0; i < PlayerData.toolSlots.length; ++i) {
                if (PlayerData.toolSlots[i] == di.getId()) {
                    PlayerData.toolSlots[i] = -1L;
                }
            }

            toolBelt.setItem(di, itemsIndex, makeActive);
        }

        // Superclass handling runs for every drop that hit a slot, including unrecognised item
        // types.
        super.itemDropped(xMouse, yMouse, draggedItem);
    }

    @Override
    protected void leftPressed(final int xMouse, final int yMouse, final int clickCount) {
        // Strict hit test. Off an icon, the arrow buttons take precedence; any other press goes to
        // the drag controller.
        int itemIndex = getSlotNumberAt(xMouse, yMouse, false);
        if (itemIndex == -1) {
            if (nextArrangements.checkIfHovered(xMouse, yMouse)) {
                nextArrangements.setIsToggled(true);
            } else if (previousArrangements.checkIfHovered(xMouse, yMouse)) {
                previousArrangements.setIsToggled(true);
            } else {
                dragger.leftPressed(xMouse, yMouse, clickCount);
            }
        } else {
            if (this.items[itemIndex] == null)
                return;

            InventoryMetaItem item = this.items[itemIndex].getItem();
            if (item != null) {
                // Only remembers the slot; activation waits for leftReleased on the same slot.
                lastPressedEquipmentSlot = itemIndex;
            }
        }
    }

    @Override
    protected void mouseDragged(final int xMouse, final int yMouse) {
        // Forwarded on every drag event, whether or not an item is being dragged.
        dragger.mouseDragged(xMouse, yMouse);

        // A drag still over the pressed slot starts an item drag. The item is looked up strictly,
        // so the drag starts only once the pointer is over the icon.
        final int slotNumber = getSlotNumberAt(xMouse, yMouse, true);
        if (slotNumber == lastPressedEquipmentSlot) {
            this.draggedFromSlot = slotNumber;
            final ToolBeltItem item = getSlotToolbeltItemAt(xMouse, yMouse);
            if (item != null) {
                hud.startDrag(item);
            }
        }
    }

    @Override
    protected void leftReleased(final int xMouse, final int yMouse) {
        // Arrow buttons act on release; the press only toggles their pressed look.
        int itemIndex = getSlotNumberAt(xMouse, yMouse, false);
        if (itemIndex == -1) {
            if (nextArrangements.checkIfHovered(xMouse, yMouse)) {
                toolBelt.nextArrangement();
            } else if (previousArrangements.checkIfHovered(xMouse, yMouse)) {
                toolBelt.prevArrangement();
            } else {
                dragger.leftReleased(xMouse, yMouse);
            }
        } else if (this.items[itemIndex] != null) {
            InventoryMetaItem item = this.items[itemIndex].getItem();
            if (item != null) {
                // A click needs press and release on the same slot. With shift it clears the slot
                // directly in the shared array; otherwise the HUD activates that slot.
                if (lastPressedEquipmentSlot == itemIndex) {
                    if (hud.isShiftDown()) {
                        this.items[itemIndex] = null;
                    } else {
                        hud.setActiveTool(itemIndex);
                    }
                }
            }
        }

        // The pressed state of both arrows is reset on every release, wherever it lands.
        this.nextArrangements.setIsToggled(false);
        this.previousArrangements.setIsToggled(false);
    }

    @Override
    protected void rightPressed(final int xMouse, final int yMouse, final int clickCount) {
        // A right click on an icon opens that item's own menu by id; anywhere else builds a fresh
        // options menu.
        InventoryMetaItem item = getSlotItemAt(xMouse, yMouse);
        if (item != null) {
            hud.popupRequested(xMouse, yMouse, item.getDisplayName(), item.getId());
        } else {
            final WurmPopup popup = new WurmPopup("toolbeltMenu", "Options", xMouse, yMouse);
            popup.addSeparator();
            dragger.addContextMenuEntry(popup);
            popup.addButton(popup.new WPopupLiveButton("Toggle size") {
                @Override
                protected void handleLeftClick() {
                    toggleSize();
                }
            });
            // The label names the change the button will make, so a vertical belt offers "Set
            // horizontal".
            String toggle = "Set vertical";
            if (vertical) {
                toggle = "Set horizontal";
            }
            popup.addButton(popup.new WPopupLiveButton(toggle) {
                @Override
                protected void handleLeftClick() {
                    ToolBeltComponent.this.toggleVertical();
                }
            });
            popup.addButton(popup.new WPopupLiveButton("Hide toolbelt") {
                @Override
                protected void handleLeftClick() {
                    hud.toggleToolbeltVisible();
                }
            });
            // Load and Save entries carry submenus built anew each time. Their own click handlers
            // are empty, and the submenu buttons do the loading or saving.
            popup.addButton(popup.new WPopupLiveButton("Load toolbelt", buildLoadMenu()) {
                @Override
                protected void handleLeftClick() {
                }
            });
            popup.addButton(popup.new WPopupLiveButton("Save to...", buildSaveMenu()) {
                @Override
                protected void handleLeftClick() {
                }
            });
            popup.addButton(popup.new WPopupLiveButton("Save toolbelt") {
                @Override
                protected void handleLeftClick() {
                    // Saves into the arrangement whose number is PlayerData.lastToolBelt, the
                    // number shown on the belt.
                    getToolBelt().saveArrangement(PlayerData.lastToolBelt);
                }
            });
            popup.addButton(popup.new WPopupLiveButton("Next toolbelt") {
                @Override
                protected void handleLeftClick() {
                    getToolBelt().nextArrangement();
                }
            });
            popup.addButton(popup.new WPopupLiveButton("Previous toolbelt") {
                @Override
                protected void handleLeftClick() {
                    getToolBelt().prevArrangement();
                }
            });
            hud.showPopupComponent(popup);
        }
    }

    /**
     * Ten entries for arrangements 0 to 9; each button captures its own copy of the loop index.
     */
    private WurmPopup buildLoadMenu() {
        WurmPopup loadMenu = new WurmPopup("ToolbeltLoadMenu");
        loadMenu.addSeparator();
        for (int i = 0; i < 10; i++) {
            final int arrangement = i;
            loadMenu.addButton(loadMenu.new WPopupLiveButton("Load toolbelt " + arrangement) {
                @Override
                protected void handleLeftClick() {
                    getToolBelt().loadArrangement(arrangement);
                }
            });
        }
        return loadMenu;
    }

    /**
     * Mirrors buildLoadMenu, saving the current belt into the chosen arrangement 0 to 9.
     */
    private WurmPopup buildSaveMenu() {
        WurmPopup saveMenu = new WurmPopup("ToolbeltSaveMenu");
        saveMenu.addSeparator();
        for (int i = 0; i < 10; i++) {
            final int arrangement = i;
            saveMenu.addButton(saveMenu.new WPopupLiveButton("Save to toolbelt " + arrangement) {
                @Override
                protected void handleLeftClick() {
                    getToolBelt().saveArrangement(arrangement);
                }
            });
        }
        return saveMenu;
    }

    @Override
    public void pick(final PickData pickData, final int xMouse, final int yMouse) {
        // Tooltip priority: item details first, then the arrow buttons' own text, then a general
        // help line.
        InventoryMetaItem item = getSlotItemAt(xMouse, yMouse);
        if (item != null) {
            pickData.addText(item.getDisplayName());
            pickData.addText("Quality: " + decimalFormat.format(item.getQuality()));
            pickData.addText("Damage: " + decimalFormat.format(item.getDamage()));
            pickData.addText("Weight: " + decimalFormat.format(item.getWeight()));
        } else if (nextArrangements.checkIfHovered(xMouse, yMouse)) {
            nextArrangements.pick(pickData, xMouse, yMouse);
        } else if (previousArrangements.checkIfHovered(xMouse, yMouse)) {
            previousArrangements.pick(pickData, xMouse, yMouse);
        } else {
            pickData.addText("A slot in your toolbelt. shift+click to clear. Click to activate. Right-click for menu.");
        }
    }

    @Override
    public long[] getCommandTargetsFrom(final int xMouse, final int yMouse) {
        InventoryMetaItem item = getSlotItemAt(xMouse, yMouse);
        if (item != null) {
            return new long[]{item.getId()};
        }
        return null;
    }

    /**
     * Reads through the ToolBelt rather than the items array.
     */
    InventoryMetaItem getItemInSlot(int index) {
        return toolBelt.getItemInSlot(index);
    }

    @Override
    public void addInventoryItem(final InventoryMetaItem item) {
        toolBelt.addInventoryItem(item);
    }

    @Override
    public void removeInventoryItem(final InventoryMetaItem item) {
        toolBelt.removeItem(item);
    }

    @Override
    public void updateInventoryItem(final InventoryMetaItem item) {

    }

    @Override
    public void addFakeInventoryItem(final long parentId) {

    }

    @Override
    public void removeFakeInventoryItem(final long id) {

    }

    private ToolBeltProperties beltProperties;

    /**
     * Switches between the two layouts and calls resize, which sets forceRebuild so the next frame
     * regenerates both buffers.
     */
    void toggleSize() {
        switch (beltProperties) {
            case SMALL:
                beltProperties = ToolBeltProperties.LARGE;
                break;
            case LARGE:
                beltProperties = ToolBeltProperties.SMALL;
                break;
        }

        resize();
    }

    private boolean vertical = false;

    /**
     * Flips orientation; resize then swaps width and height and forces a buffer rebuild.
     */
    void toggleVertical() {
        vertical = !vertical;
        resize();
    }

    protected void resize() {
        // Length along the belt is start + middle × (slots − 1) + end. For example, LARGE with 10
        // slots is 84 + 44 × 9 + 57 = 537 and SMALL is 42 + 28 × 9 + 34 = 328. The thickness is
        // the texture height, 80 or 40.
        final int newWidth = beltProperties.getStartWidth() + beltProperties.getMiddleWidth() * (toolBelt.getSlotCount() - 1)
                + beltProperties.getEndWidth();
        // The vertical layout swaps the two dimensions.
        if (vertical) {
            setSize(beltProperties.getTextureHeight(), newWidth);
        } else {
            setSize(newWidth, beltProperties.getTextureHeight());
        }

        forceRebuild = true;
    }

    private void generateBuffers() {
        // At least one slot is laid out, so the buffer always holds a start quad and an end quad.
        int slots = toolBelt.getSlotCount() > 1 ? toolBelt.getSlotCount() : 1;
        float h = beltProperties.getTextureHeight();

        {
            final ToolBeltProperties d = beltProperties;
            // Each vertex is five floats: x, y, z, u, v. Quads run top-left, bottom-left,
            // bottom-right, top-right, with v = 0 at the top of the texture and 1 at the bottom.
            FloatBuffer vbelt = vboBelt.lock();

            // Add the start position
            float[] vArrStart = {
                    0.0f, 0.0f, 0, d.getStartTCoordLeft(), 0.0f, 0.0f, h, 0, d.getStartTCoordLeft(), 1.0f,
                    d.getStartWidth(), h, 0, d.getStartTCoordRight(), 1.0f, d.getStartWidth(), 0.0f, 0, d.getStartTCoordRight(), 0.0f
            };
            vbelt.put(vArrStart);

            // Add a buffer for each item slot
            for (int i = 0; i < slots - 1; ++i) {
                // Every middle quad samples the same texture strip, so the slot graphic repeats.
                // Quad i spans from start + i × middle to start + (i + 1) × middle.
                float[] vArrMiddle = {
                        i * d.getMiddleWidth() + d.getStartWidth(), 0.0f, 0, d.getMiddleTCoordLeft(), 0.0f,
                        i * d.getMiddleWidth() + d.getStartWidth(), h, 0, d.getMiddleTCoordLeft(), 1.0f,
                        (i + 1) * d.getMiddleWidth() + d.getStartWidth(), h, 0, d.getMiddleTCoordRight(), 1.0f,
                        (i + 1) * d.getMiddleWidth() + d.getStartWidth(), 0.0f, 0, d.getMiddleTCoordRight(), 0.0f
                };
                vbelt.put(vArrMiddle);
            }

            // Add the end piece.
            float xoff = d.getStartWidth() + (slots - 1) * d.getMiddleWidth();
            float end_width = d.getEndWidth();

            float[] vArrEnd = {
                    xoff, 0.0f, 0, d.getEndTCoordLeft(), 0.0f, xoff, h, 0, d.getEndTCoordLeft(), 1.0f,
                    xoff + end_width, h, 0, d.getEndTCoordRight(), 1.0f, xoff + end_width, 0.0f, 0, d.getEndTCoordRight(), 0.0f
            };
            vbelt.put(vArrEnd);
            vboBelt.unlock();
        }

        {
            FloatBuffer vicon = vboIcon.lock();

            // Icon quad for slot 0 only, placed past the start piece by the icon margins. LARGE
            // gives x 84 to 116 and y 20 to 52; SMALL gives x 45 to 61 and y 10 to 26.
            vicon.put(beltProperties.getStartWidth() + beltProperties.getIconMarginLeft());
            vicon.put(beltProperties.getIconMarginTop());
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(beltProperties.getStartWidth() + beltProperties.getIconMarginLeft());
            vicon.put(beltProperties.getIconMarginTop() + beltProperties.getIconSize());
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(
                    beltProperties.getStartWidth() + beltProperties.getIconMarginLeft() + beltProperties.getIconSize());
            vicon.put(beltProperties.getIconMarginTop() + beltProperties.getIconSize());
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(1.0f);
            vicon.put(
                    beltProperties.getStartWidth() + beltProperties.getIconMarginLeft() + beltProperties.getIconSize());
            vicon.put(beltProperties.getIconMarginTop());
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(0.0f);

            vboIcon.unlock();
        }
    }

    private void generateBuffersVertical() {
        // Same pieces as generateBuffers, but the belt runs down the y axis. The texture is turned
        // so its left end is at the top and its top edge (v = 0) lies at x = h, the right side.
        int slots = toolBelt.getSlotCount() > 1 ? toolBelt.getSlotCount() : 1;
        float h = beltProperties.getTextureHeight();
        // vertical:
        {
            final ToolBeltProperties d = beltProperties;
            FloatBuffer vbelt = vboBelt.lock();
            // Add the start position
            float[] vArrStart = {
                    h, 0, 0, d.getStartTCoordLeft(), 0, 0, 0, 0, d.getStartTCoordLeft(), 1.0f,
                    0.0f, d.getStartWidth(), 0, d.getStartTCoordRight(), 1.0f, h, d.getStartWidth(), 0, d.getStartTCoordRight(), 0.0f
            };
            vbelt.put(vArrStart);

            // Add a buffer for each item slot
            for (int i = 0; i < slots - 1; ++i) {
                float[] vArrMiddle = {
                        h, i * d.getMiddleWidth() + d.getStartWidth(), 0, d.getMiddleTCoordLeft(), 0,
                        0, i * d.getMiddleWidth() + d.getStartWidth(), 0, d.getMiddleTCoordLeft(), 1.0f,
                        0, (i + 1) * d.getMiddleWidth() + d.getStartWidth(), 0, d.getMiddleTCoordRight(), 1.0f,
                        h, (i + 1) * d.getMiddleWidth() + d.getStartWidth(), 0, d.getMiddleTCoordRight(), 0.0f
                };
                vbelt.put(vArrMiddle);
            }

            // Add the end piece.
            float[] vArrEnd = {
                    h, (slots - 1) * d.getMiddleWidth() + d.getStartWidth(), 0, d.getEndTCoordLeft(), 0, 0, (slots - 1) * d.getMiddleWidth() + d.getStartWidth(), 0, d.getEndTCoordLeft(), 1.0f,
                    0, (slots - 1) * d.getMiddleWidth() + d.getStartWidth() + d.getEndWidth(), 0, d.getEndTCoordRight(), 1.0f, h, (slots - 1) * d.getMiddleWidth() + d.getStartWidth() + d.getEndWidth(), 0, d.getEndTCoordRight(), 0.0f
            };
            vbelt.put(vArrEnd);

            vboBelt.unlock();
        }

        {
            FloatBuffer vicon = vboIcon.lock();

            // Vertical icon quad: x starts at iconOffsetVertical + iconMarginTop and y at the
            // start width plus iconMarginLeft, giving x 27 to 59 and y 84 to 116 in LARGE. Its
            // texture coordinates match the horizontal quad, so the icon itself is not rotated.
            vicon.put(beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop());
            vicon.put(beltProperties.getStartWidth() + beltProperties.getIconMarginLeft());
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop());
            vicon.put(
                    beltProperties.getStartWidth() + beltProperties.getIconMarginLeft() + beltProperties.getIconSize());
            vicon.put(0.0f);
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop() + beltProperties.getIconSize());
            vicon.put(beltProperties.getStartWidth() + beltProperties.getIconMarginLeft() + beltProperties.getIconSize());
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(1.0f);
            vicon.put(beltProperties.iconOffsetVertical + beltProperties.getIconMarginTop() + beltProperties.getIconSize());
            vicon.put(beltProperties.getStartWidth() + beltProperties.getIconMarginLeft());
            vicon.put(0.0f);
            vicon.put(1.0f);
            vicon.put(0.0f);

            vboIcon.unlock();
        }
    }

    @Override
    public WindowPosition createPositionHints() {
        // Hidden records whether the HUD has this component enabled.
        int flags = 0;
        if (this.beltProperties == ToolBeltProperties.SMALL) {
            flags |= FLAG_SMALL;
        }
        if (!hud.isComponentEnabled(this)) {
            flags |= FLAG_HIDDEN;
        }
        if (dragger.isDisabled()) {
            flags |= FLAG_DISABLED;
        }
        if (vertical) {
            flags |= FLAG_VERTICAL;
        }

        return new WindowPosition(x, y, flags);
    }

    @Override
    public void restorePositionHints(final WindowPosition pos) {
        // Any absent flag bit gives its default: LARGE, shown, not disabled, horizontal.
        if ((pos.flags & FLAG_SMALL) > 0) {
            beltProperties = ToolBeltProperties.SMALL;
        } else {
            beltProperties = ToolBeltProperties.LARGE;
        }
        boolean isHidden = (pos.flags & FLAG_HIDDEN) > 0;
        dragger.setDisabled((pos.flags & FLAG_DISABLED) > 0);
        if ((pos.flags & FLAG_VERTICAL) > 0) {
            vertical = true;
        } else {
            vertical = false;
        }

        // Position and layout are set before resize so the recomputed size uses them; visibility
        // is applied last.
        x = pos.x;
        y = pos.y;
        resize();
        hud.toggleComponent(this, !isHidden);
    }

    @Override
    boolean isAvailable() {
        // Zero slots, for example from a ql below 10 in setQl, makes the belt unavailable.
        return toolBelt.getSlotCount() > 0;
    }

    private void renderArrengementButtons(Queue queue) {
        int currentButtonPositionX = 0;
        int currentButtonPositionY = 0;
        int sizeOffsetX = 0;
        int sizeOffsetY = 0;
        boolean isSmall = false;

        // SMALL halves the arrow size to 8 pixels and adds fixed nudges so the arrows fit beside
        // the smaller label.
        switch (beltProperties) {
            case SMALL: {
                isSmall = true;
                break;
            }
            case LARGE: {
                isSmall = false;
                break;
            }
        }

        int size = 16;
        if (isSmall)
            size = 8;

        // Vertical: the arrows sit side by side, the next arrow at 1.1 times and the previous
        // arrow at 0.75 times the belt thickness. Horizontal: the next arrow goes 34 pixels above
        // the label line and the previous arrow 6 below it. For example, with 16-pixel LARGE
        // arrows, x + 71 − 8 − 3 = x + 60.
        if (vertical) {
            currentButtonPositionX = x + (int) (beltProperties.getTextureHeight() * 1.1f) - beltProperties.getArrangementMarginTop() - previousArrangements.getWidth() / 2 + 10;
            currentButtonPositionY = y + beltProperties.getArrangementMarginLeft() + (text.getHeight() / 2) - 18;

            if (isSmall) {
                sizeOffsetX = -4;
                sizeOffsetY = 5;
            }
        } else {
            currentButtonPositionX = x + beltProperties.getArrangementMarginLeft() - nextArrangements.getWidth() / 2 - 3;
            currentButtonPositionY = y + beltProperties.getArrangementMarginTop() + (text.getHeight() / 2) - 34;

            if (isSmall) {
                sizeOffsetX = 1;
                sizeOffsetY = 12;
            }
        }

        // The size is set before gameTick receives the position, and render draws the pressed look
        // while the button is toggled.
        nextArrangements.setWidth(size);
        nextArrangements.setHeight(size);
        nextArrangements.gameTick(currentButtonPositionX + sizeOffsetX, currentButtonPositionY + sizeOffsetY);
        nextArrangements.render(queue, nextArrangements.getIsToggled());

        if (vertical) {
            currentButtonPositionX = x + (int) (beltProperties.getTextureHeight() * 0.75f) - beltProperties.getArrangementMarginTop() - nextArrangements.getWidth() / 2;
            currentButtonPositionY = y + beltProperties.getArrangementMarginLeft() + (text.getHeight() / 2) - 18;

            if (isSmall) {
                sizeOffsetX = -1;
                sizeOffsetY = 5;
            }
        } else {
            currentButtonPositionX = x + beltProperties.getArrangementMarginLeft() - previousArrangements.getWidth() / 2 - 3;
            currentButtonPositionY = y + beltProperties.getArrangementMarginTop() + (text.getHeight() / 2) + 6;

            if (isSmall) {
                sizeOffsetX = 1;
                sizeOffsetY = -6;
            }
        }

        previousArrangements.setWidth(size);
        previousArrangements.setHeight(size);
        previousArrangements.gameTick(currentButtonPositionX + sizeOffsetX, currentButtonPositionY + sizeOffsetY);
        previousArrangements.render(queue, previousArrangements.getIsToggled());
    }
}
