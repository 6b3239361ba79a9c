/*
 * Implements an editable text field drawn inside the GUI, either as one scrolling line with a
 * prompt and a recall history of submitted entries, or as several wrapped rows. Keyboard,
 * typed-character and mouse callbacks all edit one shared state: the input string, the caret index
 * editPos and the anchor selectionStart, with the selected range lying between the two.
 * renderComponent reads that state each frame. subdivide splits the text into rows for drawing,
 * caret lookup and hit testing alike, so all three agree on where each character sits. Edits are
 * reported to the optional listener, and submitting clears the field and hands the text over.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.Computer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Selection rule used throughout: when editPos equals selectionStart nothing is selected;
 * otherwise the selected characters run from the smaller index to the larger, so either end can be
 * the caret.
 */
final class WurmInputField extends FlexComponent {
    /**
     * When false, renderComponent draws neither the caret nor the selection highlight, though the
     * text itself is still drawn.
     */
    boolean hasKbFocus;
    /**
     * -1 means the user is not stepping through history; otherwise it indexes the inputHistory
     * entry currently shown.
     */
    private int historyPosition = -1;
    private static final int MAX_HISTORY_LENGTH = 100;
    /**
     * Oldest entries are dropped once more than 100 are stored, and a submission equal to the
     * latest entry is not stored again.
     */
    private final List<String> inputHistory = new ArrayList<>();
    /**
     * Caret index into input; it never counts the prompt characters, which are only prepended at
     * draw time in single-line mode.
     */
    private String input;
    private int editPos = 0;
    private int selectionStart = 0;
    /**
     * Height of the text plus one pixel, and also the vertical step between wrapped rows.
     */
    private int lineHeight;
    /**
     * 1 gives the single-line mode with prompt, scrolling and history; -1 gives a height
     * recomputed on resize from maxInput; any other value wraps text over that many rows.
     */
    int maxLines;
    boolean enabled = true;
    /**
     * Set by a double click so that the following release does not move the caret and undo the
     * word selection.
     */
    private boolean doubleClicked = false;
    String prompt = "] ";
    /**
     * Advanced once per game tick; drives the caret blink.
     */
    private int tick = 0;
    /**
     * Horizontal scroll, zero or negative, computed while drawing a single line and reused by
     * getEditPos so mouse hits match what was drawn.
     */
    private int xTextOffs = 0;
    /**
     * Values of zero or below impose no length limit, since the truncation checks require a
     * positive value.
     */
    int maxInput = -1;
    private final InputFieldListener inputFieldListener;
    boolean simpleInput = false;
    boolean defaultFocusable = false;
    /**
     * Pixel height of the filled area; in single-line mode it is also the text baseline offset.
     */
    private int maxHeight;
    private boolean useBgTexture = true;
    private float bgR = 1.0F;
    private float bgG = 1.0F;
    private float bgB = 1.0F;
    private boolean usePenColor = false;
    private float penR = 1.0F;
    private float penG = 1.0F;
    private float penB = 1.0F;
    private boolean useLocalTexture = false;
    private Texture localTexture;
    private Texture localTextureTilingH;
    private int curX = 0;
    private int curY = 0;
    private static final int TPOS_TILING_H = 109;
    private static final int TEX_HEIGHT = 16;
    private static final int TEX_WIDTH = 8;

    WurmInputField(String name, InputFieldListener inputFieldListener) {
        this(name, inputFieldListener, 1, -1);
    }

    /**
     * Sizes the field by measuring a fixed sample string plus 8 pixels of padding, then clears it,
     * so a new field starts empty but wide enough for that sample. For maxLines 3 and a lineHeight
     * of 12 the height is 36; a count of 1 or a negative count gives one line.
     */
    WurmInputField(String name, InputFieldListener inputFieldListener, int maxlines, int maxChars) {
        super(name);
        this.inputFieldListener = inputFieldListener;
        this.input = "default input text size";
        this.lineHeight = this.text.getHeight() + 1;
        this.maxLines = maxlines;
        this.maxInput = maxChars;
        if (this.maxLines == 1) {
            this.maxHeight = this.lineHeight;
        } else if (this.maxLines < 0) {
            this.maxHeight = this.lineHeight;
        } else {
            this.maxHeight = this.lineHeight * this.maxLines;
        }

        this.setSize(this.text.getWidth(this.input) + 8, this.maxHeight);
        this.input = "";
    }

