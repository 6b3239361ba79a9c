/*
 * Defines the common base for every entry in the options window and builds the complete,
 * categorized set of those entries. Each constructor adds the new widget to a static master list,
 * so building the category map also fills that list. prepareOptionsForIngameChanges and the reset
 * path of getOptionsMap then walk the master list rather than the map. getOptionsMap builds the
 * map on its first call and caches it; later calls only tell each registered widget to forget
 * pending edits. Subclasses supply the Swing component, change tracking and saving, while this
 * class owns the right-aligned label, its tooltip and the long-explanation dialog.
 */
package com.torrodex.client.options.gui;

import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.options.Options;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Base class for a widget used in the options window.
 */
public abstract class OptionWidget
{
    // the actual mapping of the category name to the list of options in that category
    private static Map<String, List<OptionWidget>> optionsMap;

    // a master list of all options, required for disabling/enabling options based on client state
    private static final List<OptionWidget> allOptions = new ArrayList<>();

    /**
     * Label text, fixed at construction: the given description with ": " appended, or the empty
     * string when the description is null.
     */
    private final String description;
    /**
     * Short tooltip exactly as passed, which may be null. The three-argument constructor can
     * replace the label's tooltip with the long text, but this field keeps the short value.
     */
    private final String toolTip;
    /**
     * HTML shown by displayLongDescription. It is empty unless the three-argument constructor
     * received non-null text. It is not final because that constructor assigns it after delegating
     * to the two-argument one.
     */
    private String longDescription;
    /**
     * One label per widget, created once. Its text, alignment, tooltip and colour are all set
     * during construction.
     */
    private final JLabel label;

    /**
     * Package-private, so only classes in this package can create widgets. Every instance joins
     * the static master list as the last step here, whether or not it is later placed in a
     * category. Nothing in this class removes entries, so each construction grows the list by one.
     */
    OptionWidget(String aDescription, String aToolTip)
    {
        // Example: "Shadows" becomes "Shadows: ", so the label reads as a prompt in front of the
        // component. A null description gives an empty label instead of the text "null: ".
        this.description = (aDescription == null) ? "" : aDescription + ": ";
        this.toolTip = aToolTip;
        // Right alignment puts the end of each label against its component, so rows with labels of
        // different lengths line up at the same edge.
        this.label = new JLabel(description, JLabel.RIGHT);
        // When the short tooltip is null, Swing shows no tooltip for the label.
        this.label.setToolTipText(this.toolTip);
        // Assigned here so the field is never null, even for widgets built through this
        // constructor alone.
        this.longDescription = "";

        // Registering here is what lets prepareOptionsForIngameChanges and the reset branch of
        // getOptionsMap reach every widget without knowing the category map.
        allOptions.add(this);
    }

    /**
     * Adds a long HTML explanation to a widget. Delegation runs first, so the label, the short
     * tooltip and the registration in the master list already exist when the long text is applied.
     */
    OptionWidget(String aDescription, String aToolTip, String aLongDescription)
    {
        this(aDescription, aToolTip);
        // The field keeps the text exactly as given. The closing tag appended below goes only into
        // the tooltip, because it is the parameter, not the field, that is reassigned afterwards.
        this.longDescription = (aLongDescription == null) ? "" : aLongDescription;

        // Only a non-null long text changes the label. With null, the widget looks and behaves
        // like one built by the two-argument constructor.
        if (aLongDescription != null)
        {
            // Labels that carry a long explanation get a dark gray foreground, which sets them
            // apart from labels built without one.
            this.label.setForeground(Color.DARK_GRAY);
            // Example: "<html>Sets source for the autorun file.<br />" does not end with the
            // closing tags, so the tooltip becomes that text followed by "</body></html>". Text
            // that already ends with those tags is used unchanged.
            if (!aLongDescription.endsWith("</body></html>"))
                aLongDescription += "</body></html>";
            // This replaces the short tooltip set by the delegated constructor. A widget given
            // both texts, such as the work-sounds entry, shows the long HTML on hover, and its
            // short text remains only in the toolTip field.
            this.label.setToolTipText(aLongDescription);
        }
    }

    /**
     * Opens a modal information dialog containing the long explanation. For a widget without long
     * text, the dialog still opens but shows an empty label. Because the method is final,
     * subclasses all share this behaviour.
     */
    public final void displayLongDescription()
    {
        // Uses the stored long text. That text lacks the closing tags the tooltip received
        // whenever it was passed without them.
        JLabel descLabel = new JLabel(this.longDescription);
        // A fixed plain 12-point font replaces the look-and-feel default for the dialog body.
        descLabel.setFont(new Font("Sans Serif", Font.PLAIN, 12));
        // The label serves as the parent component, so the dialog is tied to and positioned over
        // the window that holds the label. The call blocks until the user closes the dialog.
        JOptionPane.showMessageDialog(this.label, descLabel, "Option Explanation", JOptionPane.INFORMATION_MESSAGE);
    }

    /*******************************************
     * Util methods for the whole class        *
     *******************************************/

    // returns all the options
    public static final List<OptionWidget> getAllOptions()
    {
        // Returns the static list itself, not a copy. Callers see widgets registered later, and
        // any change a caller makes affects every other user of the list.
        return allOptions;
    }

    // to be executed when the client state changes in a fashion such that
    // there are readonly options
    public static final void prepareOptionsForIngameChanges()
    {
        // Walks the master list rather than the category map, so it also reaches widgets that were
        // built but never placed in a category. If no widget has been constructed yet, the loop
        // does nothing.
        for (OptionWidget widget : allOptions)
        {
            // Each subclass decides for itself whether it is read-only in game. The loop has no
            // early exit, so every registered widget is asked.
            widget.disableIfReadonly();
        }
    }

    // builds options once, and just resets them on future calls
    public static final Map<String, List<OptionWidget>> getOptionsMap()
    {
        // Lazy build: the first call creates every widget, and the constructors fill the master
        // list along the way.
        if (optionsMap == null)
        {
            // Freshly built widgets start from their constructors' state, so this branch runs no
            // forgetChanges pass.
            optionsMap = buildOptions();
        }
        else
        {
            // Later calls reuse the same widget objects. Resetting each one discards edits still
            // pending from an earlier use of the window, so the map is returned with its
            // components reinitialized.
            for (OptionWidget widget : allOptions)
            {
                // This reaches every registered widget, including any built outside buildOptions,
                // not only those in the returned map.
                widget.forgetChanges();
            }
        }
        // Returns the cached map itself, so every caller after the first shares one instance and
        // one set of components.
        return optionsMap;
    }

