/*
 * STAND-IN for org.eclipse.wb.swt.SWTResourceManager, the helper class that Eclipse WindowBuilder
 * generates into projects. It is not served by any package registry, so this small replacement
 * is written here. It is NOT the WindowBuilder original: it has only the four members the
 * Hibiscus Mashup code calls, each caching what it creates (one SWT resource per key).
 */
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<Integer, Cursor> cursors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();

	private static Display display() {
		Display d = Display.getCurrent();
		return d != null ? d : Display.getDefault();
	}

	/**
	 * Color for the given RGB values.
	 */
	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colors.get(rgb);
		if (color == null || color.isDisposed()) {
			color = new Color(display(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * System cursor for the given SWT.CURSOR_* id.
	 */
	public static Cursor getCursor(int id) {
		Cursor cursor = cursors.get(id);
		if (cursor == null || cursor.isDisposed()) {
			cursor = new Cursor(display(), id);
			cursors.put(id, cursor);
		}
		return cursor;
	}

	/**
	 * Font with the given name, height (points) and SWT style (SWT.NORMAL, SWT.BOLD, SWT.ITALIC).
	 */
	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(display(), new FontData(name, height, style));
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * Image loaded as a class path resource relative to the given class (an absolute path such as
	 * "/img/x.png" starts at the class path root). Returns null if the resource is missing or
	 * unreadable.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				// A missing or unreadable resource gives null in this stub, and nothing is cached,
				// so the next call tries to load it again; WindowBuilder's own class instead
				// returns a small placeholder image for a missing resource.
				if (in == null) {
					return null;
				}
				image = new Image(display(), in);
			} catch (Exception e) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}
}