    /**
     * Only stores the value; maxHeight keeps the value derived from the old line height until
     * setMaxLines is called again.
     */
    protected void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * Recomputes the height with the same rule as the constructor while keeping the current width.
     */
    public void setMaxLines(int maxlines) {
        this.maxLines = maxlines;
        if (this.maxLines == 1) {
            this.maxHeight = this.lineHeight;
        } else if (this.maxLines < 0) {
            this.maxHeight = this.lineHeight;
        } else {
            this.maxHeight = this.lineHeight * this.maxLines;
        }

        this.setSize(this.width, this.maxHeight);
    }

    /**
     * Switches the panel-texture background off in favour of a flat fill, which renderComponent
     * draws only when no local texture is active either.
     */
    public void setBackgroundColor(float r, float g, float b) {
        this.useBgTexture = false;
        this.bgR = r;
        this.bgG = g;
        this.bgB = b;
    }

    /**
     * The pen colour is passed to the single-line text painter; without this call the colour
     * passed is 1, 1, 1.
     */
    public void setPenColor(float r, float g, float b) {
        this.usePenColor = true;
        this.penR = r;
        this.penG = g;
        this.penB = b;
    }

    /**
     * Looks up both a panel texture and a horizontal tiling texture for the theme; local texturing
     * is switched on only if both lookups succeed.
     */
    public void setBackgroundTexture(String themeName) {
        this.localTexture = ResourceTextureLoader.getNearestTexture("img.gui.panel.".concat(themeName));
        this.localTextureTilingH = ResourceTextureLoader.getNearestTexture("img.gui.tilinghorizontal.".concat(themeName));
        if (this.localTexture != null && this.localTextureTilingH != null) {
            this.useLocalTexture = true;
        }

    }

