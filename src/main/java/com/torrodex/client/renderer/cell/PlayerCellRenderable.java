/*
 * Draws a player creature: the body and face as baked meshes textured from the equipped armor,
 * plus hair and equipment models hung on named nulls of a Collada skeleton. Changing equipment or
 * the face (setEquipmentSlot, setFace) sets textureDirty. The next gameTick after the model loads
 * then rebuilds the mesh-name map (armorDrawing) and the texture component list
 * (armorTextureList), and loads a full-size and a 256 PlayerTexture. Once either texture asks for
 * a mesh update, gameTick rebakes the meshes. Each frame, prepareRender positions hair and
 * equipment before render draws them. A distance check swaps the baked textures between the
 * full-size and 256 copies, and the held weapons choose the suffix added to fight and taunt
 * animation names.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.dotxsi.DotXSIModelData;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.Transform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uses state inherited from CreatureCellRenderable: world, renderModel, renderState, currentLod
 * and carrierCreature. Equipment work happens only for Collada models that can be baked.
 */
public final class PlayerCellRenderable extends CreatureCellRenderable {
    /**
     * Return codes of addAttachment: NULL_ATTACHMENT when the attachment is null or not loaded,
     * NOT_ATTACHED when it is loaded but cannot be hung on the player, ATTACHED when it was added
     * as a null.
     */
    public static final int NULL_ATTACHMENT = 0;
    public static final int NOT_ATTACHED = 1;
    public static final int ATTACHED = 2;
    
    /**
     * Indexed by slot number, 28 slots. Rendering reads slots 0, 1, 2, 11, 16 to 20, 23 and 25.
     * setEquipmentSlot ignores any index outside the array.
     */
    private final AttachedCellRenderable[] equipment = new AttachedCellRenderable[28];
    /**
     * When set, this takes the right-hand position and the slot 0 model is not drawn at all, in
     * both calculateNullTransforms and renderAllEquipment.
     */
    private AttachedCellRenderable equippedTool;
    // The sound source used for noises made by this creature.
    private final int soundSourceID;
    /**
     * Maps a body part key such as "torso" to the mesh name drawn for it. resetArmorDrawing fills
     * it with base meshes, then armor overwrites keys. It is filled in place and handed to the
     * model data only at the first mesh build.
     */
    private Map<String, String> armorDrawing = new HashMap<>();
    /**
     * A LinkedHashMap keeps insertion order, so components reach loadPlayerBody in the slot order
     * used by changePlayerTexture.
     */
    private final Map<String, PlayerArmorBuilderComponent> armorTextureList = new LinkedHashMap<>();
    /**
     * True until buildPlayerMesh first passes armorDrawing to the Collada model data.
     */
    private boolean addArmorDrawingToModel = true;
    private final boolean isMale;
    private AttachedCellRenderable hairModel;
    /**
     * Set from the helmet's armor data. When a helmet is worn, hair is drawn only if this is true.
     */
    private boolean showhairAndHemlet = false;
    /**
     * Set from the helmet's armor data. When true, no face mesh is baked and no face texture is
     * bound.
     */
    private boolean removeHead = false;
    private boolean showMask = true;
    /**
     * True when the item in slot 13 says so. It hides the slot 23 model and adds slot 13 to the
     * armor meshes and textures.
     */
    private boolean miscSlotIsBelt = false;
    /**
     * Looked up on the first texture build and reused after that.
     */
    private String baseTexture = null;
    private String baseClothTexture = null;
    /**
     * Recomputed by each changeArmorMeshes call. When true, the lower-leg keys LLL and LLR are
     * dropped from both the meshes and the textures.
     */
    private boolean hasSkirt = false;
    private PlayerFace playerFace;
    /**
     * Full-size texture. The 256 copy next to it is loaded only when the maximum texture size
     * option is not 256.
     */
    private final PlayerTexture playersTexture = new PlayerTexture();
    private final PlayerTexture playersTexture256 = new PlayerTexture();
    /**
     * Starts true, so the first gameTick after the model loads builds the textures and mesh lists.
     */
    private boolean textureDirty = true;
    /**
     * Set by checkTextureLod when the distance band changes, and consumed once by gameTick.
     */
    private boolean shouldChangeLodTexture = false;
    private final Transform nullTransform;
    private final Transform localTransform;
    private final Matrix nullMatrix;
    private final Matrix localMatrix;
    private final Matrix finalMatrix;
    private final Matrix hairMatrix;
    
    public PlayerCellRenderable(final World _world, final CreatureData creature, final int ssrc) {
        super(_world, creature);
        // A default face is used until setFace replaces it.
        this.playerFace = new PlayerFace();
        
        this.soundSourceID = ssrc;
        
        // Sex comes from the model name: any name containing "female" gives a female player, and
        // every other name gives a male one.
        if (creature.getModelName().toString().contains("female")) {
            this.isMale = false;
        } else {
            this.isMale = true;
        }
        
        this.nullTransform = new Transform();
        this.localTransform = new Transform();
        this.nullMatrix = new Matrix();
        this.localMatrix = new Matrix();
        this.finalMatrix = new Matrix();
        this.hairMatrix = new Matrix();
    }
    
