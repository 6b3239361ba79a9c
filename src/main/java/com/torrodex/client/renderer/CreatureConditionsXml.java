/*
 * Loads a table of condition colors from the "conditions.xml" resource and looks them up by a
 * creature's condition byte. Loading runs once when the class initializes and again on each
 * explicit reload. A lookup first turns the byte into a condition name, then reads that name's
 * color from the shared static map. Reloading through a world rebuilds the map and then asks that
 * world's cell renderer to reload its item colors.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.shared.xml.XmlNode;
import com.torrodex.shared.xml.XmlParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreatureConditionsXml {
    private static final Logger logger = Logger.getLogger(CreatureConditionsXml.class.getName());
    /**
     * Shared by every lookup; each load assigns a fresh map rather than clearing the old one.
     */
    private static Map<String, Color> conditionColors;

    static {
        // Runs on first use of the class, so lookups work without an explicit load call.
        loadConditionColors();
    }

    public CreatureConditionsXml() {
    }

    public static void loadConditionColors() {
        // The new map is assigned before the resource is read, so a failed read leaves it empty
        // and every lookup returns null.
        conditionColors = new HashMap<>();
        XmlNode rootNode = null;

        try {
            InputStream xmlStream = WurmClientBase.getResourceManager().getResourceAsStream("conditions.xml");
            rootNode = XmlParser.parse(xmlStream);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not load conditions xml due to " + e);
            return;
        }

        if (rootNode != null) {
            List<XmlNode> items = rootNode.getChildren();

            // Colors are keyed by element name, so a repeated name keeps only the last color
            // parsed for it.
            for (XmlNode item : items) {
                String name = item.getName();
                // Catching per item means one malformed entry is logged and skipped while the rest
                // still load.
                try {
                    Color conditionColor = loadConditionColor(item);
                    conditionColors.put(name, conditionColor);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not load condition color " + name + " due to " + e);
                }
            }

        }
    }

    /**
     * Each item's first child must hold r, g and b as its first three children. A missing child or
     * an unparsable number throws, and the caller skips that item.
     */
    private static Color loadConditionColor(XmlNode item) {
        XmlNode colorNode = item.getChildren().get(0);
        float r = Float.parseFloat(colorNode.getChildren().get(0).getText());
        float g = Float.parseFloat(colorNode.getChildren().get(1).getText());
        float b = Float.parseFloat(colorNode.getChildren().get(2).getText());
        return new Color(r, g, b);
    }

    /**
     * Returns null when the code has no name or the map has no entry for it; for example, 3
     * becomes "raging", and that key's color is returned.
     */
    public static Color findConditionColor(byte condition) {
        String conditionName = conditionToString(condition);
        if (conditionName == null) {
            return null;
        } else {
            try {
                return conditionColors.get(conditionName);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Only codes 1 through 11 have names; 0, negatives and anything above 11 give null.
     */
    public static String conditionToString(byte condition) {
        switch (condition) {
            case 1:
                return "fierce";
            case 2:
                return "angry";
            case 3:
                return "raging";
            case 4:
                return "slow";
            case 5:
                return "alert";
            case 6:
                return "greenish";
            case 7:
                return "lurking";
            case 8:
                return "sly";
            case 9:
                return "hardened";
            case 10:
                return "scared";
            case 11:
                return "diseased";
            default:
                return null;
        }
    }

    /**
     * The map is rebuilt first so that the renderer's refresh runs after the new colors are in
     * place.
     */
    public static void reloadConditionColors(World world) {
        loadConditionColors();
        world.getCellRenderer().reloadItemColors();
    }
}