    @Override
    protected void renderComponent(Queue queue, float alpha) {
        // The flat fill's opacity is a quarter of the GUI transparency option, so an option value
        // of 0.8 gives alpha 0.2.
        if (!this.useBgTexture && !this.useLocalTexture) {
            float bgAlpha = Options.guiTransparancy.value() * 0.25F;
            this.fillRect(queue, this.bgR, this.bgG, this.bgB, bgAlpha, this.x, this.y, this.width, this.maxHeight);
        } else {
            // Draws an 8-pixel-wide left cap and, on the next line, a matching right cap, each
            // stretched to maxHeight, from fixed regions of the chosen texture.
            this.drawTexture(queue, this.useLocalTexture ? this.localTexture : this.panelTexture, this.r, this.g, this.b, 1.0F, this.x, this.y, 8, this.maxHeight, 64, 48, 8, 16);
            this.drawTexture(queue, this.useLocalTexture ? this.localTexture : this.panelTexture, this.r, this.g, this.b, 1.0F, this.x + this.width - 8, this.y, 8, this.maxHeight, 88, 48, 8, 16);
            // The middle strip is tiled only when there is room left between the two 8-pixel caps.
            if (this.width > 16) {
                this.drawTexTilingH(queue, this.useLocalTexture ? this.localTextureTilingH : this.panelTextureTilingH, this.r, this.g, this.b, 1.0F, this.x + 8, this.y, this.width - 16, this.maxHeight, 109, 16);
            }
        }

        float tr = 1.0F;
        float tg = 1.0F;
        float tb = 1.0F;
        if (this.usePenColor) {
            tr = this.penR;
            tg = this.penG;
            tb = this.penB;
        }

        if (this.maxLines == 1) {
            String str = this.prompt + this.input;
            // Caret x is measured over the prompt plus the text up to editPos, plus the 4-pixel
            // left padding.
            int xCaret = this.text.getWidth(str.substring(0, this.editPos + this.prompt.length())) + 4;
            this.xTextOffs = 0;
            // Scroll the text so the caret stays visible
            if (xCaret > this.width / 2) {
                // Once the caret passes mid-field it is held at the middle, then the offset is
                // eased back so the text end is not left short of the right edge, and it is never
                // pushed right of its start. Width 200, caret at 300, text 400 wide: offset -200
                // puts the text end at 204, which fills the width, so the caret sits at 100. With
                // the caret at 150 and text 180 wide, offset -50 puts the end at 134, so 66 is
                // added and the result 16 is clamped to 0.
                this.xTextOffs = this.width / 2 - xCaret;
                int w = this.text.getWidth(str) + 4 + this.xTextOffs;
                if (w < this.width) {
                    this.xTextOffs += this.width - w;
                }

                if (this.xTextOffs > 0) {
                    this.xTextOffs = 0;
                }
            }

            // The y passed is the bottom of the filled area, which serves as the text baseline.
            this.text.moveTo(this.x + 4 + this.xTextOffs, this.y + this.maxHeight);
            this.text.paint(queue, str, tr, tg, tb, 1.0F);
            if (this.hasKbFocus) {
                if (this.selectionStart != this.editPos) {
                    // Orders the two ends so the highlight is drawn left to right whichever way
                    // the selection was made.
                    int sStart = this.editPos > this.selectionStart ? this.selectionStart : this.editPos;
                    int sEnd = this.editPos > this.selectionStart ? this.editPos : this.selectionStart;
                    int xStart = this.text.getWidth(str.substring(0, sStart + this.prompt.length())) + 4;
                    int xEnd = this.text.getWidth(str.substring(0, sEnd + this.prompt.length())) + 4;
                    // Starts one pixel left of the first selected character and spans the full
                    // field height.
                    this.fillInvertRect(queue, 1.0F, 1.0F, 1.0F, 1.0F, this.x + this.xTextOffs + xStart - 1, this.y, xEnd - xStart + 1, this.maxHeight);
                } else if ((this.tick / 8 & 1) == 0) {
                    // Shifts the bar left by a third of its own width so it sits over the gap
                    // between characters.
                    this.text.moveTo(this.x + this.xTextOffs + xCaret - this.text.getWidth("|") / 3, this.y + this.maxHeight);
                    this.text.paint(queue, "|");
                }
            }
        } else {
            // Multi-line mode draws no prompt; each wrapped row is painted one lineHeight below
            // the previous, the first at one lineHeight from the top.
            List<String> subdivided = new LinkedList<>();
            this.subdivide(subdivided, this.input, this.textArea(), 0);
            int cHeight = this.lineHeight;

            for (String sub : subdivided) {
                this.text.moveTo(this.x + 4, this.y + cHeight);
                this.text.paint(queue, sub);
                cHeight += this.lineHeight;
            }

            if (this.hasKbFocus) {
                if (this.selectionStart != this.editPos) {
                    int startPos = this.editPos > this.selectionStart ? this.selectionStart : this.editPos;
                    int endPos = this.editPos > this.selectionStart ? this.editPos : this.selectionStart;
                    int runningTotal = 0;
                    int xStart = 0;
                    int yStart = 0;
                    int xEnd = this.width;
                    // Rows before the one holding the selection start are skipped; from then on
                    // each row is highlighted from its left edge, or from the start offset, to the
                    // selection end or, on rows the selection runs through, to the full width.
                    boolean looking4Start = true;

                    for (String sub : subdivided) {
                        if (looking4Start) {
                            // Uses <= so a position equal to a row's end belongs to that row, not
                            // to the next.
                            if (startPos <= sub.length() + runningTotal) {
                                xStart = this.text.getWidth(sub.substring(0, startPos - runningTotal)) + 4;
                                looking4Start = false;
                            }
                        } else {
                            xStart = 4;
                        }

                        if (!looking4Start) {
                            if (endPos <= sub.length() + runningTotal) {
                                xEnd = this.text.getWidth(sub.substring(0, endPos - runningTotal)) + 4;
                            }

                            this.fillInvertRect(queue, 1.0F, 1.0F, 1.0F, 1.0F, this.x + xStart - 1, this.y + yStart, xEnd - xStart + 1, this.lineHeight);
                            // Stops at the row holding the selection end; returning ends
                            // renderComponent, as nothing follows the selection drawing.
                            if (endPos <= sub.length() + runningTotal) {
                                return;
                            }
                        }

                        yStart += this.lineHeight;
                        runningTotal += sub.length();
                    }
                } else if ((this.tick / 8 & 1) == 0) {
                    // Finds the row holding the caret the same way getXY does; yCaret starts at
                    // lineHeight because each row's baseline is at the bottom of its line.
                    int runningTotal = 0;
                    int xCaret = 0;
                    int yCaret = this.lineHeight;

                    for (String sub : subdivided) {
                        if (this.editPos <= sub.length() + runningTotal) {
                            xCaret = this.text.getWidth(sub.substring(0, this.editPos - runningTotal)) + 4;
                            break;
                        }

                        yCaret += this.lineHeight;
                        runningTotal += sub.length();
                    }

                    this.text.moveTo(this.x + xCaret - this.text.getWidth("|") / 3, this.y + yCaret);
                    this.text.paint(queue, "|");
                }
            }
        }

    }

