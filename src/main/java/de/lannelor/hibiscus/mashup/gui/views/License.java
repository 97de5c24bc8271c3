/*
 * Shows the plugin's license page: bind sets a translated window title, asks a LicenseControl
 * bound to this view for the library list part, and paints that part into the view's parent area.
 */
package de.lannelor.hibiscus.mashup.gui.views;

import de.lannelor.hibiscus.mashup.HibiscusMashup;
import de.lannelor.hibiscus.mashup.gui.controller.LicenseControl;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.Part;
import de.willuhn.jameica.system.Application;
import de.willuhn.util.I18N;

public class License extends AbstractView {
    /**
     * Looked up once when the class loads, from the HibiscusMashup plugin's resources, and shared
     * by every License view.
     */
    private final static I18N i18n = Application.getPluginLoader().getPlugin(HibiscusMashup.class).getResources().getI18N();


    /**
     * @see de.willuhn.jameica.gui.AbstractView#bind()
     */
    @Override
    public void bind() throws Exception
    {
      GUI.getView().setTitle(i18n.tr("Lizenzinformationen von Hibiscus Mashup"));

      LicenseControl control = new LicenseControl(this);
      // The control builds the part; nothing appears on screen until it is painted.
      Part libs = control.getLibList();

      // The parent is the composite the framework gives this view.
      libs.paint(this.getParent());
    }
}
