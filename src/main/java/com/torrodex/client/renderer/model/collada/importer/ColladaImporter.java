/*
 * Turns a COLLADA 1.4.1 document into a ColladaModel, and can also attach animation clips to a
 * model that is already loaded. loadModel parses the stream, then processCollada runs the
 * libraries in a fixed order: images, materials, effects, geometry, controllers, visual scenes,
 * bone weights, then animations. Geometry parsing fills a shared string-keyed resource library
 * with float sources, alias strings and per-geometry vertex maps. It expands a mesh's triangles or
 * polylist elements into per-corner buffers on TriangleMeshes. All working state is static, so
 * both public entry points take one lock, reset that state and run the whole load before releasing
 * it.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.COLLADAType;
import com.jmex.model.collada.schema.accessorType;
import com.jmex.model.collada.schema.collada_schema_1_4_1Doc;
import com.jmex.model.collada.schema.float_arrayType;
import com.jmex.model.collada.schema.geometryType;
import com.jmex.model.collada.schema.library_geometriesType;
import com.jmex.model.collada.schema.meshType;
import com.jmex.model.collada.schema.polylistType;
import com.jmex.model.collada.schema.sourceType;
import com.jmex.model.collada.schema.trianglesType;
import com.torrodex.client.GameCrashedException;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.model.collada.ColladaAnimationSound;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;
import com.torrodex.client.renderer.model.collada.util.BufferUtils;
import com.torrodex.client.renderer.model.collada.util.Util;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.math.Vector2f;
import com.torrodex.math.Vector3f;
import com.torrodex.shared.xml.XmlNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-instance data: the single instance exists so loads run through instance methods,
 * while every field it touches is static and exposed to the package through the static accessors
 * at the end.
 */
public final class ColladaImporter {

	private static final Logger logger = Logger.getLogger(ColladaImporter.class
			.getName());

	/** When true there will be many log messages on loading Collada models. */
	public static boolean DEBUG_COLLADA = false;

	/**
	 * Created lazily under INSTANCE_LOCK and reused; clear() wipes the static state before each
	 * reuse.
	 */
	private static ColladaImporter instance;
	private static final Object INSTANCE_LOCK = new Object();

	/**
	 * Maps COLLADA ids to parsed data: Vector3f arrays for sources, Strings that alias another id
	 * (possibly prefixed with '#'), material key strings with their ColladaMaterial objects, and
	 * the per-geometry VertMap maps. It is recreated at the start of each load and is null between
	 * clear() and the next load, so put() only works during a load.
	 */
	private static Map<String, Object> resourceLibrary;
	/**
	 * Set and read only through setBoneIds and getBoneIds, and cleared with the rest of the state.
	 */
	private static String[] boneIds;



	/**
	 * Model under construction for the current loadModel call; the geometry steps and
	 * processWeightLists index into its geometry array. It is null after clear() until load() sets
	 * it again.
	 */
	private static ColladaModel model;

	// Store animations
	protected static Map<String, ColladaAnimation> animationResources = new HashMap<>();

	private ColladaImporter() {
		super();
	}

	/**
	 * Drops every static reference so one load's sources, aliases and model cannot carry into the
	 * next. The old map is emptied before it is released, so any reference handed out earlier by
	 * getResourceLibrary sees an empty map.
	 */
	public void clear() {
		if (resourceLibrary != null) {
			resourceLibrary.clear();
		}
		resourceLibrary = null;
		boneIds = null;
		model = null;
	}