    /**
     * Usable text width: 4 pixels of padding on each side, but never below 10, so wrapping still
     * has a positive width on tiny fields.
     */
    private int textArea() {
        return Math.max(this.width - 8, 10);
    }

    @Override
    void componentResized() {
        // In auto-height mode, estimates the text width as maxInput characters each as wide as "n"
        // plus one pixel, and adds one row per full text area it would fill. With "n" 6 pixels
        // wide, maxInput 50 and a 200-pixel field, 350 / 192 gives 1, so the height becomes two
        // lines.
        if (this.maxLines == -1) {
            int newmax = (this.text.getWidth("n") + 1) * this.maxInput;
            this.maxHeight = this.lineHeight + this.lineHeight * (newmax / this.textArea());
            this.height = this.maxHeight;
        }

    }

    public void keyReleased(int keyCode, char keyChar) {
    }

    /**
     * Handles non-character keys by key code; the two deleting codes do nothing when disabled,
     * while caret and history movement still work. Shift keeps selectionStart in place so movement
     * extends the selection; without Shift the selection collapses onto the new caret.
     */
    protected void keyPressed(int keyCode, char keyChar) {
        boolean isShiftDown = this.hud.isShiftDown();
        boolean isControlDown = this.hud.isControlDown();
        switch (keyCode) {
            // Code 1 only forwards to the listener's escape handler; the field itself changes
            // nothing.
            case 1:
                if (this.inputFieldListener != null) {
                    this.inputFieldListener.handleEscape(this);
                }
                break;
            // Code 14 removes the selection if there is one, otherwise the character before the
            // caret, or with Control everything back to the previous word start.
            case 14:
                if (!this.enabled) {
                    break;
                }

                int delMin;
                int delMax;
                if (this.editPos != this.selectionStart) {
                    delMin = Math.min(this.editPos, this.selectionStart);
                    delMax = Math.max(this.editPos, this.selectionStart);
                } else {
                    if (this.editPos <= 0) {
                        break;
                    }

                    // With the caret at 7 in "foo bar", the Control variant removes "bar", leaving
                    // "foo " with the caret at 4.
                    if (isControlDown) {
                        delMin = this.getPreviousWordStart();
                    } else {
                        delMin = this.editPos - 1;
                    }

                    delMax = this.editPos;
                }

                this.input = this.input.substring(0, delMin) + this.input.substring(delMax);
                this.editPos = delMin;
                this.selectionStart = this.editPos;
                if (this.inputFieldListener != null) {
                    this.inputFieldListener.handleInputChanged(this, this.input);
                }
                break;
            // Code 30 selects everything when Control is held, unless the option disabling that
            // shortcut is set.
            case 30:
                if (Options.disableSelectAllShortcut.value()) {
                    break;
                }

                if (isControlDown) {
                    this.selectAll();
                }
                break;
            // Codes 199 and 207 move the caret to the start and to the end of the text.
            case 199:
                this.editPos = 0;
                if (!isShiftDown) {
                    this.selectionStart = this.editPos;
                }
                break;
            // Code 200 steps back through history in single-line mode and moves the caret one row
            // up in multi-line mode.
            case 200:
                if (this.maxLines == 1) {
                    // The first step back starts from one past the newest entry, so it shows the
                    // newest; at index 0 further steps change nothing.
                    if (this.historyPosition == -1) {
                        this.historyPosition = this.inputHistory.size();
                    }

                    if (this.historyPosition > 0) {
                        --this.historyPosition;
                        this.input = this.inputHistory.get(this.historyPosition);
                        this.editPos = this.input.length();
                        this.selectionStart = this.editPos;
                        if (this.inputFieldListener != null) {
                            this.inputFieldListener.handleInputChanged(this, this.input);
                        }
                    }
                } else {
                    // On the first row, where curY is below one lineHeight, the caret goes to the
                    // start of the text; otherwise it goes to the same x on the row above, which
                    // getEditPos resolves to the nearest character.
                    this.getXY();
                    if (this.curY < this.lineHeight) {
                        this.curX = 0;
                    } else {
                        this.curY -= this.lineHeight;
                    }

                    // Adding x and y turns the field-relative position from getXY back into the
                    // screen coordinates getEditPos expects.
                    this.editPos = this.getEditPos(this.curX + this.x, this.curY + this.y);
                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                }
                break;
            // Codes 203 and 205 move one character left or right, or one word with Control,
            // stopping at either end of the text.
            case 203:
                if (!isControlDown) {
                    if (this.editPos > 0) {
                        --this.editPos;
                    }

                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                } else {
                    if (this.editPos > 0) {
                        this.editPos = this.getPreviousWordStart();
                    }

                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                }
                break;
            case 205:
                if (!isControlDown) {
                    if (this.editPos < this.input.length()) {
                        ++this.editPos;
                    }

                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                } else {
                    if (this.editPos < this.input.length()) {
                        this.editPos = this.getNextWordStart();
                    }

                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                }
                break;
            case 207:
                this.editPos = this.input.length();
                if (!isShiftDown) {
                    this.selectionStart = this.editPos;
                }
                break;
            // Code 208 steps forward in single-line history; stepping past the newest entry, or
            // pressing it while not browsing, clears the field and leaves history browsing.
            case 208:
                if (this.maxLines == 1) {
                    if (this.historyPosition < this.inputHistory.size() - 1 && this.historyPosition != -1) {
                        ++this.historyPosition;
                        this.input = this.inputHistory.get(this.historyPosition);
                        this.editPos = this.input.length();
                    } else {
                        this.input = "";
                        this.editPos = this.input.length();
                        this.historyPosition = -1;
                    }

                    this.selectionStart = this.editPos;
                    if (this.inputFieldListener != null) {
                        this.inputFieldListener.handleInputChanged(this, this.input);
                    }
                } else {
                    // Moves one row down; below the last row getEditPos returns the text length,
                    // so the caret lands at the end.
                    this.getXY();
                    this.curY += this.lineHeight;
                    this.editPos = this.getEditPos(this.curX + this.x, this.curY + this.y);
                    if (!isShiftDown) {
                        this.selectionStart = this.editPos;
                    }
                }
                break;
            // Code 211 removes the selection, or removes forward from the caret: one character, up
            // to the next word start with Control, or the whole rest of the text with Control and
            // Shift. Shift alone without a selection does nothing.
            case 211:
                if (!this.enabled) {
                    break;
                }

                if (this.editPos != this.selectionStart) {
                    int min = Math.min(this.editPos, this.selectionStart);
                    int max = Math.max(this.editPos, this.selectionStart);
                    this.input = this.input.substring(0, min) + this.input.substring(max);
                    this.editPos = min;
                    this.selectionStart = this.editPos;
                    if (this.inputFieldListener != null) {
                        this.inputFieldListener.handleInputChanged(this, this.input);
                    }
                } else if ((!isShiftDown || isControlDown) && this.editPos < this.input.length()) {
                    if (isControlDown && isShiftDown) {
                        this.input = this.input.substring(0, this.editPos);
                        this.selectionStart = this.editPos;
                        if (this.inputFieldListener != null) {
                            this.inputFieldListener.handleInputChanged(this, this.input);
                        }
                    } else {
                        int until;
                        if (isControlDown) {
                            until = this.getNextWordStart();
                        } else {
                            until = this.editPos + 1;
                        }

                        // The caret stays where it is, since the removed text lies after it.
                        this.input = this.input.substring(0, this.editPos) + this.input.substring(until);
                        if (this.inputFieldListener != null) {
                            this.inputFieldListener.handleInputChanged(this, this.input);
                        }
                    }
                }
        }

    }

