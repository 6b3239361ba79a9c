/*
 * Draws the full-window startup splash screen: a centred background image scaled to fit, a
 * logotype rectangle, a progress bar, word-wrapped status and quote text, and optional retry and
 * quit buttons. The constructor loads the fallback splash image, picks one random quote, builds
 * its own pipeline and queue, and then creates every primitive, in that order, because the
 * background primitive takes the splash texture. Callers advance it with nextPhase, setProgress
 * and setMessage, and call render every frame. render stores the button rectangles that
 * checkMouseClick later hit-tests, so clicks only work against the last rendered layout.
 */
package com.torrodex.client.startup.splash;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.BackBuffer;
import com.torrodex.client.renderer.backend.IndexBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.ImageTextureLoader;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

public final class StartupRenderer {
    /**
     * Candidate quotes, filled in the static block; the constructor picks one at random per
     * instance.
     */
    private static final String[] possibleMotds;
    private final TextFont text;
    private final TextFont motdText;
    private ImageTexture splashImageTexture;
    private static final int phaseCount = 4;
    private static final float phaseSize = 0.25f;
    /**
     * Index of the current loading phase; starts at -1 so the first nextPhase call moves it to
     * phase 0.
     */
    private int currentPhase;
    /**
     * Overall progress fraction used as the width factor of the progress bar; stays in 0 to 1
     * while currentPhase is 0 to 3 and the phase progress is 0 to 1.
     */
    private float phaseProgress;
    private String startupMessage;
    private final String startupQuote;
    /**
     * Cached word-wrapped lines, rebuilt lazily in render after being set to null by a width
     * change or setMessage.
     */
    private String[] quoteLines;
    private String[] messageLines;
    /**
     * Window width the cached lines were wrapped for; -1 means nothing has been wrapped yet, so
     * the first render always rebuilds them.
     */
    private int activeLineWidth;
    private int splashWidth;
    private int splashHeight;
    private int logoWidth;
    private int logoHeight;
    private boolean isReconnect;
    private boolean retryRequested;
    /**
     * Button geometry written by render and read by checkMouseClick; these stay zero until a
     * reconnect layout has been rendered once.
     */
    private int xButtonReconnect;
    private int xButtonQuit;
    private int wButton;
    private int yButton;
    private int hButton;
    private Pipeline pipeline;
    private Queue queue;
    private Primitive rectBackground;
    private Primitive rectLogotype;
    private Primitive buttonRetry;
    private Primitive buttonRetryOutline;
    private Primitive buttonQuit;
    private Primitive buttonQuitOutline;
    private Primitive progressBarDone;
    private Primitive progressBarNotDone;
    private Primitive progressBarOutline;
    /**
     * One matrix reused for every queued primitive, overwritten before each queue call.
     */
    private final Matrix modelMatrix;
    
    public StartupRenderer(final int width, final int height) {
        this.text = TextFont.getText();
        this.motdText = TextFont.getItalicText();
        this.currentPhase = -1;
        this.startupMessage = "";
        this.activeLineWidth = -1;
        this.modelMatrix = new Matrix();
        final BufferedImage defaultSplash = WurmClientBase.getResourceManager().getResourceAsImage("img.startup.splash");
        // If the resource is missing, only a message is printed: the splash size stays 0 by 0 and
        // the background primitive gets a null texture.
        if (defaultSplash == null) {
            System.out.println("Could not load fallback splash image, this is impossible!");
        }
        else {
            this.assignSplash(defaultSplash, width, height);
        }
        this.startupQuote = StartupRenderer.possibleMotds[new Random().nextInt(StartupRenderer.possibleMotds.length)];
        this.setupPipeline();
        this.createPrimitives();
    }
    