    /*******************************************
     * Required subclass methods               *
     *******************************************/

    /**
     *  Attempt to save pending changes for an option.  If the user is applying
     *  options in-game, this method is called.
     */
    public abstract void saveChangesIndirectly();

    /**
     *  Attempt to save pending changes for an option.  If the user is applying
     *  options at the options window, this method is called.
     */
    public abstract void saveChanges();

    /**
     *  Forget about pending changes and reinitialize the Swing component.
     */
    public abstract void forgetChanges();

    /**
     *  Do we have any changes pending?
     */
    public abstract boolean hasChanges();

    /**
     *  Disable this option if it should not be changed while ingame.
     */
    abstract void disableIfReadonly();

    /**
     * @return The Swing component used by the option.
     */
    public abstract JComponent getComponent();

    /**
     * Always returns the same JLabel instance. A Swing component can have only one parent, so this
     * label can sit in only one container at a time.
     */
    public final JLabel getLabel()
    {
        return this.label;
    }

    /*******************************************
     * Option builder method                   *
     *******************************************/

    // creates every option widget and groups them by category name
    private static Map<String, List<OptionWidget>> buildOptions()
    {
        // *******       GRAPHICS OPTIONS       *******
        List<OptionWidget> graphicsOptions = new ArrayList<>(20);
        // Graphics entries: every one here passes null as the short tooltip plus a long HTML text.
        // So every label in this category is dark gray and shows the long text on hover. The
        // list's initial capacity of 20 only sizes the backing array; 17 widgets are added here.
        graphicsOptions.add(new MultiOptionWidget(Options.terrainDetail, "Terrain resolution", null,
                "<html><body>Choose from low, medium, or high.  This has some effect on performance and affects<br />" +
                "the quality.  The higher the setting, the more detailed the landscape farther away from you.<br />" +
                "If you appreciate a good view, then use high unless your computer cannot handle it.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.waterDetail, "Water detail", null,
                "<html><body>Sets the level for water rendering. Low will give a decent performance boost<br />" +
                "for those on older machines. Select high to allow reflections.<br /><br />" +
                "Recommended Setting: High<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.reflections, "Water reflections", null,
                "<html><body>Sets which objects are reflected in water.  Has a strong effect on performance if set<br />" +
                "too high.<br /><br />" +
                "Recommended Setting: Sky, Terrain<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.tileDecorations, "Tile decorations", null,
                "<html><body>Sets how detailed tiles look.  Has an exceptional effect on performance if set too high.<br />" +
                "<br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // The visible label is the quoted string as written; the option it edits is
        // treeRenderingDistance.
        graphicsOptions.add(new MultiOptionWidget(Options.treeRenderingDistance, "TreePosition render distance", null,
                "<html><body>Sets the amount of trees you can see at a distance.  Set this to high if you enjoy a good<br />" +
                "view.  Has a strong effect on performance if set too high.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.structureRenderingDistance, "StructureData render distance", null,
                "<html><body>Sets how far structures are visible.  Set this to high if you enjoy a good view.  Has a<br />" +
                "slight effect on performance if set too high.<br /><br />" +
                "Recommended Setting: Far<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.itemCreatureRenderingDistance, "Item/creature render distance", null,
                "<html><body>Sets how far away creatures and items are visible.  Setting this option to extreme aids in the<br />" +
                "search of creatures and items.  Has a slight effect on performance if set too high.<br /><br />" +
                "Recommended Setting: Extreme<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.selfAnimationplayback, "Avatar's animations", null,
                "<html><body>Sets which player animations to play.  Only has an effect on performance when large crowds of<br />" +
                "players are present.<br /><br />" +
                "Recommended Setting: All<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.colladaAnimations, "Animation quality", null,
                "<html><body>Some preset packages for animation quality. Changes smoothness and distance of animations.<br /><br />" +
                "Recommended Setting: High<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.skyDetail, "Sky detail", null,
                "<html><body>Sets how detailed the sky and clouds look.  Has a strong effect on performance.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.caveDetail, "Cave detail", null,
                "<html><body>Sets how detailed caves look.  Even when set too high, this has a negligable effect<br />" +
                "on performance.<br /><br />" +
                "Recommended Setting: High<br />" +
                "<b>Tip:</b> Cave walls looking too spiky?  Change this setting to <i>low</i> for flat walls!<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // The shadow level and the shadow map size entries are adjacent in insertion order. Keep
        // them together when reordering this list.
        graphicsOptions.add(new MultiOptionWidget(Options.shadowLevel, "Shadows", null,
                "<html><body>Sets which shadows are produced.  This has an extreme effect on performance.<br /><br />" +
                "Recommended Setting: Simplified Objects<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.shadowMapSize, "Shadowmap size", null,
                "<html><body>Sets size of the shadow map.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // The three boolean toggles are mixed into the same list as the choice widgets. Position
        // in the list, not widget type, determines where each row falls.
        graphicsOptions.add(new BooleanOptionWidget(Options.renderDistant, "Render distant terrain", null,
                "<html><body>Enables rendering of distant terrain.  Great for determining your position relative to landmarks.<br />" +
                "Has a moderate effect on performance.<br /><br />" +
                "Recommended Setting: Checked<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new BooleanOptionWidget(Options.tileTransitions, "Render tile transitions", null,
                "<html><body>Enables tile transitions, or the blending between one tile type and another.  Has a very slight<br />" +
                "effect on performance.<br /><br />" +
                "Recommended Setting: Checked<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new BooleanOptionWidget(Options.renderSunGlare, "Render sun glare", null,
                "<html><body>Enables a glare around the sun.  Not recommended unless you strive for realism.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        graphicsOptions.add(new MultiOptionWidget(Options.guiSkins, "GUI Skin", null,
                "<html><body>Determines which GUI skin will be used in-game.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));

        // *******    ADVANCED GRAPHICS OPTIONS    *******
        List<OptionWidget> advancedOptions = new ArrayList<>(25);
        // The advanced list is given capacity 25 but ends with 30 or 31 entries, depending on the
        // test-client branch below. ArrayList grows as needed, so the number is only a sizing
        // hint.
        advancedOptions.add(new MultiOptionWidget(Options.maxTextureSize, "Maximum texture size (normal textures)", null,
                "<html><body>Determines the maximum size (in kilobytes) of textures stored on the VRAM.<br /><br />" +
                "Recommended Setting: 512<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.playerTextureSize, "Player Texture Resolution", null,
                "<html><body>Determines how detailed the players will look<br /><br />" +
                "Recommended Setting: 1024<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.megaTextureSize, "Maximum texture size (megatextures)", null,
                "<html><body>Determines the maximum size (in kilobytes) of megatextures stored on the VRAM.<br />" +
                "Generally, these textures are very rare (splash screen, for example) and do not have a significant impact on VRAM usage.<br /><br />" +
                "Recommended Setting: No Limit<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.reflectionTextureSize, "Reflection quality", null,
                "<html><body>Determines how detailed water reflections are.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.offscreenTextureSize, "Terrain/shadow resolution", null,
                "<html><body>Determines how detailed the terrain and certain shadows look. This setting<br />" +
                "has a very strong impact on VRAM usage, with the maximum setting using more than<br />" +
                "200mb.<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.textureScalingHint, "Texture scaling hint, when not using large textures", null,
                "<html><body>Determines how smooth textures look.  Nearest Neighbor gives a pixelated look, while<br />" +
                "Bilinear and Bicubic give a smoother, more detailed look.  May have a strong effect on performance.<br /><br />" +
                "Recommended Setting: Bilinear<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // A toggle placed immediately before the value it governs: the culling cutoff follows
        // here. The same pattern holds for LoD and dynamic lights below. Insertion order is what
        // keeps each pair adjacent, so move them together.
        advancedOptions.add(new BooleanOptionWidget(Options.enableContributionCulling, "Enable Contribution Culling", null,
                "<html><body>Enable or disable contribution culling of objects.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Enabling this setting may increase performance.</b></font>"));
        // Range entries pass two integers after the label where other widgets pass a short
        // tooltip. This one passes 50 and 25; other ranges use pairs such as 10 and 5, 15 and 5,
        // or 1 and 1.
        advancedOptions.add(new RangeOptionWidget(Options.contributionCullingStatic, "Contribution Culling (Static Items)", 50, 25,
                "<html><body>Determines the cutoff point for small static objects rendered at a distance. Higher setting will allow<br />" +
                "smaller static objects to be seen from farther away.<br /><br />" +
                "Recommended Setting: 150<br />" +
                "<font color=\"red\"><b>Contribution culling must be enabled for this to take effect.</b></font>" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.enableLod, "Enable LoD (Level of Detail)", null,
                "<html><body>Enable or disable LoD to allow models to change detail depending on distance from the player.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Performance entirely dependant on hardware.</b></font>"));
        // LoD distance follows its enable toggle directly, matching the toggle-then-value ordering
        // used throughout this list.
        advancedOptions.add(new MultiOptionWidget(Options.lod, "LoD Distance", null, "<html><body>The distance that the LoD will start from<br /><br />" +
                "Recommended Setting: Medium<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.limitDynamicLights, "Limit dynamic lights", null,
                "<html><body>If set, enables the max dynamic lights limit.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Enabling this and setting a low imit will increase performance.</b></font>"));
        // Passes 1 and 1 as its two range integers, the smallest pair in this list.
        advancedOptions.add(new RangeOptionWidget(Options.maxDynamicLights, "Maximum dynamic lights", 1, 1,
                "<html><body>If set to non-zero, limit the maximum number of dynamic lights in rendering to the set number.<br />" +
                "If set to zero, render with unlimited number of lights.<br /><br />" +
                "Recommended Setting: 0<br />" +
                "<font color=\"red\"><b>Setting this to a low non-zero number (8 or less) may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.prettyTrees, "Pretty trees (models near player)", null,
                "<html><body>If checked, trees close to you will be rendered as models instead of flat textures.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // Not every long text ends with a red performance line; this one stops after the
        // recommendation. Because it does not end with the closing tags, those tags are still
        // appended for the tooltip.
        advancedOptions.add(new BooleanOptionWidget(Options.phobiaModels, "Phobia Mode", null,
                "<html><body>If checked, models that are considered phobic will be switched to a blob.<br /><br />" +
                "Recommended Setting: Off<br />"));
        advancedOptions.add(new BooleanOptionWidget(Options.prettyWeather, "Pretty weather", null,
                "<html><body>Determines how detailed certain weather events (like fog, rain, snow, etc) look.<br />" +
                "This has a strong effect on performance.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // The compressed-texture toggle comes before the S3TC entry that the long text says
        // applies only when compression is on.
        advancedOptions.add(new BooleanOptionWidget(Options.useCompressedTexture, "Use compressed textures", null,
                "<html><body>If checked, textures are compressed to save VRAM usage.  However, this has a very<br />" +
                "strong effect on the quality of <i>all</i> textures.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.useCompressedTextureS3TC, "Use S3TC/DXT when using compressed textures", null,
                "<html><body>When textures are compressed, this determines which compression method is used.<br />" +
                "S3TC/DXT compression generally looks better than the default OpenGL compression method.<br /><br />" +
                "Recommended Setting: On (only if compressed textures is enabled!)<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.screenshotFileFormat, "Screenshot image file format", null,
                "<html><body>The file format to use when saving a screenshot to disk.  JPG will give smaller files.<br />" +
                "PNG will give slightly better quality but will create much larger files.<br /><br />" +
                "Recommended Setting: JPG<br />" +
                "<font color=\"red\"><b>Lowering this setting ... doesn't really have an effect on performance.</b></font>"));
        // This entry, like the particle toggles after it, is a plain boolean with a long HTML text
        // only.
        advancedOptions.add(new BooleanOptionWidget(Options.highResBinoculars, "High resolution spyglass", null,
                "<html><body>Makes everything render in 'near' mode while using spyglass. Can result in massive performance drop.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.useNonAlphaParticles, "Show birds, butterflies, fish, and falling leaves", null,
                "<html><body>Exactly what it says on the tin.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.useAlphaParticles, "Show smoke and fire particles", null,
                "<html><body>Shows smoke and fire on campfires, forges, ovens, etc.<br />" +
                "));<br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.anisotropicFilteringLevel, "Anisotropic Texture Filtering level", null,
                "<html><body>Determines how detailed textures look at an oblique viewing angle at a distance.<br /><br />" +
                "Recommended Setting: 1<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.antialiasSampleLevel, "Antialiasing level", null,
                "<html><body>Reduces jagged edges on objects.  Has a strong effect on performance.<br /><br />" +
                "Recommended Setting: 0<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.modelLoaderThreadCount, "Model loading threads", null,
                "<html><body>Determines how many models can be loaded simultaneously.  A higher setting may not be<br />" +
                "supported by your CPU!<br /><br />" +
                "Recommended Setting: 5<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new MultiOptionWidget(Options.modelLoaderThreadPriority, "Model Loader Thread Priority", null,
                "<html><body>Determines how much priority is given to each model loading process.  A higher priority<br />" +
                "means quicker load times, at the expense of performance.<br /><br />" +
                "Recommended Setting: Normal<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));

        // The third-person entry is added only when both IS_TEST_CLIENT and USES_TEST_SERVER are
        // true at the moment the map is first built. The map is cached afterwards, so later
        // changes to those flags neither add nor remove it. When the entry is absent, the
        // field-of-view range directly follows the model-loader priority entry.
        if (WurmMain.IS_TEST_CLIENT && WurmMain.USES_TEST_SERVER)
        {
            advancedOptions.add(new BooleanOptionWidget(Options.thirdPersonCamera, "Third Person View", null,
                    "<html><body>Changes the camera to be in third person.<br /><br />" +
                    "Recommended Setting: false<br />"));
        }

        // Passes 10 and 5 as its two range integers, with a long text but no red performance line.
        advancedOptions.add(new RangeOptionWidget(Options.fovHorizontal, "Field of View (FOV)", 10, 5,
                "<html><body>Determines the horizontal field of view of the game camera.<br /><br />" +
                        "Recommended Setting: 80<br />"));
        // The vsync toggle, the frame-limiter toggle and the two frame-limit ranges sit together
        // in this order at the end of the advanced list.
        advancedOptions.add(new BooleanOptionWidget(Options.vsyncEnabled, "Enable vsync (acts as a cap on frame limiter)", null,
                "<html><body>Synchronizes the game's refresh interval with your monitor's blanking interval, eliminating<br />" +
                "tear lines.<br /><br />" +
                "Recommended Setting: On<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new BooleanOptionWidget(Options.fpsLimitEnabled, "Enable frame limiter", null,
                "<html><body>Limits the number of frames per second to the value of the option below.<br /><br />" +
                "Recommended Setting: Off<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // The active and background frame limits both pass 15 and 5. Changing one pair leaves the
        // other unchanged.
        advancedOptions.add(new RangeOptionWidget(Options.fpsLimit, "Frame limit (while active)", 15, 5,
                "<html><body>Restrict the number of frames per second to the given value. Can reduce unnecessary system load.<br /><br />" +
                "Recommended Setting: 60<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        advancedOptions.add(new RangeOptionWidget(Options.fpsLimitBackground, "Frame limit (in background)", 15, 5,
                "<html><body>Restrict the number of frames per second to the given value while the game is in the background.<br />" +
                "Can reduce unnecessary system load.<br /><br />" +
                "Recommended Setting: 60<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));

        // *******          SOUND OPTIONS       *******
        List<OptionWidget> soundOptions = new ArrayList<>();
        // The sound list has no capacity hint and ends with 17 entries. The engine choice comes
        // first, then its volume. Each level range follows the on/off entry it belongs to: buzz
        // level after buzz, footsteps level after footsteps, music level after music.
        soundOptions.add(new MultiOptionWidget(Options.soundEngine, "Sound engine", null,
                "<html><body>Chooses the sound engine used in game, between None (silent), Software or Hardware (OpenAL).  This will cause<br/>" +
                "sounds to be played for certain actions, if you have downloaded the optional packs.  This is your own preference.<br /><br />" +
                "Recommended Setting: Software"));
        // Passes 5 and 1 as its two integers, the same pair used by the other sound level ranges.
        soundOptions.add(new RangeOptionWidget(Options.soundAlGain, "OpenAL Volume", 5, 1,
                "<html><body>Sets the volume sounds are played ingame. 10 is default.<br /><br />" +
                "Recommended Setting: 10"));
        soundOptions.add(new BooleanOptionWidget(Options.cacheSounds, "Cache decoded sounds", null,
                "<html><body>Keeps decoded sound files in RAM for a while. Reduces CPU load at the cost of more RAM usage.<br /><br />" +
                "Recommended Setting: Checked (for less CPU usage) or Unchecked (for less RAM usage)<br />" +
                "<font color=\"red\"><b>Enabling this setting may increase performance.</b></font>"));
        soundOptions.add(new BooleanOptionWidget(Options.soundDoppler, "Activate Doppler effect", null,
                "<html><body>Enables the use of the Doppler effect in-game.  Only available for the Hardware (OpenAL) sound engine.<br /><br />" +
                "Recommended Setting: Varies<br />" +
                "<font color=\"red\"><b>Disabling this setting may increase performance.</b></font>"));
        soundOptions.add(new BooleanOptionWidget(Options.playAmbients, "Play ambient sound", null,
                "<html><body>Plays ambient sounds specific to the current area and time of day around your avatar (i.e. Chirping birds, howling wolves, etc)<br />" +
                "<br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new BooleanOptionWidget(Options.playBuzz, "Play background buzz sound", null,
                "<html><body>When checked, this option adds another level of realism in the form of ... STATIC!<br /><br />" +
                "Recommended Setting: Off"));
        soundOptions.add(new RangeOptionWidget(Options.buzzLevel, "Buzz level (2 = normal)", 5, 1,
                "<html><body>Determines how loud the background buzz (i.e. static) is.<br /><br />" +
                "Recommended Setting: 2"));
        soundOptions.add(new BooleanOptionWidget(Options.playCombat, "Play combat sounds", null,
                "<html><body>Plays fighting-related sounds during combat.<br /><br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new BooleanOptionWidget(Options.playDoor, "Play door sounds", null,
                "<html><body>Plays sounds when doors open and close<br /><br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new BooleanOptionWidget(Options.playEmotes, "Play emotes", null,
                "<html><body>Plays sounds when emotes are used.<br /><br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new BooleanOptionWidget(Options.playFootsteps, "Play footsteps", null,
                "<html><body>Plays footstep sounds of yourself and others.<br /><br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new RangeOptionWidget(Options.footStepsLevel, "Footsteps level", 5, 1,
                "<html><body>Sets the volume of footstep sounds.<br /><br />" +
                "Recommended Setting: 10"));
        soundOptions.add(new BooleanOptionWidget(Options.playMusic, "Play music scores", null,
                "<html><body>Chooses to have the client play music on startup and occasionally throughout the game<br />" +
                "<br />" +
                "Recommended Setting: Checked"));
        soundOptions.add(new RangeOptionWidget(Options.musicsLevel, "Music level", 5, 1,
                "<html><body>Sets the volume of the music.<br /><br />" +
                "Recommended Setting: 5"));
        soundOptions.add(new BooleanOptionWidget(Options.playWeather, "Play weather sounds", null,
                "<html><body>Plays sounds for specific weather conditions around your avatar (i.e. wind, rain, etc)<br /><br />" +
                "Recommended Setting: Checked"));
        // Passes both a short tooltip and a long text. The constructor lets the long text replace
        // the tooltip, so the short text stays only in the toolTip field.
        soundOptions.add(new BooleanOptionWidget(Options.playWork, "Play work sounds", "Crafting and terraforming sounds.",
                "<html><body>Plays work-related sounds such as hammering and sawing.<br /><br />" +
                "Recommended Setting: Checked"));
        // Like the work-sounds entry, the short tooltip here is replaced on the label by the long
        // HTML.
        soundOptions.add(new BooleanOptionWidget(Options.playPMAlert, "Enable PM alert sounds", "Enables a sound that is played when you receive a new private message",
                "<html><body>Enables a sound alert when you receive a new private message.<br /><br />" +
                        "Recommended Setting: Unchecked"));

        // *******    RESOLUTION/DISPLAY OPTIONS    *******
        DisplayOptionWidget displayManager = new DisplayOptionWidget(Options.screenSettings);

        // The Game list starts with capacity 10 but receives far more entries. ArrayList expands
        // automatically, so the number only sizes the first allocation.
        List<OptionWidget> gameOptions = new ArrayList<>(10);
        // The first four Game rows wrap components taken from the single DisplayOptionWidget built
        // over Options.screenSettings. Display mode, resolution, custom resolution and refresh
        // rate therefore all operate on one shared object. Creating a separate DisplayOptionWidget
        // for one row would split them.
        gameOptions.add(new DisplayOptionWrapper(displayManager.getWindowModeComponent(), "Display mode",
                "<html><body>This option changes the way the game's window acts.  Each window is default sized to the value of \"Resolution\".<br />" +
                "Windowed - Shows a non-resizable window with default size \"Resolution\".<br />" +
                "Windowed Resizable - Shows a resizable window with default size \"Resolution\".<br />" +
                "Windowed Fullscreen - Shows a non-resizable fullscreen window with the titlebar visible.<br />" +
                "Fullscreen - Displays the game in fullscreen mode.<br /><br />" +
                "Recommended Setting: Windowed Resizable"));
        gameOptions.add(new DisplayOptionWrapper(displayManager.getResolutionComponent(), "Resolution",
                "<html><body>This option is the window's (and game's) size on the screen, in pixels.  Depending on the setting of \"Display mode\",<br />" +
                "the size of the window may or may not be changed by the user.<br /><br />" +
                "Recommended Setting: 1024 x 768<br />" +
                "<font color=\"red\"><b>Lowering this setting may increase performance.</b></font>"));
        // This wrapper passes null where the neighbouring wrappers pass a name, and it supplies no
        // long text.
        gameOptions.add(new DisplayOptionWrapper(displayManager.getCustomResolutionComponent(), null));
        // Last of the four display rows taken from the shared display object; the GUI entries
        // follow.
        gameOptions.add(new DisplayOptionWrapper(displayManager.getRefreshRateComponent(), "Refresh rate",
                "<html><body>This option is the number of times per second that the game redraws itself.  The higher this option, the faster and clearer<br />" +
                "movement becomes, at the expense of CPU usage.<br /><br />" +
                "Recommended Setting: 60hz<br /><br /><i>Make sure your monitor can support a higher refresh rate!  If it does not, you may <b>permanently</b> damage your monitor!"));

        // *********         GUI OPTIONS          *********
        gameOptions.add(new MultiOptionWidget(Options.guiTransparancy, "GUI window opacity", "Sets the transparency of windows ingame.",
                "<html><body>This option controls the opacity of all GUI windows in-game, from the inventory to the health bar, where 100% is fully opaque<br />" +
                "and 0% is transparent.<br /><br />" +
                "Recommended Setting: 75%"));
        // From here most Game entries pass a short tooltip and a long text. As in the constructor,
        // the long text becomes the hover tooltip and the label turns dark gray.
        gameOptions.add(new BooleanOptionWidget(Options.renderPicked, "Outline hovered objects", "Outlines hovered objects ingame.",
                "<html><body>If checked, certain objects in game will be outlined when the mouse hovers over them.<br /><br />" +
                "Recommended Setting: Checked<br />"));
        gameOptions.add(new BooleanOptionWidget(Options.chatCensor, "Censor bad language", "Censors obscene language.",
                "<html><body>If checked, all obscene language will be replaced by a period.<br /><br />" +
                "Recommended Setting: Checked<br />"));
        gameOptions.add(new BooleanOptionWidget(Options.inverseMouse, "Invert mouse", "Inverts mouse movement.",
                "<html><body>If checked, the movement of the mouse is reversed.<br /><br />" +
                "Recommended Setting: Unchecked."));
        // The argument order differs from the other range entries: the short tooltip comes before
        // the two integers (5 and 1), and no long text follows.
        gameOptions.add(new RangeOptionWidget(Options.freeLookModeSensitivity, "Free look mode mouse sensitivity", "Sets the mouse sensitivity when in free look mode", 5, 1));
        // The three free-look toggles pass only a label and a short tooltip, with no long text.
        // They are kept next to the sensitivity range they relate to.
        gameOptions.add(new BooleanOptionWidget(Options.freeLookModeDisableOnOpenComponent, "Disable free look mode on open component", "Disable free look mode when open component, example open inventory"));
        gameOptions.add(new BooleanOptionWidget(Options.freeLookModeDisableOnCloseComponent, "Disable free look mode on close component", "Disable free look mode when closing component, example closing inventory"));
        gameOptions.add(new BooleanOptionWidget(Options.freeLookModeDisableOnCombat, "Disable free look mode on combat", "Disable free look mode when entering combat"));

        // The short tooltip is passed on its own line between the label and the long text. Both
        // are supplied, and the long text ends up as the hover tooltip.
        gameOptions.add(new BooleanOptionWidget(Options.loadInventoryStartup, "Prefetch inventory contents",
                "Loads inventory contents at loading time.",
                "<html><body>If checked, inventory contents are loaded at loading time.<br /><br />" +
                "Recommended Setting: Checked<br /><br />" +
                "<font color=\"red\"><b>Lowering this setting may decrease game loading time.</b></font>"));
        // The hide-message toggles here pass only a label and a short tooltip. The label says
        // "Hide", matching the hide flag, so a plain BooleanOptionWidget is used.
        gameOptions.add(new BooleanOptionWidget(Options.hidePersonalGoalOnStarup, "Hide personal goal on startup",
                "Prevents the server from opening the personal goal window automatically when logging in."));
        gameOptions.add(new BooleanOptionWidget(Options.hideOnScreenInfoMessages, "Hide info on screen messages",
                "If checked the info on screen messages will not be shown."));
        gameOptions.add(new BooleanOptionWidget(Options.hideOnScreenFailMessages, "Hide fail on screen messages",
                "If checked the fail on screen messages will not be shown."));
        gameOptions.add(new BooleanOptionWidget(Options.hideOnScreenHostileMessages, "Hide hostile on screen messages",
                "If checked the hostile on screen messages will not be shown, example when a guard tower is being capped."));

        // These entries edit hide flags while the label asks whether to display something. They
        // use InverseBooleanOptionWidget, in contrast to the plain BooleanOptionWidget used where
        // label and flag agree.
        gameOptions.add(new InverseBooleanOptionWidget(Options.hideMenuExamine, "Display 'examine' in menus", "Adds an 'examine' option to menus.",
                "<html><body>If checked, an \"examine\" option is added to your menu that will give information about the object being examined.<br /><br />" +
                "Recommended Setting: Checked."));
        gameOptions.add(new InverseBooleanOptionWidget(Options.hideMenuNoTarget, "Display 'no target' in menus", "Adds a 'no target' option to menus.",
                "<html><body>If checked, a \"no target\" option is added to your menu.  This option clears your current monster target.<br /><br />" +
                "Recommended Setting: Checked."));
        gameOptions.add(new InverseBooleanOptionWidget(Options.hideMenuSpamMode, "Display 'spam mode' in menus", "Adds a 'no target' option to menus.",
                "<html><body>If checked, a \"spam mode\" option is added to your menu.  This option shows all attempts and failures at attacking a monster.  This<br />" +
                "is useful for low fight skill players.<br /><br />" +
                "Recommended Setting: Checked (If low fight skill), Unchecked (If high fight skill)"));
        gameOptions.add(new InverseBooleanOptionWidget(Options.hideMenuStop, "Display 'stop' in menus", "Adds a 'stop' option to menus.",
                "<html><body>If checked, a \"stop\" option is added to your menu.  When this option is clicked, it will stop the currently queued action.<br /><br />" +
                        "Recommended Setting: Checked."));
        // The label says "Display" and the option is a show flag, so the plain boolean widget is
        // used here.
        gameOptions.add(new BooleanOptionWidget(Options.showBodyInInventory, "Display 'body' in inventory", "Adds the bodyparts to the inventory.",
                "<html><body>If checked, the bodyparts will be shown in the inventory window.<br /><br />" +
                "Recommended Setting: Unchecked."));
        gameOptions.add(new BooleanOptionWidget(Options.showOldQuickbarButtons, "Display the old quickbar", "Adds the old quickbar.",
                "<html><body>If checked, the old quickbar will be shown.<br /><br />" +
                "Recommended Setting: Unchecked."));
        gameOptions.add(new BooleanOptionWidget(Options.treeListOutline, "Outline hovered item in lists", "Outlines items in lists when the mouse is over them.",
                "<html><body>If checked, any item in any list will be outlined if hovered over by the mouse.<br /><br />" +
                "Recommended Setting: Checked."));
        gameOptions.add(new BooleanOptionWidget(Options.localInEvent, "Move local player list to event tab", "Moves the local player list to the event tab.",
                "<html><body>If checked, the local player list will be moved from the \"Local\" channel to the Event tab.<br /><br />" +
                "Recommended Setting: Checked."));
        gameOptions.add(new BooleanOptionWidget(Options.materialAsSuffix, "Show material after item name in item lists", "Shows item materials in item lists.",
                "<html><body>If checked, the material an item was made from will be appended to the end of the name.  For example, a pickaxe made from iron will be displayed<br />" +
                "as \"Pickaxe, iron\".<br /><br />" +
                "Recommended Setting: Checked."));
        gameOptions.add(new BooleanOptionWidget(Options.shiftDragEnabled, "Enable shift-drag in GUI", "Enables shift-drag in container lists.",
                "<html><body>If checked, when you shift-drag an item in your inventory or a container, a prompt will appear asking you the quantity of items you wish to transfer to<br/>" +
                "another container.<br /><br />" +
                "Recommended Setting: Checked."));

        // Label and flag both say "hide", so a plain boolean widget pairs with this hide flag.
        gameOptions.add(new BooleanOptionWidget(Options.hideInactiveFriendsFromList, "Hide inactive players from friendlist", "Hides all friends who have not been logged in for more than one year."));

        gameOptions.add(new BooleanOptionWidget(Options.mountRotation, "Rotate player together with mount", "Rotates player together with animal/cart/boat if rotation of mount is changed."));

        // The long text here begins with "<html>" but has no "<body>". After the closing tags are
        // appended, the tooltip becomes "<html>Sets the default value used in the shift drag
        // dialog<br /></body></html>". The two integers are 1 and 100.
        gameOptions.add(new RangeSpinOptionWidget(Options.shiftDragDefault, "Default shift drag value", 1, 100,
                "<html>Sets the default value used in the shift drag dialog<br />"));
        // The four source choosers for custom timers, key bindings, autorun and exec sit together
        // at the end of the Game list. Each has a one-line HTML long text.
        gameOptions.add(new MultiOptionWidget(Options.customTimerSource, "Custom Timer Source", null,
                "<html>Sets source for saving/loading custom timer values.<br />"));
        gameOptions.add(new MultiOptionWidget(Options.keybindingsSource, "Keybindings Source", null,
                "<html>Sets source for saving/loading key bindings.<br />"));
        gameOptions.add(new MultiOptionWidget(Options.autorunSource, "Autorun Source", null,
                "<html>Sets source for the autorun file.<br />"));
        gameOptions.add(new MultiOptionWidget(Options.execSource, "Exec Source", null,
                "<html>Sets source of scripts for exec commands.<br />"));

        // *********         FONT OPTIONS         *********
        List<OptionWidget> fontOptions = new ArrayList<>(5);

        // The font list is sized for 5 and receives four entries. It is not a map category of its
        // own; it is merged into Text below.
        fontOptions.add(new MultiOptionWidget(Options.enableFontSmoothing, "Font antialiasing", null,
                "<html><body>Enables antialiased font rendering.<br /><br />" +
                "Recommended Setting: On<br />"));
        // The recommended value is read from the option's defaultValue while the string is built.
        // Because the map is built once and cached, the text stays as it was at the first
        // getOptionsMap call.
        fontOptions.add(new RangeOptionWidget(Options.fontSizeStatic, "Static Font Size", 5, 1,
                "<html><body>Changes the font size of the text ingame for tab headers and other static areas.<br/>" +
                "Recommended Setting: " + Options.fontSizeStatic.defaultValue));
        fontOptions.add(new RangeOptionWidget(Options.fontSizeDefault, "Default Font Size", 5, 1,
                "<html><body>Changes the font size of the text ingame.<br /><br />" +
                "Recommended Setting: " + Options.fontSizeDefault.defaultValue));
        fontOptions.add(new RangeOptionWidget(Options.fontSizeHeader, "Header Font Size", 5, 1,
                "<html><body>Changes the font size of headers in the game.<br /><br />" +
                "Recommended Setting: " + Options.fontSizeHeader.defaultValue));

        // *********         COLOR OPTIONS        *********
        List<OptionWidget> colorOptions = new ArrayList<>();
        // The eighteen color entries each pass a label and one more text only. They end up last in
        // the Text category, after the font, logging and misc entries.
        colorOptions.add(new ColorOptionWidget(Options.colorSystem, "IRC System Text", "IRC System text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorError, "IRC Error Text", "IRC Error text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorWhite, "White Text - General", "White text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorBlack, "Black Text", "Black text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorNavyBlue, "Navy Blue Text", "Navy blue text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorGreen, "Green Text - Combat Good", "Green text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorRed, "Red Text - Enemy Names", "Red text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorMaroon, "Maroon Text", "Maroon text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorPurple, "Purple Text", "Purple text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorOrange, "Orange Text - Combat Bad", "Orange text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorYellow, "Yellow Text - GM Names", "Yellow text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorLime, "Lime Text - Allied Names", "Lime text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorTeal, "Teal Text", "Teal text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorCyan, "Cyan Text - Combat Special", "Cyan text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorRoyalBlue, "Royal Blue - Neutral Names", "Royal blue text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorFuchsia, "Fuchsia Text", "Fuchsia text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorGrey, "Grey Text - Friend Names", "Grey text color"));
        colorOptions.add(new ColorOptionWidget(Options.colorSilver, "Silver Text", "Silver text color"));

        // *********         MISC OPTIONS         *********
        List<OptionWidget> miscTextOptions = new ArrayList<>();
        // The misc list holds this single entry, which is merged into Text between the logging and
        // color entries.
        miscTextOptions.add(new BooleanOptionWidget(Options.disableSelectAllShortcut, "Disable select all shortcut", "Disables Ctrl+A shortuct in input boxes, which causes problems in certain keyboard types."));

        // *********          LOG OPTIONS         *********
        List<OptionWidget> loggingOptions = new ArrayList<>();
        // The three log-rotation choosers share one long-text pattern and open the logging list.
        // That list, like fonts, becomes part of the Text category.
        loggingOptions.add(new MultiOptionWidget(Options.eventLogRotation, "Event message logging", null,
                "<html><body>Sets the way event message logs are separated, or if event message logging is enabled at all.<br /><br />" +
                "Recommended Setting: Monthly<br />" +
                "<br />" +
                "<font color=\"red\"><b>Turning off logging may reduce net hard drive usage.</b></font>"));
        loggingOptions.add(new MultiOptionWidget(Options.ircLogRotation, "IRC message logging", null,
                "<html><body>Sets the way IRC message logs are separated, or if IRC message logging is enabled at all.<br /><br />" +
                "Recommended Setting: Monthly<br />" +
                "<br />" +
                "<font color=\"red\"><b>Turning off logging may reduce net hard drive usage.</b></font>"));
        loggingOptions.add(new MultiOptionWidget(Options.otherLogRotation, "Other message logging", null,
                "<html><body>Sets the way other message logs are separated, or if other message logging is enabled at all.<br /><br />" +
                "Recommended Setting: Monthly<br />" +
                "<br />" +
                "<font color=\"red\"><b>Turning off logging may reduce net hard drive usage.</b></font>"));
        loggingOptions.add(new BooleanOptionWidget(Options.timestamps, "Timestamp messages", null,
                "<html><body>When checked, all messages logged after the point this option is checked will have a timestamp before it.<br /><br/>" +
                "Recommended Setting: Checked"));

        // Built with only the option and a label, no tooltip and no long text.
        loggingOptions.add(new BooleanOptionWidget(Options.markTextRead, "Mark text as read"));
        loggingOptions.add(new BooleanOptionWidget(Options.logExtraErrors, "Log obscure error messages", null,
                "<html><body>Enables logging of trivial error messages to the console.  There is no reason to enable this setting unless<br/>" +
                "you plan on monitoring your console logs and report them to a developer.<br /><br />" +
                "Recommended Setting: Unchecked"));
        loggingOptions.add(new BooleanOptionWidget(Options.saveSkillsOnExit, "Save skills on exit", null,
                "<html><body>When checked, the game dumps your skill values to a text file in Wurm Unlimited/<Player>/dumps/ directory.<br /><br/>" +
                "Recommended Setting: Unchecked"));
        // This choice and the ones that follow sit in the logging list, so they appear in the Text
        // category despite their varied subjects.
        loggingOptions.add(new MultiOptionWidget(Options.sendClientData, "Send client data?", null,
                "<html><body>Sets whether clients send debugging information to the server.  No personal information is sent.<br /><br />" +
                "Recommended Setting: Always Submit"));
        loggingOptions.add(new MultiOptionWidget(Options.skillgainMinimum, "Skillgain tab updates", null,
                "<html><body>Sets how often notifications of skill gain are posted to the Skill tab.<br/><br />" +
                "Recommended Setting: Per integer increase"));
        loggingOptions.add(new BooleanOptionWidget(Options.hideAlignmentSkillgain, "Hide alignment updates", null,
                "<html><body>When checked, alignment changes are also posted to the Skill tab.<br /><br />" +
                "Recommended Setting: Checked"));
        loggingOptions.add(new BooleanOptionWidget(Options.hideFavorSkillgain, "Hide favor updates", null,
                "<html><body>When checked, favor changes are also posted to the Skill tab.<br /><br />" +
                "Recommended Setting: Checked"));
        loggingOptions.add(new MultiOptionWidget(Options.ircNotifications, "IRC tab color notifications", null,
                "<html><body>Chooses when the IRC tab blinks when messages are received.<br /><br />" +
                "Recommended Setting: Everything"));
        // The keyboard layout chooser is the last logging entry. It therefore lands in Text just
        // before the misc entry.
        loggingOptions.add(new MultiOptionWidget(Options.keyboardLayout, "Windows Only: Keyboard Layout", null,
                "<html><body>Changes the keyboard layout.<br /><br />" +
                "Recommended Setting: Default"));

        // *********        COMPAT OPTIONS        *********
        List<OptionWidget> compatOptions = new ArrayList<>();
        // Most Compatibility entries pass null as the tooltip plus a long text. The
        // occlusion-query and clock entries below pass only a label.
        compatOptions.add(new MultiOptionWidget(Options.useMultiDraw, "MultiDraw support", null,
                "<html><body>Used for certain Intel workarounds.<br /><br />" +
                "Recommended Setting: Core"));
        compatOptions.add(new MultiOptionWidget(Options.useGLSL, "GLSL shader support", null,
                "<html><body>Used for certain ATI workarounds.  If disabled, reflections will not work.<br /><br />" +
                "Recommended Setting: Core"));
        compatOptions.add(new MultiOptionWidget(Options.useVBO, "VBO support", null,
                "<html><body>Used for certain Intel workarounds.  Disabling will reduce performance greatly.<br /><br />" +
                "Recommended Setting: Core"));
        compatOptions.add(new MultiOptionWidget(Options.useFBO, "FBO support", null,
                "<html><body>Used for certain Intel workarounds.  Disabling will reduce performance greatly.<br />" +
                "In addition, reflections will not work.<br /><br />" +
                "Recommended Setting: Core"));
        compatOptions.add(new MultiOptionWidget(Options.useAutoMipMaps, "Automatic mipmaps", null,
                "<html><body>DO NOT DISABLE.  This will immedately crash your game on startup.<br /><br />" +
                "Recommended Setting: Core"));
        compatOptions.add(new MultiOptionWidget(Options.useNonPowerOfTwo, "Non-power-of-two textures", null,
                "<html><body>Used for certain ATI workarounds.  Disabling will reduce performance.<br /><br />" +
                "Recommended Setting: Core"));
        // Only the option and a label are passed here, so this entry has no long text.
        compatOptions.add(new MultiOptionWidget(Options.useOcclusionQueries,"Occlusion queries"));
        // Uses the inverse widget with a label phrased as "Disable", while the option is a
        // workaround flag.
        compatOptions.add(new InverseBooleanOptionWidget(Options.useFastClockWorkAround, "Disable system clock protection"));

        compatOptions.add(new BooleanOptionWidget(Options.useNanoTimer, "Use nanoTime timer", null,
                "<html><body>Only use this if you're told to by a developer or GM. It's usually a bad idea to do so otherwise.<br /><br />" +
                "Recommended Setting: Disabled."));

        // Debug mode is the last entry in the Compatibility category.
        compatOptions.add(new BooleanOptionWidget(Options.debugMode, "Debug mode (much slower, used for finding bugs)", null,
                "<html><body>Enabling this option will crash the game under certain error conditions, making it easier<br />" +
                "for developers to diagnose the problem.  Only use if you're trying to reproduce a bug, or testing a new<br />" +
                "client.  It is automatically enabled in test and unstable clients.<br /><br />" +
                "Recommended Setting: Disabled"));



        // Text is a concatenation of fonts (4), logging (13), misc (1) and colors (18), in that
        // order, giving 36 rows. addAll copies references, so the same widget objects are in both
        // the sub-lists and this list, but only this merged list reaches the map.
        List<OptionWidget> textOptions = new ArrayList<>();
        // The order of these four addAll calls sets the row order inside Text; fonts come first.
        textOptions.addAll(fontOptions);
        textOptions.addAll(loggingOptions);
        textOptions.addAll(miscTextOptions);
        textOptions.addAll(colorOptions);

        // *******      ADDING OPTIONS TO MAP       *******
        Map<String, List<OptionWidget>> options = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so iteration yields Game, Text, Sound, Graphics,
        // Advanced graphics, Compatibility. With a HashMap, any code iterating the map would see
        // the categories in an unrelated order. A second put with the same name would replace the
        // earlier list.
        options.put("Game", gameOptions);
        options.put("Text", textOptions);
        options.put("Sound", soundOptions);
        options.put("Graphics", graphicsOptions);
        options.put("Advanced graphics", advancedOptions);
        options.put("Compatibility", compatOptions);

        // Each call returns a new map and constructs a full new set of widgets, all added to the
        // master list. getOptionsMap, the only caller in this class, runs it once and caches the
        // result.
        return options;
    }
}