    /**
     * Skips the rest of the current word, then the spaces after it; only the space character
     * counts as a separator. In "foo bar" from index 1 it returns 4, and at the text end it
     * returns the length.
     */
    private int getNextWordStart() {
        int startPos;
        for (startPos = this.editPos; startPos < this.input.length() && this.input.charAt(startPos) != ' '; ++startPos) {
        }

        for (; startPos < this.input.length() && this.input.charAt(startPos) == ' '; ++startPos) {
        }

        return startPos;
    }

    /**
     * Mirror of getNextWordStart: skips spaces before the caret, then the word before them. In
     * "foo bar" from 7 it returns 4, and from 4 it returns 0.
     */
    private int getPreviousWordStart() {
        int startPos;
        for (startPos = this.editPos; startPos > 0 && this.input.charAt(startPos - 1) == ' '; --startPos) {
        }

        for (; startPos > 0 && this.input.charAt(startPos - 1) != ' '; --startPos) {
        }

        return startPos;
    }

    /**
     * Replaces any selection with the clipboard text, newlines turned into spaces so the input
     * stays one line, then truncates to maxInput. With maxInput 10, "abcdefgh" and the caret at 8,
     * pasting "xyz" gives "abcdefghxy" and the caret is clamped from 11 to 10. A null clipboard
     * result leaves the field untouched.
     */
    private void paste() {
        if (!this.enabled) {
            return;
        }

        String copied = Computer.readClipboardContents();
        if (copied != null) {
            copied = copied.replace('\n', ' ');
            String pre;
            String post;
            if (this.editPos != this.selectionStart) {
                int sStart = this.editPos >= this.selectionStart ? this.selectionStart : this.editPos;
                int sEnd = this.editPos >= this.selectionStart ? this.editPos : this.selectionStart;
                pre = this.input.substring(0, sStart);
                post = this.input.substring(sEnd, this.input.length());
                this.input = pre + post;
                this.editPos = sStart;
            }

            pre = this.input.substring(0, this.editPos);
            post = this.input.substring(this.editPos);
            this.input = pre + copied + post;
            this.editPos += copied.length();
            if (this.maxInput > 0 && this.input.length() > this.maxInput) {
                this.input = this.input.substring(0, this.maxInput);
                if (this.editPos > this.input.length()) {
                    this.editPos = this.input.length();
                }
            }

            this.selectionStart = this.editPos;
        }

    }