    /**
     * Fits the image inside the window while keeping its aspect ratio, and never scales it up. For
     * example, a 1920x1080 image in a 1280x1024 window gives fractions of about 0.667 and 0.948,
     * so the smaller width fraction wins and the result is 1280x720. An image that already fits
     * keeps its own size.
     */
    private void assignSplash(final BufferedImage rawImage, final int glWidth, final int glHeight) {
        final int rawWidth = rawImage.getWidth();
        final int rawHeight = rawImage.getHeight();
        if (glWidth >= rawWidth && glHeight >= rawHeight) {
            this.splashWidth = rawWidth;
            this.splashHeight = rawHeight;
        }
        else {
            final float widthFraction = (float)glWidth / rawWidth;
            final float heightFraction = (float)glHeight / rawHeight;
            // The smaller fraction is the limiting axis; that axis is set to the window size and
            // the other axis is scaled by the same fraction.
            if (widthFraction > heightFraction) {
                this.splashWidth = (int)(rawWidth * heightFraction);
                this.splashHeight = glHeight;
            }
            else {
                this.splashWidth = glWidth;
                this.splashHeight = (int)(rawHeight * widthFraction);
            }
        }
        this.splashImageTexture = ImageTextureLoader.loadLinearMegaTexture(rawImage, false);
    }
    
    public void render(final int width, final int height) {
        // Each frame resets the viewport and a pixel-unit orthographic projection from the current
        // size, so window resizes are picked up without any other notification.
        this.pipeline.setViewport(0, 0, width, height);
        this.pipeline.clear(true, true, Color.BLACK, 1.0f);
        this.queue.getProjectionMatrix().orthoProjection(0.0f, (float)width, 0.0f, (float)height, -1.0f, 1.0f);
        this.queue.setViewMatrix((Matrix)null);
        this.queue.clear();
        // The background is centred; when the window is smaller than the splash, the offsets go
        // negative and the image overflows evenly on both sides.
        final int x = (width - this.splashWidth) / 2;
        final int y = (height - this.splashHeight) / 2;
        this.modelMatrix.scaleAndTranslate2D((float)x, (float)y, (float)this.splashWidth, (float)this.splashHeight);
        this.queue.queue(this.rectBackground, this.modelMatrix);
        int w = this.logoWidth;
        int h = this.logoHeight;
        final int xo = (width - w) / 2;
        // The logo is centred and then shifted 64 units from the vertical middle.
        final int yo = (height - h) / 2 - 64;
        this.modelMatrix.scaleAndTranslate2D((float)xo, (float)yo, (float)w, (float)h);
        this.queue.queue(this.rectLogotype, this.modelMatrix);
        // A width change invalidates both wrapped texts, because the line breaks depend on the
        // available width.
        if (this.activeLineWidth != width) {
            this.activeLineWidth = width;
            this.messageLines = null;
            this.quoteLines = null;
        }
        if (this.messageLines == null) {
            this.messageLines = this.cutString(this.startupMessage, this.activeLineWidth, 0);
        }
        if (this.quoteLines == null) {
            this.quoteLines = this.cutString(this.startupQuote, this.activeLineWidth, 0);
        }
        final int messageHeight = this.messageLines.length * this.text.getHeight();
        // The progress bar starts 128 units off centre and is as tall as the status text block, so
        // the status lines are drawn on top of it.
        int y2 = (height - messageHeight) / 2 + 128;
        this.modelMatrix.scaleAndTranslate2D(0.0f, (float)y2, width * this.phaseProgress, (float)messageHeight);
        this.queue.queue(this.progressBarDone, this.modelMatrix);
        // The unfinished part starts where the finished part ends, so the two together always
        // cover the full width.
        this.modelMatrix.scaleAndTranslate2D(width * this.phaseProgress, (float)y2, width * (1.0f - this.phaseProgress), (float)messageHeight);
        this.queue.queue(this.progressBarNotDone, this.modelMatrix);
        this.modelMatrix.scaleAndTranslate2D(0.0f, (float)y2, (float)width, (float)messageHeight);
        this.queue.queue(this.progressBarOutline, this.modelMatrix);
        String[] messageLines;
        for (int messageLineLength = (messageLines = this.messageLines).length, i = 0; i < messageLineLength; ++i) {
            final String line = messageLines[i];
            y2 += this.text.getHeight();
            // Each line is drawn twice: first shifted by one unit in half-transparent black as a
            // shadow, then in full colour at its real position.
            this.text.moveTo((width - this.text.getWidth(line)) / 2, y2 - 1);
            this.text.paint(this.queue, line, 0.0f, 0.0f, 0.0f, 0.5f);
            this.text.moveTo((width - this.text.getWidth(line)) / 2, y2);
            this.text.paint(this.queue, line, 1.0f, 1.0f, 1.0f, 1.0f);
        }
        // The quote begins 20 units past the last status line; each quote line advances by the
        // italic font height plus descent.
        y2 += 20;
        String[] quoteLines;
        for (int quoteLineLength = (quoteLines = this.quoteLines).length, j = 0; j < quoteLineLength; ++j) {
            final String line = quoteLines[j];
            y2 += this.motdText.getHeight() + this.motdText.getDescent();
            this.motdText.moveTo((width - this.motdText.getWidth(line)) / 2, y2 - 1);
            this.motdText.paint(this.queue, line, 0.0f, 0.0f, 0.0f, 0.5f);
            this.motdText.moveTo((width - this.motdText.getWidth(line)) / 2, y2);
            this.motdText.paint(this.queue, line, 1.0f, 0.9764706f, 0.7254902f, 1.0f);
        }
        // Buttons are laid out only in reconnect mode; the fields written here are what
        // checkMouseClick tests against.
        if (this.isReconnect) {
            y2 += 20;
            final String retryButtonText = "Retry connection";
            this.wButton = this.text.getWidth(retryButtonText) + 20;
            this.hButton = this.text.getHeight() + this.text.getDescent() * 2;
            this.yButton = y2;
            final int xCenter = width / 2;
            final int xOffset = 100;
            // Both buttons share the retry label's width and sit symmetrically 100 units either
            // side of the centre line.
            this.xButtonReconnect = xCenter - 100 - this.wButton;
            this.xButtonQuit = xCenter + 100;
            this.drawButton(retryButtonText, this.buttonRetry, this.buttonRetryOutline, this.xButtonReconnect, y2, this.wButton, this.hButton);
            this.drawButton("Quit game", this.buttonQuit, this.buttonQuitOutline, this.xButtonQuit, y2, this.wButton, this.hButton);
        }
        this.pipeline.flush();
    }
    
