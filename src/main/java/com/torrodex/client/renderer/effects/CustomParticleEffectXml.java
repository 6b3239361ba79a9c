/*
 * Loads particle effect settings from the particle.xml resource into a static map from effect name
 * to CustomParticleEffectInfo. The map is built lazily on the first getCustomParticleList call and
 * rebuilt on each reloadParticlesFile call; both go through loadParticleEffects. That method
 * parses the file and hands each child of the root node to loadEffectProperties.
 * loadEffectProperties starts every setting at a default, overwrites it with any matching child
 * element, collects timed colour and size keyframes, and adds start and end keyframes when none is
 * at time 0.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.model.collada.ColladaPropertiesXml;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CustomParticleEffectXml {


    private static final Logger logger = Logger.getLogger(ColladaPropertiesXml.class.getName());

    /**
     * Null until the first load. Each load then replaces it with a fresh map and never clears the
     * old one in place, so a map a caller already holds keeps its old entries after a reload.
     */
    private static Map<String, CustomParticleEffectInfo> customParticleEffecList;

    private CustomParticleEffectXml() {
    }


    /**
     * Loads on first use only. A load sets the field to a new map before parsing, so when opening
     * or parsing throws, the field is left as an empty map rather than null. Later calls then
     * return that empty map and do not retry; reloadParticlesFile is the way to try again.
     */
    public static Map<String, CustomParticleEffectInfo> getCustomParticleList() {
        if (customParticleEffecList == null) {
            loadParticleEffects();
        }
        return customParticleEffecList;
    }


    /**
     * Runs a full load again regardless of current state, replacing the map with one built from
     * the current file.
     */
    public static void reloadParticlesFile() {
        loadParticleEffects();
    }


    private static void loadParticleEffects() {
        // The new map replaces the old one before reading starts, so while the load runs the field
        // holds only the entries added so far.
        customParticleEffecList = new HashMap<>();

        XmlNode rootNode = null;
        try {

            InputStream xmlStream = WurmClientBase.getResourceManager().getResourceAsStream("particle.xml");

            rootNode = XmlParser.parse(xmlStream);

        } catch (Exception e) {
            // Any exception while opening or parsing stops here. It is logged only when the dev
            // debug option is on, and rootNode stays null, so the map stays empty.
            if (Options.USE_DEV_DEBUG) {
                logger.log(Level.WARNING, "Could not load particleEffects xml due to " + e);
            }
        }

        if (rootNode != null) {

            List<XmlNode> particleEffects = rootNode.getChildren();

            // Each direct child of the root is one effect, keyed by its element name. A later
            // child with the same name replaces an earlier one through HashMap.put. A
            // NumberFormatException from loadEffectProperties is not caught here, so it ends the
            // load with only the effects read before it in the map.
            for (XmlNode particleEffect : particleEffects) {

                String name = particleEffect.getName();

                CustomParticleEffectInfo customParticleEffect = loadEffectProperties(particleEffect);

                customParticleEffecList.put(name, customParticleEffect);
            }

        }


    }

    /**
     * Builds one effect from the child elements of an effect node. Each setting starts from the
     * default below and is overwritten by a child whose name matches case-insensitively. Unknown
     * names are ignored, and when a name repeats the last one wins. Booleans use
     * Boolean.parseBoolean, so any text other than true in any case yields false. A malformed int
     * or float throws NumberFormatException out of this method.
     */
    private static CustomParticleEffectInfo loadEffectProperties(XmlNode effectPropertiestRootNode) {

        // Each local below is the value used when the file has no matching element.
        boolean isLocal = false;
        String textureName = "";
        boolean animateTexture = false;

        int totalParticles = 1;
        float timeToAddparticles = 1.f;
        float endTime = -1.f;

        int minNumberOfParticles = 1;
        int maxNumberOfParticles = 1;


        float xPosition = 0.f;
        float yPosition = 0.f;
        float zPosition = 0.f;

        float startRotation = 0.f;

        // Start size defaults to 0 and end size to 1. So with no size or life settings, the
        // default keyframes are size 0 at time 0 and size 1 at time 1.
        float minStartSize = 0.f;
        float maxStartSize = 0.f;

        float minEndSize = 1.f;
        float maxEndSize = 1.f;

        float minLife = 1.f;
        float maxLife = 1.f;

        float minForceX = 0.f;
        float maxForceX = 0.f;
        float minForceY = 0.f;
        float maxForceY = 0.f;
        float minForceZ = 0.f;
        float maxForceZ = 0.f;

        float minForceRotation = 0.f;
        float maxForceRotation = 0.f;


        float minGravityX = 0.f;
        float maxGravityX = 0.f;
        float minGravityY = 0.f;
        float maxGravityY = 0.f;
        float minGravityZ = 0.f;
        float maxGravityZ = 0.f;


        float startR = 1.f;
        float startG = 1.f;
        float startB = 1.f;
        float startA = 1.f;

        float endR = 1.f;
        float endG = 1.f;
        float endB = 1.f;
        float endA = 1.f;

        int blendMode = 1;
        boolean sunLight = false;

        boolean scaleParticleAfterRenderable = false;
        boolean fullTexture = false;

        // These stay null until a timed element appears or the default keyframes are added below;
        // after the loop both lists are non-null.
        ArrayList<CustomParticleEffectInfo.TimedColorChange> colorChanges = null;
        ArrayList<CustomParticleEffectInfo.TimedSizeChange> sizeChanges = null;

        // Record whether any keyframe was given at exactly time 0; this decides whether the start
        // and end values are added as keyframes after the loop.
        boolean hasColor0 = false;
        boolean hasSize0 = false;

        List<XmlNode> effectProperties = effectPropertiestRootNode.getChildren();

        for (int i = 0; i < effectProperties.size(); i++) {
            XmlNode effectProperty = effectProperties.get(i);

            String effectPropertyName = effectProperty.getName();

            if (effectPropertyName.equalsIgnoreCase("isLocal")) {

                isLocal = Boolean.parseBoolean(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("textureName")) {

                textureName = effectProperty.getText();

            } else if (effectPropertyName.equalsIgnoreCase("animateTexture")) {

                animateTexture = Boolean.parseBoolean(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("totalParticles")) {

                totalParticles = Integer.parseInt(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("timeToAddparticles")) {

                timeToAddparticles = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("endTime")) {

                endTime = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minNumberOfParticles")) {

                minNumberOfParticles = Integer.parseInt(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxNumberOfParticles")) {

                maxNumberOfParticles = Integer.parseInt(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("xPosition")) {

                xPosition = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("yPosition")) {

                yPosition = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("zPosition")) {

                zPosition = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("startRotation")) {

                startRotation = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minStartSize")) {

                minStartSize = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxStartSize")) {

                maxStartSize = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minEndSize")) {

                minEndSize = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxEndSize")) {

                maxEndSize = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minLife")) {

                minLife = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxLife")) {

                maxLife = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minForceX")) {

                minForceX = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxForceX")) {

                maxForceX = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minForceY")) {

                minForceY = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxForceY")) {

                maxForceY = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minForceZ")) {

                minForceZ = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxForceZ")) {

                maxForceZ = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minForceRotation")) {

                minForceRotation = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxForceRotation")) {

                maxForceRotation = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minGravityX")) {

                minGravityX = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxGravityX")) {

                maxGravityX = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minGravityY")) {

                minGravityY = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxGravityY")) {

                maxGravityY = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("minGravityZ")) {

                minGravityZ = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("maxGravityZ")) {

                maxGravityZ = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("startR")) {

                startR = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("startG")) {

                startG = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("startB")) {

                startB = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("startA")) {

                startA = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("endR")) {

                endR = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("endG")) {

                endG = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("endB")) {

                endB = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("endA")) {

                endA = Float.parseFloat(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("blendMode")) {

                blendMode = Integer.parseInt(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("sunLight")) {

                sunLight = Boolean.parseBoolean(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("scaleParticleAfterRenderable")) {

                scaleParticleAfterRenderable = Boolean.parseBoolean(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("fullTexture")) {

                fullTexture = Boolean.parseBoolean(effectProperty.getText());

            } else if (effectPropertyName.equalsIgnoreCase("timedColor")) {

                if (colorChanges == null) {
                    colorChanges = new ArrayList<>();
                }

                // A timedColor without a time element keeps -1, so it never counts as the time-0
                // keyframe; missing r, g, b or a values stay 0.
                float time = -1.f;
                float r = 0.f;
                float g = 0.f;
                float b = 0.f;
                float a = 0.f;

                List<XmlNode> timedColorValues = effectProperty.getChildren();
                for (XmlNode n : timedColorValues) {

                    String nodeName = n.getName();

                    if (nodeName.equalsIgnoreCase("time")) {
                        time = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("r")) {
                        r = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("g")) {
                        g = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("b")) {
                        b = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("a")) {
                        a = Float.parseFloat(n.getText());
                    }
                }

                // Exact float compare: only text that parses to zero, such as 0 or 0.0, sets the
                // flag.
                if (time == 0.f) {
                    hasColor0 = true;
                }

                // Appended in file order; nothing in this method sorts the list.
                colorChanges.add(new CustomParticleEffectInfo.TimedColorChange(time, r, g, b, a));

            } else if (effectPropertyName.equalsIgnoreCase("timedSize")) {

                if (sizeChanges == null) {
                    sizeChanges = new ArrayList<>();
                }

                float minSize = 0.f;
                float maxSize = 0.f;
                // Unlike timedColor, a missing time here defaults to 0. A timedSize with no time
                // element therefore counts as the time-0 keyframe and suppresses the default size
                // keyframes.
                float time = 0.f;

                List<XmlNode> timedSizeValues = effectProperty.getChildren();
                for (XmlNode n : timedSizeValues) {

                    String nodeName = n.getName();

                    if (nodeName.equalsIgnoreCase("time")) {
                        time = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("minSize")) {
                        minSize = Float.parseFloat(n.getText());
                    } else if (nodeName.equalsIgnoreCase("maxSize")) {
                        maxSize = Float.parseFloat(n.getText());
                    }
                }

                if (time == 0.f) {
                    hasSize0 = true;
                }

                sizeChanges.add(new CustomParticleEffectInfo.TimedSizeChange(time, minSize, maxSize));

            }

        }

        //add initial values times.
        if (!hasColor0) {
            // The start/end pair is added only when no timed colour sits at time 0, and it goes
            // after any timed colours from the file. Example: with maxLife 2 and one timedColor at
            // time 1, the list becomes time 1, then time 0 with the start colour, then time 2 with
            // the end colour.
            if (colorChanges == null) {
                colorChanges = new ArrayList<>();
            }
            colorChanges.add(new CustomParticleEffectInfo.TimedColorChange(0.f, startR, startG, startB, startA));
            colorChanges.add(new CustomParticleEffectInfo.TimedColorChange(maxLife, endR, endG, endB, endA));
        }

        // Same rule for sizes. If a timedSize sits at time 0, the start and end size ranges are
        // not turned into keyframes, though they are still passed to the constructor.
        if (!hasSize0) {
            if (sizeChanges == null) {
                sizeChanges = new ArrayList<>();
            }
            sizeChanges.add(new CustomParticleEffectInfo.TimedSizeChange(0.f, minStartSize, maxStartSize));
            sizeChanges.add(new CustomParticleEffectInfo.TimedSizeChange(maxLife, minEndSize, maxEndSize));
        }

        // Argument order must match the constructor's parameter list exactly. Many neighbouring
        // parameters share a type, so a swapped pair compiles but stores values in the wrong
        // fields.
        CustomParticleEffectInfo result = new CustomParticleEffectInfo(isLocal, textureName, animateTexture, totalParticles, timeToAddparticles, endTime,
                minNumberOfParticles, maxNumberOfParticles, xPosition, yPosition, zPosition, startRotation,
                minStartSize, maxStartSize, minEndSize, maxEndSize, minLife, maxLife,
                minForceX, maxForceX, minForceY, maxForceY, minForceZ, maxForceZ, minForceRotation, maxForceRotation,
                minGravityX, maxGravityX, minGravityY, maxGravityY, minGravityZ, maxGravityZ,
                startR, startG, startB, startA, endR, endG, endB, endA, blendMode, sunLight, scaleParticleAfterRenderable,
                fullTexture, colorChanges, sizeChanges);

        return result;
    }

}