    /**
     * A disabled field still lets the selection be copied; only an enabled one removes it.
     */
    private void cut() {
        if (this.enabled) {
            if (this.editPos != this.selectionStart) {
                int sStart = this.editPos >= this.selectionStart ? this.selectionStart : this.editPos;
                int sEnd = this.editPos >= this.selectionStart ? this.editPos : this.selectionStart;
                String pre = this.input.substring(0, sStart);
                String toCopy = this.input.substring(sStart, sEnd);
                String post = this.input.substring(sEnd, this.input.length());
                Computer.setClipboardContents(toCopy);
                this.input = pre + post;
                this.editPos = sStart;
                this.selectionStart = this.editPos;
            }

        } else {
            this.copy();
        }
    }

    private void copy() {
        if (this.editPos != this.selectionStart) {
            int sStart = this.editPos >= this.selectionStart ? this.selectionStart : this.editPos;
            int sEnd = this.editPos >= this.selectionStart ? this.editPos : this.selectionStart;
            String toCopy = this.input.substring(sStart, sEnd);
            Computer.setClipboardContents(toCopy);
        }

    }

    /**
     * Characters 24, 3 and 22 dispatch to cut, copy and paste, newline or carriage return submits,
     * and other characters are inserted unless below 32 or equal to 127. A disabled field ignores
     * all of these.
     */
    protected void keyTyped(char keyChar) {
        if (this.enabled) {
            char c = keyChar;
            if (c == 24) {
                this.cut();
            } else if (c == 3) {
                this.copy();
            } else if (c == 22) {
                this.paste();
            } else if (c != '\n' && c != '\r') {
                if (c != 127 && c != '\b' && c >= 32) {
                    String pre;
                    String post;
                    // Typing over a selection first removes it, so the character replaces the
                    // selected text.
                    if (this.editPos != this.selectionStart) {
                        int sStart = this.editPos >= this.selectionStart ? this.selectionStart : this.editPos;
                        int sEnd = this.editPos >= this.selectionStart ? this.editPos : this.selectionStart;
                        pre = this.input.substring(0, sStart);
                        post = this.input.substring(sEnd, this.input.length());
                        this.input = pre + post;
                        this.editPos = sStart;
                    }

                    pre = this.input.substring(0, this.editPos);
                    post = this.input.substring(this.editPos);
                    this.input = pre + c + post;
                    ++this.editPos;
                    // When the limit is exceeded the text is cut at maxInput, which drops the
                    // character just typed if the caret was at the end.
                    if (this.maxInput > 0 && this.input.length() > this.maxInput) {
                        this.input = this.input.substring(0, this.maxInput);
                        if (this.editPos > this.input.length()) {
                            this.editPos = this.input.length();
                        }
                    }

                    this.selectionStart = this.editPos;
                    if (this.inputFieldListener != null) {
                        this.inputFieldListener.handleInputChanged(this, this.input);
                    }

                }
            } else {
                // Keeps the submitted text so the listener receives it after the field has been
                // cleared.
                String originalInput = this.input;
                // In simpleInput mode the text is neither stored in history nor cleared on submit.
                if (!this.simpleInput) {
                    if (this.inputHistory.isEmpty() || !this.inputHistory.get(this.inputHistory.size() - 1).equals(this.input)) {
                        this.inputHistory.add(this.input);

                        // Trims from the front so the newest 100 entries remain.
                        while (this.inputHistory.size() > 100) {
                            this.inputHistory.remove(0);
                        }
                    }

                    this.historyPosition = -1;
                    this.input = "";
                    this.editPos = this.input.length();
                    this.selectionStart = this.editPos;
                }

                // Typing is stopped on the HUD before the listener runs, for simple and normal
                // fields alike.
                this.hud.stopTyping();
                if (this.inputFieldListener != null) {
                    this.inputFieldListener.handleInput(originalInput);
                }
            }

        }
    }

