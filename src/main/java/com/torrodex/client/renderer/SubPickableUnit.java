/*
 * Makes one named sub-mesh of a parent cell renderable pickable on its own, with hover text, an id
 * and a picking render. All of these are derived from the parent's type and position and the
 * direction index. preparePick builds renderModelMatrix from the parent's position relative to the
 * world render origin. render then draws only meshName from the chosen model, using that matrix
 * or, for bridges, the bridge part's own matrix. pick draws in the current picking colour with
 * renderStatePick, while renderPicked uses the caller's state and colour.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.cell.WaystoneData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.Transform;
import com.torrodex.mesh.Tiles;

import java.util.List;

public class SubPickableUnit
implements PickableUnit {
    private final World world;
    private final CellRenderable parentCellRenderable;
    private final ModelResourceWrapper parentModel;
    /**
     * Passed unchanged into the border and corner ids built by getId.
     */
    private final int heightOffset;
    /**
     * Selects which border or corner of the tile getId addresses, and which side's gems and
     * village the waystone hover name reads.
     */
    private final int direction;
    private final String meshName;
    /**
     * Used only by pick. renderPicked draws with whatever state the caller passes instead.
     */
    private RenderState renderStatePick = new RenderState();
    private Transform renderTransform = new Transform();
    private Matrix renderModelMatrix = new Matrix();

    public SubPickableUnit(World world, CellRenderable parentCellRenderable, ModelResourceWrapper parentModel, String meshName, int direction, int heightOffset) {
        this.world = world;
        this.parentCellRenderable = parentCellRenderable;
        this.parentModel = parentModel;
        this.meshName = meshName;
        this.direction = direction;
        this.heightOffset = heightOffset;
        this.renderStatePick.depthOffset = -1.0f;
    }

    /**
     * Dev lines are added with the server connection's dev flag. Floor parents add their border or
     * corner id, and ground items add their id labelled as a waystone id.
     */
    @Override
    public void getHoverDescription(PickData pd) {
        pd.addDevText(this.meshName + " dir : " + this.direction, this.world.getServerConnection().isDev());
        if (this.parentCellRenderable instanceof FloorData) {
            pd.addDevText("floor id: " + this.getId(), this.world.getServerConnection().isDev());
        } else if (this.parentCellRenderable instanceof GroundItemCellRenderable) {
            pd.addDevText("(waystone id: " + this.getId() + ")", this.world.getServerConnection().isDev());
        }
    }

    /**
     * Floor parents are named by mesh: any name containing "Border" is a border, and anything else
     * a corner. For waystone data, a red gem on this direction wins over a green one. A green gem
     * shows the village and distance, such as "Name (12)", or "Unknown" when the village name is
     * empty. With neither gem, control falls through to the later checks and may end at "".
     */
    @Override
    public String getHoverName() {
        if (this.parentCellRenderable instanceof FloorData) {
            if (this.meshName.contains("Border")) {
                return "Tile border";
            }
            return "Tile corner";
        }
        if (this.parentCellRenderable instanceof GroundItemCellRenderable) {
            GroundItemCellRenderable groundItem = (GroundItemCellRenderable)this.parentCellRenderable;
            if (groundItem.getWaystoneData() != null) {
                WaystoneData wayData = groundItem.getWaystoneData();
                if (wayData.getRedGem(this.direction)) {
                    return "Under Construction";
                }
                if (wayData.getGreenGem(this.direction)) {
                    int distance = wayData.getDistance(this.direction);
                    String villageName = wayData.getVillage(this.direction);
                    if (!villageName.equals("")) {
                        return villageName + " (" + distance + ")";
                    }
                    return "Unknown";
                }
            }
        }
        if (this.parentCellRenderable instanceof BridgePartData) {
            return "Tile corner";
        }
        return "";
    }

    /**
     * Floors and bridges pick against shared models from the world, and other parents against
     * their own model. A null result makes preparePick and render return without doing anything.
     */
    public ModelResourceWrapper getPickingModel() {
        if (this.parentCellRenderable instanceof FloorData) {
            return this.world.getPickingForFloor();
        }
        if (this.parentCellRenderable instanceof BridgePartData) {
            return this.world.getPickingForBridge();
        }
        return this.parentModel;
    }

    public PickableUnit getParent() {
        return this.parentCellRenderable;
    }

    @Override
    public void preparePick() {
        ModelResourceWrapper model = this.getPickingModel();
        if (model == null) {
            return;
        }
        // Only structures get the 180-degree rotation. The parent is final, so repeating this on
        // each call sets the same value.
        if (this.parentCellRenderable instanceof StructureData) {
            this.renderTransform.rotation.fromAngles(0.0f, (float)Math.toRadians(180.0), 0.0f);
        }
        // The translation is relative to the world render origin. The parent's Y position goes
        // into the third component and its height into the second.
        this.renderTransform.translation.set(this.parentCellRenderable.getXPos() - this.world.getRenderOriginX(), this.parentCellRenderable.getHPos(), this.parentCellRenderable.getYPos() - this.world.getRenderOriginY());
        this.renderModelMatrix.fromTransformAndScale(this.renderTransform, 1.0f);
    }

    public void render(Queue queue, RenderState renderState, Color color, ModelRenderMode mode) {
        Matrix renderMatrix;
        ModelResourceWrapper model = this.getPickingModel();
        if (model == null) {
            return;
        }
        // Nothing is drawn until the model is loaded and its data is Collada-based, because
        // renderSubMesh is what selects the single mesh named meshName.
        if (model.isLoaded() && model.getModelData() instanceof AbstractColladaModelData) {
            // Bridge parts supply their own render matrix, so the matrix from preparePick is not
            // used for them.
            if (this.parentCellRenderable instanceof BridgePartData) {
                renderMatrix = ((BridgePartData)this.parentCellRenderable).getRenderMatrix();
            } else {
                renderMatrix = this.renderModelMatrix;
            }
            AbstractColladaModelData modelData = (AbstractColladaModelData)model.getModelData();
            modelData.renderSubMesh(queue, renderMatrix, color, null, null, null, renderState, mode, 0, this.meshName);
        }
    }

    @Override
    public void renderPicked(Queue queue, RenderState state, Color color) {
        this.render(queue, state, color, ModelRenderMode.RENDER_SOLID);
    }

    @Override
    public long getId() {
        // Parent positions are divided by 4 before the direction offsets are added, and the final
        // int casts truncate. Example: xPos 40 and yPos 12 give x = 10 and y = 3.
        float x = this.parentCellRenderable.getXPos() / 4.0f;
        float y = this.parentCellRenderable.getYPos() / 4.0f;
        Tiles.TileBorderDirection borderDirection = Tiles.TileBorderDirection.DIR_DOWN;
        if (this.parentCellRenderable instanceof FloorData) {
            // Border directions 0 and 2 are horizontal edges at (x, y) and (x, y + 1). Directions
            // 1 and 3 are down edges at (x + 1, y) and (x, y). With x = 10, y = 3 and direction 1,
            // the id is for the down border at (11, 3). Any other direction keeps DIR_DOWN at (x,
            // y).
            if (this.meshName.contains("Border")) {
                if (this.direction == 0) {
                    y += 0.0f;
                    x += 0.0f;
                    borderDirection = Tiles.TileBorderDirection.DIR_HORIZ;
                } else if (this.direction == 1) {
                    y += 0.0f;
                    x += 1.0f;
                    borderDirection = Tiles.TileBorderDirection.DIR_DOWN;
                } else if (this.direction == 2) {
                    y += 1.0f;
                    x += 0.0f;
                    borderDirection = Tiles.TileBorderDirection.DIR_HORIZ;
                } else if (this.direction == 3) {
                    y += 0.0f;
                    x += 0.0f;
                    borderDirection = Tiles.TileBorderDirection.DIR_DOWN;
                }
                int layer = ((FloorData)this.parentCellRenderable).getLayer();
                return Tiles.getBorderId((int)x, (int)y, this.heightOffset, (byte)layer, borderDirection.getCode());
            }
            // Corner directions go round the tile: 0 is (x, y), 1 is (x + 1, y), 2 is (x + 1, y +
            // 1) and 3 is (x, y + 1).
            if (this.direction == 0) {
                y += 0.0f;
                x += 0.0f;
            } else if (this.direction == 1) {
                y += 0.0f;
                x += 1.0f;
            } else if (this.direction == 2) {
                y += 1.0f;
                x += 1.0f;
            } else if (this.direction == 3) {
                y += 1.0f;
                x += 0.0f;
            }
            int layer = ((FloorData)this.parentCellRenderable).getLayer();
            return Tiles.getTileCornerId((int)x, (int)y, this.heightOffset, (byte)layer);
        }
        // Bridge corners use the same offsets as floor corners, then look up the bridge part at
        // that corner on the parent's layer. If one is found, its real height goes into a CORNER
        // id. Otherwise the parent's own id is returned.
        if (this.parentCellRenderable instanceof BridgePartData) {
            if (this.direction == 0) {
                y += 0.0f;
                x += 0.0f;
            } else if (this.direction == 1) {
                y += 0.0f;
                x += 1.0f;
            } else if (this.direction == 2) {
                y += 1.0f;
                x += 1.0f;
            } else if (this.direction == 3) {
                y += 1.0f;
                x += 0.0f;
            }
            BridgePartData bpd = this.world.getCellRenderer().getBridgePartAt((int)x, (int)y, this.parentCellRenderable.getLayer());
            if (bpd != null) {
                return Tiles.getBridgePartId((int)x, (int)y, bpd.getRealHeight(), (byte)this.parentCellRenderable.getLayer(), Tiles.TileBorderDirection.CORNER.getCode());
            }
            return this.parentCellRenderable.getId();
        }
        if (this.parentCellRenderable instanceof GroundItemCellRenderable) {
            GroundItemCellRenderable groundItem = (GroundItemCellRenderable)this.parentCellRenderable;
            return groundItem.getId();
        }
        // Any other parent type gets id 0.
        return 0L;
    }

    @Override
    public Color getOutlineColor() {
        return OutlineColors.NEUTRAL;
    }

    /**
     * Bridge corners that the bridge part does not allow for this direction are left out of the
     * picking render. Everything else is drawn solid in the current picking colour.
     */
    @Override
    public void pick(Queue queue, boolean rough) {
        if (this.parentCellRenderable instanceof BridgePartData && !((BridgePartData)this.parentCellRenderable).shouldPickCorner(this.direction)) {
            return;
        }
        this.render(queue, this.renderStatePick, ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
    }

    /**
     * A sub-unit never matches a target mask. It also has no child list and no icon, answered
     * below by null and -1.
     */
    @Override
    public boolean targetMatches(int targetMask) {
        return false;
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return null;
    }

    @Override
    public Texture getIconTexture() {
        return null;
    }

    @Override
    public short getIconId() {
        return -1;
    }
}