    /**
     * Queues a filled rectangle, its line-loop outline and a centred label, all through the shared
     * model matrix.
     */
    private void drawButton(final String label, final Primitive button, final Primitive outline, final int x, final int y, final int width, final int height) {
        this.modelMatrix.scaleAndTranslate2D((float)x, (float)y, (float)width, (float)height);
        this.queue.queue(button, this.modelMatrix);
        // The half-unit shift puts the one-pixel outline on pixel centres instead of pixel edges.
        this.modelMatrix.scaleAndTranslate2D(x + 0.5f, y + 0.5f, (float)width, (float)height);
        this.queue.queue(outline, this.modelMatrix);
        final int textWidth = this.text.getWidth(label);
        // The baseline is placed one font height plus descent below the top edge, which sets the
        // label's vertical position inside the button.
        this.text.moveTo(x + (width - textWidth) / 2, y + this.text.getHeight() + this.text.getDescent());
        this.text.paint(this.queue, label, 1.0f, 1.0f, 1.0f, 1.0f);
    }
    
    /**
     * Maps progress within a phase onto the whole bar, with each of the four phases taking a
     * quarter. For example, phase 2 at 0.5 gives (2 + 0.5) * 0.25 = 0.625. The mapping relies on
     * nextPhase having moved currentPhase off its initial -1.
     */
    public void setProgress(final float aProgress) {
        this.phaseProgress = (this.currentPhase + aProgress) * 0.25f;
    }
    
    public void setMessage(final String aMessage) {
        this.startupMessage = aMessage;
        // Dropping the cache makes the next render re-wrap the new message at the current width.
        this.messageLines = null;
    }
    
    /**
     * Increments first so that the reset progress value belongs to the new phase.
     */
    public void nextPhase(final String aMessage) {
        ++this.currentPhase;
        this.setProgress(0.0f);
        this.setMessage(aMessage);
    }
    
