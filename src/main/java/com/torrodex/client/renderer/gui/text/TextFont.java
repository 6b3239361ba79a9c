/*
 * Keeps a static registry of named AWT fonts and the TextFont renderers built from them, filled
 * once in the static initializer from option sizes and a bundled sign font. Callers get renderers
 * through the named static getters, which all go through getText, so each name maps to one shared
 * instance. getCustomFont loads a TrueType resource on its first request and caches the result, or
 * the "default" renderer if loading fails. Subclasses supply positioning, painting and metrics,
 * and TextQuad calls moveTo before each paint to place a line.
 */
package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class TextFont {

	/**
	 * Maps each name to its AWT Font; fontMap below maps the same names to the TextFont renderers
	 * built from those fonts.
	 */
	private static Map<String, Font> textFonts = new HashMap<String, Font>();
	private static Map<String, TextFont> fontMap = new HashMap<String, TextFont>();
	
	static {

        textFonts.put("static", new Font("SansSerif", Font.PLAIN, Options.fontSizeStatic.value()));
        textFonts.put("default", new Font("SansSerif", Font.PLAIN, Options.fontSizeDefault.value()));
        textFonts.put("italic", new Font("SansSerif", Font.ITALIC, Options.fontSizeDefault.value()));
        textFonts.put("bold", new Font("SansSerif", Font.BOLD, Options.fontSizeDefault.value()));
        textFonts.put("header", new Font("SansSerif", Font.BOLD, Options.fontSizeHeader.value()));
        textFonts.put("monospaced", new Font("Monospaced", Font.PLAIN, Options.fontSizeDefault.value()));
        textFonts.put("bolditalic", new Font("SansSerif", Font.BOLD|Font.ITALIC, Options.fontSizeDefault.value()));
        textFonts.put("achievement", new Font("SansSerif", Font.BOLD, 15));
        textFonts.put("staticSizeFont", new Font("SansSerif", Font.PLAIN, 12));
        try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream("font.sign")) {
        		Font f = Font.createFont(Font.TRUETYPE_FONT, in);
        		// Sign size is 64 divided by 1024 over the configured texture size, with the
        		// divisor held to at least 1. If getTextureSize returns 512, 1024/512 = 2 gives
        		// 32pt; if it returns 2048, 0.5 is raised to 1 and the font is 64pt.
        		textFonts.put("sign", f.deriveFont(64.0f / Math.max(1, 1024.0f / Options.getTextureSize(Options.maxTextureSize))));
        }
        catch (Exception e) {
        	// Any failure to open or parse the resource falls back to a bold SansSerif at 32pt.
        	textFonts.put("sign", new Font("SansSerif", Font.BOLD, 32));
        }

        fontMap.put("default", new SimpleTextFont(textFonts.get("default"), true));
        // When the static and default sizes match, "static" reuses the default instance instead of
        // building a second renderer.
        if(Options.fontSizeStatic.value() == Options.fontSizeDefault.value())
        	fontMap.put("static", fontMap.get("default"));
        else
        	fontMap.put("static", new SimpleTextFont(textFonts.get("static"), false));
        fontMap.put("italic", new SimpleTextFont(textFonts.get("italic"), false));
        fontMap.put("bold", new SimpleTextFont(textFonts.get("bold"), false));
        fontMap.put("header", new SimpleTextFont(textFonts.get("header"), false));
        fontMap.put("monospaced", new SimpleTextFont(textFonts.get("monospaced"), false));
        fontMap.put("bolditalic", new SimpleTextFont(textFonts.get("bolditalic"), false));
        fontMap.put("achievement", new SimpleTextFont(textFonts.get("achievement"), false));
        fontMap.put("staticSizeFont", new SimpleTextFont(textFonts.get("staticSizeFont"), false));
        fontMap.put("sign", new SimpleTextFont(textFonts.get("sign"), false));
        
	}
	
	public static TextFont getFixedSizeText() {
		return getText("static");
	}
	
	public static TextFont getText() {
		return getText("default");
	}
	
	public static TextFont getItalicText() {
		return getText("italic");
	}
	
	public static TextFont getBoldText() {
		return getText("bold");
	}
	
	public static TextFont getBoldItalicText() {
		return getText("bolditalic");
	}
	
	public static TextFont getMonospaced() {
		return getText("monospaced");
	}
	
	public static TextFont getHeaderText() {
		return getText("header");
	}
	
	public static TextFont getHugeHeaderText() {
		return getText("hugeheader");
	}
	
	public static TextFont getAchievementText() {
		return getText("achievement");
	}
	
	public static TextFont getSignText() {
		return getText("sign");
	}
	
	public static TextFont getStaticSizeText() {
		return getText("staticSizeFont");
	}
	
	/**
	 * The source string is both the resource path and the cache key, and the outcome of the first
	 * call is cached either way, so a failed load is not retried.
	 */
	public static TextFont getCustomFont(String source) {
		if(!fontMap.containsKey(source)) {
			try (InputStream in = WurmClientBase.getResourceManager().getResourceAsStream(source)) {
				Font f = Font.createFont(Font.TRUETYPE_FONT, in);
				// Custom fonts are scaled to the default font size option.
				textFonts.put(source, f.deriveFont((float) Options.fontSizeDefault.value()));
				fontMap.put(source, new SimpleTextFont(textFonts.get(source), false));
			}
			catch (FontFormatException e) {
				// A bad font file aliases the name to the default renderer.
				System.out.println("Unable to load custom font \"" + source + "\". Using defualt font.");
				fontMap.put(source, fontMap.get("default"));
             }
             catch (IOException e) {
            	e.printStackTrace();
            	fontMap.put(source, fontMap.get("default"));
			}
		}
		return getText(source);
	}
	
	/**
	 * On a cache miss this builds a GuiTextFont from the textFonts entry of the same name and
	 * caches it, so later calls return the same instance.
	 */
	private static TextFont getText(String descr) {
		TextFont text = fontMap.get(descr);
		if(text == null) {
			text = new GuiTextFont(textFonts.get(descr));
			fontMap.put(descr, text);
		}
		return text;
	}

	public abstract void moveTo(int x, int y);

	public abstract int paint(Queue queue, String text, final float r, final float g, final float b, final float alpha);
	/**
	 * Draws in opaque white and returns whatever the full paint returns.
	 */
	public final int paint(Queue queue, String s) { return paint(queue, s, 1.0f, 1.0f, 1.0f, 1.0f); }

	public abstract int getWidth(String text);

	public abstract int getWidth(final char[] chars, final int offset, final int length);

	public abstract int getHeight();

	public abstract int getDescent();

	public abstract int getAscent();

	public abstract int getLeading();

}
