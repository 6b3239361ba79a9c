/*
 * A chat-style text panel that keeps two lists: the lines as added (orgLines) and the screen rows
 * derived from them (lines), where word wrap can split one added line into several rows sharing
 * its id. Adding a line appends its rows at once, but capping, removal, sorting and width changes
 * only set flags, and gameTick then regenerates every row from orgLines and recomputes the panel
 * size. Rendering draws only rows inside the HUD scissor band and dims rows whose id is below
 * lastReadLine. A right-click maps the clicked row back to its added line and builds a popup of
 * copy, URL, name and mute actions from that line's text.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.settings.ColorDefinitions;
import com.torrodex.client.util.Computer;
import com.torrodex.shared.util.ColoredChar;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("Duplicates")
class WurmTextPanel extends FlexComponent {
    /**
     * Factor applied to each colour channel of rows already marked read.
     */
    private final static float READ_COLOR_MULT = .82f;
    /**
     * Screen rows in display order; list index times line height gives a row's offset from the
     * panel's top.
     */
    private final List<Line> lines;
    /**
     * One entry per added line, with unwrapped text; the source for rebuilding rows, copying and
     * sorting, capped at maxLines.
     */
    private final List<Line> orgLines;
    private final boolean useWrap;
    /**
     * Next id to hand out; it only grows, so ids order lines by arrival even after sort() reorders
     * orgLines.
     */
    private int lineCounter;
    /**
     * Rows whose id is below this value render dimmed; set by markRead.
     */
    private int lastReadLine;
    private boolean muteable = false;
    private String hoverString;
    /**
     * Prefix put in front of every continuation row of a wrapped line; its pixel width is taken
     * off the width available to those rows.
     */
    String newLineInset = "    ";
    private boolean rebuild;
    private boolean resize;
    private int lastRebuildWidth;
    /**
     * A value of zero or less turns the cap off.
     */
    int maxLines = 500;
    private static final int xOff = 4;

    WurmTextPanel() {
        this(null, false);
    }

    WurmTextPanel(boolean useWrap) {
        this(null, useWrap);
    }

    WurmTextPanel(String name, boolean useWrap) {
        super(name);
        this.useWrap = useWrap;
        this.lines = new ArrayList<Line>();
        this.orgLines = new ArrayList<Line>();
        this.resize();

    }

    @Override
    protected void renderComponent(Queue queue, float alpha) {
        int lineHeight = this.getLineHeight();
        int yOff = lineHeight;
        // Converts the scissor band to row indices; e.g. line height 13, scissor start 100 and
        // panel y 60 give start 3, and the +1 on end keeps a partly visible bottom row.
        int start = (HeadsUpDisplay.scissor.getStartY() - this.y) / lineHeight;
        int end = (HeadsUpDisplay.scissor.getEndY() - this.y) / lineHeight + 1;
        if (start < 0) {
            start = 0;
        }
        if (end > this.lines.size()) {
            end = this.lines.size();
        }
        for (int yy = start; yy < end; ++yy) {
            Line line = this.lines.get(yy);
            int y0 = this.y + yy * lineHeight;
            if (line.selected) {
                this.fillRect(queue, .2f, .2f, 1.0f, .3f, this.x, y0, this.width, lineHeight);
            }
            // Read state is tested on the added line's id, so all wrapped rows of one line dim
            // together.
            line.renderLine(queue, this.text, this.x+xOff, y0 + yOff, line.id < this.lastReadLine);
        }
    }

    /**
     * Draws the visible rows exactly as renderComponent does.
     */
    public void renderComponentWithAplha(Queue queue, float alpha) {
        int lineHeight = this.getLineHeight();
        int yOff = lineHeight;
        int start = (HeadsUpDisplay.scissor.getStartY() - this.y) / lineHeight;
        int end = (HeadsUpDisplay.scissor.getEndY() - this.y) / lineHeight + 1;
        if (start < 0) {
            start = 0;
        }
        if (end > this.lines.size()) {
            end = this.lines.size();
        }
        for (int yy = start; yy < end; ++yy) {
            Line line = this.lines.get(yy);
            int y0 = this.y + yy * lineHeight;
            if (line.selected) {
                this.fillRect(queue, .2f, .2f, 1.0f, .3f, this.x, y0, this.width, lineHeight);
            }
            line.renderLine(queue, this.text, this.x +xOff, y0 + yOff, line.id < this.lastReadLine);
        }
    }

    public void setLineIndent(String newIndent) {
        newLineInset = newIndent;
    }

    public void addLine(String line) {
        this.addLine(line, 1.0f, 1.0f, 1.0f);
    }

    public void addLine(List<MulticolorLineSegment> segments) {
        this.addExternalLine(segments);
    }

    public void addLine(String line, float r, float g, float b) {
        this.addExternalLine(line, r, g, b);
    }

    /**
     * The id is taken before lineCounter is incremented; once the cap is passed, the removed
     * line's rows are still in lines, so a full rebuild is flagged, otherwise the new rows were
     * already appended and only the size needs updating.
     */
    private void addExternalLine(String line, float r, float g, float b) {
        Line newLine = new Line(line, r, g, b, this.lineCounter++);
        this.orgLines.add(newLine);
        this.cutLine(newLine);
        if (this.maxLines > 0 && this.orgLines.size() > this.maxLines) {
            this.removeOldestOrgLine();
            this.rebuild = true;
        } else {
            this.resize = true;
        }
    }

    private void addExternalLine(List<MulticolorLineSegment> segments) {
        MulticolorLine newLine = new MulticolorLine(segments, this.lineCounter++);
        this.orgLines.add(newLine);
        this.cutLine(newLine);
        if (this.maxLines > 0 && this.orgLines.size() > this.maxLines) {
            this.removeOldestOrgLine();
            this.rebuild = true;
        } else {
            this.resize = true;
        }
    }

    private void addVisibleLine(Line line) {
        this.lines.add(line);
    }

    /**
     * Finds the smallest id by a linear scan, because after sort() index 0 need not be the oldest
     * line.
     */
    private void removeOldestOrgLine() {
        int oldest = 0;
        for (int i = 1; i < this.orgLines.size(); i++) {
            if (this.orgLines.get(i).id < this.orgLines.get(oldest).id) {
                oldest = i;
            }
        }
        this.orgLines.remove(oldest);
    }

    /**
     * Removes the first added line with exactly this text; when none matches, lineFor gives null
     * and the list is left unchanged, though a rebuild is still flagged.
     */
    public void removeLine(String line) {
        this.orgLines.remove(lineFor(line));
        this.rebuild = true;
    }

    /**
     * Without wrapping the added line itself becomes its single row.
     */
    private void cutLine(Line line) {
        if (this.useWrap) {
            char[] chars = line.text.toCharArray();
            if (line instanceof MulticolorLine) {
                cutLineMulticolor((MulticolorLine) line, chars, 0);
            } else
            this.cutLine(line, chars, 0);
        } else {
            this.addVisibleLine(line);
        }
    }

    /**
     * Greedy word wrap that emits one row per call and recurses for the rest. Widths are measured
     * from the end of the previous word, so the spaces before a word count toward it: for "ab cd"
     * it measures "ab", then " cd"; if the total passes the limit the row ends after "ab" and the
     * next row starts at "cd".
     */
    private void cutLine(Line line, char[] chars, int startIndex) {
        // Eight pixels matches the padding resize() adds for non-wrapping panels.
        int maxTextWidth = this.width - 8 - (startIndex > 0 ? this.text.getWidth(newLineInset) : 0);
        int len = chars.length;
        float measuredLength = 0;
        int measuredUntil = startIndex;
        int pos = startIndex;
        while (measuredUntil < len) {
            while (pos < len && chars[pos] != ' ') {
                ++pos;
            }
            measuredLength += this.text.getWidth(chars, measuredUntil, pos - measuredUntil);
            int previousMeasure = measuredUntil;
            measuredUntil = pos;
            if (measuredLength > (float) maxTextWidth) {
                // If the very first word of a row is already too wide it stays whole on that row,
                // so words are never split mid-word.
                if (startIndex != previousMeasure) {
                    pos = previousMeasure;
                } else {
                    pos = measuredUntil;
                }
                break;
            }
            while (pos < len && chars[pos] == ' ') {
                ++pos;
            }
        }
        // Each row keeps the colour and id of its added line, which is how reading, right-click
        // lookup and rebuilding tie rows back to it.
        String segment = (startIndex > 0 ? newLineInset : "")+ new String(chars, startIndex, pos - startIndex);
        this.addVisibleLine(new Line(segment, line.r, line.g, line.b, line.id));
        // Skipping spaces keeps rows from starting with blanks, and trailing spaces at the end of
        // the text create no extra empty row.
        while (pos < len && chars[pos] == ' ') {
            ++pos;
        }
        if (pos < len) {
            this.cutLine(line, chars, pos);
        }
    }

    /**
     * Same break logic as cutLine, but each row also carries per-character colours copied from the
     * added line.
     */
    private void cutLineMulticolor(MulticolorLine line, char[] chars, int startIndex) {
        int maxTextWidth = this.width - 8 - (startIndex > 0 ? this.text.getWidth(newLineInset) : 0);
        int len = chars.length;
        float measuredLength = 0;
        int measuredUntil = startIndex;
        int pos = startIndex;
        while (measuredUntil < len) {
            while (pos < len && chars[pos] != ' ') {
                ++pos;
            }
            measuredLength += this.text.getWidth(chars, measuredUntil, pos - measuredUntil);
            int previousMeasure = measuredUntil;
            measuredUntil = pos;
            if (measuredLength > (float) maxTextWidth) {
                if (startIndex != previousMeasure) {
                    pos = previousMeasure;
                } else {
                    pos = measuredUntil;
                }
                break;
            }
            while (pos < len && chars[pos] == ' ') {
                ++pos;
            }
        }
        String segment = (startIndex > 0 ? newLineInset : "")+ new String(chars, startIndex, pos - startIndex);
        int linelen = segment.length();
        ColoredChar[] colchars = new ColoredChar[linelen];
        int curPos = 0;
        // Inset characters get colour code 0, and curPos shifts the copied text past them.
        if (startIndex > 0)
            for (int i = 0; i < newLineInset.length(); i++) {
                colchars[i] = new ColoredChar(newLineInset.charAt(i), (byte)0);
                curPos++;
            }
        for (int i = 0; i < pos - startIndex; i++) {
           // The colour index startIndex+i lines up with chars because a MulticolorLine's text is
           // built one character per entry of colchars.
           colchars[curPos+i] = new ColoredChar(segment.charAt(curPos+i), line.colchars[startIndex+i].color);
        }
        this.addVisibleLine(new MulticolorLine(colchars, line.id));
        while (pos < len && chars[pos] == ' ') {
            ++pos;
        }
        if (pos < len) {
            this.cutLineMulticolor(line, chars, pos);
        }
    }

    /**
     * Exact, case-sensitive match on the unwrapped text; the first match wins.
     */
    private Line lineFor(String lineText) {
        for (Line line : this.orgLines) {
            if (line.text.equals(lineText)) {
                return line;
            }
        }
        return null;
    }

    final boolean contains(String line) {
        return this.lineFor(line) != null;
    }

    /**
     * Checks rows, not added lines, so after removeAllLines it stays false until the next
     * gameTick.
     */
    final boolean isEmpty() {
        return this.lines.isEmpty();
    }

    /**
     * Returns a wrapped row, not the added line; callers map back through the id.
     */
    final Line getLineAt(int yPos) {
        int yy = (yPos - this.y) / this.getLineHeight();
        if (yy < 0 || yy >= this.lines.size()) {
            return null;
        }
        return this.lines.get(yy);
    }

    /**
     * A wrapping panel keeps its width and only grows in height; otherwise width is the widest row
     * plus 8. Height is row count times line height, e.g. 3 rows at font height 12 give 39.
     */
    public void resize() {
        int w = this.width;
        if (!this.useWrap) {
            w = 0;
            for (Line line : this.lines) {
                if (line.width > w) {
                    w = line.width;
                }
            }
            w += 8;
        }
        this.setSize(w, this.lines.size() * this.getLineHeight());
    }

    /**
     * One pixel of spacing is added under each line of text.
     */
    private int getLineHeight() {
        return this.text.getHeight() + 1;
    }

    /**
     * Sorts the added lines by text; rows are regenerated on the next tick.
     */
    final void sort() {
        Collections.sort(this.orgLines);
        this.rebuild = true;
    }

    @Override
    public void gameTick() {
        // A wrapping panel also rewraps whenever its width differs from the width used at the last
        // rebuild.
        if (this.rebuild || (this.useWrap && this.lastRebuildWidth != this.width)) {
            this.lines.clear();
            for (Line line : this.orgLines) {
                this.cutLine(line);
            }
            this.lastRebuildWidth = this.width;
            this.rebuild = false;
            this.resize = true;
        }
        if (this.resize) {
            this.resize();
            this.resize = false;
        }
    }

    /**
     * Every line added so far has an id below lineCounter, so all of them dim and later ones do
     * not.
     */
    public void markRead() {
        this.lastReadLine = this.lineCounter;
    }

    /**
     * lineCounter is not reset, so new ids stay above lastReadLine and new lines show as unread.
     */
    public void removeAllLines() {
        this.orgLines.clear();
        this.rebuild = true;
    }

    @Override
    protected void rightPressed(int xMouse, int yMouse, int clickCount) {
        // The row's id locates the added line, so copying uses the full unwrapped text without
        // inset.
        Line visibleLine = this.getLineAt(yMouse);
        if (visibleLine == null) return;
        Line orgLine = null;
        for (Line candidate : orgLines) {
            if (candidate.id == visibleLine.id) {
                orgLine = candidate;
                break;
            }
        }
        if (orgLine == null) return;
        WurmPopup popup = new WurmPopup("copy_menu", "Options", xMouse, yMouse);
        popup.addSeparator();

        final String copyLine = orgLine.text;
        {
            popup.addButton(popup.new WPopupLiveButton("Copy line", null) {
                @Override
                protected void handleLeftClick() {
                    Computer.setClipboardContents(copyLine);
                }
            });
        }

        // URL support all over the chat.
        {
            // Group 1 is the scheme and host up to the first slash or space, and the whole match
            // runs to the next space; labels show just the host part, with "..." when more
            // follows.
            Pattern urlPattern = Pattern.compile("(https?://[^/ ]+)[^ ]*");
            Matcher urlMatcher = urlPattern.matcher(copyLine);
            while(urlMatcher.find()) {
                final String url = urlMatcher.group();
                String trimmedUrl = urlMatcher.group(1);
                if (trimmedUrl.length() < url.length()) {
                    trimmedUrl += "...";
                }
                popup.addButton(popup.new WPopupLiveButton("Copy " + trimmedUrl, null) {
                    @Override
                    protected void handleLeftClick() {
                        Computer.setClipboardContents(url);
                    }
                });
                popup.addButton(popup.new WPopupLiveButton("Open in browser: " + trimmedUrl, null) {
                    @Override
                    protected void handleLeftClick() {
                        Computer.openURL(url);
                    }
                });
            }
        }

        // The first bracketed name in the line is the mute target, even if it is the player's own;
        // it stays empty when the line holds none.
        String playerName = "";
        {
            // Create popup menus for each name in the text. Ignore your own name.
            String ownPlayerName = WurmClientBase.getUsername();
            // Names are runs of letters in angle brackets; the TreeSet removes repeats and lists
            // them alphabetically, and the player's own name is skipped case-insensitively.
            Pattern nickPattern = Pattern.compile("<([a-zA-Z]+)>");
            Matcher nickMatcher = nickPattern.matcher(copyLine);
            Set<String> nicks = new TreeSet<String>();
            while(nickMatcher.find()) {
                nicks.add(nickMatcher.group(1));
                if (playerName.length()==0) playerName = nickMatcher.group(1);
            }
            for (final String nick : nicks) {
                if (nick.equalsIgnoreCase(ownPlayerName)) continue;

                WurmPopup nickPopup = new WurmPopup("nick_" + nick);
                nickPopup.addButton(nickPopup.new WPopupLiveButton("Copy name", null) {
                    @Override
                    protected void handleLeftClick() {
                        Computer.setClipboardContents(nick);
                    }
                });
                nickPopup.addButton(nickPopup.new WPopupLiveButton("Open chat", null) {
                    @Override
                    protected void handleLeftClick() {
                        hud.openChat(nick);
                    }
                });
                // Each name is a button that opens its own submenu.
                popup.addButton(popup.new WPopupDeadButton(nick, nickPopup));
            }
        }


        {
            // Holds the list itself, so the copied text reflects the added lines at click time,
            // each followed by a newline.
            final List<Line> orgLinesFinal = orgLines;
            popup.addButton(popup.new WPopupLiveButton("Copy entire tab", null) {
                @Override
                protected void handleLeftClick() {
                    StringBuilder sb = new StringBuilder();
                    for (Line line : orgLinesFinal) {
                        sb.append(line.text).append('\n');
                    }
                    Computer.setClipboardContents(sb.toString());
                }
            });
        }

        // Muting is offered only when the HUD allows management and this panel was flagged
        // muteable.
        if (hud.canSeeMgmt()) {
            if (muteable) {
                final String pName = playerName;
                popup.addButton(popup.new WPopupLiveButton("Mute(warn) " +pName, null) {
                    @Override
                    protected void handleLeftClick() {
                        hud.showMuteWindow(pName, copyLine);
                    }
                });
            }
        }

        hud.showPopupComponent(popup);
    }

    void setIsMutable(boolean isMuteable){
        this.muteable = isMuteable;
    }

    /**
     * Only non-wrapping panels, whose width follows their content, can be centred.
     */
    @Override
    boolean isCenterable() {
        return !this.useWrap;
    }

    @Override
    public void pick(PickData pickData, int xMouse, int yMouse) {
        if(this.hoverString!=null){
            pickData.addText(this.hoverString);
        }
    }

    public void setHoverString(String hoverString){
        this.hoverString=hoverString;
    }

    enum Mode {
        WORD_WRAP,
        RESIZE

    }

    /**
     * Holds one ColoredChar per character of text, in the same order; the inherited r, g and b
     * stay white and are not used for drawing.
     */
    class MulticolorLine extends Line {
        List<MulticolorLineSegment> segments = null;
        ColoredChar[] colchars = null;

        MulticolorLine(List<MulticolorLineSegment> segments) {
            super("", 1.0f, 1.0f, 1.0f);
            String localtext = "";
            for (MulticolorLineSegment segment : segments) {
                localtext += segment.getText();
            }
            this.text = localtext;
            this.width = WurmTextPanel.this.text.getWidth(localtext);
            this.segments = segments;
            // Colours are laid out segment by segment; e.g. segments "ab" in colour c1 and "c" in
            // c2 give a/c1, b/c1, c/c2.
            colchars = new ColoredChar[localtext.length()];
            int start = 0;
            for (MulticolorLineSegment s : segments) {
                for (int i = 0; i<s.getText().length(); i++) {
                    colchars[start+i] = new ColoredChar(s.getText().charAt(i),s.getColor());
                }
                start += s.getText().length();
            }

        }

        MulticolorLine(List<MulticolorLineSegment> segments, int id){
            this(segments);
            this.id = id;
        }

        /**
         * Builds a wrapped row from already coloured characters and derives its text and width
         * from them.
         */
        MulticolorLine(ColoredChar[] chars, int id) {
            super("", 1.0f, 1.0f, 1.0f);
            this.colchars = chars;
            this.text = "";
            for (int i = 0; i < chars.length; i++) {
                this.text+=chars[i].chr;
            }
            this.width = WurmTextPanel.this.text.getWidth(this.text);
            this.id=id;
        }

        /**
         * Paints one character at a time in its palette colour, advancing x by that character's
         * width; read rows are scaled by the same .82 factor as plain lines.
         */
        public void renderLine(Queue queue, TextFont font, int pos_x, int pos_y, boolean renderAsRead) {
           for (ColoredChar ch : colchars) {
               float[] color = ColorDefinitions.getColor(ch.color);
                font.moveTo(pos_x, pos_y);
                if (renderAsRead) {
                    font.paint(queue, ch.chr + "", .82f * color[0], .82f * color[1], .82f * color[2], 1.0f);
                } else {
                    font.paint(queue, ch.chr + "", color[0], color[1], color[2], 1.0f);
                }
               pos_x+= WurmTextPanel.this.text.getWidth(ch.chr+"");
           }
        }
    }

    /**
     * A row or an added line; wrapped rows copy the id of their added line, and width is measured
     * once at construction.
     */
    class Line implements Comparable<Line> {
        final float r;
        final float g;
        final float b;
        String text;
        boolean selected;
        int width;
        int id;

        Line(String text, float r, float g, float b) {
            this.selected = false;
            this.id = 0;
            this.text = text;
            this.r = r;
            this.g = g;
            this.b = b;
            this.width = WurmTextPanel.this.text.getWidth(text);
        }

        Line(String text, float r, float g, float b, int id) {
            this(text, r, g, b);
            this.id = id;
        }

        /**
         * Orders by text alone using String's case-sensitive comparison; ids are ignored.
         */
        @Override
        public int compareTo(Line other) {
            return this.text.compareTo(other.text);
        }


        public void renderLine(Queue queue, TextFont font, int pos_x, int pos_y, boolean renderAsRead) {
            font.moveTo(pos_x, pos_y);
            if (renderAsRead) {
                font.paint(queue, this.text, WurmTextPanel.READ_COLOR_MULT * this.r, WurmTextPanel.READ_COLOR_MULT * this.g, WurmTextPanel.READ_COLOR_MULT * this.b, 1.0f);
            } else {
                font.paint(queue, this.text, this.r, this.g, this.b, 1.0f);
            }
        }
    }
}