    /**
     * Puts the caret at the end and the anchor at 0, so a following Shift movement extends a
     * selection that starts at the beginning.
     */
    private void selectAll() {
        this.editPos = this.input.length();
        this.selectionStart = 0;
    }

    @Override
    public void gameTick() {
        ++this.tick;
    }

    /**
     * Replaces the text and collapses the caret at its end, leaving nothing selected.
     */
    void setTextMoveToEnd(String text) {
        this.setText(text);
        this.editPos = this.input.length();
        this.selectionStart = this.editPos;
    }

    /**
     * When enabled, selects the whole new text with the caret at its end; when disabled, caret and
     * anchor both sit at 0 so nothing is selected.
     */
    void setTextAndSelect(String text) {
        this.setText(text);
        if (this.enabled) {
            this.editPos = this.input.length();
        } else {
            this.editPos = 0;
        }

        this.selectionStart = 0;
    }

    /**
     * Keeps the caret if it still fits the new text, otherwise moves it to 0; the anchor always
     * goes to 0, so a kept caret leaves the text before it selected.
     */
    void setText(String text) {
        if (this.editPos > text.length()) {
            this.editPos = 0;
        }

        this.selectionStart = 0;
        this.input = text;
    }

    protected void setKbFocus(boolean hasKbFocus) {
        this.hasKbFocus = hasKbFocus;
    }

    /**
     * Stores in curX and curY the caret position relative to the field, curY being the top of its
     * row and 0 for the first row, using the same row split as drawing.
     */
    private void getXY() {
        List<String> subdivided = new LinkedList<>();
        this.subdivide(subdivided, this.input, this.textArea(), 0);
        int runningTotal = 0;
        this.curX = 0;
        this.curY = 0;

        for (String sub : subdivided) {
            if (this.editPos <= sub.length() + runningTotal) {
                this.curX = this.text.getWidth(sub.substring(0, this.editPos - runningTotal)) + 4;
                break;
            }

            this.curY += this.lineHeight;
            runningTotal += sub.length();
        }

    }

    /**
     * Converts a screen point to a caret index: the caret goes before the first character whose
     * horizontal midpoint lies at or right of the point, or after the last character. Single-line
     * mode allows for the prompt width and the current scroll.
     */
    private int getEditPos(int xPos, int yPos) {
        if (this.maxLines == 1) {
            int xTextStart = this.x + 4 + this.xTextOffs + this.text.getWidth(this.prompt);
            int xx = 0;
            int lastGood = 0;

            // With characters 8 pixels wide, a point 13 pixels into the text lies past the
            // midpoints at 4 and 12 but before the one at 20, giving index 2.
            for (int estimatedEditPos = 0; estimatedEditPos < this.input.length(); ++estimatedEditPos) {
                xx = this.text.getWidth(this.input.substring(0, estimatedEditPos)) + this.text.getWidth(Character.toString(this.input.charAt(estimatedEditPos))) / 2;
                if (xTextStart + xx >= xPos) {
                    return lastGood;
                }

                ++lastGood;
            }

            return this.input.length();
        } else {
            int xTextStart = this.x + 4;
            int runningTotal = 0;
            List<String> subdivided = new LinkedList<>();
            this.subdivide(subdivided, this.input, this.textArea(), 0);
            String str = "";
            int cHeight = this.lineHeight;

            // Picks the first row whose bottom lies below the point; a point below every row
            // leaves str empty and runningTotal at the full length, so the result is the end of
            // the text.
            for (String sub : subdivided) {
                if (cHeight > yPos - this.y) {
                    str = sub;
                    break;
                }

                cHeight += this.lineHeight;
                runningTotal += sub.length();
            }

            int xx = 0;
            int lastGood = 0;

            for (int estimatedEditPos = 0; estimatedEditPos < str.length(); ++estimatedEditPos) {
                xx = this.text.getWidth(str.substring(0, estimatedEditPos)) + this.text.getWidth(Character.toString(str.charAt(estimatedEditPos))) / 2;
                if (xTextStart + xx >= xPos) {
                    return lastGood + runningTotal;
                }

                ++lastGood;
            }

            return str.length() + runningTotal;
        }
    }

