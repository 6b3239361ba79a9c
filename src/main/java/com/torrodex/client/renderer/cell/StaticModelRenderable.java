/*
 * The constructor fetches a model wrapper from ModelResourceLoader, and initialize registers for
 * its load callback. modelLoaded then snaps the object to the ground, builds its bounding volume,
 * applies queued effects, sets idle animations, sets up Collada animation and particle effects,
 * applies offset scale and checks LOD. An object created or moved with height -3000 is flagged
 * on-ground. Its height, pitch and roll then follow the near terrain buffer when layer is zero or
 * more, and the cave buffer otherwise. Effect type 4 swaps to the model name plus ".lit" and
 * queues a flame, which becomes TorchFlame effects and a light once that model is loaded.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.effects.TorchFlame;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.terrain.TerrainLod;
import com.torrodex.client.util.SecureStrings;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

public abstract class StaticModelRenderable extends CellRenderable implements ModelLoadListener{
    public static final int MAX_LOD_LEVELS = 3;
    protected float x;
    protected float h;
    protected float y;
    protected float yaw;
    protected float pitch;
    protected float roll;
    protected final float scale;
    private SecureStrings modelName;
    protected ModelResourceWrapper model;

    /**
     * Set only when a height of exactly -3000 is passed in, or through setOnGround. updatePos and
     * setPitchRoll do nothing to the ground unless it is true.
     */
    private boolean onGround = false;
    private int layer;

    /**
     * Holds effects requested before the current model has loaded. Each processing run clears it.
     */
    private final List<PendingEffect> pendingEffects = new ArrayList<>();

    /**
     * Records one addEffect request, its type plus four data bytes, until the model can be queried
     * for null offsets.
     */
    private static final class PendingEffect {
        private final byte effectType;
        private final byte[] data = new byte[4];

        PendingEffect(byte effectType, byte data0, byte data1, byte data2, byte data3) {
            this.effectType = effectType;
            this.data[0]=data0;
            this.data[1]=data1;
            this.data[2]=data2;
            this.data[3]=data3;
        }

        byte getEffectType() { return effectType; }
        byte[] getData() { return data; }
    }

    /**
     * Until the model loads, the volume is a box of 4 units on each side around the position. The
     * approximate diameters start at zero so that updatePos will compute a real volume from the
     * model.
     */
    StaticModelRenderable(SecureStrings modelName, float x, float h, float y, float rot, int layer, float scale){
        this.modelName = modelName;
        this.x = x;
        this.h = h;
        this.y = y;
        this.yaw =  rot;
        this.layer = layer;
        this.scale = scale;

        approximateDiameter = 0;
        approximateUnmodifiedDiameter = 0;
        hasLod = false;
        currentLod = TriangleMesh.LODLevel.NONE;
        maxLod = TriangleMesh.LODLevel.NONE;

        // onGround still holds its default false here, so this call returns at once. The flag is
        // only set on the next line.
        updatePos();
        onGround = h == -3000.0F;
        setPos(x, h, y);
        // This placeholder box lets culling and picking work before setVolumeFromModel replaces
        // it.
        getVolume().set(x - 2, h - 2, y - 2, x + 2, h + 2, y + 2);

        model = ModelResourceLoader.getModel(modelName.toString());
    }

    /**
     * This must be called after construction. Without it, modelLoaded never fires and the object
     * keeps the placeholder volume.
     */
    public void initialize(){
        model.addLoadListener(this);
    }

    /**
     * When update is false, only the three-argument setPos runs, and the x, h, y fields and
     * onGround keep their old values.
     */
    public void setPos(float x, float h, float y, boolean update){
        this.setPos(x, h, y);
        if(update){
            this.x = x;
            this.h = h;
            this.y = y;
            onGround = h == -3000.0F;
        }
    }

    /**
     * The old model's listener is removed before the new one is fetched, so the old model cannot
     * later call modelLoaded. Animation sync and custom effects are only torn down if the old
     * model had loaded, because only then were they set up.
     */
    final void changeModel(SecureStrings newModelName) {
        modelName = newModelName;
        model.removeLoadListener(this);
        if (model.isLoaded()) {
            if (model.getModelData().hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToRemoveSynchQue(this);
            }
            removeCustomEffects();
        }
        model = ModelResourceLoader.getModel(this.modelName.toString());
        model.addLoadListener(this);
    }

    private final SecureStrings getModelName() {
        return modelName;
    }

    @Override
    public final void touch(){
        // Height and tilt are recomputed on every touch, so on-ground objects track changes to the
        // terrain buffer.
        super.touch();
        updatePos();
    }

    /**
     * This scratch buffer is reused by each updatePos call to receive the terrain normal.
     */
    final float[] terrainNormal = new float[3];
    private RenderVector[] points;

    /**
     * Nothing changes unless the object is on the ground, the near terrain buffer is valid at (x,
     * y), and there is no parent. Tilt is only computed once the model has loaded; before that
     * heightSize stays 0.
     */
    private void updatePos() {
        if (!onGround || !world.getNearTerrainBuffer().isValid(x, y) || getParent() != null) {
            return;
        }
        float heightSize = 0;
        if (model.isLoaded()) {
            getTerrainNormal(x, y, terrainNormal);
            setPitchRoll(terrainNormal);
            heightSize = getVolume().getSizeH();
        }
        float oldH = h;
        // A zero unmodified diameter means the volume has never been taken from the model, and the
        // 0.7 threshold below depends on it.
        if (getApproximateUnmodifiedDiameter() == (float) 0) {
            setVolumeFromModel();
        }
        if (layer >= 0) {
            // Objects smaller than 0.7 also get terrain displacement added, sampled at grid
            // indices of x and y times 4.
            if (getApproximateUnmodifiedDiameter() < 0.7f) {
                h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
                float displacement = TerrainLod.getDisplacement(world, world.getNearTerrainBuffer(), (int) (x * 4), (int) (y * 4));
                h += TerrainLod.getRealDisplacement(h, displacement);

                // This undoes the displacement when it would push a thin object below the plain
                // terrain. For example, with h1 = 10, a displaced h of 9.9 and a volume height of
                // 0.05, the result is 9.9 - 9.95 = -0.05, so h resets to 10.
                if (heightSize < 0.2f) {
                    float h1 = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
                    float result = h - (h1 - getVolume().getSizeH());
                    if (result < 0.0f) {
                        h = h1;
                    }
                }
            } else {
                h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
            }
        } else {
            h = world.getCaveBuffer().getInterpolatedFloor(x, y);
        }
        // The volume is rebuilt and the cell notified only when the height actually moved. This
        // avoids repeat work on each touch.
        if (h != oldH) {
            this.setPos(x, h, y);
            setVolumeFromModel();
            this.updated();
        }
    }

    /**
     * This base version returns null, so updatePos and setVolumeFromModel treat the object as
     * having no parent.
     */
    public GroundItemCellRenderable getParent() {
        return null;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public void setOnGround(boolean ground) {
        onGround = ground;
    }

    @Override
    public void setLayer(int layer){
        this.layer = layer;
    }

    @Override
    public ModelResourceWrapper getModelWrapper() {
        return model;
    }

    @Override
    public boolean wantNewModelCopy(){
        return true;
    }

    /**
     * The order matters here. updatePos fixes the height before setVolumeFromModel uses it, and
     * pending effects need the loaded model's null offsets.
     */
    @Override
    public final void modelLoaded(ModelResourceWrapper loadedModel) {
        model = loadedModel;
        updatePos();
        setVolumeFromModel();
        processPendingEffects();
        if (cell != null) {
            cell.renderableUpdated(this);
        }

        setIdleAnimation(loadedModel.getAnimation("idle"));
        setIdleSwimAnimation(loadedModel.getAnimation("idleSwim"));

        if (loadedModel.isCollada()) {
            if (loadedModel.hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToSynchQue(this);

                ColladaModelData modelData = (ColladaModelData)loadedModel.getModelData();
                // The Collada model is initialized here only when the colladaAnimations option is
                // 0.
                if (Options.colladaAnimations.value() == 0){
                    modelData.initializeModel(world);
                }

                if (modelData.getModel() != null) {
                    // Names "idle0" to "idleN-1" are generated only when no idle list has been set
                    // yet and the model declares extra idle animations.
                    if (getIdleAnimationList() == null && modelData.getModel().getNumberOfExtraIdleAnimations() != 0) {
                        setIdleAnimationList(new String[modelData.getModel().getNumberOfExtraIdleAnimations()]);
                        for (int i = 0; i < getIdleAnimationList().length; i++){
                            getIdleAnimationList()[i] = "idle" + i;
                        }
                    }
                    initializeAnimationEffects(modelData.getModel());
                }
            }

            if (loadedModel.getModelData() instanceof ColladaModelData){
                ColladaModelData modelData = (ColladaModelData)loadedModel.getModelData();
                if (modelData.getModel() != null && !modelData.getModel().customParticleEffectList.isEmpty()) {
                    for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++) {
                        CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);
                        // Effects are matched by name against the XML-defined list. Any effect
                        // with no entry is skipped and never added to the renderer.
                        CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(ce.getName());
                        if (effectInfo != null) {
                            ce.initialize(world, effectInfo, this, getLayer(), 0.0f);
                            world.getWorldRenderer().getEffectRenderer().addEffect(ce);
                        }
                    }
                }
            }
        }

        // The offset scale set here feeds getScale and the scaling inside setVolumeFromModel.
        if (loadedModel.getModelData() != null && loadedModel.getModelData() instanceof AbstractColladaModelData){
            AbstractColladaModelData modelData = (AbstractColladaModelData) loadedModel.getModelData();
            if (modelData.getModel() != null) {
                setOffsetScale(modelData.getModel().getOffsetScale());
            }
        }

        checkForMaxLod(loadedModel);

        initializeAnimationOffset = true;
    }

    @Override
    public void addEffect(byte effectType, byte data0, byte data1, byte data2, byte data3) {
        // Type 4 swaps the model first. If the ".lit" model is already loaded, the flame is
        // applied now; otherwise modelLoaded applies it. Each call appends ".lit" to the current
        // name again.
        switch (effectType) {
            // flame effect: switch to the lit model variant
            case 4:
                changeModel(new SecureStrings(getModelName().toString() + ".lit"));
                pendingEffects.add(new PendingEffect(effectType, data0, data1, data2, data3));
                if (model.isLoaded()) {
                    processPendingEffects();
                }
                break;

            default:
                super.addEffect(effectType,data0,data1,data2,data3);
                break;
        }
    }

    /**
     * Data bytes 0 to 2 become colour components in the range 0 to 1. For example, 0xFF gives 1.0
     * and 0x80 gives 128/255, about 0.502. Byte 3 becomes the main flame's modifier.
     */
    private void processPendingEffects() {
        for (PendingEffect effect : pendingEffects) {
            byte effectType = effect.getEffectType();

            switch (effectType) {
                case 4: {
                    byte[] data = effect.getData();

                    String nullName = "flame";
                    com.torrodex.math.Vector nullOffset = model.getModelData().getNullOffset(nullName, new com.torrodex.math.Vector());
                    boolean flameVisible = true;

                    // A zero offset counts as a missing null. The code falls back to "lightsource"
                    // with an invisible flame, and if that is also missing it uses half the
                    // model's bounds height.
                    if (nullOffset.vector[1] == 0f && nullOffset.vector[0] == 0f && nullOffset.vector[2] == 0f) {
                        nullName = "lightsource";
                        nullOffset = model.getModelData().getNullOffset(nullName, nullOffset);
                        flameVisible = false;
                        if (nullOffset.vector[1] == 0f && nullOffset.vector[0] == 0f && nullOffset.vector[2] == 0f) {
                            nullOffset.vector[1] = model.getModelData().getBounds().getSizeH() / 2f;
                        }
                    } else {
                        com.torrodex.math.Vector nullOffsets;
                        // Extra visible flames come from nulls "flame1" to "flame10", stopping at
                        // the first one that is missing. Only the main flame below is registered
                        // as a light.
                        for (int count = 1; count < 11; count++) {
                            String nullNames = "flame" + count;
                            nullOffsets = model.getModelData().getNullOffset(nullNames, new com.torrodex.math.Vector());
                            if (nullOffsets.vector[1] == 0f && nullOffsets.vector[0] == 0f && nullOffsets.vector[2] == 0f) {
                                break;
                            } else {
                                TorchFlame torchFlame = new TorchFlame(world, this, nullOffsets.vector[0], nullOffsets.vector[2], nullOffsets.vector[1], (data[0] & 0xFF) / 255f, (data[1] & 0xFF) / 255f, (data[2] & 0xFF) / 255f, flameVisible, nullNames);
                                torchFlame.setLayer(layer);
                                torchFlames.add(torchFlame);
                                world.getWorldRenderer().getEffectRenderer().addEffect(torchFlame);
                            }
                        }
                    }
                    TorchFlame torchFlame = new TorchFlame(world, this, nullOffset.vector[0], nullOffset.vector[2], nullOffset.vector[1], (data[0] & 0xFF) / 255f, (data[1] & 0xFF) / 255f, (data[2] & 0xFF) / 255f, flameVisible, nullName);
                    torchFlame.setLayer(layer);
                    torchFlame.setModifier( data[3]);
                    torchFlames.add(torchFlame);
                    world.getWorldRenderer().getEffectRenderer().addEffect(torchFlame);
                    world.getLightManager(this.getLayer()).addLight(torchFlame);
                    break;
                }
            }
        }
        pendingEffects.clear();
    }

    @Override
    public final Color getOutlineColor() {
        return OutlineColors.NEUTRAL;
    }

    @Override
    public final boolean isLoaded() {
        return model.isLoaded();
    }

    public final TriangleMesh.LODLevel getCurrentLodLevel() {
        return currentLod;
    }

    private RenderVector s = new RenderVector(1.f, 1.f, 1.f);

    /**
     * The eight corners of the picking bounds are scaled, turned by yaw, roll and pitch, and moved
     * to the world position. Their axis-aligned extent becomes the volume. The corner array is
     * allocated once and reused afterwards.
     */
    protected final void setVolumeFromModel() {
        if(isLoaded()){
            Volume v = model.getPickingBounds();
            if(points == null){
                points = new RenderVector[8];
                points[0] = new RenderVector(v.x0, v.h0, v.y0);
                points[1] = new RenderVector(v.x0, v.h1, v.y0);
                points[2] = new RenderVector(v.x1, v.h1, v.y0);
                points[3] = new RenderVector(v.x1, v.h0, v.y0);

                points[4] = new RenderVector(v.x1, v.h1, v.y1);
                points[5] = new RenderVector(v.x0, v.h1, v.y1);
                points[6] = new RenderVector(v.x1, v.h0, v.y1);
                points[7] = new RenderVector(v.x0, v.h0, v.y1);
            }else{
                points[0].set(v.x0, v.h0, v.y0);
                points[1].set(v.x0, v.h1, v.y0);
                points[2].set(v.x1, v.h1, v.y0);
                points[3].set(v.x1, v.h0, v.y0);

                points[4].set(v.x1, v.h1, v.y1);
                points[5].set(v.x0, v.h1, v.y1);
                points[6].set(v.x1, v.h0, v.y1);
                points[7].set(v.x0, v.h0, v.y1);
            }

            s.set(scale + getOffsetScale(), scale + getOffsetScale(), scale + getOffsetScale());
            float rX = x;
            float rH = h;
            float rY = y;
            float offYaw = 0;
            float offPitch = 0;
            float offRoll = 0;

            // A ground item with a parent takes its position through the parent's world matrix.
            // The parent's yaw and roll are added to its own, while the parent's pitch is
            // subtracted.
            if (this instanceof  GroundItemCellRenderable) {
                GroundItemCellRenderable rend = (GroundItemCellRenderable) this;
                GroundItemCellRenderable parent = rend.getParent();
                if (parent != null) {
                    Vector3f realPos = new Vector3f(x, h, y);
                    parent.getWorldModelMatrix().transformInPlace(realPos);
                    rX = realPos.x;
                    rH = realPos.y;
                    rY = realPos.z;
                    offYaw = parent.getRot();
                    offPitch = parent.getPitch();
                    offRoll = parent.getRoll();
                }
            }

            double yawRadian = -Math.toRadians(yaw + offYaw);
            double pitchRadian = -Math.toRadians(pitch - offPitch);
            double rollRadian = -Math.toRadians(roll + offRoll);
            for (int i = 0; i < 8; i++) {
                points[i].scale(s);
                points[i].rotateY(yawRadian);

                // The small-angle rotations are skipped when their angle is zero, which leaves
                // untilted objects with yaw rotation only.
                if (rollRadian != 0) {
                    points[i].rotateXsmallangle(rollRadian);
                }
                if (pitchRadian != 0) {
                    points[i].rotateZsmallangle(pitchRadian);
                }

                points[i].add(rX, rH, rY);
            }

            float minX = points[0].getX();
            float minY = points[0].getY();
            float minZ = points[0].getZ();
            float maxX = points[0].getX();
            float maxY = points[0].getY();
            float maxZ = points[0].getZ();
            // The loop starts at corner 0 again, which is harmless, since min and max already hold
            // that corner.
            for (int i = 0; i < 8; i++) {
                minX = Math.min(points[i].getX(), minX);
                minY = Math.min(points[i].getY(), minY);
                minZ = Math.min(points[i].getZ(), minZ);
                maxX = Math.max(points[i].getX(), maxX);
                maxY = Math.max(points[i].getY(), maxY);
                maxZ = Math.max(points[i].getZ(), maxZ);
            }

            getVolume().set(minX, minY, minZ, maxX, maxY, maxZ);
            // Each diameter is the mean of the three sizes. For example, sizes 2, 1 and 3 give 2.
            // The unmodified value uses the raw picking bounds, before scale and rotation, for the
            // 0.7 test in updatePos.
            approximateDiameter = (getVolume().getSizeX() + getVolume().getSizeY() + getVolume().getSizeH()) / 3;
            approximateUnmodifiedDiameter = (v.getSizeX() + v.getSizeY() + v.getSizeH()) / 3;
        }
    }

    /**
     * The surface normal comes from the near terrain buffer for layers 0 and up, and from the cave
     * buffer for negative layers, matching the height source used in updatePos.
     */
    private void getTerrainNormal(float x, float y, float[] norm){
        if(layer >= 0){
            world.getNearTerrainBuffer().getRealNormal(x, y, norm);
        }else{
            world.getCaveBuffer().getNormal(x, y, norm);
        }
    }

    final RenderVector calcNormal = new RenderVector();

    private void setPitchRoll(float[] normal) {
        if (!onGround) {
            resetPitchRoll();
        }else{
            Volume v = getModelWrapper().getBounds();
            float height = Math.abs(v.h1 - v.h0);
            float width  = Math.abs(v.x1 - v.x0);
            float length = Math.abs(v.y1 - v.y0);

            RenderVector zv = new RenderVector(0, 0, 1);
            // Each angle is taken between the normal, projected onto one plane, and the unit z
            // axis.
            float cosangleX = RenderVector.dotProduct(calcNormal.set(normal[0], 0, normal[2]).normalize(), zv);
            float angleX = (float) Math.toDegrees(Math.acos(cosangleX));
            float cosangleY = RenderVector.dotProduct(calcNormal.set(0, normal[1], normal[2]).normalize(), zv);
            float angleY = (float) Math.toDegrees(Math.acos(cosangleY));

            // The yaw weights share the tilt between pitch and roll. At yaw 270, the x weight is 1
            // and the y weight cos 90 is about 0, so pitch is close to -signum(normal[0]) times
            // angleX.
            float xModelRotAmount = (float) Math.cos(Math.toRadians(yaw - 270));
            float yModelRotAmount = (float) Math.cos(Math.toRadians(yaw - 180));

            float newPitch = (-Math.signum(normal[0]) * angleX * xModelRotAmount) - (Math.signum(normal[1]) * angleY * yModelRotAmount );
            //check if we should have pitch
            if (1.5 * length > height && Math.abs(newPitch) < 90 && 0.5f * height * Math.tan(Math.toRadians(newPitch)) < .5f * length) {
                pitch = newPitch;
                pitchOriginal = newPitch;
            }else{
                pitch = 0f;
                pitchOriginal = 0f;
            }

            // Roll mirrors pitch with the weights swapped, and is tested the same way against
            // width.
            float newRoll =   (Math.signum(normal[0]) * angleX * yModelRotAmount) - (Math.signum(normal[1]) * angleY * xModelRotAmount );
            //check if we should have roll
            if (1.5 * width > height && Math.abs(newRoll) < 90 && 0.5f * height * Math.tan(Math.toRadians(newRoll)) < .5f * width) {
                roll = newRoll;
                rollOriginal = newRoll;
            }else{
                roll = 0f;
                rollOriginal = 0f;
            }
        }
    }

    public final void resetPitchRoll() {
        pitch = 0f;
        roll = 0f;
        pitchOriginal = 0f;
        rollOriginal = 0f;
    }

    @Override
    public boolean isVisible(Frustum frustum){
        // The visibility flag is only recorded for frusta marked controlVisible. Other frustum
        // checks leave it unchanged.
        boolean visible = getVolume().isVisible(frustum);
        if(frustum.controlVisible){
            setWasVisible(visible);
        }
        return visible;
    }

    @Override
    public final float getRot() {
        return yaw;
    }

    @Override
    public final boolean isStatic() {
        return true;
    }

    /**
     * The owning cell is told about the change, so it can react to the new position or volume.
     */
    @Override
    public void updated(){
        super.updated();
        if(cell != null){
            cell.renderableUpdated(this);
        }
    }

    /**
     * This includes the model's offset scale, which is 0 until set from Collada model data in
     * modelLoaded.
     */
    public float getScale() {
        return scale + getOffsetScale();
    }

    public float getScaleWithoutOffset(){
        return scale;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
