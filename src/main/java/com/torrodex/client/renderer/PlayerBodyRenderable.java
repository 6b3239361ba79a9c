/*
 * Draws the local player's own body: a skinned body model loaded through a load listener,
 * equipment models hung on named attachment points of that model, and a second copy of the body
 * used as a paper doll. setBodyModel requests both models, and modelLoaded then wires up the
 * movement, idle and ready animations once the body arrives. setEquipment, setFace and
 * setKindgomId mark the composite texture dirty. gameTick then rebuilds the armor mesh map and
 * texture list, reloads the composite texture, and re-bakes both meshes when that texture asks for
 * it. renderEquipment and renderPaperDoll draw the bodies and their attachments, and
 * applyMoveAnimation and setReadyAnimation pick and blend the animations each frame. setBodyModel
 * must run before prepareRender, gameTick or renderEquipment, because those dereference
 * playerModel without a null check.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.ArmorMeshData;
import com.torrodex.client.renderer.cell.ArmorXmlParser;
import com.torrodex.client.renderer.cell.AttachedCellRenderable;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.MountOffsets;
import com.torrodex.client.renderer.cell.MovementData;
import com.torrodex.client.renderer.cell.PlayerArmorBuilder;
import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.renderer.cell.PlayerArmorEquipement;
import com.torrodex.client.renderer.cell.PlayerFace;
import com.torrodex.client.renderer.cell.PlayerTexture;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.math.Matrix3f;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.sound.MovementSound;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayerBodyRenderable extends CellRenderable implements ModelLoadListener
{
    public static final int NULL_ATTACHMENT = 0;
    public static final int NOT_ATTACHED = 1;
    public static final int ATTACHED = 2;
    /**
     * Generic ready animation, looked up as "ready" plus the suffix in modelLoaded for Collada
     * models only. setReadyAnimation falls back to it when no stance-specific animation exists.
     */
    private AnimationData readyAnim;
    private int layer;
    /**
     * Passed as the first argument to every playCreatureMoved call made by this class.
     */
    public static final float PLAYER_HEIGHT = 1.65F;
    /**
     * Attached item renderables indexed by slot number; setEquipment ignores slots outside 0 to
     * 27. The render code reads index 2 at "NullHelmet", 11 at "NullShield", 0 and 1 at the left
     * and right hand nulls, 16 and 17 at the ring joints, 18 and 19 at the shoulders, 20 at
     * "NullBackPack" (paper doll only), 23 at "NullLegQuiver" and 25 at "NullHelmet" as a mask.
     */
    private AttachedCellRenderable[] equipment = new AttachedCellRenderable[28];
    /**
     * When non-null, renderEquipment draws this in the right hand and suppresses the left-hand and
     * shield slots for that frame.
     */
    private AttachedCellRenderable equippedTool;
    private String modelName;
    /**
     * Null until the first setBodyModel call, after which it is never null again.
     */
    private ModelResourceWrapper playerModel;
    private final PlayerObj player;
    /**
     * Builds the composite body and face textures. gameTick ticks it every tick, and its
     * update-mesh flag is what triggers a re-bake in updatePlayerModelMesh.
     */
    private final PlayerTexture playersTexture = new PlayerTexture();
    /**
     * Stored as int but only ever set from a byte, so renderEquipment casts it back to byte
     * losslessly.
     */
    private int rarity = 0;
    
    
    
    /**
     * A second load listener that keeps its own reference to the body model for the paper doll. It
     * starts on the broken-model placeholder, so getModel never returns null. setModel
     * unsubscribes from the previous wrapper before subscribing to the new one, so a late load of
     * an old model cannot replace the current one.
     */
    private static final class PaperDoll implements ModelLoadListener
    {
        private ModelResourceWrapper paperDollModel = ModelResourceLoader.getBrokenModel();

        public PaperDoll() {
        }

        @Override
        public boolean wantNewModelCopy() {
            return false;
        }

        @Override
        public void modelLoaded(final ModelResourceWrapper aModelResource) {
            this.paperDollModel = aModelResource;
        }

        public void setModel(final String modelName) {
            this.paperDollModel.removeLoadListener(this);
            this.paperDollModel = ModelResourceLoader.getModel(modelName);
            this.paperDollModel.addLoadListener(this);
        }

        public ModelResourceWrapper getModel() {
            return this.paperDollModel;
        }
    }
    
    
    private final PaperDoll paperDoll = new PaperDoll();
    /**
     * Maps a body-part key to the mesh name to draw for that part. resetArmorDrawing fills it with
     * defaults, armor slots then change it, and buildPlayerMesh hands it to both the body and
     * paper-doll model data.
     */
    private Map<String, String> armorDrawing = new HashMap<String, String>();
    /**
     * A LinkedHashMap, so iteration follows the order in which changePlayerTexture's slot passes
     * add components; changePlayerTexture empties it at the start of each rebuild.
     */
    private final Map<String, PlayerArmorBuilderComponent> armorTextureList = new LinkedHashMap<String, PlayerArmorBuilderComponent>();
    /**
     * Both base texture names stay null until the first changePlayerTexture; they are recomputed
     * from kingdom and gender on each rebuild.
     */
    private String baseTexture = null;
    private String baseClothTexture = null;
    /**
     * Per-slot armor names, rarities and colors read by the mesh, texture and weapon-suffix
     * builders. The equipment array, by contrast, only feeds the attached renderables.
     */
    private PlayerArmorEquipement equippedArmor = new PlayerArmorEquipement();
    private MovementData movementData;
    private Vector3f axis = new Vector3f();
    /**
     * -1 until setKindgomId is called; it is passed to every armor mesh and texture lookup.
     */
    private byte kingdomId = -1;
    private byte bloodKingdom = 0;
    private boolean isMale = true;
    /**
     * When true, the next buildPlayerMesh pushes armorDrawing to the body model and clears the
     * flag. clear and setBodyModel set it again.
     */
    private boolean addArmorDrawingToModel = true;
    /**
     * Recomputed by changeArmorMeshes from the slot 4 and slot 3 items. When true, the lower-leg
     * keys "LLL" and "LLR" are dropped from both the mesh map and the texture list.
     */
    private boolean hasSkirt = false;
    private AttachedCellRenderable hairModel;
    /**
     * Taken from the slot 13 item's armor data in setEquipment; only when true does slot 13
     * contribute meshes and textures.
     */
    private boolean miscSlotIsBelt = false;
    /**
     * Taken from the helmet item: when true, hair is drawn together with the helmet instead of
     * being hidden by it.
     */
    private boolean showhairAndHemlet = false;
    /**
     * When true, buildPlayerMesh bakes no face mesh for the body, and the paper doll gets one only
     * if isPaperDollOnlyFace is set.
     */
    private boolean removeHead = false;
    /**
     * Reset to true when the helmet slot empties; the slot 25 mask is drawn only while it is true.
     */
    private boolean showMask = true;
    private boolean isPaperDollOnlyFace = false;
    private PlayerFace playerFace = null;
    private MountOffsets mountOffset;
    /**
     * The step by which calculateVelocity moves the stored velocity toward the target on each
     * setSpeed call.
     */
    private float acceleration = 0.01f;
    /**
     * Set by equipment, face, kingdom and body-model changes, and consumed by gameTick, which
     * rebuilds and then clears it.
     */
    private boolean textureDirty;
    private final RenderState renderState;
    private final Transform nullTransform;
    private final Matrix nullMatrix;
    private final Matrix tempMatrix;
    private final Matrix finalMatrix;

    /**
     * The body is created without LOD: hasLod is false and both the current and maximum levels are
     * NONE, so every render call passes LODLevel.NONE.
     */
    public PlayerBodyRenderable(final PlayerObj _player) {
        this.player = _player;
         this.playerFace = new PlayerFace();
        this.movementData = new MovementData(null, 0.0f, MovementSound.MovementType.WALK);
        
        if (mountOffset == null) {
            this.mountOffset = new MountOffsets();
        }
        
        this.hasLod = false;
        this.currentLod = TriangleMesh.LODLevel.NONE;
        this.maxLod = TriangleMesh.LODLevel.NONE;
        
        this.renderState = new RenderState();
        // Deferred shading draws the body opaque while the forward path alpha-blends; in both,
        // only fragments with alpha above 0.5 pass the alpha test, and depth is tested
        // less-or-equal and written.
        if (GLHelper.useDeferredShading()) {
            this.renderState.blendmode = Primitive.BlendMode.OPAQUE;
        }
        else {
            this.renderState.blendmode = Primitive.BlendMode.ALPHABLEND;
        }
        this.renderState.depthtest = Primitive.TestFunc.LESSEQUAL;
        this.renderState.depthwrite = true;
        this.renderState.alphatest = Primitive.TestFunc.GREATER;
        this.renderState.alphaval = 0.5f;
        this.nullTransform = new Transform();
        this.nullMatrix = new Matrix();
        this.tempMatrix = new Matrix();
        this.finalMatrix = new Matrix();
        
        playersTexture.setCompression(false);
        
    }
    
    
    /**
     * Appended to every animation name looked up here and in getAnimationNameWithSuffix. For
     * example, "walk" becomes "walk.p1" on a Collada body and stays "walk" otherwise.
     */
    private String animSuffix = "";

    @Override
    public boolean wantNewModelCopy() {
        return false;
    }

    @Override
    public void modelLoaded(final ModelResourceWrapper loadedModel) {
        world.removeOwnBody();
        this.playerModel = loadedModel;
        this.animSuffix = "";
        if (loadedModel.isCollada())
        {
            this.animSuffix = ".p1";
            // A test server combined with a test client and the third-person camera option keeps
            // the unsuffixed animation names even on a Collada body.
            if (WurmMain.USES_TEST_SERVER && WurmMain.IS_TEST_CLIENT && Options.thirdPersonCamera.value()) {
                this.animSuffix = "";
            }
        }
        this.movementData.setWalkAnim(this.playerModel.getAnimation("walk" + this.animSuffix));
        this.movementData.setRunAnim(this.playerModel.getAnimation("run" + this.animSuffix));
        this.movementData.setRidingAnim(this.playerModel.getAnimation("ride" + this.animSuffix));
        this.movementData.setSwimAnim(this.playerModel.getAnimation("swim" + this.animSuffix));
        // getModelWrapper returns playerModel, so these lookups depend on playerModel being
        // assigned to the new model above.
        this.movementData.setSwimBackwardsAnim(this.getModelWrapper().getAnimation("swimBackwards" + this.animSuffix));
        this.movementData.setSwimRightAnim(this.getModelWrapper().getAnimation("swimRight" + this.animSuffix));
        this.movementData.setSwimLeftAnim(this.getModelWrapper().getAnimation("swimLeft" + this.animSuffix));
        this.setIdleAnimation(this.playerModel.getAnimation("idle" + this.animSuffix));
        this.setIdleSwimAnimation(this.getModelWrapper().getAnimation("idleSwim" + this.animSuffix));
        
        if (loadedModel.isCollada())
        {
            this.readyAnim = this.playerModel.getAnimation("ready" + this.animSuffix);
            if (loadedModel.hasAnimation())
            {
                // Only animated models are queued for animation syncing; setBodyModel queues the
                // removal when the model is swapped.
                ColladaAnimationHandler.getInstance().addToSynchQue(this);
            }
            if (this.mountOffset == null) {
                this.mountOffset = new MountOffsets();
            }
            // The "NullMount" offset is copied into the existing mount joint vector one component
            // at a time, so the vector object already held by mountOffset is kept.
            final Vector playermount = loadedModel.getModelData().getNullOffset("NullMount", new Vector());
            this.mountOffset.getCreatureMountJointPosition().vector[0] = playermount.vector[0];
            this.mountOffset.getCreatureMountJointPosition().vector[1] = playermount.vector[1];
            this.mountOffset.getCreatureMountJointPosition().vector[2] = playermount.vector[2];
            final ColladaModelData colladaModelData = (ColladaModelData)loadedModel.getModelData();
            if (colladaModelData.getModel() != null)
            {
                this.setSwimHeight(colladaModelData.getModel().getSwimHeight());
                this.initializeAnimationEffects(colladaModelData.getModel());
                // The extra idle list is built only once, on the first load with extras. For
                // example, 3 extras give "idle0.p1", "idle1.p1" and "idle2.p1", always with ".p1"
                // whatever animSuffix is.
                if (this.getIdleAnimationList() == null && colladaModelData.getModel().getNumberOfExtraIdleAnimations() != 0)
                {
                    this.setIdleAnimationList(new String[colladaModelData.getModel().getNumberOfExtraIdleAnimations()]);
                    for (int i = 0; i < this.getIdleAnimationList().length; ++i) {
                        this.getIdleAnimationList()[i] = "idle" + i + ".p1";
                    }
                }
            }
        }
        this.initializeAnimationOffset = true;
        world.addOwnBody();
    }

    /**
     * Forces a full armor rebuild: the equipped armor is flagged as changed, and the next
     * buildPlayerMesh pushes the mesh map to the body model again.
     */
    public void clear() {
        this.getEquippedArmor().setIsChanged(true);
        this.addArmorDrawingToModel = true;
    }

    
    @Override
    public void prepareRender()
    {
        if (!this.playerModel.isLoaded()) {
            return;
        }
        this.applyAnim();
    }

    @Override
    protected boolean wantsGameTicks()
    {
        return true;
    }

    @Override
    public void gameTick()
    {
        super.gameTick();
        if (!this.playerModel.isLoaded()) {
            return;
        }
        if (!this.playerModel.getModelData().getCantBeBaked())
        {
            if (this.textureDirty)
            {
                buildPlayerTextureAndMeshLists();
                buildPlayerTexture();
                this.textureDirty = false;
            }
            if (this.playersTexture.getUpdateMesh()) {
                this.updatePlayerModelMesh();
            }
        }
        this.playersTexture.tick();
    }


    
    public final void setRarity(final byte newRarity) {
        this.rarity = newRarity;
    }

    @Override
    protected int getRarity() {
        return this.rarity;
    }
    
    /**
     * The body is always rendered once its model has loaded, but attachments follow only for
     * bakeable Collada bodies. A player on a carrier may first be re-attached to the mount; when
     * the carrier is controlled, only the server-supplied height offset is used.
     */
    public void renderEquipment(final Queue queue, final Matrix modelMatrix, final Color color, final ModelRenderMode mode) {
        if (!this.playerModel.isLoaded()) {
            return;
        }
        
        if (player.getCarrierCreature()!=null && mountOffset.getTryReattachModel())
        {
            if (player.isCarrierController())
            {
                this.getMountOffset().setHeightOffsetFromServer(player.getHOffset());
                this.getMountOffset().setUseOnlyHeight(true);
            }
            if (mountOffset.tryReAttachModelToMount(world, this, player.getCarrierCreature())) {
                this.mountOffset.calculateMountOffsetCreatureBody(player.getCarrierCreature());
            }
        }
        
        
        AttachedCellRenderable leftHandModel = this.equipment[0];
        AttachedCellRenderable rightHandModel = this.equipment[1];
        AttachedCellRenderable shieldModel = this.equipment[11];
        AttachedCellRenderable quiverModel = this.equipment[23];
        AttachedCellRenderable leftRingModel = this.equipment[17];
        AttachedCellRenderable rightRingModel = this.equipment[16];
        AttachedCellRenderable faceMaskModel = this.equipment[25];
        AttachedCellRenderable rightShoulderModel = this.equipment[19];
        AttachedCellRenderable leftShoulderModel = this.equipment[18];
        byte rarity = (byte) this.rarity;
        // A held tool replaces both hand items and hides the shield for this frame only; the
        // equipment slots themselves are left untouched.
        if (this.equippedTool != null) {
            shieldModel = null;
            leftHandModel = null;
            rightHandModel = this.equippedTool;
        }
       
        this.playerModel.render(queue, modelMatrix, color, null, null, null, this.renderState, mode, rarity, 0.0f,
                this.currentLod);

       
        
        // Unbakeable models return here after the plain body pass, so no equipment, hair or mask
        // is drawn on them.
        if (this.playerModel.getModelData().getCantBeBaked()) {
            return;
        }
        if (this.getModelWrapper().isCollada()) {
            this.renderNullAttachedModels(queue, modelMatrix, color, mode);
            final AttachedCellRenderable helmetModel = this.equipment[2];

            
            // Without a helmet, hair is always drawn; with a helmet, hair is drawn only when the
            // helmet item allows it. Hair and helmet share the "NullHelmet" attachment point.
            if (helmetModel != null)
            {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, helmetModel, "NullHelmet", mode, this.renderState, color);
                
                if (this.showhairAndHemlet) {
                    this.renderHair(queue, modelMatrix, this.playerModel, mode, this.renderState, color);
                }
            }
            else {
                this.renderHair(queue, modelMatrix, this.playerModel, mode, this.renderState, color);
            }
            if (this.showMask && faceMaskModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, faceMaskModel, "NullHelmet", mode,
                        this.renderState, color);
            }
            if (quiverModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, quiverModel, "NullLegQuiver", mode,
                        this.renderState, color);
            }
            if (leftRingModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, leftRingModel, "LeftHandMiddle1", mode,
                        this.renderState, color);
            }
            if (rightRingModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, rightRingModel, "RightHandMiddle1",
                        mode, this.renderState, color);
            }
            if (leftShoulderModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, leftShoulderModel, "LeftShoulder", mode,
                        this.renderState, color);
            }
            if (rightShoulderModel != null) {
                this.renderNullEquipment(queue, modelMatrix, this.playerModel, rightShoulderModel, "RightShoulder",
                        mode, this.renderState, color);
            }
            // Hand items, shield and held tool are shown only when equipment in hands is enabled,
            // and then either on land or, while swimming, only during an action animation.
            if (this.isShowEquipmentInHands()
                    && (!this.isSwimming() || (this.isSwimming() && this.isAnimatingAction()))) {
                
                
                if (shieldModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, this.playerModel, shieldModel, "NullShield", mode,
                            this.renderState, color);
                }
                if (leftHandModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, this.playerModel, leftHandModel, "NullLeftHand",
                            mode, this.renderState, color);
                }
                if (rightHandModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, this.playerModel, rightHandModel, "NullRightHand",
                            mode, this.renderState, color);
                }
            }
        }
    }
    
    
    /**
     * Creates the hair renderable lazily and rebuilds it when the face reports a hair change; the
     * model name is the face's hair type plus ".female" for female bodies. The parent model given
     * at creation is overwritten by renderNullEquipment on every draw, so one hair object serves
     * both the body and the paper doll. A non-null color overrides the face's hair color.
     */
    private void renderHair(final Queue queue, final Matrix modelMatrix, final ModelResourceWrapper model, final ModelRenderMode mode, final RenderState state,
            final Color color) {
        if (this.hairModel == null || this.playerFace.getChangeHair()) {
            final String sex = this.isMale() ? "" : ".female";
            this.hairModel = new AttachedCellRenderable(this.playerFace.getHairTypeModelName() + sex, model, (byte) 0, this.isMale,
                    null, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
            this.playerFace.setChangeHair(false);
        }
        if (this.hairModel != null) {
            this.renderNullEquipment(queue, modelMatrix, model, this.hairModel, "NullHelmet", mode, state,
                    (color != null) ? color : this.playerFace.getHairColor());
        }
    }

    
    @Override
    public float getXPosValue(final float interpolation) {
        return world.getPlayerPosX();
    }

    @Override
    public float getYPosValue(final float interpolation) {
        return world.getPlayerPosY();
    }

    @Override
    public float getHPosValue(final float interpolation) {
        return world.getPlayerPosH();
    }

    @Override
    public float getRot() {
        return 180.0f - world.getPlayerRotX();
    }

    @Override
    public boolean isVisible(final Frustum frustum) {
        return false;
    }

    /**
     * Unlike setEquipment, the tool name is used as the model name as it is, with no ".equipped"
     * or gender suffix; a null name removes the tool.
     */
    public void setEquippedTool(final String aEquippedTool, final byte rarity, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        if (aEquippedTool == null) {
            this.equippedTool = null;
        }
        else {
            this.equippedTool = new AttachedCellRenderable(aEquippedTool, this.playerModel, rarity, this.isMale,
                    aEquippedTool, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
        }
    }

    public final void setEquipment(final int aSlot, final String aItem, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        this.setEquipment(aSlot, aItem, (byte)0, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
    }
    
    /**
     * checkSetTextureDirty runs before the slot is overwritten, because when clearing it must look
     * up the outgoing item's armor data. For example, item "x" on a male body loads model
     * "x.equipped.male". Out-of-range slots are only logged, and only when extra error logging is
     * enabled.
     */
    public final void setEquipment(final int aSlot, final String aItem, final byte rarity, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        if (aSlot >= 0 && aSlot < this.equipment.length) {
            this.checkSetTextureDirty(aSlot, aItem);
            String resultModelName = aItem +".equipped";
           
            resultModelName+= this.isMale ? ".male" : ".female";
            if (aItem != null) {
                this.equipment[aSlot] = new AttachedCellRenderable(resultModelName, this.playerModel,
                        rarity, this.isMale, aItem, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
            }
            else {
                this.equipment[aSlot] = null;
            }
            // Helmet changes also set the hair, head and mask visibility flags from the helmet's
            // armor data; removing the helmet restores hair hidden, head kept and mask shown.
            if (aSlot == 2) {
                if (this.equipment[aSlot] != null)
                {
                    this.showhairAndHemlet = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world,aItem,this.kingdomId, this.isMale);
                    this.removeHead = PlayerArmorBuilder.getArmorMeshDataBoolean2(this.world,aItem,this.kingdomId, this.isMale);
                    this.showMask = PlayerArmorBuilder.getArmorMeshDataBoolean3(this.world,aItem,this.kingdomId, this.isMale);
                } else {
                    this.showhairAndHemlet = false;
                    this.removeHead = false;
                    this.showMask = true;
                }
            }
            else if (aSlot == 13) {
                if (this.equipment[aSlot] != null)
                {
                    this.miscSlotIsBelt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world,aItem,this.kingdomId, this.isMale);
                } else {
                    this.miscSlotIsBelt = false;
                }
            }
        }
        else if (Options.logExtraErrors.value()) {
            System.out.println("Unsupported p-slot: " + aSlot);
        }
    }
    
    /**
     * Clearing a slot marks the texture dirty only if the outgoing item has armor data, and
     * filling one only if the incoming item adds meshes or textures. The helmet slot always marks
     * it dirty, because it also changes head and hair handling.
     */
    private void checkSetTextureDirty(final int aSlot, final String aItem) {
        if (aItem == null) {
            if (this.equipment[aSlot] != null) {
                final ArmorMeshData data = PlayerArmorBuilder.getArmorMeshData(this.world,
                        this.equipment[aSlot].getItemName(), this.getKingdomId(), this.isMale);
                if (data != null) {
                    this.textureDirty = true;
                }
            }
        }
        else {
            final ArmorMeshData data = PlayerArmorBuilder.getArmorMeshData(this.world, aItem, this.getKingdomId(),
                    this.isMale);
            if (data != null && (data.getMeshPlaces().length != 0 || data.getTexturePlaces().length != 0)) {
                this.textureDirty = true;
            }
        }
        if (aSlot == 2) {
            this.textureDirty = true;
        }
    }
    
    /**
     * The new face is used in full at the next rebuild in gameTick: face texture, face mesh and
     * skin color.
     */
    public void setFace(final PlayerFace playerFace) {
        this.playerFace = playerFace;
        this.textureDirty = true;
    }

    @Override
    public int getLayer() {
        return this.layer;
    }

    @Override
    public void setLayer(final int aLayer) {
        this.layer = aLayer;
    }

    @Override
    public final boolean isAnimationsActive() {
        // Animations play when the option value is zero or below.
        return Options.selfAnimationplayback.value() <= 0;
    }

    public boolean isSwimming() {
        // Swimming requires both being at or below the modified swim height and moving at more
        // than 0.002 in either direction, so floating still in water does not count.
        if (this.getHPos() <= this.getSwimHeightModified() && Math.abs(this.movementData.getWalkSpeed()) > 0.002) {
            return true;
        }
        return false;
    }
    
    /**
     * Counts ticks spent cross-fading between two movement animations; it resets to 0 whenever a
     * single animation is applied directly.
     */
    private int blendTimer = 0;
    /**
     * Set on every walking tick so that the first non-walking tick blends the last movement
     * animation into idle; cleared once that blend starts.
     */
    private boolean blendToStop = false;
    /**
     * Set on every non-walking fall-through so that the first walking tick blends idle into the
     * movement animation.
     */
    private boolean blendToStart = false;
    /**
     * Whether the previous walking tick was in water; a ground animation chosen just after
     * swimming falls back to walk.
     */
    private boolean oldIsSwimming = false;
    /**
     * The movement animation applied last, used as the source of the next cross-fade and to hold
     * the walk-or-run choice between speed thresholds.
     */
    private AnimationData lastMoveAnim = null;
    
    @Override
    public boolean applyMoveAnimation()
    {
        if (this.player.getCarrierCreature() == null && Math.abs(this.movementData.getWalkSpeed()) > 0.002
                && this.movementData.getFootstepType() == MovementSound.MovementType.WALK) {
            if (!this.player.isFlying() && !this.player.isCarrierController() && this.player.getCarrierCreature() == null
                    && this.movementData.getWalkAnim() != null) {
                
                boolean isSwimming = false;
                if (this.getHPos() <= this.getSwimHeightModified()) {
                    isSwimming = true;
                }
                // Only the fractional walk-cycle phase matters. For example, 2.3 gives 0.3, and
                // -1.25 gives -0.25 after truncation, which is wrapped to 0.75, so walking
                // backwards still yields a phase in 0 to 1.
                float t = this.movementData.getWalkTime().getValue(this.world.getTickFraction());
                t -= (float) (int) t;
                if (t < 0.0f) {
                    t = 1.0f + t;
                }
                
                // numsteps counts footstep sounds within one cycle; it resets once the phase
                // re-enters the first half after both steps have played.
                if (t < 0.49f && this.movementData.getNumsteps() == 2) {
                    this.movementData.setNumsteps(0);
                }
                float timeToUse = t;
                AnimationData anim = this.movementData.getWalkAnim();
                AnimationData blendAnim = this.movementData.getWalkAnim();
                if (this.lastMoveAnim != null && this.lastMoveAnim instanceof ColladaAnimation) {
                    blendAnim = this.lastMoveAnim;
                }
                // Collada bodies choose a swim animation in water, falling back to the ground
                // choice when none fits the strafing state, and cross-fade whenever the choice
                // differs from the last one; other formats apply the walk animation directly.
                if (anim instanceof ColladaAnimation) {
                    final float currentWalkSpeed = Math.abs(this.movementData.getWalkSpeed());
                    if (isSwimming) {
                        anim = this.movementData.getCurrentSwimAnim(this.player.getIsStrafing(),this.player.getIsStrafingRight());
                        if (anim == null) {
                            anim = getGroundMovementAnim(currentWalkSpeed);                        
                        }
                        
                    }
                    else {
                        anim = getGroundMovementAnim(currentWalkSpeed);                        
                    }
                    if (anim != null) {
                        if (blendAnim != anim) {
                            if (blendAnim instanceof ColladaAnimation && anim instanceof ColladaAnimation) {
                                blendMovementAnims((ColladaAnimation)blendAnim, (ColladaAnimation)anim,
                                        timeToUse);
                            }
                            else {
                                anim.apply(timeToUse);
                                this.lastMoveAnim = anim;
                                this.blendTimer = 0;
                            }
                        }
                        else {
                            anim.apply(timeToUse);
                            this.lastMoveAnim = anim;
                            this.blendTimer = 0;
                        }
                    }
                }
                else {
                    anim.apply(timeToUse);
                }
                this.oldIsSwimming = isSwimming;
                this.blendToStop = true;
                this.setIsWalking(true);
                this.resetIdleAnimationSwitch();
                
                // Two footsteps per cycle: one while numsteps is 0 and one when numsteps is 1 and
                // the phase has passed 0.49. The step counter cycles, resetting after it reaches
                // 6.
                if (this.movementData.getNumsteps() == 0 || (this.movementData.getNumsteps() == 1 && t > 0.49f)) {
                    this.movementData.increaseNumSteps();
                    this.movementData.increaseStepcounter();
                    this.world
                            .getSoundEngine()
                            .playCreatureMoved(
                                    PLAYER_HEIGHT,
                                    this.modelName,
                                    this.player.getX(1.0f),
                                    this.player.getY(1.0f),
                                    this.player.getPos().getH(),
                                    this.player == this.world.getPlayer(),
                                    Math.abs(this.movementData.getWalkSpeed()),
                                    this.player.getLayer(),
                                    this.movementData.getStepCounter(),
                                    MovementSound.MovementType.WALK,
                                    this.player.getBridgeMaterial());
                    if (this.movementData.getStepCounter() == 6) {
                        this.movementData.resetStepcounter();
                    }
                }
                
                // Returns false while the idle-to-walk blend is still running, and also when a
                // Collada body has a target.
                if(!blendBetweenIdleToWalk(anim, isSwimming)) {
                    return false;
                }
                if (this.movementData.getWalkAnim() instanceof ColladaAnimation && player.hasTarget()) {
                    return false;
                }
                return true;
            }
        }
        else if (this.movementData.getWalkAnim() instanceof ColladaAnimation && this.blendToStop && this.movementData.getFootstepType()!=MovementSound.MovementType.ROLL)
        {
            
            
            ColladaAnimation anim = null;
            if (this.lastMoveAnim instanceof ColladaAnimation) {
                anim = (ColladaAnimation)this.lastMoveAnim;
            }
            ColladaAnimation readyOrIdle = this.getCurrentReadyOrIdleAnimation();
            
            if ((readyOrIdle == this.getIdleAnimation() || readyOrIdle == this.getIdleSwimAnimation()) && this.getIdleAnimation() != null && this.getIdleAnimation() instanceof ColladaAnimation) {
                readyOrIdle = (ColladaAnimation)this.getIdleAnimation();
                this.setCurrentReadyOrIdleAnimation(readyOrIdle);
            }
            if (this.getHPos() <= this.getSwimHeightModified() && (readyOrIdle == this.getIdleAnimation() || readyOrIdle == this.getIdleSwimAnimation()) && this.getIdleSwimAnimation() != null && this.getIdleSwimAnimation() instanceof ColladaAnimation) {
                readyOrIdle = (ColladaAnimation)this.getIdleSwimAnimation();
                this.setCurrentReadyOrIdleAnimation(readyOrIdle);
            }
            if (anim != null && readyOrIdle != null) {
                
                anim.setBlending(readyOrIdle.getName());
                this.lastMoveAnim = anim;
                this.blendToStop = false;
                this.resetIdleAnimationSwitch();
                return false;
            }
        }
        else if (this.player.getCarrierCreature() != null)
        {
            if (this.mountOffset != null) {
                if (Math.abs(this.movementData.getWalkSpeed()) > 0.002
                        && this.world.getSoundEngine().secondsSinceLastMove == 1) {
                    this.movementData.resetStepcounter();
                    this.world.getSoundEngine().playCreatureMoved(PLAYER_HEIGHT, this.modelName,
                            this.player.getX(1.0f), this.player.getY(1.0f), this.player.getPos().getH(),
                            this.player == this.world.getPlayer(), 0.0f, 0, 0, MovementSound.MovementType.FLOAT, null);
                }
                if (!this.mountOffset.hasCarrierCreatureMountJoint()) {
                    return false;
                }
                if (this.mountOffset.isStanding()) {
                    return false;
                }
            }
            // The ride animation is named after the carrier's model, for example "ride.horse" for
            // a carrier whose model name is "horse", and is looped from time 0.
            final String rideAnimName = "ride." + this.player.getCarrierCreature().getCreatureData().getModelName().toString();
            final AnimationData rideAnim = this.getAnimation(rideAnimName);
            if (rideAnim != null && rideAnim instanceof ColladaAnimation) {
                rideAnim.addToModel();
                ((ColladaAnimation)rideAnim).applyLooping(0.0f);
                this.setIsWalking(true);
                if (this.hasTarget()) {
                    return false;
                }
                return true;
            }
        }
        else {
            // Resetting the walk time here makes the next walk start at phase 0, and so with a
            // fresh first footstep.
            this.movementData.getWalkTime().setValue(0.0f);
        }
        this.blendToStart = true;
        this.setIsWalking(false);
        if (Math.abs(this.movementData.getWalkSpeed()) > 0.002
                && this.world.getSoundEngine().secondsSinceLastMove == 1) {
            this.world.getSoundEngine().playCreatureMoved(PLAYER_HEIGHT, this.modelName, this.player.getX(1.0f),
                    this.player.getY(1.0f), this.player.getH(1.0f), this.player == this.world.getPlayer(), 0.0f,
                    this.player.getLayer(), this.movementData.getStepCounter(), MovementSound.MovementType.WALK, null);
            this.world.getSoundEngine().secondsSinceLastMove = 0;
        }
        return false;
    }
    
    /**
     * Speeds below 0.1 walk and speeds above 0.16 run when a run animation exists. In between, the
     * previous choice is kept, so 0.13 keeps running after a run and keeps walking after a walk;
     * just after swimming, or with no previous animation, it walks.
     */
    private AnimationData getGroundMovementAnim(float currentWalkSpeed)
    {
        if (currentWalkSpeed < 0.1f) {
            return this.movementData.getWalkAnim();
        }
        if (this.movementData.getRunAnim() !=null && currentWalkSpeed > 0.16f) {
            return this.movementData.getRunAnim();
        }
        if (this.oldIsSwimming) {
            return this.movementData.getWalkAnim();
        }
        if (lastMoveAnim == null) {
            return this.movementData.getWalkAnim();
        } else {
            return this.lastMoveAnim;
        }
    }

    /**
     * Both animations are applied on blending ticks, and the first tick starts the source blending
     * toward the target. lastMoveAnim becomes the target in both branches, so if the target stays
     * the same, the next applyMoveAnimation sees source equal to target, applies it directly and
     * resets blendTimer. The branch for more than 10 ticks is reached only when the target keeps
     * changing across consecutive ticks.
     */
    private void blendMovementAnims(ColladaAnimation fromAnim, ColladaAnimation toAnim, float timeToUse) {
        if (blendTimer > 10 && fromAnim.isBlendBetweenDone())
        {
            blendTimer = 0;
            fromAnim.apply(timeToUse);
            lastMoveAnim = toAnim;                                   
        }
        else {
                       
            toAnim.apply(timeToUse);                        
            fromAnim.apply(timeToUse);
            if (!fromAnim.getBlendBetween() && blendTimer == 0) {
                fromAnim.setBlending(toAnim.getName());
                toAnim.setBlendBetweenDone(true);
            }
            blendTimer++;
            lastMoveAnim = toAnim;
        }
        
        
    }
    
    /**
     * Only for Collada animations. On the first walking tick, the animation currently playing, or
     * else the current ready or idle animation, starts blending toward the swim or walk animation.
     * While that blend runs, walking is switched off and false is returned so callers keep the
     * blend visible.
     */
    private boolean blendBetweenIdleToWalk(final AnimationData animationData, boolean isSwimming) {
        if (animationData instanceof ColladaAnimation && this.getIdleAnimation() instanceof ColladaAnimation) {
            if (this.getCurrentAnimation()!=null) {
                final ColladaAnimation current = (ColladaAnimation)this.getCurrentAnimation();
                if (current != null) {
                    if (this.blendToStart) {
                        AnimationData swimAnimData = this.movementData.getCurrentSwimAnim(this.player.getIsStrafing(),this.player.getIsStrafingRight());
                        if (isSwimming && swimAnimData!=null) {
                            current.setBlending(swimAnimData.getName());
                        }
                        else {
                            current.setBlending(animationData.getName());
                        }
                        this.blendToStart = false;
                    }
                    if (current.getBlendBetween()) {
                        this.setIsWalking(false);
                        return false;
                    }
                }
            }
            else if (this.getCurrentReadyOrIdleAnimation()!=null){
                if (this.blendToStart) {
                	AnimationData swimAnimData2 = this.movementData.getCurrentSwimAnim(this.player.getIsStrafing(),this.player.getIsStrafingRight());
                    if (isSwimming && swimAnimData2!=null) {
                        this.getCurrentReadyOrIdleAnimation().setBlending(swimAnimData2.getName());
                    }
                    else {
                        this.getCurrentReadyOrIdleAnimation().setBlending(animationData.getName());
                    }
                    this.blendToStart = false;
                }
                if (this.getCurrentReadyOrIdleAnimation().getBlendBetween()) {
                    this.setIsWalking(false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The walk phase advances by half the speed per call, so a speed of 0.2 moves it by 0.1 and
     * one full cycle takes 10 calls; backwards movement runs the phase in reverse.
     */
    public void setSpeed(final float speed, final boolean backwards) {
        if (backwards) {
            this.movementData.setWalkSpeed(-speed);
            this.movementData.getWalkTime().add(-speed * 0.5f);
            calculateVelocity(-speed);
        }
        else {
            this.movementData.setWalkSpeed(speed);
            this.movementData.getWalkTime().add(speed * 0.5f);
            this.calculateVelocity(speed);
        }
    }

    /**
     * Velocity approaches the absolute target by at most acceleration per call and snaps on the
     * last step. For example, with acceleration 0.01 and a target of 0.2, 0.05 becomes 0.06, while
     * 0.195 snaps to 0.2.
     */
    private void calculateVelocity(final float targetSpeed) {
        float velocity = this.movementData.getVelocity();
        if (velocity < Math.abs(targetSpeed)) {
            if (velocity + this.acceleration >= Math.abs(targetSpeed)) {
                velocity = Math.abs(targetSpeed);
            }
            else {
                velocity += this.acceleration;
            }
        }
        else if (velocity > Math.abs(targetSpeed)) {
            if (velocity - this.acceleration <= Math.abs(targetSpeed)) {
                velocity = Math.abs(targetSpeed);
            }
            else {
                velocity -= this.acceleration;
            }
        }
        // The stored velocity is never negative. Snaps use the absolute target, so moving
        // backwards settles at the same speed as moving forwards.
        if (velocity < 0.0f) {
            velocity = 0.0f;
        }
        this.movementData.setVelocvity(velocity);
    }

    @Override
    public String getHoverName() {
        return "Selecting your own body, now that's a trick.";
    }

    /**
     * Detaches from the previous model and queues its animation-sync removal if it had loaded with
     * animations. It then requests the new model for both the body and the paper doll, and marks
     * textures, armor and the mesh map for rebuilding.
     */
    public void setBodyModel(final String aBodyModel) {
        this.modelName = aBodyModel;
        if (this.playerModel != null) {
            this.playerModel.removeLoadListener(this);
            if (this.playerModel.isLoaded() && this.playerModel.getModelData().hasAnimation()) {
                ColladaAnimationHandler.getInstance().addToRemoveSynchQue(this);
            }
        }
        this.playerModel = ModelResourceLoader.getModel(this.modelName);
        this.playerModel.addLoadListener(this);

        this.paperDoll.setModel(this.modelName);
        
        
        // Gender comes only from the model name: any name containing "female" gives a female body,
        // anything else a male one.
        if (this.modelName.contains("female")) {
            this.isMale = false;
        }
        else {
            this.isMale = true;
        }
        this.textureDirty = true;
        this.getEquippedArmor().setIsChanged(true);
        this.addArmorDrawingToModel = true;
    }

    @Override
    public boolean targetMatches(final int targetMask) {
        return false;
    }


    public PlayerArmorEquipement getEquippedArmor() {
        return this.equippedArmor;
    }


    @Override
    public AnimationData getAnimation(final String animationName)
    {
        if (this.getModelWrapper()!=null){
            return this.getModelWrapper().getAnimation(animationName);
        }
        return null;
    }
    
    @Override
    public ModelResourceWrapper getModelWrapper() {
        return this.playerModel;
    }

    public ModelResourceWrapper getPaperDollModel() {
        return this.paperDoll.getModel();
    }

    public MountOffsets getMountOffset() {
        return this.mountOffset;
    }

    @Override
    public boolean setReadyAnimation()
    {
        final String readyStanceName = this.getStanceAnimationMapping(this.player.getCurrentFightStance())
                + ".p1" + this.getWeaponSuffix();
        final AnimationData currentReadyAnimation = this.getAnimation(readyStanceName);
        if (currentReadyAnimation != null && currentReadyAnimation instanceof ColladaAnimation)
        {
            if (this.player.hasTarget())
            {
                
                currentReadyAnimation.addToModel();
                // While a death animation is pending removal, the ready stance is not applied and
                // the idle switch is reset instead.
                if (!this.getRemoveWhenDeadAnimIsDone()) {
                    ColladaAnimation readyAnimation = (ColladaAnimation)currentReadyAnimation;
                    // Switching stance blends from the previous ready or idle animation into the
                    // new one rather than cutting over.
                    if (this.getCurrentReadyOrIdleAnimation() != null && this.getCurrentReadyOrIdleAnimation() != readyAnimation)  {
                        this.getCurrentReadyOrIdleAnimation().setBlending(readyAnimation.getName());
                    }
                    this.setCurrentReadyOrIdleAnimation(readyAnimation);
                    readyAnimation.applyLooping(0.0f);
                    return true;
                }
                this.resetIdleAnimationSwitch();
                return false;
                
            }
            return false;
        }
        else if (this.readyAnim != null && this.player.hasTarget() && this.readyAnim instanceof ColladaAnimation)
        {
            if (!this.getRemoveWhenDeadAnimIsDone())
            {
                ColladaAnimation readyAnimation = (ColladaAnimation)this.readyAnim;
                readyAnimation.applyLooping(0.0f);
                return true;
            }
            this.resetIdleAnimationSwitch();
            return false;
        }
        else if (this.readyAnim != null && this.player.hasTarget())
        {
            // Non-Collada ready animations take their phase from the fractional seconds played, so
            // 12.4 seconds plays at 0.4.
            this.readyAnim.apply(this.world.getSecondsPlayed() - (int)this.world.getSecondsPlayed());
            return true;
        }
        return false;
    }
    
    
    private final Quaternion rotationQuaternion = new Quaternion();
    private Matrix4f transform = new Matrix4f();
    private final Matrix3f rotationMatrix = new Matrix3f();
    private final Vector3f axisOffset = new Vector3f();

    /**
     * The same renderable is drawn under both the body and the paper doll with different parents,
     * so setting the parent and rendering run under the renderable's lock to keep another thread's
     * setup from interleaving with this one.
     */
    private void renderNullEquipment(final Queue queue, final Matrix modelMatrix,
            final ModelResourceWrapper modelResourceWrapper, final AttachedCellRenderable renderable,
            final String nullName, final ModelRenderMode mode, final RenderState state, final Color color) {
        synchronized (renderable) {
            renderable.setNullName(nullName);
            renderable.setParentMatrix(modelMatrix);
            renderable.setParentModel(modelResourceWrapper);
            renderable.prepareRender();
            renderable.render(queue, mode, state, color);
        }
    }


    /**
     * Armor mesh data and base textures are looked up per kingdom, so a kingdom change forces a
     * full rebuild.
     */
    public void setKindgomId(final byte kingdomId) {
        this.kingdomId = kingdomId;
        this.textureDirty = true;
    }
    
    /**
     * Read when the face and body textures are loaded during the next rebuild.
     */
    public void setBloodKindgomId(final byte bloodKingdom)
    {  
        this.bloodKingdom = bloodKingdom;
    }
    
    public byte getBloodKingdomId()
    {
        return this.bloodKingdom;
    }
    
    public byte getKingdomId()
    {
        return this.kingdomId;
    }

    
    /**
     * Slots are applied in a fixed order: 14, 4, left 9, right 10, 3, left 5, right 6, left 7,
     * right 8, 15, 2, then 13 when it is a belt. Each call receives the same map, so later slots
     * are applied on top of earlier ones.
     */
    private void changeArmorMeshes()
    {
        this.resetArmorDrawing();
        this.hasSkirt = false;
        String armorName = this.getEquippedArmor().getEquipementModelName((byte)14);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)4);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName,this.kingdomId, this.isMale, this.armorDrawing);
            if (!this.hasSkirt) {
                this.hasSkirt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, armorName,this.kingdomId,this.isMale);
            }
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)9);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, "L", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)10);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, "R", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)3);
        if (armorName != null) {
            // An occupied slot 3 drops the default "tasset" entry before adding its own meshes.
            this.armorDrawing.remove("tasset");
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, this.kingdomId, this.isMale, this.armorDrawing);
            if (!this.hasSkirt) {
                this.hasSkirt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, armorName,this.kingdomId,this.isMale);
            }
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)5);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName,"L", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)6);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName,"R", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)7);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName,"L", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)8);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName,"R", this.kingdomId, this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)15);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)2);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world,armorName, this.kingdomId, this.isMale, this.armorDrawing);
        }
        if (this.miscSlotIsBelt) {
            armorName = this.getEquippedArmor().getEquipementModelName((byte)13);
            if (armorName != null) {
                PlayerArmorBuilder.setArmorMeshes(this.world,armorName, this.kingdomId, this.isMale, this.armorDrawing);
            }
        }
        // A skirt from slot 4 or slot 3 removes both lower-leg meshes.
        if (this.hasSkirt) {
            this.armorDrawing.remove("LLL");
            this.armorDrawing.remove("LLR");
        }
    }

    /**
     * Restores the 13 default body-part meshes, so parts without armor draw bare.
     */
    private void resetArmorDrawing() {
        this.armorDrawing.clear();
        this.armorDrawing.put("legs", "legs00");
        this.armorDrawing.put("LLL", "LL00L");
        this.armorDrawing.put("LLR", "LL00R");
        this.armorDrawing.put("torso", "torso00");
        this.armorDrawing.put("UAL", "UA00L");
        this.armorDrawing.put("UAR", "UA00R");
        this.armorDrawing.put("LAL", "LA00L");
        this.armorDrawing.put("LAR", "LA00R");
        this.armorDrawing.put("handL", "hand00L");
        this.armorDrawing.put("handR", "hand00R");
        this.armorDrawing.put("footL", "foot00L");
        this.armorDrawing.put("footR", "foot00R");
        this.armorDrawing.put("tasset", "tasset00");
    }

    /**
     * The flag is cleared before baking, and non-Collada models clear it without any rebuild.
     */
    private void updatePlayerModelMesh() {
        if (this.getModelWrapper().isLoaded() && this.playersTexture.getUpdateMesh()) {
            this.playersTexture.setUpdateMesh(false);
            if (this.playerModel.isCollada()) {
                this.buildPlayerMesh();
            }
        }
    }
    
    /**
     * Old baked meshes are destroyed before re-baking. The body uses the composite body texture,
     * or the gender default when none is built yet, and gets a face mesh unless the head is
     * removed. The paper doll always receives the current mesh map and takes the composite
     * textures as they are, with no default fallback.
     */
    private void buildPlayerMesh()
    {
        final ColladaModelData modelData = (ColladaModelData)this.getModelWrapper().getModelData();
        if (this.addArmorDrawingToModel)
        {
            modelData.setSpecificMeshesToDraw(this.armorDrawing);
            this.addArmorDrawingToModel = false;
        }

        modelData.destroyBakedMeshes();
        
        Texture bodyTexture = this.playersTexture.getBodyTexture();
        
        
        if (bodyTexture == null)
        {
            final String defaultTexture = (this.isMale) ? "player.texture.default.male" : "player.texture.default.female";
            bodyTexture = ResourceTextureLoader.getTexture(defaultTexture);
        }
            
        TriangleMesh bakedMesh = modelData.bakeDefaultMesh(null);
        
        modelData.addBakedMeshToList(bakedMesh, bodyTexture);
        bakedMesh.calculateSkin();
        final TriangleMesh faceMesh = this.removeHead ? null : this.buildFaceMesh(modelData);
        if (faceMesh != null) {
            if (this.playersTexture.getFaceTexture() != null) {
                modelData.addBakedMeshToList(faceMesh, this.playersTexture.getFaceTexture());
            }
            else
            {
            	final String defaultTexture = (this.isMale) ? "player.texture.default.head.male" : "player.texture.default.head.female";
            	modelData.addBakedMeshToList(faceMesh,  ResourceTextureLoader.getTexture(defaultTexture));
            }
            faceMesh.calculateSkin();
        }
        final ColladaModelData paperdDollModelData = (ColladaModelData)this.paperDoll.getModel().getModelData();
        paperdDollModelData.setSpecificMeshesToDraw(this.armorDrawing);
        this.addArmorDrawingToModel = false;
        paperdDollModelData.destroyBakedMeshes();
        final TriangleMesh paperDollBakedMesh = paperdDollModelData.bakeDefaultMesh(null);
        paperdDollModelData.addBakedMeshToList(paperDollBakedMesh, this.playersTexture.getBodyTexture());
        if (!this.removeHead || this.isPaperDollOnlyFace) {
            final TriangleMesh paperDollFace = paperdDollModelData.bakeFaceMesh(this.playerFace);
            paperdDollModelData.addBakedMeshToList(paperDollFace, this.playersTexture.getFaceTexture());
            paperDollFace.calculateSkin();
        }
        paperDollBakedMesh.calculateSkin();
       
    }

    /**
     * The face is reloaded for the current gender and blood kingdom before baking; with no face,
     * no face mesh is produced.
     */
    private TriangleMesh buildFaceMesh(final ColladaModelData modelData) {
        if (this.playerFace != null) {
            this.playerFace.loadOwnface(this.isMale, this.getBloodKingdomId());
            return modelData.bakeFaceMesh(this.playerFace);
        }
        return null;
    }
    
    /**
     * Meshes come first because changeArmorMeshes sets hasSkirt, which changePlayerTexture reads.
     */
    private void buildPlayerTextureAndMeshLists() {
        this.changeArmorMeshes();
        this.changePlayerTexture();
    }

    /**
     * Must follow changePlayerTexture, which computes the base skin and cloth texture names passed
     * here.
     */
    private void buildPlayerTexture() {
        this.playerFace.loadOwnface(this.isMale, this.getBloodKingdomId());
        this.playersTexture.loadPlayerFace(this.playerFace, this.getBloodKingdomId(), this.isMale, false);
        this.playersTexture.loadPlayerBody(this.getModelWrapper().getResourceUrl(), this.baseTexture,
                this.baseClothTexture, this.playerFace.getSkinColorTextureName(), this.armorTextureList,
                this.getBloodKingdomId(), false);
    }

    private void changePlayerTexture() {
        // The armor XML is parsed once, lazily, and stored in the world for all later lookups.
        if (this.world.getArmorMeshDataList() == null) {
            this.world.setArmorMeshDataList(ArmorXmlParser.parse());
        }
        PlayerArmorBuilderComponent component;
        // Each component's texture list is cleared and the entry removed in the loop's update
        // clause, so the map is empty before the slots refill it.
        for (Iterator<PlayerArmorBuilderComponent> it = this.armorTextureList.values().iterator(); it.hasNext(); it.remove())
        {
            component = it.next();
            if (component != null) component.getTextureList().clear();
        }
        // Same slot order as changeArmorMeshes, plus slot 21, which contributes textures only;
        // each slot passes its rarity and both colors.
        String armorName = this.getEquippedArmor().getEquipementModelName((byte)14);
        byte rarity = this.getEquippedArmor().getEquipementRarity((byte)14);
        Color color = this.getEquippedArmor().getColor((byte)14);
        Color secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)14);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName, this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)4);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)4);
        color = this.getEquippedArmor().getColor((byte)4);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)4);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)9);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)9);
        color = this.getEquippedArmor().getColor((byte)9);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)9);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName, "L", this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)10);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)10);
        color = this.getEquippedArmor().getColor((byte)10);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)10);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName, "R", this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)3);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)3);
        color = this.getEquippedArmor().getColor((byte)3);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)3);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)5);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)5);
        color = this.getEquippedArmor().getColor((byte)5);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)5);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName,"L",this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)6);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)6);
        color = this.getEquippedArmor().getColor((byte)6);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)6);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName,"R",this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)7);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)7);
        color = this.getEquippedArmor().getColor((byte)7);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)7);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName,"L",this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)8);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)8);
        color = this.getEquippedArmor().getColor((byte)8);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)8);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world,armorName,"R",this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)15);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)15);
        color = this.getEquippedArmor().getColor((byte)15);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)15);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)21);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)21);
        color = this.getEquippedArmor().getColor((byte)21);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)21);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte)2);
        rarity = this.getEquippedArmor().getEquipementRarity((byte)2);
        color = this.getEquippedArmor().getColor((byte)2);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)2);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
        }
        if (this.miscSlotIsBelt) {
            armorName = this.getEquippedArmor().getEquipementModelName((byte)13);
            rarity = this.getEquippedArmor().getEquipementRarity((byte)13);
            color = this.getEquippedArmor().getColor((byte)13);
            secondaryColor = this.getEquippedArmor().getSecondaryColor((byte)13);
            if (armorName != null) {
                PlayerArmorBuilder.setArmorTextures(this.world,armorName,this.getKingdomId(), this.isMale, this.armorTextureList,rarity, color, secondaryColor);
            }
        }
        if (this.hasSkirt) {
            this.armorTextureList.remove("LLL");
            this.armorTextureList.remove("LLR");
        }
        this.baseTexture = PlayerArmorBuilder.getBaseSkinTextureName(this.world,kingdomId,isMale);
        this.baseClothTexture = PlayerArmorBuilder.getBaseClothTextureName(this.world,kingdomId,isMale);
        
    }
    
    
    /**
     * Draws the paper-doll copy with its looping idle animation at a fixed camera framing:
     * head-only mode sits at y -1.5, z -0.5 and full-body mode at y -0.8, z -2.3, each shifted by
     * the given offsets and turned by rotation as the second angle.
     */
    public void renderPaperDoll(final Queue queue, final boolean showOnlyHead, final float rotation,
            final float xTranslationOffset, final float yTranslationOffset, final float zTranslationOffset) {
        final ModelResourceWrapper paperDollModel = this.paperDoll.getModel();
        if (!paperDollModel.isLoaded()) {
            return;
        }
        final Matrix modelMatrix = Matrix.createIdentity();
        
        
        if (showOnlyHead) {
            modelMatrix.fromTranslationRotation(0.0f + xTranslationOffset, -1.5f+ yTranslationOffset,
                    -0.5f + zTranslationOffset, 0.0f, rotation, 0.0f);
        }
        else {
            modelMatrix.fromTranslationRotation(0.0f + xTranslationOffset, -0.8f + yTranslationOffset,
                    -2.3f + zTranslationOffset, 0.0f, rotation, 0.0f);
        }
        AttachedCellRenderable leftHandModel = this.equipment[0];
        AttachedCellRenderable rightHandModel = this.equipment[1];

        if (paperDollModel.isCollada()) {
            final ColladaModelData paperDollModelData = (ColladaModelData)paperDollModel.getModelData();
            if (paperDollModelData.getAnimation("idle")!=null) {
                paperDollModelData.getAnimation("idle").addToModel();
                ((ColladaAnimation)paperDollModelData.getAnimation("idle")).applyLooping(0.0f);
            }
            paperDollModelData.setShouldBeRendered(true);
            paperDollModel.render(queue, modelMatrix, null, null, null, null, this.renderState,ModelRenderMode.RENDER_NORMAL, (byte)0, 0.0f, TriangleMesh.LODLevel.NONE);
            // Attachments depend on whether the main body model can be baked. In head-only mode
            // the helmet is never drawn and hair always is. The back slot appears here but not in
            // renderEquipment, and hand items are drawn regardless of swimming or any held tool.
            if (!this.playerModel.getModelData().getCantBeBaked()) {
                


                AttachedCellRenderable shieldModel = this.equipment[11];
                AttachedCellRenderable quiverModel = this.equipment[23];
                AttachedCellRenderable backModel = this.equipment[20];
                AttachedCellRenderable helmetModel = this.equipment[2];
                AttachedCellRenderable leftRingModel = this.equipment[17];
                AttachedCellRenderable rightRingModel = this.equipment[16];
                AttachedCellRenderable faceMaskModel = this.equipment[25];
                AttachedCellRenderable rightShoulderModel = this.equipment[19];
                AttachedCellRenderable leftShoulderModel = this.equipment[18];
                if (helmetModel != null && !showOnlyHead)
                {
                    if (helmetModel != null && !showOnlyHead) {
                        this.renderNullEquipment(queue, modelMatrix, paperDollModel, helmetModel, "NullHelmet",
                                ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                        
                        if (this.showhairAndHemlet) {
                            this.renderHair(queue, modelMatrix, paperDollModel, ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                        }
                    }
                    else {
                        this.renderHair(queue, modelMatrix, paperDollModel, ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                    }
                }
                else
                {
                    this.renderHair(queue, modelMatrix, paperDollModel, ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (this.showMask && faceMaskModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, faceMaskModel,"NullHelmet",ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (quiverModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, quiverModel,
                            "NullLegQuiver", ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (backModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, backModel,
                            "NullBackPack", ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (leftRingModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, leftRingModel,
                            "LeftHandMiddle1",ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (rightRingModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, rightRingModel,
                            "RightHandMiddle1",ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (shieldModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, shieldModel, "NullShield",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (leftHandModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, leftHandModel, "NullLeftHand",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (rightHandModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, rightHandModel, "NullRightHand",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (leftHandModel != null) {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, leftHandModel, "NullLeftHand",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (rightHandModel != null)
                {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, rightHandModel, "NullRightHand",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (leftShoulderModel != null)
                {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, leftShoulderModel, "LeftShoulder",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
                if (rightShoulderModel != null)
                {
                    this.renderNullEquipment(queue, modelMatrix, paperDollModel, rightShoulderModel, "RightShoulder",
                            ModelRenderMode.RENDER_NORMAL, this.renderState, null);
                }
            }
        }
    }

    public boolean hasTarget() {
        return this.player.hasTarget();
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList()
    {
        return null;
    }
    
    @Override
    protected String getAnimationNameWithSuffix(final String animName) {
        String resultName = animName + this.animSuffix;
        if (animName.contains("fight")) {
            resultName += this.addFightingSuffix();
        }
        else if (animName.equals("taunt")) {
            resultName += this.getWeaponSuffix();
        }
        return resultName;
    }
   
    private String addFightingSuffix() {
        String result = "";
        result += "." + this.player.getCurrentFightStance();
        result += this.getWeaponSuffix();
        return result;
    }

    /**
     * The result depends on the first two flags of the hand items' armor data. A flagged
     * right-hand item gives ".twohander" when its second flag is set, or ".dualwield" with a
     * flagged left-hand item. A flagged left-hand item alone gives ".twohander" or ".dualwield" by
     * its own second flag. Otherwise any shield gives ".shield", and no match gives an empty
     * suffix.
     */
    private String getWeaponSuffix() {
        if (this.world.getArmorMeshDataList() == null) {
            this.world.setArmorMeshDataList(ArmorXmlParser.parse());
        }
        final String rightHandName = this.getEquippedArmor().getEquipementModelName((byte)1);
        final String leftHandName = this.getEquippedArmor().getEquipementModelName((byte)0);
        final String shieldName = this.getEquippedArmor().getEquipementModelName((byte)11);
        if (rightHandName != null) {
            ArmorMeshData meshRight = PlayerArmorBuilder.getArmorMeshData(this.world, rightHandName,this.kingdomId,this.isMale);
            if (meshRight != null && meshRight.getBoolean1()) {
                if (meshRight.getBoolean2()) {
                    return ".twohander";
                }
                if (leftHandName != null) {
                    ArmorMeshData meshLeft = PlayerArmorBuilder.getArmorMeshData(this.world, leftHandName,this.kingdomId,this.isMale);
                    if (meshLeft != null && meshLeft.getBoolean1()) {
                        return ".dualwield";
                    }
                }
            }
        }
        if (leftHandName != null) {
            ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(this.world, leftHandName,this.kingdomId,this.isMale);
            if (armorMesh != null && armorMesh.getBoolean1()) {
                if (armorMesh.getBoolean2()) {
                    return ".twohander";
                }
                return ".dualwield";
            }
        }

        if (shieldName != null) {
            return ".shield";
        }
        return "";
    }

    public boolean isMale() {
        return this.isMale;
    }

    public void setIsPaperDollOnlyFace(final boolean isPaperDollOnlyFace) {
        this.isPaperDollOnlyFace = isPaperDollOnlyFace;
    }

	@Override
	protected float getLightAttachHeightOffset() {
		return player.getCameraHeightOffSet();
	}

	@Override
	public Texture getIconTexture() {
		return null;
	}

	@Override
	public short getIconId()
	{
		return -1;
	}
	
    @Override
    public void preparePick()
    {
    }
}
