/*
 * Holds one loaded COLLADA model: its geometry of triangle meshes, a joint skeleton indexed both
 * by name and by bone index, named animations, and tuning values for movement, swimming, mounting
 * and level-of-detail switching. The copy constructor rebuilds geometry, joints and animations for
 * the new owner, but other collections are shared with the source model. "Null" lookups find a
 * joint by name or by its position in jointIds and read its bind matrix for translation, scale,
 * rotation or the whole transform. The bounding and picking box methods scan raw vertex buffers
 * three floats at a time and add each mesh's bind-matrix translation.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.InverseKinematicsChain;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.client.renderer.model.collada.util.Util;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({ "MagicNumber", "PackageVisibleField" })
public final class ColladaModel {
    private final String url;

    private static final Logger logger = Logger.getLogger(ColladaModel.class.getName());

    private ColladaGeometry[] geometryList;
    private Map<String, ColladaAnimation> animations;
    private boolean hasAnimation = false;

    private final Map<String, Joint> joints;
    // Filled by setJointByIndex; its length is fixed to the joint count at the first call, so
    // every bone index must be below that count.
    private Joint[] jointsByIndex;

    // The order of these ids sets the integer ids used by getNullId and the int overloads of the
    // null lookups; each id must be a key of joints.
    private String[] jointIds;
    private final List<InverseKinematicsChain> chainList;
    private final List<String> chainNameList;
    private String rootJointName;
    private boolean hasSkeleton;

    private final Vector3f modelrotation;

    private final List<NullAttachment> nullAttachmentList;
    private boolean updateSkinning = false;
    // Static, so every model shares this one map; setTransformation clears it on each call with a
    // non-zero angle.
    private static final Map<Integer, Float> ALREADY_UPDATED = new HashMap<>();

    private float animationTimeSinceUpdate = 0.0f;
    // Created lazily by the accessors below, so getCurrentAnimations never hands back null.
    private ConcurrentLinkedQueue<ColladaAnimation> currentAnimation;
    private int numberOfExtraIdleAnimations;
    // Shared by reference with copies made by the copy constructor, so a change through one model
    // is seen by the others.
    private final Map<String, ColladaOffset> modelsOffsetToNullList;
    //For Swimming animations
    private float rootVectorLength; //The initial y value of bindmatrix for root joint
    //Values for the swim-animation system
    private float swimHeight;

    private float legRotation;
    private float torsoRotation;

    public final List<CustomParticleEffect> customParticleEffectList;
    public Map<String, Integer> subSelectionProperties;

    public Map<String, String> normalmaps = new HashMap<>();
    public String mask;
    public Map<String, String> meshMasks = new HashMap<>();
    
    private boolean canHaveMountItems;       // Added for mounts so it knows if this mount can have items mounted to it
    private boolean useWindAsRotation;
    private boolean notStaticData;
    private float moveAnimationSpeedModifier;
    private boolean shouldNotRotateIfMounted = false;
	private float switchToRunSpeed;
    private float switchToWalkSpeed;
    private float maxMovementAnimationSpeed;
    private boolean cantBeBaked;
    private float lod1Switch;
    private float lod2Switch;
    private float lod3Switch;
    private float offsetScale;

    // Only url comes from the argument; geometry, animations and jointIds stay null until set,
    // which is why several methods check them for null.
    public ColladaModel(String loadUrl) {
        url = loadUrl;
        joints = new ConcurrentHashMap<>();
        hasSkeleton = false;
        modelrotation = new Vector3f();
        nullAttachmentList = new ArrayList<>();
        chainList = new ArrayList<>();
        chainNameList = new ArrayList<>();
        modelsOffsetToNullList = new HashMap<>();
        //Initialize default variables
        rootVectorLength = 1.0f;
        swimHeight = -1.45f;
        customParticleEffectList = new ArrayList<>();
        canHaveMountItems = false;
        useWindAsRotation = false;
        notStaticData = false;
        numberOfExtraIdleAnimations = 0;
        shouldNotRotateIfMounted = false;
        switchToRunSpeed = 0.16f;
        switchToWalkSpeed = 0.1f;
        maxMovementAnimationSpeed = -1.0f;
        cantBeBaked = true;
        lod1Switch = 8;
        lod2Switch = 20;
        lod3Switch = 40;
        offsetScale = 0;
    }
    // Geometry, joints, animations and particle effects are rebuilt for the new model; jointIds,
    // chainNameList, modelsOffsetToNullList, subSelectionProperties, mask and meshMasks are shared
    // with the source; chainList and nullAttachmentList start empty; normalmaps, legRotation and
    // torsoRotation keep their field defaults.
    public ColladaModel( ColladaModel model) {

        url = model.getUrl();
        if (model.geometryList != null) {
            geometryList = new ColladaGeometry[model.geometryList.length];
            for (int x = 0; x < model.geometryList.length; x++) {
                geometryList[x] = new ColladaGeometry(model.geometryList[x]);
            }
        }

        // First pass only creates the joint copies and keeps their bone indexes, because linking
        // children and parents needs every copy to exist already.
        joints = new ConcurrentHashMap<>();
        for (Map.Entry<String, Joint> j : model.joints.entrySet()) {
            Joint newj = new Joint(j.getValue());
            newj.setBoneIndex(j.getValue().getBoneIndex());
            joints.put(j.getKey(), newj);
        }
        // Second pass links each copy to the copied children and parent through this model, then
        // registers it by bone index; jointsByIndex is sized here, once all joints are in the map.
        for (Map.Entry<String, Joint> j : model.joints.entrySet()) {
            Joint joint = joints.get(j.getKey());
            joint.copyChilds(j.getValue(), this);
            joint.copyParent(j.getValue(), this);
            setJointByIndex(joint, joint.getBoneIndex());
        }


        // Animations are copied with this model as their owner and null entries are skipped; an
        // empty or null source map leaves animations null.
        if (model.animations != null && model.animations.size()>0 ) {
            Map<String, ColladaAnimation> animationCopy = new ConcurrentHashMap<>();
            for (Map.Entry<String, ColladaAnimation> entry : model.animations.entrySet()) {
                if (entry.getValue() != null) {
                    animationCopy.put(entry.getKey(), new ColladaAnimation(entry.getValue(), this));
                }
            }
            animations = animationCopy;
        }
        hasAnimation = model.hasAnimation;
        jointIds = model.jointIds;
        chainList = new ArrayList<>();
        chainNameList = model.chainNameList;
        rootJointName = model.rootJointName;
        hasSkeleton = model.hasSkeleton;
        if (model.modelrotation != null) {
            modelrotation = new Vector3f(model.modelrotation);
        } else {
            modelrotation = new Vector3f();
        }
        if (model.modelsOffsetToNullList != null) {
            modelsOffsetToNullList = model.modelsOffsetToNullList;
        } else {
            modelsOffsetToNullList = new HashMap<>();
        }
        nullAttachmentList = new ArrayList<>();
        rootVectorLength = model.rootVectorLength;
        swimHeight = model.swimHeight;
        // Each effect is rebuilt from its world, name and null name, so only those three values
        // carry over.
        customParticleEffectList = new ArrayList<>();
        if (model.customParticleEffectList != null) {
            for (CustomParticleEffect oldEffect : model.customParticleEffectList) {
                customParticleEffectList.add(new CustomParticleEffect(oldEffect.getWorld(), oldEffect.getName(), oldEffect.getNullName()));
            }
        }
        if (model.subSelectionProperties != null) {
            subSelectionProperties = model.subSelectionProperties;
        }

        canHaveMountItems = model.canHaveMountItems;
        useWindAsRotation = model.useWindAsRotation;
        notStaticData = model.notStaticData;
        numberOfExtraIdleAnimations = model.numberOfExtraIdleAnimations;
        shouldNotRotateIfMounted = model.shouldNotRotateIfMounted;
        moveAnimationSpeedModifier = model.moveAnimationSpeedModifier;
        switchToRunSpeed = model.switchToRunSpeed;
        switchToWalkSpeed = model.switchToWalkSpeed;
        maxMovementAnimationSpeed = model.maxMovementAnimationSpeed;
        // Meshes are rebound to this model's jointsByIndex, which only exists after the joint
        // passes above, so this step must stay after them.
        if (geometryList != null) {
            for (ColladaGeometry geometry : geometryList) {
                for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                    mesh.setBones(getJointByIndexArr());
                }
            }
        }
        cantBeBaked = model.cantBeBaked;
        lod1Switch = model.lod1Switch;
        lod2Switch = model.lod2Switch;
        lod3Switch = model.lod3Switch;
        offsetScale = model.offsetScale;
        mask = model.mask;
        meshMasks = model.meshMasks;
    }
    
    // Needs geometry to be set; a null geometry array is not checked here.
    public void optimize() {
        for (ColladaGeometry geometry : getGeometryArray()) {
            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                mesh.optimize();
            }
        }
    }
    
    // A null name or animation is ignored; an existing name is replaced by the new animation.
    public void addColladaAnimation(String name, ColladaAnimation aAnimation) {
        if (name == null || aAnimation == null) {
            return;
        }
        if (animations == null) {
        	animations = new ConcurrentHashMap<>();
        }
        
        animations.put(name, aAnimation);
    }

    /**
     * Get the collada animation with exactly the given name
     *
     * @param name The name of the animation
     * @return The ColladaAnimation if found else null
     */
    public ColladaAnimation getColladaAnimation(String name) {
        if (animations == null) {
            return null;
        }

        return animations.get(name);
    }

    /**
     * Get the collada animation walk tree upwards to find the first valid match
     *
     * @param name The name of the animation
     * @return The ColladaAnimation if found else null
     */
    public ColladaAnimation getColladaAnimationRemoveBackwards(String name) {
        if (animations == null) {
            return null;
        }

        // We walk the tree upwards 
        String test = name;
        while (!animations.containsKey(test)) {
            int dotId = test.lastIndexOf('.');
            if (dotId == -1) {
                break;
            }
            test = test.substring(0, dotId);
        }
        return animations.get(test);
    }

    public Map<String, ColladaAnimation> getColladaAnimationList() {
        return animations;
    }

    public void update() {
    }

    // Destroys every mesh and then drops the geometry, so optimize, setDefaultMaterials,
    // getTotalVertices and the box methods need setGeometryArray again before they can run.
    public void unloadBuffers() {
        for (ColladaGeometry geom : geometryList) {
            for (TriangleMesh mesh : geom.getTriangleMeshArray()) {
            	mesh.destroy();
            }
            geom.setTriangleMeshArray(null);
        }
        geometryList = null;
    }

    // Each mesh gets the masked material when the model has a mask or any mesh masks, and the
    // default material otherwise.
    public void setDefaultMaterials() {
        for (ColladaGeometry geometry : getGeometryArray()) {
            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                if (isMasked()) {
                    mesh.setMaskedMaterial();
                } else {
                    mesh.setDefaultMaterial();
                }
            }
        }
    }

    public final String getUrl() {
        return url;
    }

    // Only the first matching mesh is changed, found by substring match when contains is true and
    // by exact name otherwise. A match returns true even when the mesh has no material and only a
    // warning is logged.
    public boolean replaceTexture(String meshName, String newTexture, boolean contains) {
        if (geometryList != null) {
            for (int i = 0; i < geometryList.length; i++) {
                for (int j = 0; j < geometryList[i].getTriangleMeshArray().length; j++) {
                    boolean haveMesh = false;
                    if (contains) {
                        if (geometryList[i].getTriangleMeshArray()[j].getName().contains(meshName)) {
                            haveMesh = true;
                        }
                    } else {
                        if (geometryList[i].getTriangleMeshArray()[j].getName().equals(meshName)) {
                            haveMesh = true;
                        }
                    }

                    if (haveMesh) {
                        ColladaMaterial material = geometryList[i].getTriangleMeshArray()[j].getColladaMaterial();
                        if (material != null) {
                            material.setTextureName(newTexture);
                        }
                        else
                        {
                            logger.log(Level.WARNING,"The Mesh: " + meshName + " dosent have a Material");
                        }
                        return true;
                    }
                }
            }
        }
        logger.log(Level.WARNING,"Could not find the Mesh: " + meshName);
        return false;
    }

    public boolean hasAnimation() {
        return hasAnimation;
    }

    public void setHasAnimation(boolean aHasAnimation) {
        this.hasAnimation = aHasAnimation;
    }

    public Joint getJoint(String jointName) {
        return joints.get(jointName);
    }

    public void addJoint(Joint joint) {
        joints.put(joint.getName(), joint);
    }

    public Map<String, Joint> getJoints() {
        return joints;
    }
    
    // The array is created at the first call with length joints.size(), so joints added later must
    // have indexes inside that length.
    public void setJointByIndex(Joint joint, short index)
    {
    	if(jointsByIndex == null)
    	{
    		jointsByIndex = new Joint[joints.size()];
    	}
    	jointsByIndex[index] = joint;
    }

    public final Joint[] getJointByIndexArr() {
        return jointsByIndex;
    }

    public String[] getJointIds() {
        return jointIds;
    }
    // Merges instead of replacing once ids exist: missing ids are appended in order and existing
    // ones are skipped. Example: [a, b] merged with [b, c, c] gives [a, b, c], since the second c
    // is compared against the already grown array.
    public void setJointIds(String[] aJointIds) {
        if (jointIds == null) {
            jointIds = aJointIds;
        } else {
            for(String string: aJointIds){
                boolean add = true;
                for(String string1: jointIds){
                    if(string.equals(string1)){
                        add = false;
                        break;
                    }
                }
                if(add){
                    // grow the array by one
                    final String[] newJoints = Arrays.copyOf(jointIds, jointIds.length + 1);
                    // add the item to the new slot
                    newJoints[newJoints.length - 1] = string;
                    jointIds = newJoints;
                }
            }
        }
    }

    void addChainToList(InverseKinematicsChain aChainToAdd) {
        if (aChainToAdd != null) {
            chainList.add(aChainToAdd);
        }
    }

    int getChainListSize() {
        return chainList.size();
    }

    void addChainNameToList(String aChainNameToAdd) {
        if (aChainNameToAdd != null) {
            chainNameList.add(aChainNameToAdd);
        }
    }

    String getChainNameFromList(int index) {
        return chainNameList.get(index);
    }

    int getChainNameListSize() {
        return chainNameList.size();
    }

    public String getRootJointName() {
        return rootJointName;
    }

    public void setRootJointName(String aRootJointName) {
        this.rootJointName = aRootJointName;
    }

    boolean hasSkeleton() {
        return hasSkeleton;
    }

    public void setHasSkeleton(boolean aHasSkeleton) {
        this.hasSkeleton = aHasSkeleton;
    }

    // A zero angle returns before anything changes. Otherwise the rotation quaternion keeps w at 1
    // and sets one component to the angle in radians, so 90 degrees on Y gives y of about 1.5708.
    // When inverseKinematics is true the joint's stored angle for that axis also grows by the
    // angle in degrees. The joint is then flagged for update.
    public void setTransformation(Joint joint, float angle, Util.Axle axle, boolean inverseKinematics) {

        if (angle == 0) {
            return;
        }

        ALREADY_UPDATED.clear();

        final Quaternion rotation = new Quaternion(0.0f, 0.0f, 0.0f, 1.0f);
        if (axle == Util.Axle.X_AXLE) {
            if (inverseKinematics) {
                joint.setRotationX(joint.getRotationX() + angle);
            }
            rotation.x = (float)Math.toRadians(angle);
        }
        else if (axle == Util.Axle.Y_AXLE) {
            if (inverseKinematics) {
                joint.setRotationY(joint.getRotationY() + angle);
            }
            rotation.y = (float)Math.toRadians(angle);
        }
        else if (axle == Util.Axle.Z_AXLE) {
            if (inverseKinematics) {
                joint.setRotationZ(joint.getRotationZ() + angle);
            }
            rotation.z = (float)Math.toRadians(angle);
        }
        joint.getBindMatrix().setRotationQuaternion(rotation);
        joint.setUpdateJoint(true);
        if (joint.getChildList() != null) {
            for (Joint childJoint : joint.getChildList()) {
            }
        }
    }

    // Compares joint names without regard to case, in jointIds order.
    public boolean hasNull(String nullIdentifier) {
        if (jointIds != null) {
            for (int i = 0; i < jointIds.length; i++) {
                if (joints.get(jointIds[i]).getName().equalsIgnoreCase(nullIdentifier)) {
                    return true;
                }
            }
        }
        return false;
    }
    // Returns the position in jointIds of the first joint whose name matches without regard to
    // case, or -1; that position is what the int overloads below accept.
    public int getNullId(String nullIdentifier) {
        if (jointIds != null) {
            for (int i = 0; i < jointIds.length; i++) {
                if (joints.get(jointIds[i]).getName().equalsIgnoreCase(nullIdentifier)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // A model may be attached only once across all nulls. Here the name must match exactly, unlike
    // the case-insensitive hasNull.
    public void attachToNull(String nullIdentifier, ColladaModel model) {
        for (NullAttachment nullAttachment : nullAttachmentList) {
            if (nullAttachment.getModel() == model) {
                logger.warning("Cant add same model to more then one nullIdentifier");
                return;
            }
        }

        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(jointIds[i]);
            if (joint.getName().equals(nullIdentifier)) {
            	nullAttachmentList.add(new NullAttachment(joint.getName(), model));
                return;
            }
        }
    }
    
    // The offset is the translation column (m03, m13, m23) of the joint's current bind matrix,
    // matched without regard to case. If no joint matches and the name is "genericEffect", the
    // offset (0, 0.5, 0) is returned instead.
    public Vector getNullAttachmentOffset(String nullIdentifier, Vector result) {
    	result.reset();
    	boolean set = false;
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(jointIds[i]);
            if (joint.getName().equalsIgnoreCase(nullIdentifier)) {
                Matrix4f matrix = joint.getBindMatrix();
                result.vector[0] =  matrix.m03;
                result.vector[1] =  matrix.m13;
                result.vector[2] =  matrix.m23;
                set = true;
                break;
            }
        }
        if(("genericEffect".equals(nullIdentifier)) && !set){
            result.vector[0] =  0;
            result.vector[1] =  .5f;
            result.vector[2] =  0;
        }
        return result;
    }
    
    // An id outside jointIds leaves the result as reset returned it.
    public Vector getNullAttachmentOffset(int id, Vector result) {
    	result.reset();
        if(id>=0 && id < jointIds.length){
            Joint joint = joints.get(jointIds[id]);
                Matrix4f matrix = joint.getBindMatrix();
                result.vector[0] =  matrix.m03;
                result.vector[1] =  matrix.m13;
                result.vector[2] =  matrix.m23;
        }
        return result;
    }

    // The same Vector is returned by every call and overwritten by the next one, so callers must
    // copy it to keep a value.
    final Vector nullScale = new Vector(1.0f,1.0f,1.0f);
    // Defaults to (1, 1, 1) when no joint name matches exactly; otherwise the bind matrix scale is
    // used.
    public Vector getNullScale(String nullIdentifier) {
        nullScale.vector[0] = 1.0f;
        nullScale.vector[1] = 1.0f;
        nullScale.vector[2] = 1.0f;
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(jointIds[i]);
            if (joint.getName().equals(nullIdentifier)) {
                nullScale.vector[0] =  joint.getBindMatrixScale().x;
                nullScale.vector[1] =  joint.getBindMatrixScale().y;
                nullScale.vector[2] =  joint.getBindMatrixScale().z;
                break;
            }
        }

        return nullScale;
    }
    // Scratch values reused by getNullRotation, so each call overwrites the previous result.
    private float[] newRot = new float[3];
    private final Quaternion quaternion = new Quaternion();
    final Vector nullRotation = new Vector();
    // Turns the bind matrix into a quaternion, then into angles in radians, then into degrees;
    // nullRotation is returned by every call, so callers must copy it before calling again.
    public Vector getNullRotation(String nullIdentifier) {
        nullRotation.reset();
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(jointIds[i]);
            if (joint.getName().equals(nullIdentifier)) {
                joint.getBindMatrix().toRotationQuat(quaternion);
                this.newRot = quaternion.toAngles(newRot);
                nullRotation.vector[0] =  (float)Math.toDegrees(newRot[0]);
                nullRotation.vector[1] =  (float)Math.toDegrees(newRot[1]);
                nullRotation.vector[2] =  (float)Math.toDegrees(newRot[2]);
                break;
            }
        }

        return nullRotation;
    }
    
    // Returns a new matrix on each call: a copy of the matching bind matrix, or a default Matrix4f
    // when no name matches exactly.
    public Matrix4f getNullTransformation(String nullIdentifier) {
		for (int i = 0; i < joints.size(); i++) {
			Joint joint = joints.get(jointIds[i]);
			if (joint.getName().equals(nullIdentifier)) {
				return new Matrix4f(joint.getBindMatrix());
			}
		}
		
		return new Matrix4f();
	}

    // outMatrix is set to identity first, so a miss returns identity; the name must match exactly.
    public Matrix4f getNullTransformation(String nullIdentifier, Matrix4f outMatrix) {
		outMatrix.setIdentity();
		for (int i = 0; i < joints.size(); i++) {
			Joint joint = joints.get(jointIds[i]);
			if (joint.getName().equals(nullIdentifier)) {
				outMatrix.copy(joint.getBindMatrix());
				return outMatrix;
			}
		}
		
		return outMatrix;
	}

    // Ids outside jointIds give identity, so -1 from getNullId is handled here.
    public Matrix4f getNullTransformation(int nullIdentifier, Matrix4f outMatrix) {
        outMatrix.setIdentity();
        if(nullIdentifier<0 || nullIdentifier >= jointIds.length){
            return outMatrix;
        }
        Joint joint = joints.get(jointIds[nullIdentifier]);
        outMatrix.copy(joint.getBindMatrix());
        return outMatrix;
    }

    // Reads the original bind matrix, not the current one, and matches names without regard to
    // case.
    public Matrix4f getNullOriginalTransformation(String nullIdentifier, Matrix4f outMatrix) {
        outMatrix.setIdentity();
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(jointIds[i]);
            if (joint.getName().equalsIgnoreCase(nullIdentifier)) {
                outMatrix.copy(joint.getOriginalBindMatrix());
                return outMatrix;
            }
        }

        return outMatrix;
    }

    public Matrix4f getNullOriginalTransformation(int nullIdentifier, Matrix4f outMatrix) {
        outMatrix.setIdentity();
        if(nullIdentifier<0 || nullIdentifier >= jointIds.length){
            return outMatrix;
        }
        Joint joint = joints.get(jointIds[nullIdentifier]);
        outMatrix.copy(joint.getOriginalBindMatrix());
        return outMatrix;
    }
    
    // Removes every attachment with this name; the i-- makes the loop look at the element that
    // moved into the freed slot. Example: names [a, a, b] with "a" removes index 0, then index 0
    // again, leaving [b].
    public void detachFromNull(String nullIdentifier) {
        for (int i = 0; i < nullAttachmentList.size(); i++) {
            if (nullAttachmentList.get(i).getName().equals(nullIdentifier)) {
            	nullAttachmentList.remove(i--);
            }
        }
    }

    public void setGeometryArray(ColladaGeometry[] aGeometryList) {
        this.geometryList = aGeometryList;
    }

    public ColladaGeometry[] getGeometryArray() {
        return geometryList;
    }

    // Ignores null and animations already queued, compared by equals, so each one is queued at
    // most once.
    public void addToCurrentAnimations(ColladaAnimation animation) {
        if(currentAnimation == null){
            currentAnimation = new ConcurrentLinkedQueue<>();
        }
        if(animation!=null && !currentAnimation.contains(animation)) {
            currentAnimation.add(animation);
        }
    }

    public void removeFromCurrentAnimations(ColladaAnimation animation) {
        if(currentAnimation == null){
            currentAnimation = new ConcurrentLinkedQueue<>();
        }
        currentAnimation.remove(animation);
    }

    public boolean isCollada() {
        return true;
    }

    public ConcurrentLinkedQueue<ColladaAnimation> getCurrentAnimations() {
        if(currentAnimation == null){
            currentAnimation = new ConcurrentLinkedQueue<>();
        }
        return currentAnimation;
    }

    // Sums the vertex counts of all meshes in all geometries; geometry must be set.
    public int getTotalVertices() {
        int vertices = 0;
        for (ColladaGeometry geometry : getGeometryArray()) {
            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                vertices += mesh.getVertexCount();
            }
        }
        return vertices;
    }

    // Adds to the time since the last animation until resetTimeSinceAnimated sets it back to 0.
    public void addTimeSinceAnimated(float dt) {
        this.animationTimeSinceUpdate += dt;
    }

    public float getTimeSinceAnimated() {
        return animationTimeSinceUpdate;
    }

    public void resetTimeSinceAnimated() {
        this.animationTimeSinceUpdate = 0;
    }
    public void setUpdateSkinning(boolean updateSkinning) {
        this.updateSkinning = updateSkinning;
    }
    public boolean getUpdateSkinning() {
        return updateSkinning;
    }
    public void setNumberOfExtraIdleAnimations(int numberOfExtraIdleAnimations) {
        this.numberOfExtraIdleAnimations = numberOfExtraIdleAnimations;
    }
    public int getNumberOfExtraIdleAnimations() {
        return numberOfExtraIdleAnimations;
    }
    public final Map<String, ColladaOffset> getModelsOffsetToNullList() {
        return this.modelsOffsetToNullList;
    }
    
    /**
     * Calculates the initial y value of the joints bindmatrix which is the length from the root vector to it's origin
     * 
     * @param rootJoint  The root joint
     */
    public void calculateRootVectorLength(Joint rootJoint) {
        if(rootJoint.getOriginalBindMatrix() != null) {
            Vector3f translation = rootJoint.getOriginalBindMatrix().toTranslationVector();
            this.rootVectorLength = Math.abs(translation.y);
        }else {
            this.rootVectorLength = 1.0f;
        }
    }

    /**
     * Calculates the real bounding box for this model, this is that smallest cube that covers the model exactly
     * @return  modelDataBounds
     */
    public ModelDataBounds calculateBoundingBox() {
        float resultMaxX = 0, resultMaxY = 0, resultMaxZ = 0;
        float resultMinX = 0, resultMinY = 0, resultMinZ = 0;
        for(ColladaGeometry geometry: geometryList){
            for(TriangleMesh mesh: geometry.getTriangleMeshArray()){
                boolean hasBoundingBoxAlredy = false;
                //Found a boundingBox-mesh, then only that mesh should be used
                if(mesh.getMeshType() == TriangleMesh.MeshType.BoundingBox){
                    resultMaxX = resultMaxY = resultMaxZ = resultMinX = resultMinY = resultMinZ = 0;
                    hasBoundingBoxAlredy = true;
                }
                Vector3f translate = new Vector3f();
                if((mesh.getBindmatrix() != null) && (mesh.getBindmatrix().toTranslationVector() != null)) {
                    translate = mesh.getBindmatrix().toTranslationVector();
                }
                // Walks the buffer three floats at a time (x, y, z) by stepping i twice inside the
                // loop, so the buffer capacity must be a multiple of 3.
                for(int i = 0; i < mesh.getVertexBuffer().capacity(); i++) {
                    float x = mesh.getVertexBuffer().get(i) + translate.x;
                    float y = mesh.getVertexBuffer().get(++i) + translate.y;
                    float z = mesh.getVertexBuffer().get(++i) + translate.z;
                    resultMaxX = Math.max(resultMaxX, x);
                    resultMaxY = Math.max(resultMaxY, y);
                    resultMaxZ = Math.max(resultMaxZ, z);
                    resultMinX = Math.min(resultMinX, x);
                    resultMinY = Math.min(resultMinY, y);
                    resultMinZ = Math.min(resultMinZ, z);
                }
                if (hasBoundingBoxAlredy) {
                    return new ModelDataBounds(resultMinX, resultMinY, resultMinZ,
                            resultMaxX, resultMaxY, resultMaxZ);
                }
            }
        }
        return new ModelDataBounds(resultMinX, resultMinY, resultMinZ,
                resultMaxX, resultMaxY, resultMaxZ);
    }

    /**
     * Calculates the bounding box used for picking
     * @return ModelDataBounds
     */
    public ModelDataBounds calculatePickingBox() {
        float resultMaxX = 0, resultMaxY = 0, resultMaxZ = 0;
        float resultMinX = 0, resultMinY = 0, resultMinZ = 0;
        ModelDataBounds bounds = null;
        for(ColladaGeometry geometry: geometryList) {
            for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                if (mesh.getMeshType() == TriangleMesh.MeshType.PickingBox) {
                    Vector3f translate = new Vector3f();

                    if ((mesh.getBindmatrix() != null) &&
                        (mesh.getBindmatrix().toTranslationVector() != null)) {
                        translate = mesh.getBindmatrix().toTranslationVector();
                    }

                    for (int i = 0; i < mesh.getVertexBuffer().capacity(); i++) {
                        float x = mesh.getVertexBuffer().get(i) + translate.x;
                        float y = mesh.getVertexBuffer().get(++i) + translate.y;
                        float z = mesh.getVertexBuffer().get(++i) + translate.z;
                        resultMaxX = Math.max(resultMaxX, x);
                        resultMaxY = Math.max(resultMaxY, y);
                        resultMaxZ = Math.max(resultMaxZ, z);
                        resultMinX = Math.min(resultMinX, x);
                        resultMinY = Math.min(resultMinY, y);
                        resultMinZ = Math.min(resultMinZ, z);
                    }
                    bounds = new ModelDataBounds(resultMinX, resultMinY, resultMinZ,
                                                 resultMaxX, resultMaxY, resultMaxZ);
                }
            }
        }
        return bounds;
    }

    public float getRootVectorLength() {
        return this.rootVectorLength;
    }
    @Override
    public String toString() {
        // With the dev debug option on, a short summary is returned; otherwise the inherited
        // Object text is used.
        if(Options.USE_DEV_DEBUG) {
            return "ColladaModel [url=" + url + ", hasAnimation=" + hasAnimation + ", hasSkeleton=" + hasSkeleton + "]";
        }

        return super.toString();
    }
    /**
     * Returns the swim height for swimming animations
     * @return - Swim Height
     */
    public float getSwimHeight() {
    	return this.swimHeight;
    }
    /*
    * Set the swim height, defaults to -1.45
    */
    public void setSwimHeight(float swimHeight) {
    	this.swimHeight = swimHeight;
    }

    public float getLegRotation() {
        return legRotation;
    }

    public void setLegRotation(float legRotation) {
        this.legRotation = legRotation;
    }

    public float getTorsoRotation() {
        return torsoRotation;
    }

    public void setTorsoRotation(float torsoRotation) {
        this.torsoRotation = torsoRotation;
    }

    public void setCanHaveMountItems(boolean canHaveMountItems) {
    	this.canHaveMountItems = canHaveMountItems;
    }
    
    public boolean getCanHaveMountItems() {
    	return canHaveMountItems;
    }
    
    public boolean getNotStaticData() { return notStaticData; }
    public void setNotStaticData(boolean notStatic) { notStaticData = notStatic; }
    
    public void setUseWindAsRotation(boolean useWindAsRotation) {
    	this.useWindAsRotation = useWindAsRotation;
    }
    
    public boolean getUseWindAsRotation() {
    	return this.useWindAsRotation;
    }

    public void setMoveAnimationSpeedModifier(float moveAnimationSpeedModifier) {
        this.moveAnimationSpeedModifier = moveAnimationSpeedModifier;
    }

    public float getMoveAnimationSpeedModifier() {
        return moveAnimationSpeedModifier;
    }

    public void setNotRotateIfMounted(boolean shouldNotRotateIfMounted) {
        this.shouldNotRotateIfMounted = shouldNotRotateIfMounted;
    }

    public boolean getNotRotateIfMounted() {
        return this.shouldNotRotateIfMounted;
    }
    
    public void setSwitchToRunSpeed(float switchToRunSpeed) {
        this.switchToRunSpeed = switchToRunSpeed;
    }
    
    public float getSwitchToRunSpeed() {
        return switchToRunSpeed;
    }

    public void setSwitchToWalkSpeed(float switchToWalkSpeed) {
        this.switchToWalkSpeed = switchToWalkSpeed;
    }

    public float getSwitchToWalkSpeed() {
        return switchToWalkSpeed;
    }

    public void setMaxMovementAnimationSpeed(float maxMovementAnimationSpeed) {
        this.maxMovementAnimationSpeed = maxMovementAnimationSpeed;
    }

    public float getMaxMovementAnimationSpeed() {
        return maxMovementAnimationSpeed;
    }

    public void setCantBeBaked(boolean cantBeBaked) {
        this.cantBeBaked = cantBeBaked;
    }

    public boolean getCantBeBaked() {
        return cantBeBaked;
    }

    public float getLod1Switch() {
        return lod1Switch;
    }

    public void setLod1Switch(float lod1Switch) {
        this.lod1Switch = lod1Switch;
    }

    public float getLod2Switch() {
        return lod2Switch;
    }

    public void setLod2Switch(float lod2Switch) {
        this.lod2Switch = lod2Switch;
    }

    public float getLod3Switch() {
        return lod3Switch;
    }

    public void setLod3Switch(float lod3Switch) {
        this.lod3Switch = lod3Switch;
    }

    public float getOffsetScale() {
        return offsetScale;
    }

    public void setOffsetScale(float offsetScale) {
        this.offsetScale = offsetScale;
    }

    // True when a model-wide mask is set or any per-mesh mask exists; it decides which material
    // setDefaultMaterials applies.
    public boolean isMasked() {
        return mask != null || !meshMasks.isEmpty();
    }
}
