/*
 * Reads map.xml from the resource manager and turns each button element into a TextureButton. load
 * parses the file once; on any failure it logs a warning only under dev debug and returns an empty
 * list. loadFromRootNode treats each child of the root as a cluster. loadEpic selects either only
 * the clusters named "epic" or only the others, and each child of a selected cluster becomes one
 * button through loadButton. isPickingGlow and isPortal alter the texture name and label of every
 * button alike.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads map buttons from map.xml.
 */
public final class WorldMapXml {

    private static final Logger logger = Logger.getLogger(WorldMapXml.class.getName());

    private WorldMapXml() {
    }

    /**
     * Never returns null. Any exception from opening or parsing the resource is caught and gives
     * an empty list.
     */
    public static List<TextureButton> load(boolean loadEpic, boolean isPickingGlow, boolean isPortal) {
        XmlNode rootNode = null;
        try {
            InputStream input = WurmClientBase.getResourceManager().getResourceAsStream("map.xml");
            rootNode = XmlParser.parse(input);
        } catch (Exception e) {
            if (Options.USE_DEV_DEBUG) {
                logger.log(Level.WARNING, "Could not parse map xml");
            }
        }
        if (rootNode != null) {
            return loadFromRootNode(rootNode, loadEpic, isPickingGlow, isPortal);
        }
        return new ArrayList<>();
    }

    private static List<TextureButton> loadFromRootNode(XmlNode rootNode, boolean loadEpic, boolean isPickingGlow, boolean isPortal) {
        List<TextureButton> result = new ArrayList<>();

        List<XmlNode> cluster = rootNode.getChildren();
        for (XmlNode clusteryNode : cluster) {
            // The match ignores case, so an element named "Epic" also counts as epic.
            boolean isEpic = clusteryNode.getName().equalsIgnoreCase( "epic");

            List<XmlNode> buttons = clusteryNode.getChildren();
            if (loadEpic) {
                if (isEpic) {
                    for (XmlNode buttonsNode : buttons) {
                        result.add(loadButton(buttonsNode, isPickingGlow, isPortal));
                    }
                }
            } else {
                if (!isEpic) {
                    for (XmlNode buttonsNode : buttons) {
                        result.add(loadButton(buttonsNode, isPickingGlow, isPortal));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Child element names are matched ignoring case. Missing properties keep "" or 0, and unknown
     * names are ignored. Non-numeric width, height or position text makes Integer.parseInt throw
     * NumberFormatException, which is outside load's try block and reaches the caller.
     */
    private static TextureButton loadButton(XmlNode buttonsNode, boolean isPickingGlow, boolean isPortal) {

        // Properties of button
        String mapTextureName = "";
        String mapName = "";
        int width = 0;
        int height = 0;
        int xPosition = 0;
        int yPosition = 0;
        String description = "";
        List<XmlNode> buttonProperties = buttonsNode.getChildren();
        for (int i = 0; i < buttonProperties.size(); i++) {
            XmlNode buttonProperty = buttonProperties.get(i);
            String buttonPropertyName = buttonProperty.getName();
            if (buttonPropertyName.equalsIgnoreCase("mapTextureName")) {
                mapTextureName = buttonProperty.getText();
            }
            if (buttonPropertyName.equalsIgnoreCase("mapName")) {
                mapName = buttonProperty.getText();
            } else if (buttonPropertyName.equalsIgnoreCase("width")) {
                width = Integer.parseInt(buttonProperty.getText());
            } else if (buttonPropertyName.equalsIgnoreCase("height")) {
                height = Integer.parseInt(buttonProperty.getText());
            } else if (buttonPropertyName.equalsIgnoreCase("xPosition")) {
                xPosition = Integer.parseInt(buttonProperty.getText());
            } else if (buttonPropertyName.equalsIgnoreCase("yPosition")) {
                yPosition = Integer.parseInt(buttonProperty.getText());
            } else if (buttonPropertyName.equalsIgnoreCase("description")) {
                description = buttonProperty.getText();
            }

        }

        if (isPickingGlow) {
            // Selects the glow variant of the texture; for example, "world" becomes "world.glow".
            mapTextureName = mapTextureName + ".glow";
        }

        if (isPortal) {
            // Portal buttons show the map name and its description on two lines.
            mapName = mapName + '\n' + description;
        }

        // The 3 and 21 are the same offsets WorldMap subtracts from pointer positions for the map
        // area.
        return new TextureButton(mapTextureName, width, height, xPosition, yPosition, mapName, 3, 21);
    }
}