	/**
	 * Serialises loads on INSTANCE_LOCK because every field the import writes is static; two
	 * concurrent loads would otherwise share one resource library and one model. Returns null when
	 * parsing, or any step that lets an exception out of processCollada, fails.
	 */
	public static final ColladaModel loadModel(String url, InputStream source) {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				instance = new ColladaImporter();
			} else {
				instance.clear();
			}
			return instance.load(url, source);
		}
	}


	private ColladaModel load(String url, InputStream source) {
		// A fresh model and library must exist before processCollada, because the geometry step
		// writes into both.
		model = new ColladaModel(url);
		resourceLibrary = new HashMap<>();

		collada_schema_1_4_1Doc doc = new collada_schema_1_4_1Doc();
		try {
			// Any exception from parsing, or one that escapes processCollada, is logged and
			// discards the partly built model by returning null.
			COLLADAType root = new COLLADAType(doc.load(source));

			if (Options.USE_DEV_DEBUG) {
				if (DEBUG_COLLADA) {
					logger.info("Start loading collada model Version: "
							+ root.getversion().getValue());
				}
			}

			processCollada(root);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Unable to load Collada file", ex);
			return null;
		}

		if (Options.USE_DEV_DEBUG) {
			if (DEBUG_COLLADA) {
				logger.log(Level.INFO,
						"Collada file is loaded: " + model.getUrl());
			}
		}
		return model;
	}

	/**
	 * Adds animation clips described by an XML list to an already loaded model. It takes the same
	 * lock and resets the static state first, so the library built while loading the model is
	 * gone. Each clip gets a fresh library in loadAnimation.
	 */
	public static final void loadModelAnimations(ColladaModel colladaModel,
			ResourceUrl url, XmlNode animRootNode) {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				instance = new ColladaImporter();
			} else {
				instance.clear();
			}

			instance.loadAnimations(colladaModel, url, animRootNode);
		}
	}

	/**
	 * Each child of animRootNode describes one clip: the node name becomes the animation name, and
	 * its children give the file, the camera flag and sound cues. A clip whose file cannot be
	 * resolved is skipped, and the loop goes on with the next one.
	 */
	private void loadAnimations(ColladaModel colladaModel, ResourceUrl url,
			XmlNode animRootNode) {
		if (animRootNode == null) {
			return;
		}

		List<XmlNode> animations = animRootNode.getChildren();
		for (XmlNode animation : animations) {
			String animationName = animation.getName();

			// One-element arrays act as out-parameters, so loadXml can return the file name and
			// the camera flag alongside the sound array. The camera flag stays false unless an
			// animateCamera child is present.
			String[] animationFile = new String[1];
			boolean[] animateCamera = new boolean[1];
			animateCamera[0] = false;
			ColladaAnimationSound[] animationSounds = loadXml(animation,
					animationFile, animateCamera);



			ResourceUrl animUrl;
			// The file name is first resolved with derive against the model's url. If that throws,
			// changeFilePath is tried, and only when both throw is the clip skipped.
			try {
				animUrl = url.derive(animationFile[0]);
			} catch (Exception e) {
				try {
					animUrl = url.changeFilePath(animationFile[0]);
				} catch (Exception e1) {
					if (Options.USE_DEV_DEBUG) {
						if (DEBUG_COLLADA) {
							logger.log(Level.INFO,
									"Could not find animation file: "
											+ animationFile[0]);
						}
					}
					continue;
				}
			}
			// A null result from the resolver is logged under debug, and the clip is skipped
			// without an exception.
			if (animUrl == null) {

				if (Options.USE_DEV_DEBUG) {
					if (DEBUG_COLLADA) {
						logger.log(
								Level.INFO,
								"Could not find animation file: "
										+ Arrays.toString(animationFile));
					}
				}
			} else {
				// An IOException while opening is printed and the code still looks up the clip, so
				// sounds are attached only if loadAnimation registered an animation under this
				// name.
				try {
					InputStream animInputStream = animUrl.openStream();
					loadAnimation(colladaModel, animationName,
							animUrl.toString(), animInputStream, animateCamera[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
				ColladaAnimation colladaAnimation = colladaModel
						.getColladaAnimation(animationName);
				if (colladaAnimation != null){
					colladaAnimation.setAnimSound(animationSounds);
				}
			}
		}
	}

	/**
	 * Reads one clip's child nodes, matching names without regard to case. The last file child
	 * wins, and any animateCamera child sets the flag whatever its content. Returns null when
	 * there is no sound child; otherwise it returns the array built from the last sound child.
	 */
	private ColladaAnimationSound[] loadXml(XmlNode animation, String[] animationFile, boolean[] animateCamera) {
				ColladaAnimationSound[] animationSounds = null;

		List<XmlNode> children = animation.getChildren();
		if (children != null){
			for (XmlNode child : children) {
				if (child.getName().equalsIgnoreCase("file")){
					animationFile[0] = child.getText();	
				} else if (child.getName().equalsIgnoreCase("animateCamera")){
					animateCamera[0] = true;						
				} else if (child.getName().equalsIgnoreCase("sound")){

					List<XmlNode> sounds = child.getChildren();
					if (sounds != null){
						// One slot per sound node, filled in order. A sound node with no child
						// list does not advance soundCount, so later sounds move down and the
						// trailing slots stay null.
						animationSounds = new ColladaAnimationSound[sounds.size()];

						int soundCount = 0;
						for (XmlNode sound : sounds) {

							String soundName = sound.getName();
							List<XmlNode> times = sound.getChildren();

							if (times != null){
								// Each child of a sound node is a cue time parsed with
								// Float.parseFloat. Non-numeric text throws NumberFormatException,
								// which passes out through loadAnimations to the caller.
								float[] tider = new float[times.size()];
								int timeCount = 0;
								for (XmlNode time : times){

									tider[timeCount] =  (Float.parseFloat(time.getText()));
									timeCount++;
								}

								animationSounds[soundCount] = new ColladaAnimationSound(soundName, tider);
								soundCount++;
								
							
							}

						}
					}
				} 
				
			}
		}
		return animationSounds;
	}

	/**
	 * Parses one animation file and hands only its library_animations to
	 * ColladaImportAnimation.loadAnimation, with the target model passed in explicitly. Other
	 * libraries in the file are ignored. The resource library is replaced first, so this file
	 * starts with an empty one.
	 */
	private void loadAnimation(ColladaModel colladaModel, String animationName,
			String url, InputStream source, boolean animateCamera) {
		resourceLibrary = new HashMap<>();

		collada_schema_1_4_1Doc doc = new collada_schema_1_4_1Doc();
		COLLADAType root;
		try {
			root = new COLLADAType(doc.load(source));

			if (Options.USE_DEV_DEBUG) {
				if (DEBUG_COLLADA) {
					logger.info("Start loading collada Animation Version: "
							+ root.getversion().getValue());
				}
			}

			// Errors inside the animation importer are logged as warnings. Parse errors reach the
			// outer catch and are logged only in dev debug mode. In both cases the method returns
			// normally.
			if (root.haslibrary_animations()) {
				try {
					ColladaImportAnimation.loadAnimation(colladaModel,
							animationName, url,
							root.getlibrary_animations(), animateCamera);
				} catch (Exception ex) {
					logger.log(Level.WARNING,
							"Error processing animation library information",
							ex);
				}
			}

		} catch (Exception ex) {
			if (Options.USE_DEV_DEBUG) {
				logger.log(Level.INFO, "Could not load collada animation Name: "
						+ animationName + " Url: " + url.toString());
			}

		}
		// Reached after both the success path and the failure paths.
		if (Options.USE_DEV_DEBUG) {
			if (DEBUG_COLLADA) {
				logger.log(Level.INFO, "Collada Animation file is loaded");
			}
		}
	}

	/**
	 * Each library is imported in its own try block, so a failing library logs a warning and the
	 * rest still run. Materials and effects run before geometry, whose mesh step looks up
	 * ColladaMaterial entries in the resource library. Geometry runs before the weights, which
	 * index into the geometry array.
	 */
	private final void processCollada(COLLADAType root) {

		if (root.haslibrary_images()) {
			try {
				ColladaImportImage.processImageLibrary(root
						.getlibrary_images());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing image library information", ex);
			}
		}

		if (root.haslibrary_materials()) {
			try {
				ColladaImportMaterial.processMaterialLibrary(root
						.getlibrary_materials());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing material library information", ex);
			}
		}

		if (root.haslibrary_effects()) {
			try {
				ColladaImportEffect.processEffects(root
						.getlibrary_effects());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing effects library information", ex);
			}
		}

		if (root.haslibrary_geometries()) {
			try {
				processGeometry(root.getlibrary_geometries());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing geometry library information", ex);
			}
		}

		if (root.haslibrary_controllers()) {
			try {
				ColladaImportControllers.processControllerLibrary(root
						.getlibrary_controllers());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing controller library information", ex);
			}
		}

		if (root.haslibrary_visual_scenes()) {
			try {
				ColladaImportVisualScene.processVisualSceneLibrary(root
						.getlibrary_visual_scenes());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing visual scene library information", ex);
			}
		}


		// Weights are applied only when the model reports joint ids. The geometry array filled
		// above must already exist, because every bone influence addresses a geometry and a mesh
		// inside it.
		if (model.getJointIds() != null) {
			processWeightLists();
		}

		// Animations are imported last, after processWeightLists has given the joints their bone
		// indices.
		if (root.haslibrary_animations()) {
			try {
				ColladaImportAnimation.processAnimationLibrary(root
						.getlibrary_animations());
			} catch (Exception ex) {
				logger.log(Level.WARNING,
						"Error processing animation library information", ex);
			}
		}

		if (model.getJointIds() != null) {
		}
	}

	/**
	 * Walks the joints in joint-id order and gives each one the next bone index. It merges each
	 * joint's influences into per-entry slots of four weights and four bone indices, kept sorted
	 * with the largest weight first. Each influence addresses a corner through a MeshVertPair
	 * built in processTriangles or processPolyList. Afterwards each mesh's weights are normalised
	 * and the mesh is given the bone array in index order.
	 */
	private final void processWeightLists() {
		// Apply bone influence to vertices
		boolean hasTooManyWeights = false;
		// The bone index equals the joint's position in getJointIds. As a short it counts up to
		// 32767 before wrapping negative.
		short boneIndex = 0;
		for (String jointName : model.getJointIds()) {
			Joint joint = model.getJoint(jointName);
			joint.setBoneIndex(boneIndex);
			model.setJointByIndex(joint, boneIndex);
			for (Joint.BoneInfluence boneInfluence : joint.getBoneInfluenceList()) {
				MeshVertPair BoneVertexPosition = boneInfluence
						.getBoneVertexPosition();
				int geometryIndex = BoneVertexPosition.getGeometry();
				int meshIndex = BoneVertexPosition.getMesh();
				int vertexIndex = BoneVertexPosition.getVertexIndex();
				float weight = boneInfluence.getWeight();
				TriangleMesh mesh = model.getGeometryArray()[geometryIndex]
						.getTriangleMeshArray()[meshIndex];
				int vertexBufferSize = mesh.getVertexBuffer().capacity();
				// An out-of-range corner index aborts the whole model load instead of being
				// skipped.
				if (vertexIndex < 0 || vertexBufferSize <= vertexIndex) {
					throw GameCrashedException
							.forFailure("Invalid collada model, weight list has invalid vertex index");
				}
				// Weight and bone buffers are created lazily on the first influence that touches a
				// mesh, with four slots per entry. A mesh that no joint influences keeps no weight
				// buffer.
				if (mesh.getWeightBuffer() == null) {
					mesh.setWeightBuffer(BufferUtil
							.newFloatBuffer(vertexBufferSize * 4));
					mesh.setBoneBuffer(BufferUtil
							.newShortBuffer(vertexBufferSize * 4));
					mesh.setHasWeightBuffer(true);
				}
				FloatBuffer weightBuffer = mesh.getWeightBuffer();
				ShortBuffer boneBuffer = mesh.getBoneBuffer();
				// Finds the first slot whose weight is smaller than the new one and inserts there.
				// Example: slots 0.5, 0.3, 0, 0 with a new weight 0.4 match at i=1; slot 2 moves
				// to 3 and slot 1 to 2, giving 0.5, 0.4, 0.3, 0, with the bone indices moved
				// alongside. A weight not larger than any of the four slots is dropped.
				for (int i = 0; i < 4; i++) {
					if (weightBuffer.get(vertexIndex * 4 + i) < weight) {
						// If slot 3 already holds a positive weight, the insertion pushes one
						// influence out. The warning is logged once per model.
						if (!hasTooManyWeights
								&& weightBuffer.get(vertexIndex * 4 + 3) > 0f) {
							hasTooManyWeights = true;
							logger.log(Level.WARNING,
									"Model " + model.getUrl()
											+ " has too many bones influencing vertices");
						}
						// Shifts from the back so nothing is overwritten before it is copied; the
						// value in slot 3 is lost.
						for (int j = 2; j >= i; j--) {
							float prevWeight = weightBuffer
									.get(vertexIndex * 4 + j);
							short prevBone = boneBuffer.get(vertexIndex * 4 + j);
							weightBuffer.put(vertexIndex * 4 + j + 1,
									prevWeight);
							boneBuffer.put(vertexIndex * 4 + j + 1, prevBone);
						}
						weightBuffer.put(vertexIndex * 4 + i, weight);
						boneBuffer.put(vertexIndex * 4 + i, boneIndex);
						break;
					}
				}
			}
			// Influences are released once merged, so the joint no longer holds them after the
			// import.
			joint.clearBoneInfluenceList();
			boneIndex++;
		}

		// Normalisation runs only after every joint has been merged, because a vertex's slots can
		// change with each joint processed.
		for (ColladaGeometry geometry : model.getGeometryArray()) {
			for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
				mesh.normalizeBoneWeights();
				mesh.setBones(model.getJointByIndexArr());
			}
		}

	}

	/**
	 * Allocates one ColladaGeometry per geometry element, named by its id. Each of its meshes is
	 * processed with the geometry's array index, which becomes MeshVertPair.geometry.
	 */
	private final void processGeometry(library_geometriesType geometryLibrary)
			throws Exception {

		model.setGeometryArray(new ColladaGeometry[geometryLibrary
				.getgeometryCount()]);
		for (int i = 0; i < geometryLibrary.getgeometryCount(); i++) {
			geometryType geometry = geometryLibrary.getgeometryAt(i);
			String name = geometry.getid().toString();
			model.getGeometryArray()[i] = new ColladaGeometry(name);

			// All meshes of one geometry write the same slot's triangle mesh array. With several
			// meshes, the last one that has triangles or a polylist is what remains.
			if (geometry.hasmesh()) {
				for (int j = 0; j < geometry.getmeshCount(); j++) {
					processMesh(geometry.getmeshAt(j), geometry, i);
				}
			}
		}
	}

	/**
	 * Works in three stages. It parses the float sources into Vector3f arrays, then records the
	 * vertices element as an alias to its position source and notes any NORMAL input on it.
	 * Finally it expands either the triangles or the polylist elements into TriangleMeshes.
	 * Triangles take precedence; a mesh with only polygons or lines gets a warning and no triangle
	 * meshes.
	 */
	private final void processMesh(meshType mesh, geometryType geometry,
			int geometryCount) throws Exception {

		String normalSourceName;
		for (int i = 0; i < mesh.getsourceCount(); i++) {
			sourceType source = mesh.getsourceAt(i);

			if (source.hasfloat_array()) {
				float_arrayType floatArray = source.getfloat_array();

				StringTokenizer st = new StringTokenizer(floatArray.getValue()
						.toString());

				int floatCount = floatArray.getcount().intValue();
				// The declared count must be non-negative and must not exceed the tokens present;
				// tokens beyond count are ignored.
				if (floatCount < 0 || floatCount > st.countTokens()) {
					throw new Exception(
							"Invalid collada model, float array is shorter than its count");
				}
				float[] floats = new float[floatCount];
				for (int j = 0; j < floats.length; j++) {
					floats[j] = Float.parseFloat(st.nextToken());
				}


				if (source.hastechnique_common()) {
					accessorType accessor = source.gettechnique_common()
							.getaccessor();
					int vecCount = accessor.getcount().intValue();
					int stride = accessor.getstride().intValue();
					// Guards the reads below: the last vector starts at (vecCount-1)*stride and
					// reads two floats for stride 2, or three otherwise. The sum is computed in
					// long so a huge count cannot overflow. Example: count 4 with stride 3 needs
					// 3*3+3 = 12 floats.
					if (vecCount < 0
							|| (vecCount > 0 && (stride < 1 || (long) (vecCount - 1)
									* stride + (2 == stride ? 2 : 3) > floats.length))) {
						throw new Exception(
								"Invalid collada model, accessor exceeds its float array");
					}
					Vector3f[] vecs = new Vector3f[vecCount];

					// Stride 2 holds 2D coordinates; the second one is flipped
					if (2 == stride) {
						for (int k = 0; k < vecs.length; k++) {

							vecs[k] = new Vector3f(floats[k * stride],
									-floats[k * stride + 1], 0f);
						}
					} else {
						// A stride above 3 passes the bounds check and reads only the first three
						// floats of each group.
						assert 3 == stride: "Stride should be 3, not " + stride
								+ " for ColladaModel " + model;
						for (int k = 0; k < vecs.length; k++) {
							vecs[k] = new Vector3f(floats[k * stride],
									floats[k * stride + 1], floats[k * stride
											+ 2]);
						}
					}

					// Only sources with an accessor are stored. put keeps the first value for an
					// id, so a repeated source id keeps its earlier array.
					put(source.getid().toString(), vecs);
				}
			}
		}
		normalSourceName = null;

		// The vertices id maps to the source string of its input, which the '#'-stripping loops in
		// the expanders follow to the position array. Example: VERTEX source '#m-vertices' gives
		// key 'm-vertices', which holds '#m-positions', which gives key 'm-positions' holding the
		// Vector3f[].
		if (mesh.hasvertices() && mesh.getvertices().hasinput()) {
			put(mesh.getvertices().getid().toString(), mesh.getvertices()
					.getinput().getsource().toString());
			for (int i = 0; i < mesh.getvertices().getinputCount(); i++) {
				if (mesh.getvertices().getinputAt(i).hassemantic()) {
					// A NORMAL input inside vertices shares the vertex indices, so its name is
					// passed down and expanded after the per-input loop. If there are several, the
					// last one wins.
					if (mesh.getvertices().getinputAt(i).getsemantic()
							.toString().equals("NORMAL")) {
						normalSourceName = mesh.getvertices().getinputAt(i)
								.getsource().toString();
					}
				}
			}

		}

		if (mesh.hastriangles()) {
			model.getGeometryArray()[geometryCount]
					.setTriangleMeshArray(processTriangles(geometryCount, mesh,
							geometry, normalSourceName));
		} else if (mesh.haspolylist()) {
			model.getGeometryArray()[geometryCount]
					.setTriangleMeshArray(processPolyList(geometryCount,
							mesh, geometry, normalSourceName));
		} else if (mesh.haspolygons()) {
			logger.log(Level.WARNING, "We do not support Polygons yet");
		} else if (mesh.haslines()) {
			logger.log(Level.WARNING, "We do not support Lines yet");
		} else {
			logger.log(Level.WARNING, "We do not support ???? yet");
		}
	}

	/**
	 * Expands each polylist into a TriangleMesh with one buffer entry per corner and no index
	 * buffer. It reads count*3 corners, the same layout as triangles, and does not read vcount.
	 */
	private final TriangleMesh[] processPolyList(int geometryCount,
			meshType mesh, geometryType geometry,
			String normalSourceName) throws Exception {
		// Maps each original vertex index to every corner that uses it, as MeshVertPairs of
		// geometry, polylist and corner index. It is stored in the library under the geometry id
		// plus "VertMap". Only the VERTEX input fills it.
		Map<Integer, List<MeshVertPair>> vertMap = new HashMap<>();
		String name = geometry.getid().toString();
		put(name + "VertMap", vertMap);
		TriangleMesh[] triangleMeshList = new TriangleMesh[mesh
				.getpolylistCount()];

		for (int polyListIndex = 0; polyListIndex < mesh.getpolylistCount(); polyListIndex++) {
			polylistType polyList = mesh.getpolylistAt(polyListIndex);
			TriangleMesh triangleMesh = new TriangleMesh(geometry.getid()
					.toString());
			// Material lookup has two steps: the material symbol maps to a key string, and that
			// key maps to a ColladaMaterial. When none is found, the symbol is retried without its
			// last two characters. Example: 'Mat-1' retries 'Mat', and the mesh name ends with
			// both suffixes, '-Mat-1-Mat'.
			if (polyList.hasmaterial()) {
				String materialKey = (String) resourceLibrary.get(polyList
						.getmaterial().toString());
				triangleMesh.setName(triangleMesh.getName() + "-"
						+ polyList.getmaterial().toString());
				ColladaMaterial colladaMaterial = (ColladaMaterial) resourceLibrary
						.get(materialKey);
				triangleMesh.setColladaMaterial(colladaMaterial);
				if (colladaMaterial != null) {
					triangleMesh.setHasMaterial(true);

				} else {

					// Retry with the last two characters of the material name removed
					String materialname = polyList.getmaterial().toString();
					materialname = materialname.substring(0,
							materialname.length() - 2);
					materialKey = (String) resourceLibrary.get(materialname);
					triangleMesh.setName(triangleMesh.getName() + "-"
							+ materialname);
					colladaMaterial = (ColladaMaterial) resourceLibrary
							.get(materialKey);
					triangleMesh.setColladaMaterial(colladaMaterial);
					if (colladaMaterial != null) {
						triangleMesh.setHasMaterial(true);

					}

				}

			}
			// Each corner in p is made of maxOffset+1 indices. Example: VERTEX at 0, NORMAL at 1
			// and TEXCOORD at 2 give maxOffset 2, so three tokens per corner.
			int maxOffset = -1;
			for (int i = 0; i < polyList.getinputCount(); i++) {
				int triangleInputOffset = polyList.getinputAt(i).getoffset()
						.intValue();
				if (maxOffset < triangleInputOffset) {
					maxOffset = triangleInputOffset;
				}
			}
			for (int i = 0; i < polyList.getinputCount(); i++) {
				// Each input re-tokenises p from the start. It skips its own offset, reads one
				// index, then skips maxOffset tokens to land on the same offset in the next
				// corner. The VERTEX branch skips no offset first and reads each group's first
				// token.
				if ("VERTEX".equals(polyList.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(polyList.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					// Follows alias strings until the value is not a String; a missing key ends
					// the loop with null.
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						if (Options.USE_DEV_DEBUG) {
							if (DEBUG_COLLADA) {
								logger.warning("Invalid source: " + key);
							}
						}
						continue;
					}
					Vector3f[] v =  (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(polyList.getp()
							.getValue());
					int vertexCount = checkedIndexCount(polyList.getcount().intValue(), st);
					FloatBuffer vertexBuffer = BufferUtil
							.newFloatBuffer(vertexCount * 3);
					float[] originalVertexBuffer = new float[vertexCount * 3];
					for (int j = 0; j < vertexCount; j++) {

						int vertKey = Integer.parseInt(st.nextToken());
						// Corner j is recorded under the original index vertKey, so one source
						// vertex collects every corner it was duplicated into.
						List<MeshVertPair> storage = vertMap.get(vertKey);
						if (storage == null) {
							storage = new ArrayList<>();
							storage.add(new MeshVertPair(geometryCount,
									polyListIndex, j));
							vertMap.put(vertKey, storage);
						} else {
							storage.add(new MeshVertPair(geometryCount,
									polyListIndex, j));
						}

						// Positions go both into the FloatBuffer and into a plain float[] copy
						// with the same values.
						BufferUtils.setInBuffer(v[vertKey], vertexBuffer, j);
						originalVertexBuffer[j * 3 + 0] = v[vertKey].x;
						originalVertexBuffer[j * 3 + 1] = v[vertKey].y;
						originalVertexBuffer[j * 3 + 2] = v[vertKey].z;
						// This skip is unguarded. It needs maxOffset tokens after every corner,
						// which p has when VERTEX sits at the start of each group.
						for (int k = 0; k < maxOffset; k++) {
							st.nextToken();
						}
					}
					triangleMesh.setVertexBuffer(vertexBuffer);
					triangleMesh.setOriginalVertexBuffer(originalVertexBuffer);
				} else if ("COLOR".equals(polyList.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(polyList.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}

					Vector3f[] v = (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(polyList.getp()
							.getValue());
					int colorCount = checkedIndexCount(polyList.getcount().intValue(), st);
					FloatBuffer colorBuffer = BufferUtil
							.newFloatBuffer(colorCount * 4);
					// An input at offset k first skips k tokens. After its last index only
					// maxOffset-k tokens remain, which is why the skips inside the loop check
					// hasMoreTokens.
					int offset = polyList.getinputAt(i).getoffset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}

					// One ColorRGBA is reused for every corner; each source colour gets alpha 1,
					// and each corner takes four floats.
					ColorRGBA color = new ColorRGBA();
					for (int j = 0; j < colorCount; j++) {
						int index = Integer.parseInt(st.nextToken());
						Vector3f value = v[index];
						color.set(value.x, value.y, value.z, 1.0f);
						BufferUtils.setInBuffer(color, colorBuffer, j);
						for (int k = 0; k < maxOffset; k++) {
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
						}
					}
					triangleMesh.setHasColorBuffer(true);
					triangleMesh.setColorBuffer(colorBuffer);
				} else if ("NORMAL".equals(polyList.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(polyList.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						logger.warning("Invalid source " + key);
						continue;
					}
					Vector3f[] v = (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(polyList.getp()
							.getValue());
					int normalCount = checkedIndexCount(polyList.getcount().intValue(), st);
					FloatBuffer normalBuffer = BufferUtil
							.newFloatBuffer(normalCount * 3);
					float[] originalNormalBuffer = new float[normalCount * 3];
					int offset = polyList.getinputAt(i).getoffset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}
					for (int j = 0; j < normalCount; j++) {

						int index = Integer.parseInt(st.nextToken());
						// An index past the end of the normal array leaves that corner's entries
						// unwritten instead of failing.
						if (index < v.length) {
							BufferUtils.setInBuffer(v[index], normalBuffer, j);
							originalNormalBuffer[j * 3 + 0] = v[index].x;
							originalNormalBuffer[j * 3 + 1] = v[index].y;
							originalNormalBuffer[j * 3 + 2] = v[index].z;
						}
						for (int k = 0; k < maxOffset; k++) {
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
						}
					}

					triangleMesh.setNormalBuffer(normalBuffer);
					triangleMesh.setOriginalNormalBuffer(originalNormalBuffer);
					triangleMesh.setHasNormalBuffer(true);
				} else if ("TEXCOORD".equals(polyList.getinputAt(i)
						.getsemantic().toString())) {
					String key = Util.removeFirstIfSign(polyList.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						logger.warning("Invalid source: " + key);
					}
					Vector3f[] v =  (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(polyList.getp()
							.getValue());
					int texCount = checkedIndexCount(polyList.getcount().intValue(), st);
					FloatBuffer texBuffer = BufferUtil
							.newFloatBuffer(texCount * 2);
					int offset = polyList.getinputAt(i).getoffset().intValue();
					int set = polyList.getinputAt(i).getset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}
					float maxX = -10f;
					float maxY = -10f;
					float minX = 10f;
					float minY = 10f;
					Vector2f tempTexCoord = new Vector2f();
					// When the source was not found, no index is read, and the buffer is still
					// attached to the mesh at the computed unit.
					if (v != null) {
						for (int j = 0; j < texCount; j++) {
							int index = Integer.parseInt(st.nextToken());

							Vector3f value = v[index];
							if (value.x > maxX) {
								maxX = value.x;
							}
							if (value.x < minX) {
								minX = value.x;
							}
							if (value.y > maxY) {
								maxY = value.y;
							}
							if (value.y < minY) {
								minY = value.y;
							}
							tempTexCoord.set(value.x, value.y);
							BufferUtils
									.setInBuffer(tempTexCoord, texBuffer, j);

							for (int k = 0; k < maxOffset; k++) {
								if (st.hasMoreTokens()) {
									st.nextToken();
								}
							}
						}
					}
					// set picks the texture unit: sets 0 and 1 both go to unit 0, and set n above
					// 1 goes to unit n-1.
					int unit;
					if (set == 0) {
						unit = 0;
					} else {
						unit = set - 1;
					}
					triangleMesh.setTextureCoordBuffer(texBuffer, unit, 2);
				}
			}

			// Normals declared on the vertices element reuse each corner's first token, with no
			// offset skip, then skip maxOffset like the other inputs. Running after the input
			// loop, this replaces any NORMAL buffer set there. A missing source continues the
			// outer loop before the mesh is stored, leaving that slot of the returned array null.
			if (normalSourceName != null) {
				String key = Util.removeFirstIfSign(normalSourceName, "#");
				Object data = resourceLibrary.get(key);
				while (data instanceof String) {
					key = Util.removeFirstIfSign((String) data, "#");
					data = resourceLibrary.get(key);
				}
				if (data == null) {
					logger.warning("Invalid source " + key);
					continue;
				}
				Vector3f[] v = (Vector3f[]) data;
				StringTokenizer st = new StringTokenizer(polyList.getp()
						.getValue());
				int normalCount = checkedIndexCount(polyList.getcount().intValue(), st);
				FloatBuffer normalBuffer = BufferUtil
						.newFloatBuffer(normalCount * 3);
				float[] originalNormalBuffer = new float[normalCount * 3];
				for (int j = 0; j < normalCount; j++) {
					int index = Integer.parseInt(st.nextToken());
					if (index < v.length) {
						BufferUtils.setInBuffer(v[index], normalBuffer, j);
						originalNormalBuffer[j * 3 + 0] = v[index].x;
						originalNormalBuffer[j * 3 + 1] = v[index].y;
						originalNormalBuffer[j * 3 + 2] = v[index].z;
					}
					for (int k = 0; k < maxOffset; k++) {
						if (st.hasMoreTokens()) {
							st.nextToken();
						}
					}
				}

				triangleMesh.setNormalBuffer(normalBuffer);
				triangleMesh.setOriginalNormalBuffer(originalNormalBuffer);
				triangleMesh.setHasNormalBuffer(true);
			}

			triangleMeshList[polyListIndex] = triangleMesh;
		}
		return triangleMeshList;
	}

	/**
	 * Same expansion as processPolyList, applied to triangles elements. Its TEXCOORD branch also
	 * range-checks each index and stops at the first bad one with a warning.
	 */
	private final TriangleMesh[] processTriangles(int geometryCount,
			meshType mesh, geometryType geometry,
			String normalSourceName) throws Exception {
		Map<Integer, List<MeshVertPair>> vertMap = new HashMap<>();
		put(geometry.getid().toString() + "VertMap", vertMap);
		TriangleMesh[] triangleMeshList = new TriangleMesh[mesh.gettrianglesCount()];
		for (int triangleIndex = 0; triangleIndex < mesh.gettrianglesCount(); triangleIndex++) {
			trianglesType triangle = mesh.gettrianglesAt(triangleIndex);
			TriangleMesh triangleMesh = new TriangleMesh(geometry.getid()
					.toString());
			// Same two-step material lookup and two-character retry as in processPolyList.
			if (triangle.hasmaterial()) {

				String materialKey = (String) resourceLibrary.get(triangle
						.getmaterial().toString());

				triangleMesh.setName(triangleMesh.getName() + "-"
						+ triangle.getmaterial().toString());
				ColladaMaterial colladaMaterial = (ColladaMaterial) resourceLibrary
						.get(materialKey);
				triangleMesh.setColladaMaterial(colladaMaterial);
				if (colladaMaterial != null) {
					triangleMesh.setHasMaterial(true);
				} else {

					String materialname = triangle.getmaterial().toString();
					materialname = materialname.substring(0,
							materialname.length() - 2);
					materialKey = (String) resourceLibrary.get(materialname);
					triangleMesh.setName(triangleMesh.getName() + "-"
							+ materialname);
					colladaMaterial = (ColladaMaterial) resourceLibrary
							.get(materialKey);
					triangleMesh.setColladaMaterial(colladaMaterial);
					if (colladaMaterial != null) {
						triangleMesh.setHasMaterial(true);
					}
				}

			}

			// Each corner spans maxOffset+1 tokens, as in processPolyList.
			int maxOffset = -1;
			for (int i = 0; i < triangle.getinputCount(); i++) {
				int triangleInputOffset = triangle.getinputAt(i).getoffset()
						.intValue();
				if (maxOffset < triangleInputOffset) {
					maxOffset = triangleInputOffset;
				}
			}

			for (int i = 0; i < triangle.getinputCount(); i++) {
				if ("VERTEX".equals(triangle.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(triangle.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						logger.warning("Invalid source: " + key);
						continue;
					}
					Vector3f[] v = (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(triangle.getp()
							.getValue());
					int vertexCount = checkedIndexCount(triangle.getcount().intValue(), st);

					FloatBuffer vertexBuffer = BufferUtil
							.newFloatBuffer(vertexCount * 3);
					float[] originalVertexBuffer = new float[vertexCount * 3];
					// Each corner j gets its own position, and vertMap collects every corner per
					// original index for skinning lookups via MeshVertPair.
					for (int j = 0; j < vertexCount; j++) {

						int vertKey = Integer.parseInt(st.nextToken());
						List<MeshVertPair> storage = vertMap.get(vertKey);
						if (storage == null) {
							storage = new ArrayList<>();
							storage.add(new MeshVertPair(geometryCount,
									triangleIndex, j));
							vertMap.put(vertKey, storage);

						} else {
							storage.add(new MeshVertPair(geometryCount,
									triangleIndex, j));
						}

						BufferUtils.setInBuffer(v[vertKey], vertexBuffer, j);
						originalVertexBuffer[j * 3 + 0] = v[vertKey].x;
						originalVertexBuffer[j * 3 + 1] = v[vertKey].y;
						originalVertexBuffer[j * 3 + 2] = v[vertKey].z;
						for (int k = 0; k < maxOffset; k++) {
							st.nextToken();
						}
					}
					triangleMesh.setVertexBuffer(vertexBuffer);
					triangleMesh.setOriginalVertexBuffer(originalVertexBuffer);
				} else if ("COLOR".equals(triangle.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(triangle.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}

					Vector3f[] v = (Vector3f[]) data;
					StringTokenizer st = new StringTokenizer(triangle.getp()
							.getValue());
					int colorCount = checkedIndexCount(triangle.getcount().intValue(), st);
					FloatBuffer colorBuffer = BufferUtil
							.newFloatBuffer(colorCount * 4);
					int offset = triangle.getinputAt(i).getoffset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}
					ColorRGBA color = new ColorRGBA();
					for (int j = 0; j < colorCount; j++) {
						int index = Integer.parseInt(st.nextToken());
						Vector3f value = v[index];
						color.set(value.x, value.y, value.z, 1.0f);
						BufferUtils.setInBuffer(color, colorBuffer, j);
						for (int k = 0; k < maxOffset; k++) {
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
						}
					}
					triangleMesh.setHasColorBuffer(true);
					triangleMesh.setColorBuffer(colorBuffer);
				} else if ("NORMAL".equals(triangle.getinputAt(i).getsemantic()
						.toString())) {
					String key = Util.removeFirstIfSign(triangle.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						logger.warning("Invalid source " + key);
						continue;
					}

					Vector3f[] v = (Vector3f[]) data;

					StringTokenizer st = new StringTokenizer(triangle.getp()
							.getValue());
					int normalCount = checkedIndexCount(triangle.getcount().intValue(), st);

					FloatBuffer normalBuffer = BufferUtil
							.newFloatBuffer(normalCount * 3);
					float[] originalNormalBuffer = new float[normalCount * 3];
					int offset = triangle.getinputAt(i).getoffset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}
					for (int j = 0; j < normalCount; j++) {

						int index = Integer.parseInt(st.nextToken());
						if (index < v.length) {
							BufferUtils.setInBuffer(v[index], normalBuffer, j);
							originalNormalBuffer[j * 3 + 0] = v[index].x;
							originalNormalBuffer[j * 3 + 1] = v[index].y;
							originalNormalBuffer[j * 3 + 2] = v[index].z;
						}
						for (int k = 0; k < maxOffset; k++) {
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
						}
					}

					triangleMesh.setNormalBuffer(normalBuffer);
					triangleMesh.setOriginalNormalBuffer(originalNormalBuffer);
					triangleMesh.setHasNormalBuffer(true);
				} else if ("TEXCOORD".equals(triangle.getinputAt(i)
						.getsemantic().toString())) {
					String key = Util.removeFirstIfSign(triangle.getinputAt(i)
							.getsource().getValue(), "#");
					Object data = resourceLibrary.get(key);
					while (data instanceof String) {
						key = Util.removeFirstIfSign((String) data, "#");
						data = resourceLibrary.get(key);
					}
					if (data == null) {
						logger.warning("Invalid source: " + key);
					}

					Vector3f[] v = (Vector3f[]) data;

					StringTokenizer st = new StringTokenizer(triangle.getp()
							.getValue());
					int texCount = checkedIndexCount(triangle.getcount().intValue(), st);

					FloatBuffer texBuffer = BufferUtil
							.newFloatBuffer(texCount * 2);
					int offset = triangle.getinputAt(i).getoffset().intValue();
					int set = triangle.getinputAt(i).getset().intValue();
					for (int j = 0; j < offset; j++) {
						st.nextToken();
					}

					float maxX = -10f;
					float maxY = -10f;
					float minX = 10f;
					float minY = 10f;
					Vector2f tempTexCoord = new Vector2f();
					for (int j = 0; j < texCount; j++) {

						int index = Integer.parseInt(st.nextToken());

						// A null source or an out-of-range index stops filling at that corner.
						// Later corners are not written, and the buffer is still attached below.
						if (v == null || index >= v.length || index < 0) {
							logger.log(
									Level.WARNING,
									"Somthing is wrong with the texture coordinates, index is = "
											+ index);

							break;
						}

						Vector3f value = v[index];
						if (value.x > maxX) {
							maxX = value.x;
						}
						if (value.x < minX) {
							minX = value.x;
						}
						if (value.y > maxY) {
							maxY = value.y;
						}
						if (value.y < minY) {
							minY = value.y;
						}
						tempTexCoord.set(value.x, value.y);
						BufferUtils.setInBuffer(tempTexCoord, texBuffer, j);

						for (int k = 0; k < maxOffset; k++) {
							if (st.hasMoreTokens()) {
								st.nextToken();
							}
						}
					}
					// Same set-to-unit mapping as for polylists; set 2 gives unit 1.
					int unit;
					if (set == 0) {
						unit = 0;
					} else {
						unit = set - 1;
					}
					triangleMesh.setTextureCoordBuffer(texBuffer, unit, 2);
				}
			}

			// Same vertices-normal pass as in processPolyList. A missing source skips storing this
			// mesh, leaving a null entry in the returned array.
			if (normalSourceName != null) {
				String key = Util.removeFirstIfSign(normalSourceName, "#");
				Object data = resourceLibrary.get(key);
				while (data instanceof String) {
					key = Util.removeFirstIfSign((String) data, "#");
					data = resourceLibrary.get(key);
				}
				if (data == null) {
					logger.warning("Invalid source " + key);
					continue;
				}

				Vector3f[] v = (Vector3f[]) data;
				StringTokenizer st = new StringTokenizer(triangle.getp()
						.getValue());
				int normalCount = checkedIndexCount(triangle.getcount().intValue(), st);
				FloatBuffer normalBuffer = BufferUtil
						.newFloatBuffer(normalCount * 3);
				float[] originalNormalBuffer = new float[normalCount * 3];
				for (int j = 0; j < normalCount; j++) {
					int index = Integer.parseInt(st.nextToken());
					if (index < v.length) {
						BufferUtils.setInBuffer(v[index], normalBuffer, j);
						originalNormalBuffer[j * 3 + 0] = v[index].x;
						originalNormalBuffer[j * 3 + 1] = v[index].y;
						originalNormalBuffer[j * 3 + 2] = v[index].z;
					}
					for (int k = 0; k < maxOffset; k++) {
						if (st.hasMoreTokens()) {
							st.nextToken();
						}
					}
				}

				triangleMesh.setNormalBuffer(normalBuffer);
				triangleMesh.setOriginalNormalBuffer(originalNormalBuffer);
				triangleMesh.setHasNormalBuffer(true);
			}

			triangleMeshList[triangleIndex] = triangleMesh;
		}
		return triangleMeshList;
	}

	/**
	 * Returns primitiveCount*3, computed in long so that a huge or negative count is rejected
	 * instead of overflowing. It only checks that p has at least one token per corner. With
	 * several inputs p needs maxOffset+1 tokens per corner, and a shorter list runs out inside the
	 * loops with NoSuchElementException. Example: count 2 needs at least 6 tokens.
	 */
	private static int checkedIndexCount(int primitiveCount,
			StringTokenizer indices) throws Exception {
		long count = (long) primitiveCount * 3;
		if (count < 0 || count > indices.countTokens()) {
			throw new Exception(
					"Invalid collada model, index list is shorter than its count");
		}
		return (int) count;
	}

	/**
	 * First write wins: an existing, different value for the key is kept and the new one is
	 * dropped, with a warning only when both debug flags are set. Storing the same object again,
	 * or null for an absent key, changes nothing.
	 */
	public static void put(String key, Object value) {
		Object data = resourceLibrary.get(key);

		if (data != value) {
			if (data != null) {
				if (Options.USE_DEV_DEBUG) {
					if (DEBUG_COLLADA) {
						logger.warning("Key: " + key
								+ " already in use. Not Overriding previous data.");
					}
				}
				return;
			} else {
				resourceLibrary.put(key, value);
			}
		}

	}

	/**
	 * Returns the live map, not a copy; it is null outside a load and emptied by clear().
	 */
	static Map<String, Object> getResourceLibrary() {
		return resourceLibrary;
	}

	static String[] getBoneIds() {
		return boneIds;
	}

	static void setBoneIds(String[] aBoneIds) {
		boneIds = aBoneIds;
	}

	/**
	 * Model of the load in progress. It is null after clear() until load() starts, which includes
	 * the whole of animation loading.
	 */
	static ColladaModel getModel() {
		return model;
	}

	/**
	 * Addresses one expanded corner. geometry is the index in the model's geometry array, mesh is
	 * the index of the triangles or polylist element within it, and index is the corner position j
	 * in that mesh's per-corner buffers. processWeightLists uses these to find the weight slots.
	 */
	public static final class MeshVertPair {

		private final int geometry;
		private final int mesh;
		private final int index;

		public MeshVertPair(int aGeometry, int aMesh, int aIndex) {
			geometry = aGeometry;
			mesh = aMesh;
			index = aIndex;
		}

		/**
		 * Copies all three int fields, so the copy shares no state with orig.
		 */
		public MeshVertPair(MeshVertPair orig) {
			this.geometry = orig.geometry;
			this.mesh = orig.mesh;
			this.index = orig.index;
		}

		public int getGeometry() {
			return geometry;
		}

		public int getMesh() {
			return mesh;
		}

		public int getVertexIndex() {
			return index;
		}
	}

}
