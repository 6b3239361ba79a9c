/*
 * Shows a capture flag on a tower item, moving it up or down toward a progress percentage and
 * retexturing it for the owning kingdom. The constructor places a ProjectileCellRenderable at the
 * tower and registers it with the cell renderer. updateTargetStatus stores the new target
 * percentage and kingdom, and each gameTick steps the flag height toward that target, repositions
 * the model on the tower and swaps the texture when the kingdom changed. removed takes the model
 * out of the cell renderer.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.KingdomInfo;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.model.collada.StaticColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.util.SecureStrings;

public class CaptureTowers extends Effect {
    private final GroundItemCellRenderable towerItem;
    private final ProjectileCellRenderable flagModel;

    private float flagPositionX;
    private float flagPositionY;
    private float flagPositionH;
    private float flagRotation;
    private float targetFlagPercent;
    private float currentFlagPercent;
    private byte currentKingdom;
    private byte oldKingdom;
    /**
     * Height above the tower's position reached at 100 percent.
     */
    private final float maxHeight;

    public CaptureTowers(World world, float currentFlagHeight, GroundItemCellRenderable tower, int layer) {
        super(world);

        this.towerItem = tower;

        if (this.towerItem != null) {
            this.flagPositionX = this.towerItem.getXPos();
            this.flagPositionY = this.towerItem.getYPos();
            this.flagPositionH = world.getNearTerrainBuffer().getInterpolatedHeight(this.towerItem.getXPos(), this.towerItem.getYPos());
            this.flagRotation = this.towerItem.getRot();
        }

        // Current and target start equal, so the flag stays put until updateTargetStatus gives a
        // new value.
        this.currentFlagPercent = currentFlagHeight / 100.0f;
        this.targetFlagPercent = currentFlagHeight / 100.0f;
        // Both kingdoms start at -1, so no texture is applied until a status update names a
        // different kingdom.
        this.currentKingdom = -1;
        this.oldKingdom = -1;
        this.maxHeight = 6.226f;

        this.flagModel = new ProjectileCellRenderable("flag", new SecureStrings("model.structure.captureflag"), flagPositionX, flagPositionH, this.flagPositionY, flagRotation, layer);
        flagModel.initialize();
        world.getCellRenderer().addRenderable(flagModel);
    }

    @Override
    public boolean gameTick() {
        // A fixed 1/24 step, one tick at 24 ticks a second.
        float delta = 1.0f / 24.0f;

        updateFlagPercent(delta);
        updateFlagPosition();
        updateFlagTexture();

        return true;
    }

    private void updateFlagPercent(float alpha) {
        if (this.currentFlagPercent != this.targetFlagPercent) {
            if (this.currentFlagPercent > this.targetFlagPercent) {
                // Moves 0.03 * alpha per tick, 0.00125 with the fixed delta, so a full rise from 0
                // to 1 takes 800 ticks; overshoot is snapped to the target.
                currentFlagPercent -= 0.03f * alpha;

                if (currentFlagPercent < targetFlagPercent) {
                    currentFlagPercent = targetFlagPercent;
                }
            } else if (this.currentFlagPercent < this.targetFlagPercent) {
                currentFlagPercent += 0.03f * alpha;

                if (currentFlagPercent > targetFlagPercent) {
                    currentFlagPercent = targetFlagPercent;
                }
            }

            // Keeps the flag between the tower base and maxHeight even if the status was outside 0
            // to 100.
            currentFlagPercent = Math.max(0.0f, currentFlagPercent);
            currentFlagPercent = Math.min(1.0f, currentFlagPercent);
        }
    }

    private void updateFlagPosition() {
        if (this.towerItem != null) {
            this.flagPositionX = this.towerItem.getXPos();
            this.flagPositionY = this.towerItem.getYPos();
            // Example: at 50 percent the flag sits 3.113 above the tower's height.
            this.flagPositionH = towerItem.getHPos() + (this.maxHeight * this.currentFlagPercent);
            this.flagRotation = towerItem.getRot();
        }

        this.flagModel.setPosition(this.flagPositionX, this.flagPositionY, this.flagPositionH);
    }

    private void updateFlagTexture() {
        if (currentKingdom != oldKingdom) {
            boolean didChangeTexture = setNewFlagTexture(getKingdomMappings(currentKingdom));

            // oldKingdom only advances once a texture was set, so the change is retried every tick
            // until the model's meshes are available.
            if (didChangeTexture) {
                oldKingdom = currentKingdom;
            }
        }
    }

    private String getKingdomMappings(byte kingdom) {
        // Negative kingdoms and kingdoms the list has no entry for fall back to the jenn flag
        // texture.
        if (kingdom >= 0) {
            KingdomInfo kingdomInfo = getWorld().getKingdomList().get(kingdom);

            if (kingdomInfo != null) {
                return "texture.capturetower.flag." + kingdomInfo.getSuffix();
            }
        }

        return "texture.capturetower.flag.jenn";
    }

    private boolean setNewFlagTexture(String mappings) {
        boolean didChangeTexture = false;
        ColladaModel model = null;

        if (flagModel != null && flagModel.getModelWrapper() != null && flagModel.getModelWrapper().getModelData() != null
            && flagModel.getModelWrapper().getModelData() instanceof StaticColladaModelData) {
            model = ((StaticColladaModelData)flagModel.getModelWrapper().getModelData()).getModel();
        }

        if (model != null && model.getGeometryArray() != null) {
            // Overrides the texture of every triangle mesh in every geometry; the result is true
            // if at least one mesh was changed.
            for (int i = 0; i < model.getGeometryArray().length; i++) {
                if (model.getGeometryArray()[i].getTriangleMeshArray() != null) {
                    for (int j = 0; j < model.getGeometryArray()[i].getTriangleMeshArray().length; j++) {
                        model.getGeometryArray()[i].getTriangleMeshArray()[j].setOverridedTexture(ResourceTextureLoader.getTexture(mappings));
                        didChangeTexture = true;
                    }
                }
            }
        }

        return didChangeTexture;
    }

    @Override
    public void updateTargetStatus(byte type, float status) {
        // status is a 0 to 100 percentage and type the kingdom id used for the texture lookup.
        this.targetFlagPercent = status / 100.0f;
        currentKingdom = type;
    }

    @Override
    public void removed() {
        getWorld().getCellRenderer().removeRenderable(this.flagModel, true);
    }
}