    @Override
    protected void leftReleased(int xMouse, int yMouse) {
        // After a double click the release is ignored, keeping the word selection; otherwise only
        // the caret moves, so press, drag and release select from the press point.
        if (!this.doubleClicked) {
            this.editPos = this.getEditPos(xMouse, yMouse);
        } else {
            this.doubleClicked = false;
        }

    }

    @Override
    protected void mouseDragged(int xMouse, int yMouse) {
        // Moves only the caret; the anchor set by leftPressed stays put, which is what makes
        // dragging select.
        this.editPos = this.getEditPos(xMouse, yMouse);
    }

    @Override
    protected void leftPressed(int xMouse, int yMouse, int clickCount) {
        // A press sets caret and anchor together, collapsing any selection; the second click of a
        // double click then widens it to the word.
        this.editPos = this.getEditPos(xMouse, yMouse);
        this.selectionStart = this.editPos;
        if (clickCount == 2) {
            this.doubleClicked = true;
            this.selectWordAtPosition(this.editPos);
        }

    }

    /**
     * Does nothing when the caret is at the end or on whitespace; otherwise selects the run of
     * non-whitespace around pos, anchor at its start and caret at its end. In "ab cd" at 4 it
     * selects 3 to 5. Unlike the word jumps, any whitespace separates words here.
     */
    private void selectWordAtPosition(int pos) {
        if (this.editPos < this.input.length() && !Character.isWhitespace(this.input.charAt(this.editPos))) {
            int startPos;
            for (startPos = pos; startPos != 0 && !Character.isWhitespace(this.input.charAt(startPos - 1)); --startPos) {
            }

            int endPos;
            for (endPos = pos; endPos != this.input.length() && !Character.isWhitespace(this.input.charAt(endPos)); ++endPos) {
            }

            this.selectionStart = startPos;
            this.editPos = endPos;
        }
    }

    void setMaxInput(int i) {
        this.maxInput = i;
    }

    /**
     * Returns the input without the prompt.
     */
    String getText() {
        return this.input;
    }

    // Splits the line into segments that fit the given width, breaking after spaces where possible
    private void subdivide(List<String> output, String line, int maxAllowedWidth, int startIndex) {
        // Each pass adds one word with its trailing spaces and measures the running width; the
        // first pass that exceeds maxAllowedWidth ends the segment at the previous word boundary,
        // and the rest is wrapped by a recursive call starting there. An empty line still yields
        // one empty segment, so callers always get at least one row.
        int len = line.length();
        char[] chars = line.toCharArray();
        float measuredLength = 0.0F;
        int measuredUntil = startIndex;
        int pos = startIndex;

        while (measuredUntil < len) {
            while (pos < len && line.charAt(pos) != ' ') {
                ++pos;
            }

            while (pos < len && line.charAt(pos) == ' ') {
                ++pos;
            }

            measuredLength += (float) this.text.getWidth(chars, measuredUntil, pos - measuredUntil);
            int previousMeasure = measuredUntil;
            measuredUntil = pos;
            if (!(measuredLength > (float) maxAllowedWidth)) {
                continue;
            }

            // If even the first word of the segment overflows, there is no earlier boundary to
            // fall back on, so the word is cut at the first character count whose width reaches
            // the limit.
            if (startIndex != previousMeasure) {
                pos = previousMeasure;
            } else {
                // A single word is wider than the area, so break it by characters
                for (pos = startIndex; pos < len && this.text.getWidth(chars, startIndex, pos - startIndex) < maxAllowedWidth; ++pos) {
                }

                if (pos > chars.length) {
                    pos = chars.length;
                }
            }

            break;
        }

        // Segments keep their trailing spaces, so summing their lengths gives back string indices,
        // which the callers' running totals depend on.
        String segment = new String(chars, startIndex, pos - startIndex);
        output.add(segment);
        // Recursion goes one level per row and ends when a segment reaches the end of the line.
        if (pos < len) {
            this.subdivide(output, line, maxAllowedWidth, pos);
        }
    }
}
