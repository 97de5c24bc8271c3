/*
 * Shows a placeholder welcome page: bind sets a translated title and places one label group with a
 * single translated text line; unbind releases nothing.
 */
package de.lannelor.hibiscus.mashup.gui.views;

import de.lannelor.hibiscus.mashup.MashupSettings;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.util.LabelGroup;
import de.willuhn.util.ApplicationException;

public class Welcome extends AbstractView
{

  /**
   * @see de.willuhn.jameica.gui.AbstractView#bind()
   */
  @Override
  public void bind() throws Exception
  {
    // Every text is resolved through MashupSettings' shared I18N.
    GUI.getView().setTitle(MashupSettings.i18n().tr("Example plugin"));
    LabelGroup group = new LabelGroup(getParent(),MashupSettings.i18n().tr("welcome"));
    // The false flag is passed straight to LabelGroup.addText.
    group.addText(MashupSettings.i18n().tr("this page intentionally left blank ;)"),false);
  }
  
  /**
   * @see de.willuhn.jameica.gui.AbstractView#unbind()
   */
  @Override
  public void unbind() throws ApplicationException
  {
  }


}
