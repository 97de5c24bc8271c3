/*
 * Scales a pixel width by screen DPI over a baseline of 72 on macOS or 96 elsewhere; 72-DPI
 * screens pass unchanged.
 */
package de.lannelor.hibiscus.mashup.utils;

public class SWTUtil extends de.willuhn.jameica.gui.util.SWTUtil {
	public static final int scaledPxWidthDPI(int px) {
  	double osDPI = 96;

  	if (System.getProperty("os.name").toLowerCase().contains("mac"))
    	osDPI = 72;

  	double screenDPI = getDPI();
  	if (screenDPI == 72) return px;
  	double scale = screenDPI / osDPI;
  	
  	return (int) Math.round(px * scale);
	}
}