    /**
     * Word-wraps input into lines no wider than width in pixels of the regular font. Each call
     * keeps the longest prefix that fits and recurses on the rest. The deepest call allocates the
     * array with depth + 1 slots, and every level fills its own slot on the way back. For example,
     * "one two three", where only "one two" fits, gives the line "one two" and the remainder "
     * three", which the next level turns into the line "three", so the result is {"one two",
     * "three"}.
     */
    private String[] cutString(final String input, final int width, final int depth) {
        // A non-positive width skips wrapping; width never changes between recursive calls, so
        // this only happens at the top level.
        if (width <= 0) {
            return new String[] { input };
        }
        String message = input;
        String remainder = "";
        int i;
        for (message = message.trim(); this.text.getWidth(message) > width; message = message.substring(0, i)) {
            // Cuts at the last space; when there is none, i falls back to length - 1, so a single
            // word that is too long loses one character per pass.
            i = message.lastIndexOf(32);
            if (i <= 0) {
                i = message.length() - 1;
            }
            // A one-character message that still does not fit is kept as a line on its own so the
            // loop cannot run forever.
            if (i <= 0) {
                remainder = message.substring(1) + remainder;
                message = message.substring(0, 1);
                break;
            }
            // The cut-off part, including its leading space, is prepended so that the remainder
            // keeps the original word order across passes.
            remainder = message.substring(i) + remainder;
        }
        message = message.trim();
        final String[] res;
        // A remainder of only whitespace ends the recursion, so trailing spaces never produce an
        // empty last line; an empty input still yields one empty line.
        if (remainder.trim().length() != 0) {
            res = this.cutString(remainder, width, depth + 1);
        }
        else {
            res = new String[depth + 1];
        }
        res[depth] = message;
        return res;
    }
    
    /**
     * Switching mode clears any earlier retry request, so a stale click cannot trigger a retry in
     * the new mode.
     */
    public void setIsReconnect(final boolean isReconnect) {
        this.isReconnect = isReconnect;
        this.retryRequested = false;
    }
    
    /**
     * Hit-tests the button rectangles stored by the most recent render; the bounds are inclusive
     * on every edge.
     */
    public void checkMouseClick(final int xMouse, final int yMouse) {
        if (!this.isReconnect) {
            return;
        }
        if (yMouse >= this.yButton && yMouse <= this.yButton + this.hButton) {
            if (xMouse >= this.xButtonReconnect && xMouse <= this.xButtonReconnect + this.wButton) {
                this.retryRequested = true;
            }
            if (xMouse >= this.xButtonQuit && xMouse <= this.xButtonQuit + this.wButton) {
                // The quit button shuts the client down directly instead of setting a flag.
                WurmClientBase.performShutdown();
            }
        }
    }
    
    public boolean isRetryRequested() {
        return this.retryRequested;
    }
    
    private void setupPipeline() {
        this.pipeline = new Pipeline(new BackBuffer());
        // A single queue at slot 0 holds all of this renderer's draw calls; render clears it and
        // refills it every frame.
        this.queue = new Queue(512, false);
        this.pipeline.addQueue(0, this.queue);
    }
    
