/*
 * Parses a little-endian binary model stream into a ColladaModel. It builds mesh geometry,
 * per-mesh materials, a flat joint list with parent links and per-mesh skin weights, then packs
 * the weights into four-slot per-vertex buffers. One shared loader instance does all the work
 * under a static lock. Loading reads the whole stream into one buffer, walks it strictly in record
 * order (meshes with their materials, then joints, then one skinning flag per mesh), and releases
 * the buffer whether parsing succeeds or fails. Animations are attached later from an XML node
 * that names animation files and sounds; each file is parsed by a separate animation loader and
 * its key frames are shifted to start at zero.
 */
package com.torrodex.client.renderer.model.wom;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.model.collada.ColladaAnimationSound;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.animation.KeyFrame;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaImporter;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector3f;
import com.torrodex.shared.xml.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOMLoader {
	private static final Logger logger = Logger.getLogger(WOMLoader.class.getName());
    /**
     * Warnings are logged only when both this flag and Options.USE_DEV_DEBUG are true; otherwise
     * failures show up only as rethrown exceptions or as silently skipped animations.
     */
    public static boolean DEBUG_WOM = false;
    
    /**
     * Created lazily on first use; both static entry points synchronize on INSTANCE_LOCK, so the
     * mutable per-load fields below are never used by two loads at once.
     */
    private static WOMLoader instance;
    private static final Object INSTANCE_LOCK = new Object();
    
    /**
     * Shared static scratch space for string decoding; its size matches the length limit in
     * readStringGivenLength.
     */
    private static final byte[] stringByteArray = new byte[65535];

    private ColladaModel model;
    private String urlString;
    /**
     * Holds the entire file while a load runs, and is deallocated and set to null by cleanup
     * afterwards.
     */
    private ByteBuffer bb;

    /**
     * Chunk size for each read from the input stream in readAllBytes.
     */
    private byte[] temp = new byte[16384];
    private final WOMAnimationLoader womAnimationLoder = new WOMAnimationLoader();
    

	/**
	 * Returns a freshly parsed model, or rethrows whatever reading or parsing threw.
	 */
	public static final ColladaModel loadeNewModel(ResourceUrl url) throws Exception {
		synchronized (INSTANCE_LOCK) {
	        if (instance == null) {
	            instance = new WOMLoader();
	        }
			return instance.load(url);
		}
	}

    public static final void loadModelAnimation(final ColladaModel modelToAddAnim, final ResourceUrl url, final XmlNode animRootNode) {
		synchronized (INSTANCE_LOCK) {
	        if (instance == null) {
	            instance = new WOMLoader();
	        }
			instance.loadAnimations(modelToAddAnim, url, animRootNode);
		}
    }

    /**
     * Each of the two phases calls cleanup on failure, and the success path calls it too, so the
     * file buffer is freed on every exit; a parse failure also clears the model field before
     * rethrowing.
     */
    private ColladaModel load(final ResourceUrl url) throws Exception {
        urlString = url.toString();
        try {
            initializeBytebuffer(url);
        }
        catch (Exception e) {
            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
            	logger.log(Level.WARNING, "Could not initialize byte buffer on " + urlString);
            }
            cleanup();
            throw e;
        }
        model = new ColladaModel(urlString);
        try {
            loadModel();
        }
        catch (Exception e) {
            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
            	logger.log(Level.WARNING, "Could not load model " + urlString);
            }
            cleanup();
            model = null;
            throw e;
        }
        cleanup();
        return model;
    }

    private void initializeBytebuffer(final ResourceUrl url) throws Exception {
        // The stream is closed by try-with-resources before the buffer is prepared for parsing.
        try (InputStream inputStream = url.openStream()) {
            bb = readAllBytes(inputStream);
        }
        // readAllBytes already flipped the buffer, so the limit is the byte count; the
        // little-endian order set next governs every multi-byte read in this class.
        bb.rewind();
        bb.order(ByteOrder.LITTLE_ENDIAN);
    }
    
    /**
     * Starts at 512 KiB and doubles whenever the next chunk would reach capacity. For example,
     * 520,000 bytes stored plus a 16,384-byte chunk gives 536,384 >= 524,288, so the buffer grows
     * to 1 MiB. One doubling per chunk is always enough because a chunk is never larger than the
     * current capacity.
     */
    private ByteBuffer readAllBytes(final InputStream is) {
        int numRead = 0;
        ByteBuffer buffer = BufferUtil.newByteBuffer(512 * 1024);
        try {
            while ((numRead = is.read(temp, 0, temp.length)) >= 0) {
                if (buffer.position() + numRead >= buffer.capacity()) {
                    final int newSize = buffer.capacity() * 2;
                    final ByteBuffer newBuffer = BufferUtil.newByteBuffer(newSize);
                    // Flipping first limits the copy to the bytes actually written; the old buffer
                    // is freed once its contents are moved.
                    newBuffer.put(buffer.flip());
                    BufferUtil.deallocate(buffer);
                    buffer = newBuffer;
                }
                buffer.put(temp, 0, numRead);
            }
        }
        catch (IOException e) {
            // An IOException mid-read releases the partial buffer and fails the load.
            BufferUtil.deallocate(buffer);
            throw GameCrashedException.forFailure("Could not read model data", e);
        }
        // Leaves position at 0 and limit at the total number of bytes read.
        buffer.flip();
        return buffer;
    }

    /**
     * The null check covers a failure in initializeBytebuffer, where bb was never assigned.
     */
    private void cleanup() {
        urlString = "";
        if (bb != null) {
            BufferUtil.deallocate(bb);
            bb = null;
        }
    }

    /**
     * Record layout: an int mesh count; per mesh, a mesh record, an int material count and that
     * many materials; then an int joint count and the joints; then one skinning flag byte per
     * mesh, in mesh order. A mesh takes at least 20 bytes: three flag bytes, four ints (name
     * length, vertex count, index count, material count) and its skinning flag. So a count of 1000
     * with 10,000 bytes left fails before any array is allocated.
     */
    private void loadModel() throws Exception {
        final int numberOfMeshes = checkCount(bb, bb.getInt(), 20);
        // All meshes live under a single geometry, which is why skinning records use geometry
        // index 0.
        final ColladaGeometry[] geometryList = new ColladaGeometry[1];
        geometryList[0] = new ColladaGeometry("Geometry");
        final TriangleMesh[] meshList = new TriangleMesh[numberOfMeshes];
        model.setGeometryArray(geometryList);
        model.getGeometryArray()[0].setTriangleMeshArray(meshList);
        for (int i = 0; i < numberOfMeshes; ++i) {
            importMesh(i);
            final int numberOfMaterials = bb.getInt();
            for (int j = 0; j < numberOfMaterials; ++j) {
                importMaterial(i);
            }
        }
        // This count is not passed through checkCount: a negative value yields no joints, and a
        // value that is too large throws BufferUnderflowException on the first read past the
        // limit.
        final int numberOfJoints = bb.getInt();
        for (int i = 0; i < numberOfJoints; ++i) {
            importJoint();
        }
        boolean didAnyMeshHaveSkinning = false;
        for (int i = 0; i < numberOfMeshes; ++i) {
            // Skinning flags are read in mesh order, so flag i belongs to the mesh at slot i.
            final boolean hasSkinning = bb.get() != 0;
            if (hasSkinning) {
                didAnyMeshHaveSkinning = true;
                importSkinning(i);
            }
        }
        // Weight packing runs only if at least one mesh carried skinning data.
        if (didAnyMeshHaveSkinning) {
            calculateSkinning();
        }
        for (int i = 0; i < model.getGeometryArray()[0].getTriangleMeshArray().length; ++i) {
            model.getGeometryArray()[0].getTriangleMeshArray()[i].setOptimized(true);
        }
    }

    private void importMesh(final int meshIndex) throws Exception {
        // The flags are read in the order tangent, binormal, color, but importVertex stores the
        // optional data as color, tangent, binormal.
        final boolean hasTangents = bb.get() != 0;
        final boolean hasBinormal = bb.get() != 0;
        final boolean hasVertexColor = bb.get() != 0;
        final int nameLenght = bb.getInt();
        final String name = readStringGivenLength(bb, nameLenght);
        
        // 32 bytes is the fixed part of a vertex (eight floats: position, normal, uv); each
        // optional block adds 12 more, so 100 vertices with all three flags take 6,800 bytes.
        final int numberofVertices = checkCount(bb, bb.getInt(), 32);
        final float[] vertexArray = new float[numberofVertices * 3];
        final float[] normalArray = new float[numberofVertices * 3];
        final float[] uvArray = new float[numberofVertices * 2];
        for (int i = 0; i < numberofVertices; ++i) {
            importVertex(i, hasTangents, hasBinormal, hasVertexColor, vertexArray, normalArray, uvArray);
        }

        // Each index takes two bytes, hence the minimum of 2 per element.
        final int numberOfIndices = checkCount(bb, bb.getInt(), 2);
        final int[] indiceArray = new int[numberOfIndices];
        for (int i = 0; i < numberOfIndices; ++i) {
            // Indices are stored as unsigned 2-byte shorts and widened to int for the index buffer.
            final int indice = bb.getShort() & 0xFFFF;
            indiceArray[i] = indice;
        }
        
        // Each array is copied into its own buffer and rewound so consumers read from position 0;
        // the vertex and normal arrays are also kept as the original data.
        final FloatBuffer vertexBuffer = BufferUtil.newFloatBuffer(vertexArray.length);
        vertexBuffer.put(vertexArray);
        vertexBuffer.rewind();
        final IntBuffer indiceBuffer = BufferUtil.newIntBuffer(indiceArray.length);
        indiceBuffer.put(indiceArray);
        indiceBuffer.rewind();
        final FloatBuffer normalbuffer = BufferUtil.newFloatBuffer(normalArray.length);
        normalbuffer.put(normalArray);
        normalbuffer.rewind();
        final FloatBuffer textureCoords = BufferUtil.newFloatBuffer(uvArray.length);
        textureCoords.put(uvArray);
        textureCoords.rewind();

        // Fills the slot left null by loadModel; importMaterial and importSkinning index this same
        // slot, so it must exist before they run.
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex] = new TriangleMesh(name);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setVertexBuffer(vertexBuffer);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setOriginalVertexBuffer(vertexArray);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setIndexBuffer(indiceBuffer);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setNormalBuffer(normalbuffer);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setOriginalNormalBuffer(normalArray);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setHasNormalBuffer(true);
        // Texture coordinates go to unit 0 with two components per vertex.
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setTextureCoordBuffer(textureCoords, 0, 2);
    }

    /**
     * Each vertex record is position, normal and uv, then optional color, tangent and binormal,
     * three floats each. Optional data is read only to keep the stream aligned.
     */
    private void importVertex(final int vertexIndex, final boolean hasTangents, final boolean hasBinormal, final boolean hasVertexColor, final float[] vertexArray, final float[] normalArray, final float[] uvArray) throws Exception {
        final float vertexPositionX = bb.getFloat();
        final float vertexPositionY = bb.getFloat();
        final float vertexPositionZ = bb.getFloat();
        vertexArray[vertexIndex * 3 + 0] = vertexPositionX;
        vertexArray[vertexIndex * 3 + 1] = vertexPositionY;
        vertexArray[vertexIndex * 3 + 2] = vertexPositionZ;
        final float vertexNormalX = bb.getFloat();
        final float vertexNormalY = bb.getFloat();
        final float vertexNormalZ = bb.getFloat();
        normalArray[vertexIndex * 3 + 0] = vertexNormalX;
        normalArray[vertexIndex * 3 + 1] = vertexNormalY;
        normalArray[vertexIndex * 3 + 2] = vertexNormalZ;
        final float vertexUvX = bb.getFloat();
        final float vertexUvY = bb.getFloat();
        uvArray[vertexIndex * 2 + 0] = vertexUvX;
        uvArray[vertexIndex * 2 + 1] = vertexUvY;
        if (hasVertexColor) {
	        // vertex colors are read but not used
            bb.getFloat();
            bb.getFloat();
            bb.getFloat();
        }
        if (hasTangents) {
	        // tangents are read but not used
            bb.getFloat();
            bb.getFloat();
            bb.getFloat();
        }
        if (hasBinormal) {
	        // binormals are read but not used
            bb.getFloat();
            bb.getFloat();
            bb.getFloat();
        }
    }

    /**
     * Both strings are length-prefixed, with the texture name stored before the material name.
     */
    private void importMaterial(final int meshIndex) {
        final ColladaMaterial material = new ColladaMaterial();
        
        final int textureNameLenght = bb.getInt();
        final String textureName = readStringGivenLength(bb, textureNameLenght);

        final int materialNameLenght = bb.getInt();
        final String materialName = readStringGivenLength(bb, materialNameLenght);

        // Each optional block is guarded by its own flag byte, in the order emissive RGBA,
        // shininess, specular RGBA, transparency RGBA; an absent block consumes only its flag.
        final boolean hasMaterialProperties = bb.get() != 0;
        if (hasMaterialProperties) {
            final boolean hasEmissive = bb.get() != 0;
            if (hasEmissive) {
                final float emisiveR = bb.getFloat();
                final float emissiveG = bb.getFloat();
                final float emissiveB = bb.getFloat();
                final float emissiveA = bb.getFloat();
                material.setEmissive(new Color(emisiveR, emissiveG, emissiveB, emissiveA));
            }
            final boolean hasShininess = bb.get() != 0;
            if (hasShininess) {
                final float shininess = bb.getFloat();
                material.setShininess(shininess);
            }
            final boolean hasSpecular = bb.get() != 0;
            if (hasSpecular) {
                final float specularR = bb.getFloat();
                final float specularG = bb.getFloat();
                final float specularB = bb.getFloat();
                final float specularA = bb.getFloat();
                material.setSpecular(new Color(specularR, specularG, specularB, specularA));
            }
            final boolean hasTransparencyColor = bb.get() != 0;
            if (hasTransparencyColor) {
	            // transparency color is read but not used
                bb.getFloat();
                bb.getFloat();
                bb.getFloat();
                bb.getFloat();
            }
        }
        
        material.setName(materialName);
        material.setTextureName(textureName);

        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setColladaMaterial(material);
        model.getGeometryArray()[0].getTriangleMeshArray()[meshIndex].setHasMaterial(true);
    }

    /**
     * Joint record: parent name, own name, blend flag byte, bind matrix, then bind offset matrix
     * (16 floats each).
     */
    private void importJoint() {
        final int parentNameLenght = bb.getInt();
        final String parentName = readStringGivenLength(bb, parentNameLenght);
        
        final int nameLenght = bb.getInt();
        final String name = readStringGivenLength(bb, nameLenght);
        
        final boolean isChildOfBlend = bb.get() != 0;
        
        final Matrix4f bindMatrix = readMatrix4f();
        
        final Matrix4f bindOffset = readMatrix4f();
        
        final Joint joint = new Joint(name);
        joint.setIsBlendOrChildOfBlend(isChildOfBlend);
        joint.setBindMatrix(bindMatrix);
        joint.setOriginalBindMatrix(new Matrix4f(bindMatrix));
        joint.setOriginalInvertBindMatrix(bindMatrix.invert());
        joint.setBindmatrixOffset(bindOffset);
        // These triples are the first three columns of the upper 3x3; their lengths give the scale
        // per axis, so a column of (0, 3, 4) yields a scale of 5.
        final Vector3f x = new Vector3f(bindMatrix.m00, bindMatrix.m10, bindMatrix.m20);
        final Vector3f y = new Vector3f(bindMatrix.m01, bindMatrix.m11, bindMatrix.m21);
        final Vector3f z = new Vector3f(bindMatrix.m02, bindMatrix.m12, bindMatrix.m22);
        joint.setBindMatrixScale(new Vector3f(x.length(), y.length(), z.length()));
        // Matching is case-insensitive, so "Root" and "ROOT" both mark the skeleton root.
        if (name.toLowerCase(Locale.ENGLISH).equals("root")) {
            model.setRootJointName(name);
            model.setHasSkeleton(true);
            model.calculateRootVectorLength(joint);
        }
        model.addJoint(joint);
        // The parent is looked up among joints already added, so a parent must come before its
        // children in the file; an unknown parent leaves the joint without a parent and without
        // warning.
        if (!parentName.isEmpty()) {
            final Joint parentJoint = model.getJoint(parentName);
            if (parentJoint != null) {
                if (parentJoint.getChildList() == null) {
                    parentJoint.setChildList(new ArrayList<Joint>());
                }
                joint.setParent(parentJoint);
                parentJoint.getChildList().add(joint);
            }
        }
        final String[] jointIds = new String[1];
        jointIds[0] = name;
        model.setJointIds(jointIds);
    }

    /**
     * Per-joint skin record: joint name, bind matrix, inverse bind matrix, an int count, then (int
     * vertex index, float weight) pairs. The bind matrices here replace those set by importJoint,
     * and the stored inverse is used as given. The result is always true, and loadModel does not
     * use it.
     */
    private boolean importSkinning(final int meshIndex) {
        final int numberOfSkinning = bb.getInt();
        for (int i = 0; i < numberOfSkinning; ++i) {
            
            final int jointNameLenght = bb.getInt();
            final String jointName = readStringGivenLength(bb, jointNameLenght);
            
            final Matrix4f bindMatrix = readMatrix4f();
            
            final Matrix4f bindmatrixInverse = readMatrix4f();
            
            final Joint joint = model.getJoint(jointName);
            if (joint != null) {
                joint.setBindMatrix(bindMatrix);
                joint.setOriginalBindMatrix(new Matrix4f(bindMatrix));
                joint.setOriginalInvertBindMatrix(bindmatrixInverse);
                if (jointName.toLowerCase(Locale.ENGLISH).equals("root")) {
                    model.setRootJointName(jointName);
                    model.setHasSkeleton(true);
                    model.calculateRootVectorLength(joint);
                }
                final int numberOfSkinId = bb.getInt();
                for (int j = 0; j < numberOfSkinId; ++j) {
                    final int vertexId = bb.getInt();
                    final float weight = bb.getFloat();
                    // Geometry index 0 matches the single geometry built in loadModel.
                    joint.addBoneInfluence(new ColladaImporter.MeshVertPair(0, meshIndex, vertexId), weight);
                }
            }
            else {// unknown joint: some animations might not match this model
                // The pairs of an unknown joint are still consumed so the next record starts at
                // the right offset.
                final int numberOfSkinId = bb.getInt();
                for (int j = 0; j < numberOfSkinId; ++j) {
                	// skip the skinning data of the unknown joint
                    bb.getInt();
                    bb.getFloat();
                }
	            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
	                logger.log(Level.WARNING, "Warning: did not have the right joint: " + jointName);
	            }
            }
        }
        return true;
    }

    /**
     * Reads 16 floats in field order m00, m01, m02, m03, m10 and so on, one row of fields at a
     * time.
     */
    private Matrix4f readMatrix4f() {
        final Matrix4f matrix = new Matrix4f();
        matrix.m00 = bb.getFloat();
        matrix.m01 = bb.getFloat();
        matrix.m02 = bb.getFloat();
        matrix.m03 = bb.getFloat();
        matrix.m10 = bb.getFloat();
        matrix.m11 = bb.getFloat();
        matrix.m12 = bb.getFloat();
        matrix.m13 = bb.getFloat();
        matrix.m20 = bb.getFloat();
        matrix.m21 = bb.getFloat();
        matrix.m22 = bb.getFloat();
        matrix.m23 = bb.getFloat();
        matrix.m30 = bb.getFloat();
        matrix.m31 = bb.getFloat();
        matrix.m32 = bb.getFloat();
        matrix.m33 = bb.getFloat();
        return matrix;
    }
    
    /**
     * Rejects negative counts and counts whose minimum size exceeds the remaining bytes. The long
     * multiply avoids int overflow: 200,000,000 × 32 would wrap as an int but is correctly seen as
     * 6.4e9 here. It throws the same exception as a short read, so callers see both cases alike.
     */
    private static int checkCount(final ByteBuffer byteBuffer, final int count, final int minBytesPerElement) {
        if (count < 0 || (long) count * minBytesPerElement > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    /**
     * Decodes length bytes as UTF-8 through the shared scratch array; a length of 0 gives an empty
     * string. A negative length makes ByteBuffer.get throw IndexOutOfBoundsException, and the
     * returned String holds its own copy of the bytes, so reusing the array is harmless.
     */
    private String readStringGivenLength(final ByteBuffer byteBuffer, final int length) {
		if (length > 65535) {
			throw GameCrashedException.forFailure("String too long!");
		}
		byteBuffer.get(stringByteArray, 0, length);
		try {
			return new String(stringByteArray, 0, length, "UTF-8");
		}
		catch (UnsupportedEncodingException unsupportedEncodingException) {
			throw GameCrashedException.forFailure("Impossible encoding error, alert devs.", unsupportedEncodingException);
		}
	}    
    
    /**
     * Bone indices are assigned in joint-id order. Each influence is inserted into its vertex's
     * four slots, which stay sorted by descending weight, and anything weaker than all four is
     * dropped. Example: slots [0.5, 0.3, 0, 0] with a new weight of 0.4 match at i=1; the shift
     * moves 0.3 to slot 2 and 0 to slot 3, giving [0.5, 0.4, 0.3, 0].
     */
    public void calculateSkinning() {
        boolean hasTooManyWeights = false;
        short boneIndex = 0;
        for (final String jointName : model.getJointIds()) {
            final Joint joint = model.getJoint(jointName);
            joint.setBoneIndex(boneIndex);
            model.setJointByIndex(joint, boneIndex);
            for (final Joint.BoneInfluence boneInfluence : joint.getBoneInfluenceList()) {
                final ColladaImporter.MeshVertPair boneVertexPosition = boneInfluence.getBoneVertexPosition();
                final int geometryIndex = boneVertexPosition.getGeometry();
                final int meshIndex = boneVertexPosition.getMesh();
                final int vertexIndex = boneVertexPosition.getVertexIndex();
                final float weight = boneInfluence.getWeight();
                final TriangleMesh mesh = model.getGeometryArray()[geometryIndex].getTriangleMeshArray()[meshIndex];
                if (mesh.getWeightBuffer() == null) {
                    // Capacity counts floats, three per vertex, so 100 vertices give 300, and the
                    // weight and bone buffers get 1,200 entries each; they are indexed as
                    // vertexIndex * 4 + slot.
                    final int vertexBufferSize = mesh.getVertexBuffer().capacity();
                    if (vertexBufferSize <= vertexIndex) {
                        throw GameCrashedException.forFailure("Invalid collada model, weight list has invalid vertex index");
                    }
                    mesh.setWeightBuffer(BufferUtil.newFloatBuffer(vertexBufferSize * 4));
                    mesh.setBoneBuffer(BufferUtil.newShortBuffer(vertexBufferSize * 4));
                    mesh.setHasWeightBuffer(true);
                }
                final FloatBuffer weightBuffer = mesh.getWeightBuffer();
                final ShortBuffer boneBuffer = mesh.getBoneBuffer();
                // keep the four strongest influences per vertex, sorted by descending weight
                for (int i = 0; i < 4; ++i) {
                    if (weightBuffer.get(vertexIndex * 4 + i) < weight) {
                        // A filled fourth slot means an insert pushes out an influence; the flag
                        // keeps the warning to one per model.
                        if (!hasTooManyWeights && weightBuffer.get(vertexIndex * 4 + 3) > 0.0f) {
                            hasTooManyWeights = true;
                            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
                            	logger.log(Level.WARNING, "Model " + model.getUrl() + " has too many bones influencing vertices");
                            }
                        }
                        // Shifts slots i through 2 up by one, overwriting slot 3, to make room at
                        // slot i.
                        for (int j = 2; j >= i; --j) {
                            final float prevWeight = weightBuffer.get(vertexIndex * 4 + j);
                            final short prevBone = boneBuffer.get(vertexIndex * 4 + j);
                            weightBuffer.put(vertexIndex * 4 + j + 1, prevWeight);
                            boneBuffer.put(vertexIndex * 4 + j + 1, prevBone);
                        }
                        weightBuffer.put(vertexIndex * 4 + i, weight);
                        boneBuffer.put(vertexIndex * 4 + i, boneIndex);
                        break;
                    }
                }
            }
            // Influences are discarded once packed, so a second call would find none to add.
            joint.clearBoneInfluenceList();
            ++boneIndex;
        }
        // Every mesh, skinned or not, has its weights normalized and receives the joint array
        // ordered by bone index.
        for (final ColladaGeometry geometry : model.getGeometryArray()) {
            for (final TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                mesh.normalizeBoneWeights();
                mesh.setBones(model.getJointByIndexArr());
            }
        }
    }

    /**
     * For each child node: parse its settings, resolve the file against the model URL with derive,
     * falling back to changeFilePath, then load it and attach its sounds. Any resolution failure
     * skips only that animation; a null root does nothing.
     */
    private void loadAnimations(final ColladaModel modelToAddAnim, final ResourceUrl url, final XmlNode animRootNode) {
        if (animRootNode == null) {
        	return;
        }
        final List<XmlNode> animations = animRootNode.getChildren();
        for (final XmlNode animation : animations) {
            final String animationName = animation.getName();
            final String[] animationFile = new String[1];
            // Single-element arrays act as out-parameters filled by loadAnimationXml.
            final boolean[] animateCamera = new boolean[1];
            animateCamera[0] = false;
            final ColladaAnimationSound[] animationSounds = loadAnimationXml(animation, animationFile, animateCamera);
            ResourceUrl animUrl;
            try {
                animUrl = url.derive(animationFile[0]);
            }
            catch (Exception e) {
                try {
                    animUrl = url.changeFilePath(animationFile[0]);
                }
                catch (Exception e2) {
		            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
		            	logger.log(Level.WARNING, "Could not find animation file: " + animationFile[0]);
		            }
                    continue;
                }
            }
            // A null URL from either resolver is skipped in the same way as a thrown exception.
            if (animUrl == null) {
	            if (Options.USE_DEV_DEBUG && DEBUG_WOM) {
	            	logger.log(Level.WARNING, "Could not find animation file: " + Arrays.toString(animationFile));
	            }
                continue;
            }
            loadAnimation(modelToAddAnim, animationName, animUrl, animateCamera[0]);
            // Looking the animation up by name shows whether loadAnimation registered it; if not,
            // its sounds are dropped.
            final ColladaAnimation colladaAnimation = modelToAddAnim.getColladaAnimation(animationName);
            if (colladaAnimation == null) {
                continue;
            }
            colladaAnimation.setAnimSound(animationSounds);
        }
    }

    /**
     * Recognized children are file (its text is the path; the last one wins), animateCamera (its
     * mere presence sets true) and sound (each child is a named sound whose children hold trigger
     * times). A second sound block replaces the first array. A sound with no time children leaves
     * a trailing null, so three sounds with one empty give [a, b, null]. Time text goes through
     * Float.parseFloat, which throws NumberFormatException on bad input.
     */
    private ColladaAnimationSound[] loadAnimationXml(final XmlNode animation, final String[] animationFile, final boolean[] animateCamera) {
        ColladaAnimationSound[] animationSounds = null;
        final List<XmlNode> children = animation.getChildren();
        if (children != null) {
            for (final XmlNode child : children) {
                if (child.getName().equalsIgnoreCase("file")) {
                    animationFile[0] = child.getText();
                }
                else if (child.getName().equalsIgnoreCase("animateCamera")) {
                    animateCamera[0] = true;
                }
                else {
                    if (!child.getName().equalsIgnoreCase("sound")) {
                        continue;
                    }
                    final List<XmlNode> sounds = child.getChildren();
                    if (sounds == null) {
                        continue;
                    }
                    animationSounds = new ColladaAnimationSound[sounds.size()];
                    int soundCount = 0;
                    for (final XmlNode sound : sounds) {
                        final String soundName = sound.getName();
                        final List<XmlNode> times = sound.getChildren();
                        if (times == null) {
                            continue;
                        }
                        final float[] tider = new float[times.size()];
                        int timeCount = 0;
                        for (final XmlNode time : times) {
                            tider[timeCount] = Float.parseFloat(time.getText());
                            ++timeCount;
                        }
                        animationSounds[soundCount] = new ColladaAnimationSound(soundName, tider);
                        ++soundCount;
                    }
                }
            }
        }
        return animationSounds;
    }

    /**
     * A null result from the animation loader leaves the model unchanged.
     */
    private void loadAnimation(final ColladaModel modelToAddAnim, final String animationName, final ResourceUrl url, final boolean animateCamera) {
        final ColladaAnimation animation = womAnimationLoder.load(animationName, url, modelToAddAnim, animateCamera);
        if (animation != null) {
            if (animation.getKeyFrames() != null) {
                // shift the key frames so the animation starts at time zero
                final float startTime = animation.getKeyFrames()[0].getTime();
                if (startTime > 0.0f) {
                    for (final KeyFrame keyframe : animation.getKeyFrames()) {
                        keyframe.setTime(keyframe.getTime() - startTime);
                    }
                }
            }
            // Runs after the shift, then registers the animation under its XML name and marks the
            // model as animated.
            animation.calculateRootVectorLength();
            modelToAddAnim.addColladaAnimation(animationName, animation);
            modelToAddAnim.setHasAnimation(true);
        }
    }
}
