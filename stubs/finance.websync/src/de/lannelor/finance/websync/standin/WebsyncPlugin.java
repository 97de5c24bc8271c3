/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here): its plug-in class, so
 * that Jameica loads the stand-in plug-in beside Hibiscus Mashup.
 */
package de.lannelor.finance.websync.standin;

import de.willuhn.jameica.plugin.AbstractPlugin;

public class WebsyncPlugin extends AbstractPlugin {
}