    @Override
    public boolean targetMatches(final int targetMask) {
        // Matches only when bit 0x2000 is set in the mask. Every other bit is ignored.
        return (targetMask & 0x2000) != 0;
    }
    
    @Override
    protected void prepareRender() {
        super.prepareRender();
        
        // The hair model is built the first time, and rebuilt whenever the face reports a hair
        // change. The flag is then cleared, so the rebuild happens once per change. The model name
        // gets ".female" for female players, with rarity 0, all colour factors 1.0 and no item
        // name.
        if (this.hairModel == null || this.playerFace.getChangeHair()) {
            final String sex = this.isMale() ? "" : ".female";
            this.hairModel = new AttachedCellRenderable(this.playerFace.getHairTypeModelName() + sex, this.getModelWrapper(), 0, this.isMale, null, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
            this.playerFace.setChangeHair(false);
        }
        
        // Torso rotation and mount transforms are applied first. calculateNullTransforms then
        // binds each attachment to the current renderModel matrix.
        this.updateHorseTurning();
        this.addMountTransforms();
        
        this.calculateNullTransforms();
    }
    
    @Override
    public final void gameTick() {
        super.gameTick();
        
        // With a 256 maximum there is no separate 256 texture to switch to, so the distance check
        // is skipped and use256 keeps its last value.
        if (Options.getTextureSize(Options.maxTextureSize) != 256) {
            this.checkTextureLod();
        }
        
        // The rebuild waits until the model is loaded. textureDirty is cleared even for a model
        // that cannot be baked, so such a model is not retried every tick.
        if (this.textureDirty && this.getModelWrapper().isLoaded()) {
            if (!this.getModelWrapper().getModelData().getCantBeBaked()) {
                // The lists must be built before the textures, because buildPlayerTexture passes
                // armorTextureList and the base texture names to loadPlayerBody.
                this.buildPlayerTextureAndMeshLists();
                this.buildPlayerTexture();
            }
            this.textureDirty = false;
        }
        
        // Both textures tick every game tick, whether or not they are used.
        this.playersTexture.tick();
        this.playersTexture256.tick();
        
        if (this.getModelWrapper().isLoaded() && !this.getModelWrapper().getModelData().getCantBeBaked()) {
            // A mesh rebuild is requested by either texture, so the mesh never keeps a 256 texture
            // that its rebuild has deleted.
            if (this.playersTexture.getUpdateMesh() || this.playersTexture256.getUpdateMesh()) {
                this.updatePlayerModelMesh();
            }
            // A pending LOD swap runs after any mesh rebuild in the same tick, so it replaces the
            // textures the rebuild just bound.
            if (this.shouldChangeLodTexture) {
                this.shouldChangeLodTexture = false;
                this.changeLodTexture();
            }
        }
        
    }
    
    /**
     * Current torso twist in degrees. It eases toward the angle between rider and mount.
     */
    private float bodyRotate = 0;
    
    /**
     * Only does anything while riding. Each call moves bodyRotate at most 10 degrees toward the
     * target and keeps it within -120 to 120. For example, ownRot 350 and carrierRot 10 give dif
     * 340, which wraps to -20. From 0 the first call goes to -10 and the second to -20.
     */
    public void updateHorseTurning() {
        if (this.carrierCreature != null) {
            // The mount joint's rotation offset is taken off the player's rotation before
            // comparing it with the mount's.
            final float ownRot = this.getRot() - this.getMountOffset().getMountJointRotationOffset();
            final float carrierRot = this.carrierCreature.getRot();
            float dif = ownRot - carrierRot;
            // Wraps the difference into the range -180 to 180, so the torso turns the short way
            // round.
            if (dif > 180) {
                dif = dif - 360;
            } else if (dif < -180) {
                dif = dif + 360;
            }
            if (this.bodyRotate < dif) {
                // Steps 10 degrees, but the step is clamped so it never overshoots dif.
                this.bodyRotate = this.bodyRotate + 10;
                if (this.bodyRotate >= dif) {
                    this.bodyRotate = dif;
                }
                // torso rotation is limited to 120 degrees either way
                if (this.bodyRotate >= 120) {
                    this.bodyRotate = 120;
                }
            } else if (this.bodyRotate > dif) {
                this.bodyRotate = this.bodyRotate - 10;
                if (this.bodyRotate <= dif) {
                    this.bodyRotate = dif;
                }
                if (this.bodyRotate <= -120) {
                    this.bodyRotate = -120;
                }
            }
            // Only Collada models have a torso rotation to set. Other models keep bodyRotate
            // without applying it.
            if (this.getModelWrapper().isLoaded() && this.getModelWrapper().getModelData() instanceof ColladaModelData) {
                final ColladaModel cmodel = ((ColladaModelData) this.getModelWrapper().getModelData()).getModel();
                if (cmodel != null) {
                    cmodel.setTorsoRotation(this.bodyRotate);
                }
            }
        }
    }
    
    /**
     * Binds the attachment to this player's renderModel matrix and the named null of the player
     * model, then lets it compute its own transform. A null model is ignored.
     */
    private void calculateNullEquipmentTransform(final AttachedCellRenderable model, final String nullName) {
        if (model == null) {
            return;
        }
        model.setParentMatrix(this.renderModel);
        model.setNullName(nullName);
        model.setParentModel(this.getModelWrapper());
        model.prepareRender();
    }
    
    private void calculateNullTransforms() {
        // The same guard as renderModels, so attachments are only positioned when they will be
        // drawn.
        if (!this.getModelWrapper().isCollada() || this.getModelWrapper().getModelData().getCantBeBaked()) {
            return;
        }

        // The slot to null mapping must match renderAllEquipment, which draws these same models
        // with the transforms computed here.
        final AttachedCellRenderable leftHandModel = (this.equippedTool != null) ? null : this.equipment[0];
        final AttachedCellRenderable rightHandModel = (this.equippedTool != null) ? this.equippedTool : this.equipment[1];
        final AttachedCellRenderable helmetModel = this.equipment[2];
        final AttachedCellRenderable shieldModel = this.equipment[11];
        final AttachedCellRenderable quiverModel = this.equipment[23];
        final AttachedCellRenderable backModel = this.equipment[20];
        final AttachedCellRenderable leftRingModel = this.equipment[17];
        final AttachedCellRenderable rightRingModel = this.equipment[16];
        final AttachedCellRenderable faceMaskModel = this.equipment[25];  //face mask
        final AttachedCellRenderable leftShoulderModel = this.equipment[18];
        final AttachedCellRenderable rightShoulderModel = this.equipment[19];
        
        if (helmetModel != null) {
            this.calculateNullEquipmentTransform(helmetModel, "NullHelmet");
        }
        
        // Hair and face mask share the helmet's null. Hair is positioned even when
        // renderAllEquipment will hide it under a helmet.
        if (this.hairModel != null) {
            this.calculateNullEquipmentTransform(this.hairModel, "NullHelmet");
        }
        
        if (faceMaskModel != null) {
            this.calculateNullEquipmentTransform(faceMaskModel, "NullHelmet");
        }
        
        if (quiverModel != null) {
            this.calculateNullEquipmentTransform(quiverModel, "NullLegQuiver");
        }
        
        if (backModel != null) {
            this.calculateNullEquipmentTransform(backModel, "NullBackPack");
        }
        
        if (leftRingModel != null) {
            this.calculateNullEquipmentTransform(leftRingModel, "LeftHandMiddle1");
        }
        
        if (rightRingModel != null) {
            this.calculateNullEquipmentTransform(rightRingModel, "RightHandMiddle1");
        }
        
        if (leftShoulderModel != null) {
            this.calculateNullEquipmentTransform(leftShoulderModel, "LeftShoulder");
        }
        
        if (rightShoulderModel != null) {
            this.calculateNullEquipmentTransform(rightShoulderModel, "RightShoulder");
        }
        
        // Shield and hand items are positioned only while equipment is shown in the hands and the
        // player is not swimming, unless an action animation is playing. renderAllEquipment checks
        // the same condition.
        if (this.isShowEquipmentInHands() && (!this.isSwimming() || this.isAnimatingAction())) {
            if (shieldModel != null) {
                this.calculateNullEquipmentTransform(shieldModel, "NullShield");
            }
            
            if (leftHandModel != null) {
                this.calculateNullEquipmentTransform(leftHandModel, "NullLeftHand");
            }
            
            if (rightHandModel != null) {
                this.calculateNullEquipmentTransform(rightHandModel, "NullRightHand");
            }
        }
    }
    
    /**
     * True while the 256 texture should be bound. It only changes when checkTextureLod sees the
     * distance cross its threshold.
     */
    private boolean use256 = false;
    private boolean isfarFromPlayer = false;
    
    public void checkTextureLod() {
        // Beyond 5 counts as far. The flags change only when the band changes, so each crossing
        // requests one swap. Moving from 4 to 6 sets far and requests a swap. Staying at 6
        // requests nothing. Returning to 3 switches back and requests another swap.
        final float lenght = this.getFastLengthFromPlayer();
        if (lenght > 5) {
            if (!this.isfarFromPlayer) {
                this.isfarFromPlayer = true;
                this.use256 = true;
                this.shouldChangeLodTexture = true;
            }
        } else if (this.isfarFromPlayer) {
            this.isfarFromPlayer = false;
            this.use256 = false;
            this.shouldChangeLodTexture = true;
        }
        
    }
    
    /**
     * Shared by render and renderShadow. Only the attached models are drawn here, never the player
     * body.
     */
    private final void renderModels(final Queue queue, final RenderState state, final ModelRenderMode mode, final Color color) {
        // only render equipment for collada based players whose model can be baked
        if (!this.getModelWrapper().isCollada() || this.getModelWrapper().getModelData().getCantBeBaked()) {
            return;
        }

        this.renderAllEquipment(queue, state, color, mode);
    }

    @Override
    public void render(final Queue queue) {
        super.render(queue);
        // The body is drawn by the superclass first, then the equipment in normal mode with no
        // override colour.
        this.renderModels(queue, this.renderState, ModelRenderMode.RENDER_NORMAL, null);
    }
    
    private void renderHair(final Queue queue, final ModelRenderMode mode, final RenderState state, final Color color) {
        if (this.hairModel != null) {
            // An override colour, such as a picking colour, replaces the hair colour. Normal
            // rendering passes null and so gets the face's hair colour.
            this.renderNullEquipment(queue, this.hairModel, mode, state, (color != null) ? color : playerFace.getHairColor());
        }
    }
    
    /**
     * Picking always draws solid, so each attachment gets the single pick colour.
     */
    public void renderEquipmentForPicking(final Queue queue, final RenderState state, final Color color) {
        if (!this.getModelWrapper().isCollada() || this.getModelWrapper().getModelData().getCantBeBaked()) {
            return;
        }
        this.renderAllEquipment(queue, state, color, ModelRenderMode.RENDER_SOLID);
    }
    
    public void renderAllEquipment(final Queue queue, final RenderState state, final Color color, final ModelRenderMode mode) {
        final AttachedCellRenderable leftHandModel = (this.equippedTool != null) ? null : this.equipment[0];
        final AttachedCellRenderable rightHandModel = (this.equippedTool != null) ? this.equippedTool : this.equipment[1];
        final AttachedCellRenderable helmetModel = this.equipment[2];
        final AttachedCellRenderable shieldModel = this.equipment[11];
        final AttachedCellRenderable quiverModel = this.equipment[23];
        final AttachedCellRenderable backModel = this.equipment[20];
        final AttachedCellRenderable leftRingModel = this.equipment[17];
        final AttachedCellRenderable rightRingModel = this.equipment[16];
        final AttachedCellRenderable faceMaskModel = this.equipment[25];  //face mask
        final AttachedCellRenderable rightShoulderModel = this.equipment[19];
        final AttachedCellRenderable leftShoulderModel = this.equipment[18];
        // With no helmet, hair is always drawn. With a helmet, it is drawn only when the helmet's
        // armor data allows it.
        boolean renderHair = true;
        if (helmetModel != null) {
            this.renderNullEquipment(queue, helmetModel, mode, state, color);
            renderHair = this.showhairAndHemlet;
        } //if we dont have a helmet rendered, still render the hair
        
        if (renderHair) {
            this.renderHair(queue, mode, state, color);
        }
        
        if (this.showMask && faceMaskModel != null) {
            this.renderNullEquipment(queue, faceMaskModel, mode, state, color);
        }
        // A belt in slot 13 hides the slot 23 model.
        if (quiverModel != null && !this.miscSlotIsBelt) {
            this.renderNullEquipment(queue, quiverModel, mode, state, color);
        }
        if (backModel != null) {
            this.renderNullEquipment(queue, backModel, mode, state, color);
        }
        if (leftRingModel != null) {
            this.renderNullEquipment(queue, leftRingModel, mode, state, color);
        }
        if (rightRingModel != null) {
            this.renderNullEquipment(queue, rightRingModel, mode, state, color);
        }
        if (leftShoulderModel != null) {
            this.renderNullEquipment(queue, leftShoulderModel, mode, state, color);
        }
        if (rightShoulderModel != null) {
            this.renderNullEquipment(queue, rightShoulderModel, mode, state, color);
        }
        
        // The same condition calculateNullTransforms uses to position these models.
        if (this.isShowEquipmentInHands() && (!this.isSwimming() || this.isAnimatingAction())) {
            if (shieldModel != null) {
                this.renderNullEquipment(queue, shieldModel, mode, state, color);
            }
            if (leftHandModel != null) {
                this.renderNullEquipment(queue, leftHandModel, mode, state, color);
            }
            if (rightHandModel != null) {
                this.renderNullEquipment(queue, rightHandModel, mode, state, color);
            }
        }
    }
    
    /**
     * Only DotXSI attachments can be added, and only when the player model already has a null with
     * the given name. In that case the attachment is registered on the player model's data under
     * that name.
     */
    private int addAttachment(final String attachmentName, final ModelResourceWrapper attachmentModel) {
        if (attachmentModel != null && attachmentModel.isLoaded()) {
            final AbstractModelData rawAttachmentModel = attachmentModel.getModelData();
            if (rawAttachmentModel instanceof DotXSIModelData) {
                final AbstractModelData rawPlayerModel = this.getModelWrapper().getModelData();
                if (rawPlayerModel.hasNull(attachmentName)) {
                    rawPlayerModel.addNull(attachmentName, rawAttachmentModel);
                    return ATTACHED;
                }
            }
            return NOT_ATTACHED;
        }
        return NULL_ATTACHMENT;
    }
    
    public void setEquippedTool(final String aEquippedTool, final byte rarity, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        // The tool name is used as is, both as model name and item name, with no ".equipped" or
        // sex suffix as equipment slots get. Passing null removes the tool and brings back the
        // slot 0 and 1 models.
        if (aEquippedTool != null) {
            this.equippedTool = new AttachedCellRenderable(aEquippedTool, this.getModelWrapper(), rarity, this.isMale, aEquippedTool, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
        } else {
            this.equippedTool = null;
        }
    }
    
    public void setEquipmentSlot(final int aSlot, final String aModel, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        // Equipment set through this overload has rarity 0.
        this.setEquipmentSlot(aSlot, aModel, (byte) 0, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
    }
    
    public void setEquipmentSlot(final int aSlot, final String aModel, final byte rarity, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        // checkSetTextureDirty runs before the slot is overwritten, because when clearing a slot
        // it reads the item still stored there.
        if (aSlot >= 0 && aSlot < this.equipment.length) {
            this.checkSetTextureDirty(aSlot, aModel);
            // The model name gets ".equipped" and a sex suffix. For example, item "axe" on a
            // female player loads "axe.equipped.female", while "axe" is kept as the item name.
            String resultModelName = aModel + ".equipped";
            resultModelName += (this.isMale ? ".male" : ".female");
            if (aModel != null) {
                this.equipment[aSlot] = new AttachedCellRenderable(resultModelName, this.getModelWrapper(), rarity, this.isMale, aModel, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
            } else {
                this.equipment[aSlot] = null;
            }
            
            if (aSlot == 2) {
                if (this.equipment[aSlot] != null) {
                    // Three flags from the helmet's armor data decide hair visibility, head
                    // removal and mask visibility.
                    this.showhairAndHemlet = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, aModel, this.getKingdomId(), this.isMale);
                    this.removeHead = PlayerArmorBuilder.getArmorMeshDataBoolean2(this.world, aModel, this.getKingdomId(), this.isMale);
                    this.showMask = PlayerArmorBuilder.getArmorMeshDataBoolean3(this.world, aModel, this.getKingdomId(), this.isMale);
                } else {
                    // showhairAndHemlet is not reset, because renderAllEquipment reads it only
                    // while a helmet is present.
                    this.removeHead = false;
                    this.showMask = true;
                }
            } else if (aSlot == 13) {
                if (this.equipment[aSlot] != null) {
                    // Slot 13 counts as a belt only when its armor data says so, and clearing the
                    // slot turns that off.
                    this.miscSlotIsBelt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, aModel, this.getKingdomId(), this.isMale);
                } else {
                    this.miscSlotIsBelt = false;
                }
            }
        } else if (Options.logExtraErrors.value()) {
            System.out.println("Unsupported o-slot: " + aSlot);
        }
        
    }
    
    private void checkSetTextureDirty(final int aSlot, final String aItem) {
        // When clearing a slot, any armor data for the old item forces a rebuild. When setting
        // one, a rebuild is needed only if the new item's data has mesh or texture places.
        if (aItem == null) {
            if (this.equipment[aSlot] != null) {
                final ArmorMeshData data = PlayerArmorBuilder.getArmorMeshData(this.world, this.equipment[aSlot].getItemName(), this.getKingdomId(), this.isMale);
                if (data != null) {
                    this.textureDirty = true;
                }
            }
        } else {
            final ArmorMeshData data = PlayerArmorBuilder.getArmorMeshData(this.world, aItem, this.getKingdomId(), this.isMale);
            if (data != null && (data.getMeshPlaces().length != 0 || data.getTexturePlaces().length != 0)) {
                this.textureDirty = true;
            }
        }
        // a change in the helmet slot always rebuilds the player
        if (aSlot == 2) {
            this.textureDirty = true;
        }
    }
    
    public int getSoundSourceID() {
        return this.soundSourceID;
    }

    /**
     * Draws one attachment at the transform computed in calculateNullTransforms.
     */
    private void renderNullEquipment(final Queue queue, final AttachedCellRenderable equipment, final ModelRenderMode mode, final RenderState state, final Color color) {
        equipment.render(queue, mode, state, color);
    }
    
    /**
     * Rebuilds armorDrawing from the equipped armor, slot by slot. A later slot overwrites keys
     * set by an earlier one, so the order decides which mesh wins for a shared body part. It must
     * run before changePlayerTexture, which reads the hasSkirt value computed here.
     */
    private void changeArmorMeshes() {
        this.resetArmorDrawing();
        
        // Reset before the scan, so hasSkirt reflects only the items worn now.
        this.hasSkirt = false;
        String armorName = this.getEquippedArmor().getEquipementModelName((byte) 14);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 4);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
            if (!this.hasSkirt) {
                // Either the slot 4 item or the slot 3 item can set the skirt flag, and once it is
                // set the later check keeps it.
                this.hasSkirt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, armorName, this.getKingdomId(), this.isMale);
            }
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 9);
        if (armorName != null) {
            // Paired slots 9/10, 5/6 and 7/8 pass "L" or "R", so each side gets its own meshes.
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 10);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 3);
        if (armorName != null) {
            // The base tasset from resetArmorDrawing is dropped before the slot 3 item is applied,
            // so it is not kept alongside that item.
            this.armorDrawing.remove("tasset");
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
            if (!this.hasSkirt) {
                this.hasSkirt = PlayerArmorBuilder.getArmorMeshDataBoolean1(this.world, armorName, this.getKingdomId(), this.isMale);
            }
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 5);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 6);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 7);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 8);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 15);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 2);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
        }
        // Slot 13 adds meshes only when it holds a belt.
        if (this.miscSlotIsBelt) {
            armorName = this.getEquippedArmor().getEquipementModelName((byte) 13);
            if (armorName != null) {
                PlayerArmorBuilder.setArmorMeshes(this.world, armorName, this.getKingdomId(), this.isMale, this.armorDrawing);
            }
        }
        
        // Removed after all slots, so no later slot can put the lower-leg meshes back.
        if (this.hasSkirt) {
            this.armorDrawing.remove("LLL");
            this.armorDrawing.remove("LLR");
        }
    }
    
    /**
     * The update flags are cleared first, so a non-Collada model does not request a rebuild again
     * every tick.
     */
    private void updatePlayerModelMesh() {
        if (this.getModelWrapper().isLoaded()) {
            this.playersTexture.setUpdateMesh(false);
            this.playersTexture256.setUpdateMesh(false);
            if (this.getModelWrapper().isCollada()) {
                this.buildPlayerMesh();
            }
        }
    }
    
    /**
     * Rebinds the baked mesh textures without rebaking: body first, then face unless the head is
     * removed. This matches the order in which buildPlayerMesh adds meshes. The 256 copy is used
     * only when use256 is set and that copy exists. With no full-size texture, the default texture
     * is used even if a 256 copy exists.
     */
    private void changeLodTexture() {
        if (this.getModelWrapper().isLoaded() && this.getModelWrapper().isCollada()) {
            final ColladaModelData modelData = (ColladaModelData) this.getModelWrapper().getModelData();
            // Cleared first, so the list holds exactly the textures added below.
            modelData.getBakedMeshTextures().clear();
            
            if (this.playersTexture.getBodyTexture() != null) {
                if (this.use256 && this.playersTexture256.getBodyTexture() != null) {
                    modelData.getBakedMeshTextures().add(this.playersTexture256.getBodyTexture());
                } else {
                    modelData.getBakedMeshTextures().add(this.playersTexture.getBodyTexture());
                }
            } else {
                final String defaultTexture = this.isMale ? "player.texture.default.male" : "player.texture.default.female";
                modelData.getBakedMeshTextures().add(ResourceTextureLoader.getTexture(defaultTexture));
            }
            if (!this.removeHead) {
                if (this.playersTexture.getFaceTexture() != null) {
                    if (this.use256 && this.playersTexture256.getFaceTexture() != null) {
                        modelData.getBakedMeshTextures().add(this.playersTexture256.getFaceTexture());
                    } else {
                        modelData.getBakedMeshTextures().add(this.playersTexture.getFaceTexture());
                    }
                } else {
                    final String defaultTexture = this.isMale ? "player.texture.default.head.male" : "player.texture.default.head.female";
                    modelData.getBakedMeshTextures().add(ResourceTextureLoader.getTexture(defaultTexture));
                }
            }
        }
        
    }
    
    /**
     * Bakes the body mesh, plus the face mesh unless the head is removed, and pairs each with a
     * texture chosen like changeLodTexture. Skin is bound once both meshes are in the list.
     */
    private void buildPlayerMesh() {
        final ColladaModelData modelData = (ColladaModelData) this.getModelWrapper().getModelData();
        
        if (this.addArmorDrawingToModel) {
            modelData.setSpecificMeshesToDraw(this.armorDrawing);
            this.addArmorDrawingToModel = false;
        }
        
        // The old baked meshes are destroyed before baking, so a rebuild does not stack meshes.
        modelData.destroyBakedMeshes();
        
        TriangleMesh bakedMesh;
        // Both branches bake the same default mesh. Only the texture differs.
        if (this.playersTexture.getBodyTexture() != null) {
            bakedMesh = modelData.bakeDefaultMesh(null);
            if (this.use256 && this.playersTexture256.getBodyTexture() != null) {
                modelData.addBakedMeshToList(bakedMesh, this.playersTexture256.getBodyTexture());
            } else {
                modelData.addBakedMeshToList(bakedMesh, this.playersTexture.getBodyTexture());
            }
        } else {
            bakedMesh = modelData.bakeDefaultMesh(null);
            final String defaultTexture = this.isMale ? "player.texture.default.male" : "player.texture.default.female";
            modelData.addBakedMeshToList(bakedMesh, ResourceTextureLoader.getTexture(defaultTexture));
        }
        
        // The face mesh is added after the body mesh
        final TriangleMesh faceMesh = this.removeHead ? null : this.buildFaceMesh(modelData);
        if (faceMesh != null && this.playersTexture.getFaceTexture() != null) {
            if (this.use256 && this.playersTexture256.getFaceTexture() != null) {
                modelData.addBakedMeshToList(faceMesh, this.playersTexture256.getFaceTexture());
            } else {
                modelData.addBakedMeshToList(faceMesh, this.playersTexture.getFaceTexture());
            }
        } else if (faceMesh != null) {
            final String defaultTexture = this.isMale ? "player.texture.default.head.male" : "player.texture.default.head.female";
            modelData.addBakedMeshToList(faceMesh, ResourceTextureLoader.getTexture(defaultTexture));
        }
        
        // Bind skin after all meshes are added.
        if (bakedMesh != null) {
            bakedMesh.calculateSkin();
        }
        if (faceMesh != null) {
            faceMesh.calculateSkin();
        }
    }
    
    /**
     * Loads the face for the current sex and blood kingdom, then bakes it against the model data.
     * Returns null only when there is no face object.
     */
    private TriangleMesh buildFaceMesh(final ColladaModelData modelData) {
        TriangleMesh faceMesh = null;
        if (this.playerFace != null) {
            this.playerFace.loadOwnface(this.isMale, this.getBloodKingdomId());
            faceMesh = modelData.bakeFaceMesh(this.playerFace);
            return faceMesh;
        }
        return null;
    }
    
    // Resets what to draw to base
    private void resetArmorDrawing() {
        // Base entries for every body part key that armor can overwrite. LLL and LLR are the keys
        // a skirt removes.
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
     * Rebuilds armorTextureList from the equipped armor in a fixed slot order, with each item's
     * rarity and primary and secondary colours. Unlike changeArmorMeshes, slot 21 is included
     * here. The skirt decision taken in changeArmorMeshes also removes the lower-leg textures.
     */
    private void changePlayerTexture() {
        // The armor XML is parsed once into the world and shared with every later lookup.
        if (this.world.getArmorMeshDataList() == null) {
            this.world.setArmorMeshDataList(ArmorXmlParser.parse());
        }
        
        // Each old component's texture list is cleared before its entry is removed, so the map
        // starts empty.
        final Iterator<PlayerArmorBuilderComponent> it = this.armorTextureList.values().iterator();
        while (it.hasNext()) {
            final PlayerArmorBuilderComponent component = it.next();
            if (component != null) {
                component.getTextureList().clear();
            }
            it.remove();
        }
        
        String armorName = this.getEquippedArmor().getEquipementModelName((byte) 14);
        byte rarity = this.getEquippedArmor().getEquipementRarity((byte) 14);
        Color color = this.getEquippedArmor().getColor((byte) 14);
        Color secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 14);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 4);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 4);
        color = this.getEquippedArmor().getColor((byte) 4);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 4);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 9);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 9);
        color = this.getEquippedArmor().getColor((byte) 9);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 9);
        if (armorName != null) {
            // The "L" and "R" variants give each side of a paired slot its own texture key.
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 10);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 10);
        color = this.getEquippedArmor().getColor((byte) 10);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 10);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 3);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 3);
        color = this.getEquippedArmor().getColor((byte) 3);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 3);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 5);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 5);
        color = this.getEquippedArmor().getColor((byte) 5);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 5);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 6);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 6);
        color = this.getEquippedArmor().getColor((byte) 6);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 6);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 7);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 7);
        color = this.getEquippedArmor().getColor((byte) 7);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 7);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "L", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 8);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 8);
        color = this.getEquippedArmor().getColor((byte) 8);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 8);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTexturesWithSufix(this.world, armorName, "R", this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 15);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 15);
        color = this.getEquippedArmor().getColor((byte) 15);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 15);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 21);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 21);
        color = this.getEquippedArmor().getColor((byte) 21);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 21);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        
        armorName = this.getEquippedArmor().getEquipementModelName((byte) 2);
        rarity = this.getEquippedArmor().getEquipementRarity((byte) 2);
        color = this.getEquippedArmor().getColor((byte) 2);
        secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 2);
        if (armorName != null) {
            PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
        }
        
        if (this.miscSlotIsBelt) {
            armorName = this.getEquippedArmor().getEquipementModelName((byte) 13);
            rarity = this.getEquippedArmor().getEquipementRarity((byte) 13);
            color = this.getEquippedArmor().getColor((byte) 13);
            secondaryColor = this.getEquippedArmor().getSecondaryColor((byte) 13);
            if (armorName != null) {
                PlayerArmorBuilder.setArmorTextures(this.world, armorName, this.getKingdomId(), this.isMale, this.armorTextureList, rarity, color, secondaryColor);
            }
        }
        
        // Removed after all slots, matching the mesh removal in changeArmorMeshes.
        if (this.hasSkirt) {
            this.armorTextureList.remove("LLL");
            this.armorTextureList.remove("LLR");
        }
        
        if (this.baseTexture == null) {
            this.baseTexture = PlayerArmorBuilder.getBaseSkinTextureName(this.world, this.getKingdomId(), this.isMale);
        }
        if (this.baseClothTexture == null) {
            this.baseClothTexture = PlayerArmorBuilder.getBaseClothTextureName(this.world, this.getKingdomId(), this.isMale);
        }
        
    }
    
    private void buildPlayerTextureAndMeshLists() {
        // Meshes first, because changePlayerTexture reads hasSkirt, which changeArmorMeshes sets.
        this.changeArmorMeshes();
        this.changePlayerTexture();
    }
    
    private void buildPlayerTexture() {
        // The face is loaded once here and then used by both texture sizes.
        this.playerFace.loadOwnface(this.isMale, this.getBloodKingdomId());
        
        if (Options.getTextureSize(Options.maxTextureSize) != 256) {
            // The final true asks for the 256 variant. It is built only when the option allows
            // larger textures, because otherwise the full-size texture is already at most 256.
            this.playersTexture256.loadPlayerFace(this.playerFace, this.getBloodKingdomId(), this.isMale, true);
            this.playersTexture256.loadPlayerBody(this.getModelWrapper().getResourceUrl(), this.baseTexture, this.baseClothTexture, this.playerFace.getSkinColorTextureName(), this.armorTextureList, this.getBloodKingdomId(), true);
        }
        this.playersTexture.loadPlayerFace(this.playerFace, this.getBloodKingdomId(), this.isMale, false);
        this.playersTexture.loadPlayerBody(this.getModelWrapper().getResourceUrl(), this.baseTexture, this.baseClothTexture, this.playerFace.getSkinColorTextureName(), this.armorTextureList, this.getBloodKingdomId(), false);
    }

    public void setFace(final PlayerFace playerFace) {
        // Only sets textureDirty, so the new face shows after the next gameTick rebuild. A hair
        // change follows the face's own change flag in prepareRender.
        this.playerFace = playerFace;
        this.textureDirty = true;
    }

    public PlayerFace getFace() {
        return this.playerFace;
    }
    
    @Override
    protected void renderShadow(final Queue queue) {
        if (this.getModelWrapper().isLoaded()) {
            // Only attachments are drawn in shadow mode here, with no override colour.
            this.renderModels(queue, this.renderState, ModelRenderMode.RENDER_SHADOW, null);
        }
    }
    
    @Override
    public void renderPicked(final Queue queue, final RenderState state, final Color color) {
        if (this.getModelWrapper().isLoaded()) {
            // The body is drawn solid in the given colour, then the equipment in the same colour.
            this.getModelWrapper().render(queue, this.renderModel, color, null, null, null, state, ModelRenderMode.RENDER_SOLID, 0, 1.0f, this.currentLod);
            this.renderEquipmentForPicking(queue, state, color);
        }
    }
    
    @Override
    public void pick(final Queue queue, final boolean rough) {
        if (this.getModelWrapper().isLoaded()) {
            // Rough picking uses the model's picking bounds, but equipment is always drawn in full
            // in the current pick colour.
            if (!rough) {
                this.getModelWrapper().render(queue, this.renderModel, ColorPicker.colorCurrent(), null, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_SOLID, 0, 1.0f, this.currentLod);
            } else {
                this.getModelWrapper().renderPickingBounds(queue, this.renderModel, true);
            }
            this.renderEquipmentForPicking(queue, RenderState.RENDERSTATE_DEFAULT, ColorPicker.colorCurrent());
        }
    }
    
    /**
     * The 256 texture is deleted too, whether or not it is the one in use.
     */
    public final void clearTexture() {
        this.playersTexture.delete();
        this.playersTexture256.delete();
    }
    
    public boolean isMale() {
        return this.isMale;
    }
    
    @Override
    protected String getAnimationNameWithSuffix(final String animName) {
        // Names containing "fight" get "." plus the fight stance plus the weapon suffix. Only the
        // exact name "taunt" gets the weapon suffix alone, and any other name is returned
        // unchanged. For example, "fight" in stance s with only a shield held returns "fight." + s
        // + ".shield".
        String resultName = animName;
        if (animName.contains("fight")) {
            resultName += this.addFightingSuffix();
        } else if (animName.equals("taunt")) {
            resultName += this.getWeaponSuffix();
        }
        return resultName;
    }
    
    private String addFightingSuffix() {
        String result = "";
        result += "." + this.getCurrentFightStance();
        result += this.getWeaponSuffix();
        
        return result;
    }
    
    /**
     * Checks in a fixed order. A right-hand item whose data sets both flags gives ".twohander".
     * One with only the first flag gives ".dualwield" if the left-hand item also sets the first
     * flag. Otherwise the left-hand item alone decides: the first flag with the second gives
     * ".twohander", and the first flag alone gives ".dualwield". Failing that, any shield gives
     * ".shield", and nothing matching gives "".
     */
    protected String getWeaponSuffix() {
        if (this.world.getArmorMeshDataList() == null) {
            this.world.setArmorMeshDataList(ArmorXmlParser.parse());
        }
        
        final String rightHandName = this.getEquippedArmor().getEquipementModelName((byte) 1);
        final String leftHandName = this.getEquippedArmor().getEquipementModelName((byte) 0);
        final String shieldName = this.getEquippedArmor().getEquipementModelName((byte) 11);
        
        // A right-hand item with only the first flag and no matching left item falls through to
        // the left-hand and shield checks.
        if (rightHandName != null) {
            final ArmorMeshData meshRight = PlayerArmorBuilder.getArmorMeshData(this.world, rightHandName, this.getKingdomId(), this.isMale);
            if (meshRight != null && meshRight.getBoolean1()) {
                if (meshRight.getBoolean2()) {
                    return ".twohander";
                }
                if (leftHandName != null) {
                    final ArmorMeshData meshLeft = PlayerArmorBuilder.getArmorMeshData(this.world, leftHandName, this.getKingdomId(), this.isMale);
                    if (meshLeft != null && meshLeft.getBoolean1()) {
                        return ".dualwield";
                    }
                }
            }
        }
        
        if (leftHandName != null) {
            final ArmorMeshData armorMesh = PlayerArmorBuilder.getArmorMeshData(this.world, leftHandName, this.getKingdomId(), this.isMale);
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
    
}