    private void createPrimitives() {
        // Running sort value, so the two button fills get statesort values 1 and 2.
        int sort = 0;
        this.rectBackground = Primitive.createSquare2D();
        this.rectLogotype = Primitive.createSquare2D();
        this.rectLogotype.setBlendMode(Primitive.BlendMode.ALPHABLEND);
        this.rectBackground.setBlendMode(Primitive.BlendMode.OPAQUE);
        this.rectBackground.setTexture(0, this.splashImageTexture);
        // The button fill colour depends on the GUI skin option, and the progress bar's finished
        // part is cloned from it later, so it follows the same skin.
        if (Options.guiSkins.value() == 1) {
            this.buttonRetry = Primitive.createColoredSquare2D(new Color(0.33f, 0.28f, 0.2f, 0.6f));
        }
        else {
            this.buttonRetry = Primitive.createColoredSquare2D(new Color(0.6f, 0.4f, 1.0f, 0.5f));
        }
        this.buttonRetry.statesort = ++sort;
        (this.buttonRetryOutline = new Primitive()).type = Primitive.Type.LINELOOP;
        this.buttonRetryOutline.num = 4;
        this.buttonRetryOutline.index = IndexBuffer.create(this.buttonRetryOutline.num, false, false);
        final IntBuffer idata = this.buttonRetryOutline.index.lock();
        idata.put(new int[] { 0, 1, 2, 3 });
        this.buttonRetryOutline.index.unlock();
        this.buttonRetryOutline.vertex = VertexBuffer.create(VertexBuffer.Usage.GUI, 4, true, false, false, true, false, 2, 0, false, false);
        final FloatBuffer vdata = this.buttonRetryOutline.vertex.lock();
        vdata.put(new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 
                0.0f, 0.0f, 1.0f, 0.0f, 
                0.0f, 0.0f, 1.0f, 0.0f, 
                0.0f, 0.0f, 0.0f, 1.0f, 
                0.0f, 1.0f, 1.0f, 1.0f, 
                0.0f, 0.0f, 0.0f, 0.0f, 
                1.0f, 1.0f, 1.0f, 1.0f, 
                0.0f, 0.0f, 0.0f, 0.0f, 
                0.0f, 1.0f, 1.0f, 0.0f });
        this.buttonRetryOutline.vertex.unlock();
        this.buttonRetryOutline.texture[0] = BuiltinTexture.getWhite();
        this.buttonRetryOutline.setType(Primitive.Type.LINELOOP);
        // The remaining button and bar shapes are clones of the primitives built above rather than
        // being built separately.
        this.buttonQuit = this.buttonRetry.clone();
        this.buttonQuit.statesort = ++sort;
        this.buttonQuitOutline = this.buttonRetryOutline.clone();
        (this.progressBarDone = this.buttonRetry.clone()).setBlendMode(Primitive.BlendMode.ALPHABLEND);
        (this.progressBarNotDone = Primitive.createColoredSquare2D(new Color(0.0f, 0.0f, 0.0f, 0.5f))).setBlendMode(Primitive.BlendMode.ALPHABLEND);
        this.progressBarOutline = this.buttonRetryOutline.clone();
    }
    
    /**
     * Drops the queue and deletes the splash texture, so render cannot be used after this call.
     */
    public void freeResources() {
        this.queue = null;
        if (this.splashImageTexture != null) {
            ImageTextureLoader.deleteTexture(this.splashImageTexture);
        }
        this.splashImageTexture = null;
    }
    
    static {
        // Quote pool; any entry may be shown under the status text by an instance of this
        // renderer.
        possibleMotds = new String[] { "\"I am not your servant!\" - William Benth", "\"We will never add dragons.\" - Brannick", "\"I'm an angel. ... Now I'm a goddess!\" - Mona", "\"Do not mistake purpose for malice.\" - Terean of the Ice", "\"Burning homes, burning hearts\" - the Scrolls of Magranon", "\"There's no need to reason with Fo. He already knows.\" - unknown priest", "\"Killed by that which shouldn't be.\" - from a village tombstone", "\"Send the poor and the condemned!\" - Treion, High Advisor", "\"It makes perfect sense, I just don't know why yet!\" - Terean of the Flames", "\"Hold your ground! Don't let her pass!\" - Wossoo, Dragonslayer", "\"If it were to.. vanish.. they'd never know.\" - Treion", "\"The lands are wild, that's certain. But rich!\" - Trader Dole", "\"Ah-hahaha! A volcano in newtown!\" - the puppetmaster", "\"Everybody danec!\" - Brannick", "\"What am i speaking in?\" - the Jester", "\"What, I can die if I simply dig up some of this dirt? Yeah sure.\" - famous last words", "\"It bit my arm off! Quick, hand me a satchel!\" - Ilena Nedanstrom", "\"We need boats. Lots of boats.\" - Tich, harbormaster", "\"I'll take care of Auras!\" - spirit guard", "\"The taint was far worse than we suspected. It was even in the trees!\" - Renon, Master Scout", "\"One boar, two boar, three boar, bear! Lady Red can your dreams hear!\" - nursery rhyme", "\"You have my life, but never my sword.\" - Terean of the Rock", "\"Harder! Better! Faster! Stronger!\" - Daft Punk, slavedriver", "\"Sewer lost in net!\" - Trina Denalon, city planner", "\"These spiders are becoming a problem.\" - Hargus, head of the city guard", "\"Destroy all creatures! They cannot be regenerated!\" - Fiana, zombie hunter", "\"It's just a flesh wound!\" - the Black Knight", "\"Oh.\" - said by a squire after activating the Orb of Doom in the middle of a big melee", "(sorry, no quote today)", "\"Your hate is rejected by my contempt.\" - Hollowmere, Trollslayer", "\"It is not what is there that matters. What matters is what is there no more.\" - Quillan, HOTS Philosopher/Destroyer", "\"Love is the treasure - tolerance is the key.\" - Pellwick, Fo Priest", "\"Death is coming\" - Female champion of Libila.", "\"One boar, two boar, thr..\" - child near the Trollwoods", "\"I'm reasonably certain.\" - Geton, witnessing against a Libilian priest", "\"It all depends on us finding the Scales.\" - Treion, High Advisor", "\"You wish to see my face? I don't think you do.\" - The Masked Woman", "\"Ouch! That hurt!\" - John Stumblefoot", "\"It's all a big scam, you see..\" - whistleblower", "\"Show me your face, coward!\" - William Benth", "\"Love, compassion, help. In that order.\" - Terean of the Wind", "\"Every truth needs only six words.\" - Merkon Sikcis", "\"No worries mother. It is just too difficult.\" - child during a dragon attack", "\"Hour by hour, minute by minute, second by second, I lose one more piece of my sanity.\" - Tormundell, Weaponsmith", "\"This looks really bugged\" - Ostrel", "\"I'd rather be greedy than jealous\" - Mol Rehan trader", "\"It's all luck, luck, luck.\" - Vashri, slayer of dragons", "\"Wurm really isn't a game about \"wilderness survival\". It's a game about starving to death in the wilderness, and then being eaten by wolves.\" - Ebberly", "\"My stress is so much lower since I've given up hope\" - Darnholt", "\"I don't care who you are. Only what you're becoming\" - Vynoran Educator", "\"There is no dark side in the moon, really. Matter of fact it's all dark. The only thing that makes it look light is the sun\" - Gerry O'Driscoll", "\"There is a queen of six sevens and nines\" - Papa Legba", "\"There is a king that will steal your soul\" - Papa Legba", "\"It's a sin that somehow light is changing to shadow\" - On The Turning Away", "\"We all started from the bottom.\" - Troll King", "\"That's not a knife, this is a knife!\" - Corvath, the weaponsmith", "\"Once a tiny innocent tree, today a mighty forest.\" - Ent", "\"They're loyal, but pretty dumb.\" - The Skeleton Necromancer", "\"So you thought you seen it all.\" - A deed builder", "\"Here you can sail the 12 seas!\" - Pirate", "\"Ever seen a twofaced man?\" - Fenwold", "\"Baaa\" - Mebble", "\"Bridges will be in by xmas\" - Ostrel 2006", "\"Wondering if you can take that pig in a fight? Check 'Animals' on wiki.example\"", "\"Welcome to Wurm, in a few hours you will be lost, confused, hungry, thirsty, probably half dead, and yet strangely addicted.\"", "\"Tip: Standing above an enemy while fighting provides an offensive bonus!\"", "\"Tip: Keep your items secure on Freedom in locked chests and buildings or within guarded settlements!\"", "\"Tip: The Wurmpedia is your friend, so use it wisely! You can access it by pressing H and typing the item name.\"", "\"Tip: Actions taking longer than usual? Make sure to keep your food and water bars high so you can regain stamina quickly!\"", "\"Tip: Fire went out? Make sure to keep fires fuelled with wood or peat!\"", "\"Tip: Wounds won't heal? Make sure to bandage them with cotton, or treat them with healing covers or salves!\"", "\"Tip: Moving too slow? Make sure you're not encumbered, climbing, out of stamina or wounded!\"", "\"Tip: Do you have a suggestion or idea for the game? Tell us on the forum!\"", "\"Tip: Keep up to date with what the team is doing via twitter, the team blog, the website and the forum!\"", "\"Tip: Life is easier when in a village, you don't have to do everything for yourself.\"", "\"Tip: Some aggressive creatures do not swim, if things go badly you could escape.\"", "\"Tip: Swimming requires stamina, once your stamina is gone you will start to drown. Always start with full stamina.\"", "\"Tip: Actions take less time as you get more skilled or use higher quality tools. \"", "\"Tip: When travelling inland, take a container of water.\"", "\"Tip: Traders will barter items as well as sell items for coins.\"", "\"Tip: Type /help in a chat window to see some useful commands.\"", "\"Tip: Type help in local chat to make kingdom guards attack aggressive creatures.\"", "\"Tip: You gain more thievery skill if you do it at larger risk such as with guards around.\"", "\"Tip: Use a practice doll to get to 20 fighting skill easily.\"", "\"Tip: Almost drowning? Right-click the body option and select Last Gasp.\"", "\"Tip: Cross-Server PM not working?  Right-click the body option and select profile.\"", "\"Tip: Be certain to attach locks to your vehicles in order to manage permissions for their use.\"", "\"Tip: Death is not the end. Find your corpse soon after and you can recover your items!\"", "\"If wurm was easy I wouldn't play it - Kestrin\"" };
    }
}
