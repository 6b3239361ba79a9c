/*
 * Reads an optional properties.xml that sits next to a model's resource and applies the settings
 * it finds to a ColladaModel. load takes a global lock and calls loadInternal. loadInternal
 * derives the XML url and parses it. It then reduces the model's url to a bare name and visits
 * every root child whose tag matches that name, ignoring case. Each category child of a match is
 * routed by tag name to a loader that writes into the model, its joints or its named animations;
 * unknown tags are skipped. The offset loader reuses static scratch fields, which is why every
 * load runs under the one lock.
 */
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaImporter;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.ColladaOffset;
import com.torrodex.client.renderer.model.collada.math.Quaternion;
import com.torrodex.client.renderer.model.wom.WOMLoader;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ColladaPropertiesXml {

	private static final Logger logger = Logger.getLogger(ColladaPropertiesXml.class.getName());
    /**
     * Guards every load, because the static rotation and rotationQuat scratch fields used while
     * reading offsets are shared between calls and would be mixed up by concurrent loads.
     */
    private static final Object INSTANCE_LOCK = new Object();
    
    private ColladaPropertiesXml() {}

    /**
     * isWomModel chooses whether the animations in an anim category are read by WOMLoader or by
     * ColladaImporter. A missing or unreadable XML leaves the model unchanged. A malformed number
     * inside a readable XML throws out of this call, and any settings applied before it stay
     * applied.
     */
    public static void load(ColladaModel colladaModel, ResourceUrl url, boolean isWomModel)
    {
        synchronized (INSTANCE_LOCK) {
            loadInternal(colladaModel, url, isWomModel);
        }
    }
    
	private static void loadInternal(ColladaModel colladaModel, ResourceUrl url, boolean isWomModel)
	{
		ResourceUrl propertiesXmlUrl;
		XmlNode rootNode;
		
		// If deriving the url fails, the model is treated as having no properties file and the
		// method returns with nothing changed; this is logged only in dev debug mode.
		try {
			propertiesXmlUrl = url.derive("properties.xml");
			rootNode = null;
		} catch (Exception e) {
			if (Options.USE_DEV_DEBUG && ColladaImporter.DEBUG_COLLADA)
				logger.log(Level.INFO, "Could not find properties.xml, this is ok if the model does not need the xml. " + e);
			return;
		}
		
		// A failed open or parse is logged and leaves rootNode null, which skips all loading
		// below.
		try {
			InputStream xmlStream = propertiesXmlUrl.openStream();
			rootNode = XmlParser.parse(xmlStream);
		} catch (Exception e) {
			if (Options.USE_DEV_DEBUG)
				logger.log(Level.WARNING, "Could not load properties xml due to " + e);
		}
		
		//<root>
		//  <modelname>
		//	  <categorystring>
		//	  .....
		//	  .....
		//	</categorystring>
		//  </modelname>
		// </root>
		
		if (rootNode != null)
		{
			// Reduces the model url to the bare name used as the XML tag. For example,
			// "a:b/c/tree?x" loses everything up to the last ':' giving "b/c/tree?x", then
			// everything from the last '?' giving "b/c/tree", then everything up to the last '/'
			// giving "tree".
			String resulModelName = colladaModel.getUrl();
			resulModelName = removeStringUpToChar(resulModelName, (int)':');
			resulModelName = removeStringFromChar(resulModelName, (int)'?');
			resulModelName = removeStringUpToChar(resulModelName, (int)'/');
			
			List<XmlNode> models = rootNode.getChildren();
			// The loop does not stop at the first match, so several root children with the model's
			// name are all applied in document order, and later values overwrite earlier ones.
			for (XmlNode model : models)
			{
				String xmlTagName = model.getName();
				if (resulModelName.equalsIgnoreCase(xmlTagName))
				{
					List<XmlNode> categorys = model.getChildren();
					for (int i=0; i<categorys.size(); i++)
					{
						XmlNode category = categorys.get(i);
						
						// Load animation
						if (category.getName().equals("anim"))
						{
							// The animations must exist before loadAnimationProperties runs,
							// because it looks each one up by name and silently skips names it
							// cannot find.
							if (isWomModel)
							{
								WOMLoader.loadModelAnimation(colladaModel, url, category); 
							}
							else
							{
								ColladaImporter.loadModelAnimations(colladaModel, url, category);
							}
							ColladaPropertiesXml.loadAnimationProperties(colladaModel, category);
							continue;
						}
						
						// Load offset
						if(category.getName().equals("offsetToNull"))
						{
							loadObjectOffset(colladaModel, category);
							continue;
						}
						
						// Load joint properties
						if(category.getName().equals("jointProperties"))
						{
							loadJointProperties(colladaModel, category);
							continue;
						}
						
						// Load extra properties for this model
						if (category.getName().equals("modelProperties"))
						{
							loadModelProperties(colladaModel, category);
							continue;
						}
						
						if (category.getName().equals("customEffect"))
						{
							loadCustomEffects(colladaModel, category);
							continue;
						}
						
						if (category.getName().equals("subSelection"))
						{
							loadSubSelection(colladaModel, category);
							continue;
						}
						
						if (category.getName().equals("maps"))
						{
							loadMaps(colladaModel, category);
							continue;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Scratch values shared across calls; they are reset for each offset entry and are only used
	 * under INSTANCE_LOCK.
	 */
	private static float[] rotation = new float[3];
	private static Quaternion rotationQuat = new Quaternion();
	/**
	 * Each child of offsetToNull is one named offset, whose children give position, rotation in
	 * degrees and two scales. Missing values default to zero position, zero rotation and a scale
	 * of 1. The rotation is converted to radians and turned into a quaternion, and the entry is
	 * stored under the child's tag name.
	 */
	private static void loadObjectOffset(ColladaModel colladaModel, XmlNode offsetRootNode) {
		
		if (offsetRootNode != null) {
			List<XmlNode> offsetChildren = offsetRootNode.getChildren();
			for (int i=0; i<offsetChildren.size(); i++) {
				float positionX = 0;
				float positionY = 0;
				float positionZ = 0;
				float maleScale = 1.0f;
				float femaleScale = 1.0f;
				// The shared rotation state must be cleared here; otherwise an entry without
				// rotation tags would inherit the previous entry's angles.
				rotation[0] = 0.0f;
				rotation[1] = 0.0f;
				rotation[2] = 0.0f;
				rotationQuat.identity();
				XmlNode child = offsetChildren.get(i);
				String name = child.getName();
				List<XmlNode> offsets = child.getChildren();
				for (int j=0; j<offsets.size(); j++) {
					XmlNode offset = offsets.get(j);
					if (offset.getName().equals("xPos")) {
						positionX = Float.parseFloat(offset.getText());
						continue;
					}
					if (offset.getName().equals("yPos")) {
						positionY = Float.parseFloat(offset.getText());
						continue;
					}
					if (offset.getName().equals("zPos")) {
						positionZ = Float.parseFloat(offset.getText());
						continue;
					}
					if (offset.getName().equals("xRot")) {
						// The XML gives degrees but fromAngles takes radians, so 90 becomes about
						// 1.5708.
						rotation[0] = (float)Math.toRadians(Float.parseFloat(offset.getText()));
						continue;
					}
					if (offset.getName().equals("yRot")) {
						rotation[1] = (float)Math.toRadians(Float.parseFloat(offset.getText()));
						continue;
					}
					if (offset.getName().equals("zRot")) {
						rotation[2] = (float)Math.toRadians(Float.parseFloat(offset.getText()));
						continue;
					}
					if (offset.getName().equals("maleScale")) {
						maleScale = Float.parseFloat(offset.getText());
						continue;
					}
					if (offset.getName().equals("femaleScale")) {
						femaleScale = Float.parseFloat(offset.getText());
						continue;
					}
				}
				rotationQuat.fromAngles(rotation);
				colladaModel.getModelsOffsetToNullList().put(name, new ColladaOffset(positionX, positionY, positionZ, rotationQuat, maleScale, femaleScale));
			}
		}
	}
	
	/**
	 * Each child is named after a joint. A standing child can only set the flag to true and never
	 * clears it. mountrotation text is parsed as a float rotation offset. Joints the model lacks
	 * are ignored, but a bad number still throws before the lookup.
	 */
	private static void loadJointProperties(ColladaModel colladaModel, XmlNode jointPropertiestRootNode)
	{
		List<XmlNode> jointProperties = jointPropertiestRootNode.getChildren();
		for (int i=0; i<jointProperties.size(); i++) {

			XmlNode jointProperty = jointProperties.get(i);
			String jointName = jointProperty.getName();
			
			boolean isStanding = jointProperty.getFirst("standing") != null;
			if (isStanding) {
				Joint joint = colladaModel.getJoint(jointName);
				if (joint != null)
					joint.setIsStanding(isStanding);
			}
			
			XmlNode rotationNode = jointProperty.getFirst("mountrotation");
			if (rotationNode != null)
			{
				float rotationOffser = Float.parseFloat(rotationNode.getText());
				Joint joint = colladaModel.getJoint(jointName);
				if (joint != null)
					joint.setMountRotationOffset(rotationOffser);
			}
		}
	}
	
	/**
	 * Several properties are flags set to true just by the tag being present, with any text
	 * ignored; the rest parse their text. Tag names are matched case-sensitively, except for
	 * cantBeBaked.
	 */
	private static void loadModelProperties(ColladaModel colladaModel, XmlNode modelPropertiestRootNode)
	{
		List<XmlNode> modelProperties = modelPropertiestRootNode.getChildren();
		for (int i=0; i<modelProperties.size(); i++)
		{
			XmlNode modelProperty = modelProperties.get(i);
			String modelPropertyName = modelProperty.getName();
			if (modelPropertyName.equals("swimHeight"))
			{
				float swimHeight = Float.parseFloat(modelProperty.getText());
				colladaModel.setSwimHeight(swimHeight);
				continue;
			}
			if (modelPropertyName.equals("canHaveMountItems"))
			{
				colladaModel.setCanHaveMountItems(true);
				continue;
			}
			if (modelPropertyName.equals("notStaticModelData"))
			{
				colladaModel.setNotStaticData(true);
				continue;
			}
			if (modelPropertyName.equals("numberOfExtraIdleAnimations"))
			{
				int numberOfExtraIdleAnimations = Integer.parseInt(modelProperty.getText());
				colladaModel.setNumberOfExtraIdleAnimations(numberOfExtraIdleAnimations);
				continue;
			}
			if (modelPropertyName.equals("moveAnimationSpeedModifier"))
			{
				float moveAnimationSpeedModifier = Float.parseFloat(modelProperty.getText());
				colladaModel.setMoveAnimationSpeedModifier(moveAnimationSpeedModifier);
				continue;
			}
			if (modelPropertyName.equals("mountNotRotateGround"))
			{
				colladaModel.setNotRotateIfMounted(true);
				continue;
			}
			if (modelPropertyName.equals("movementAnimationSwitch"))
			{
				List<XmlNode> movementSwitch = modelProperty.getChildren();
				if (movementSwitch != null)
				{
					for (XmlNode movementSwitchProperty : movementSwitch)
					{
						if (movementSwitchProperty.getName().equalsIgnoreCase("switchToRunSpeed"))
						{
							float switchToRunAnim = Float.parseFloat(movementSwitchProperty.getText());
							// The value is divided by 60, 60 and 24 (86400 in all) and multiplied
							// by 1000, so 86.4 in the XML becomes 1.0. The same conversion is used
							// for switchToWalkSpeed and maxMovementAnimationSpeed.
							float realResult = (((switchToRunAnim / 60.0f / 60.0f / 24.0f) * 1000));
							colladaModel.setSwitchToRunSpeed(realResult);
							continue;
						}
						if (movementSwitchProperty.getName().equalsIgnoreCase("switchToWalkSpeed"))
						{
							float switchToWalkAnim = Float.parseFloat(movementSwitchProperty.getText());
							float realResult = (((switchToWalkAnim / 60.0f / 60.0f / 24.0f) * 1000));
							colladaModel.setSwitchToWalkSpeed(realResult);
						}
					}
				}
				continue;
			}
			if (modelPropertyName.equals("maxMovementAnimationSpeed"))
			{
				float maxMovementAnimationSpeed = Float.parseFloat(modelProperty.getText());
				float realResult = (((maxMovementAnimationSpeed / 60.0f / 60.0f / 24.0f) * 1000)); 
				colladaModel.setMaxMovementAnimationSpeed(realResult);
				continue;
			}
			if (modelPropertyName.equalsIgnoreCase("cantBeBaked"))
			{
				// Boolean.parseBoolean yields true only for the text "true", ignoring case;
				// anything else, including empty text, gives false.
				boolean cantBeBaked = Boolean.parseBoolean(modelProperty.getText());
				colladaModel.setCantBeBaked(cantBeBaked);
				continue;
			}
			if (modelPropertyName.equals("useWindRotation"))
			{
				colladaModel.setUseWindAsRotation(true);
				continue;
			}
			// Setting lod1 pushes lower lod2 and lod3 switches just above it. With lod1 = 5 and
			// earlier values lod2 = 3 and lod3 = 4, they become 5.1 and 5.11. A later lod2 or lod3
			// tag overwrites these values, so tag order matters.
			if (modelPropertyName.equals("lod1"))
			{
				float lod = Float.parseFloat(modelProperty.getText());
				colladaModel.setLod1Switch(lod);
				if (colladaModel.getLod2Switch() < lod)
					colladaModel.setLod2Switch(lod + 0.1f);
				if (colladaModel.getLod3Switch() < lod)
					colladaModel.setLod3Switch(lod + 0.11f);
				continue;
			}
			// lod2 likewise raises a lower lod3 to lod + 0.1, but does not compare itself against
			// lod1.
			if (modelPropertyName.equals("lod2"))
			{
				float lod = Float.parseFloat(modelProperty.getText());
				colladaModel.setLod2Switch(lod);
				if (colladaModel.getLod3Switch() < lod)
					colladaModel.setLod3Switch(lod + 0.1f);
				continue;
			}
			// lod3 is stored as given, with no check against lod1 or lod2.
			if (modelPropertyName.equals("lod3"))
			{
				float lod = Float.parseFloat(modelProperty.getText());
				colladaModel.setLod3Switch(lod);
				continue;
			}
			if (modelPropertyName.equals("scale"))
			{
				float scale = Float.parseFloat(modelProperty.getText());
				colladaModel.setOffsetScale(scale);
				continue;
			}
			if (modelPropertyName.equals("mask"))
			{
				loadMasking(colladaModel, modelProperty);
				continue;
			}
			if (modelPropertyName.equals("meshMask"))
			{
				loadMeshMasking(colladaModel, modelProperty);
				continue;
			}
		}
	}
	
	/**
	 * Each child is named after an animation loaded just before, and its children set options for
	 * that animation. Every setter is skipped when the model has no animation of that name.
	 * Numbers are parsed before that check, so a bad number still throws.
	 */
	private static void loadAnimationProperties(ColladaModel colladaModel, XmlNode animationPropertiestRootNode)
	{
		List<XmlNode> animationProperties = animationPropertiestRootNode.getChildren();
		for (int i=0; i<animationProperties.size(); i++) 
		{
			XmlNode animation = animationProperties.get(i);
			String animationName = animation.getName();
			
			List<XmlNode> animationChildProperties = animation.getChildren();
			for (int j=0; j<animationChildProperties.size(); j++)
			{
				XmlNode animationChildProperty = animationChildProperties.get(j);
				String animationChildPropertyName = animationChildProperty.getName();
				
				if (animationChildPropertyName.equalsIgnoreCase("idleRandom"))
				{
					int idleRandom = Integer.parseInt(animationChildProperty.getText());
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).setIdleRandomNumber(idleRandom);
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("effect"))
				{
					List<XmlNode> effects = animationChildProperty.getChildren();
					if (effects != null)
					{
						int size = effects.size();
						// The array has one slot per effect child, filled in order. nullName
						// defaults to an empty string and time defaults to 0.
						ColladaAnimationEffect[] effectList = new ColladaAnimationEffect[size];
						int count = 0;
						for (XmlNode effect : effects)
						{
							String effectName = effect.getName();
							String nullName = effect.getFirst("nullName") != null ? effect.getFirst("nullName").getText() : "";
							float time = effect.getFirst("time") != null ? Float.parseFloat(effect.getFirst("time").getText()) : 0;					
							effectList[count] = new ColladaAnimationEffect(new CustomParticleEffect(null, effectName, nullName), time);
							count++;
						}	
						// The array is handed over only after every child has parsed, so a failed
						// parse leaves the animation's effects untouched.
						if (colladaModel.getColladaAnimation(animationName) != null)
							colladaModel.getColladaAnimation(animationName).setEffect(effectList);
					}
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("addToPeriodic"))
				{
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).addToModel();
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("isLooping"))
				{
					setLoopingProperties(colladaModel, animationName, animationChildProperty.getChildren()); 
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("blending"))
				{
					setBlendingProperties(colladaModel, animationName, animationChildProperty.getChildren());
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("animatePitchRoll"))
				{
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).setAnimatePitchRoll(true);
					continue;
				}
				if (animationChildPropertyName.equalsIgnoreCase("notShowEquipment"))
				{
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).setShowEquipmentInHands(false);
					continue;
				}
				if (animationChildPropertyName.equals("animationsoundlength"))
				{
					float animationSoundLength = Float.parseFloat(animationChildProperty.getText());
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).setAnimationSoundLength(animationSoundLength);
					continue;
				}
				if (animationChildPropertyName.equals("whenToPlayAnimationSound"))
				{
					int whenToPlayAnimationSound = Integer.parseInt(animationChildProperty.getText());
					if (colladaModel.getColladaAnimation(animationName) != null)
						colladaModel.getColladaAnimation(animationName).setWhenToPlayAnimationSound(whenToPlayAnimationSound);
					continue;
				}
			}
		}
	}
	/**
	 * Any isLooping block turns looping on. A missing loopStart or loopEnd stays 0, so an empty
	 * block loops from 0 to 0.
	 */
	private static void setLoopingProperties(ColladaModel colladaModel, String animationName, List<XmlNode> loopingProperties)
	{
		if (loopingProperties != null)
		{
			float loopStart = 0.0f;
			float loopEnd = 0.0f;
			for (XmlNode loopingProperty : loopingProperties)
			{
				if (loopingProperty.getName().equalsIgnoreCase("loopStart"))
				{
					loopStart = Float.parseFloat(loopingProperty.getText());
					continue;
				}
				if (loopingProperty.getName().equalsIgnoreCase("loopEnd"))
				{
					loopEnd = Float.parseFloat(loopingProperty.getText());
				}
			}
			if (colladaModel.getColladaAnimation(animationName) != null)
				colladaModel.getColladaAnimation(animationName).setLoopingProperties(true, loopStart, loopEnd);
		}
	}
	/**
	 * A missing blendIn or blendOut defaults to 0, and both values are written together when the
	 * animation exists.
	 */
	private static void setBlendingProperties(ColladaModel colladaModel, String animationName, List<XmlNode> blendingProperties)
	{
		if (blendingProperties != null)
		{
			float blendIn = 0.0f;
			float blendOut = 0.0f;
			for (XmlNode blendingProperty : blendingProperties)
			{
				if (blendingProperty.getName().equalsIgnoreCase("blendIn"))
				{
					blendIn = Float.parseFloat(blendingProperty.getText());
					continue;
				}
				if (blendingProperty.getName().equalsIgnoreCase("blendOut"))
				{
					blendOut = Float.parseFloat(blendingProperty.getText());
				}
			}
			if (colladaModel.getColladaAnimation(animationName) != null) {
				colladaModel.getColladaAnimation(animationName).setBlendIn(blendIn);
				colladaModel.getColladaAnimation(animationName).setBlendOut(blendOut);
			}
		}
	}
	
	/**
	 * Each child's tag is the effect name. The last nullName child wins, and an effect without one
	 * gets an empty null name. Effects are appended, so a repeated customEffect category adds the
	 * same effects again.
	 */
	private static void loadCustomEffects(ColladaModel colladaModel, XmlNode effectPropertiestRootNode)
	{
		List<XmlNode> effects = effectPropertiestRootNode.getChildren();
		
		for (int i=0; i<effects.size(); i++)
		{
			XmlNode effect = effects.get(i);
			String effectName = effect.getName();
			String nullName = "";
			List<XmlNode> effectProperies = effect.getChildren();
			for (int j=0; j<effectProperies.size(); j++)
			{
				if (effectProperies.get(j).getName().equalsIgnoreCase("nullName"))
					nullName = effectProperies.get(j).getText();
			}
			CustomParticleEffect customEffect = new CustomParticleEffect(null, effectName, nullName);
			colladaModel.customParticleEffectList.add(customEffect);
		}
	}
	
	private static void loadSubSelection(ColladaModel colladaModel, XmlNode subSelectionPropertiestRootNode)
	{
		// A fresh map is created for each subSelection category, so only the last such block in
		// the XML survives.
		colladaModel.subSelectionProperties = new HashMap<String, Integer>();
		
		List<XmlNode> subSelectionlist = subSelectionPropertiestRootNode.getChildren();
		
		for (int i=0; i<subSelectionlist.size(); i++)
		{
			XmlNode subSelection = subSelectionlist.get(i);
			String subSelectionName = subSelection.getName();
			// A missing direction is stored as -1.
			int direction = subSelection.getFirst("direction") != null ? Integer.parseInt(subSelection.getFirst("direction").getText()) : -1;
			
			colladaModel.subSelectionProperties.put(subSelectionName, direction);
		}
	}
	
	private static void loadMaps(ColladaModel colladaModel, XmlNode mapsRootNode)
	{	
		List<XmlNode> mapslist = mapsRootNode.getChildren();
		
		for (int i=0; i<mapslist.size(); i++)
		{
			XmlNode property = mapslist.get(i);
			String textureName = property.getName();
			// Takes the first child's text whatever its tag, so each texture entry needs at least
			// one child.
			String normalmapName = property.getChildren().get(0).getText();			
			colladaModel.normalmaps.put(textureName, normalmapName);
		}
	}
	
	private static void loadMasking(ColladaModel colladaModel, XmlNode masking) 
	{
		colladaModel.mask = masking.getText();
	}

	/**
	 * An absent mesh or mask tag leaves its value null in the stored pair. When a tag is repeated,
	 * the last one wins.
	 */
	private static void loadMeshMasking(ColladaModel colladaModel, XmlNode masking) 
	{
		String mesh = null;
		String mask = null;

		List<XmlNode> xmlMaskingList = masking.getChildren();
		for(XmlNode xmlMask: xmlMaskingList) {

			if(xmlMask.getName().equals("mesh")) {
				mesh = xmlMask.getText();
			} else if(xmlMask.getName().equals("mask")) {
				mask = xmlMask.getText();
			}
		}

		colladaModel.meshMasks.put(mesh, mask);
	}
	
	/**
	 * Keeps the text after the last occurrence of the character, or the whole string when the
	 * character is absent; for example, "b/c/tree" with '/' gives "tree".
	 */
	private static String removeStringUpToChar (String inValue, int charToRemove) {
		int lastChar = inValue.lastIndexOf(charToRemove);
		String outValue = (lastChar == -1 || lastChar + 1 > inValue.length()) ? inValue : inValue.substring(lastChar+1);
		return outValue;
	}

	/**
	 * Keeps the text before the last occurrence of the character, or the whole string when the
	 * character is absent; for example, "tree?x" with '?' gives "tree".
	 */
	private static String removeStringFromChar (String inValue, int charToRemove) {
		int lastChar = inValue.lastIndexOf(charToRemove);
		String outValue = (lastChar == -1) ? inValue : inValue.substring(0, lastChar);
		return outValue;
	}
}
