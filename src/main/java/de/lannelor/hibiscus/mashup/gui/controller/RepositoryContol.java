/*
 * Controller for a view whose current object is a repository URL. getRepository opens that URL
 * once through the RepositoryService and caches it, and getPlugins builds a PluginTree from the
 * cached repository. getRepositories builds a select box of every known repository URL with the
 * current one preselected. Picking another URL hands it to RepositoryUrlOpen.
 */
package de.lannelor.hibiscus.mashup.gui.controller;

import de.lannelor.hibiscus.mashup.gui.action.RepositoryUrlOpen;
import de.lannelor.hibiscus.mashup.gui.parts.PluginTree;
import de.willuhn.jameica.gui.AbstractControl;
import de.willuhn.jameica.gui.AbstractView;
import de.willuhn.jameica.gui.input.SelectInput;
import de.willuhn.jameica.messaging.StatusBarMessage;
import de.willuhn.jameica.services.RepositoryService;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.update.Repository;
import de.willuhn.util.ApplicationException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class RepositoryContol extends AbstractControl
{
	private Repository repo    = null;
	private PluginTree plugins = null;

	private SelectInput repositories = null;
	

  /**
	 * ct.  
	 * @param view
	 */
	public RepositoryContol(AbstractView view)
	{
		super(view);
	}
	
	/**
	 * Liefert das Repository.
	 * @return Repository.
	 * @throws ApplicationException
	 */
	public synchronized Repository getRepository() throws ApplicationException
  {
  	// Synchronized so concurrent callers open the repository at most once per controller.
  	if (this.repo == null)
  	{
  		RepositoryService service = (RepositoryService) Application.getBootLoader().getBootable(RepositoryService.class);
      // The view's current object must be a URL or null; any other type fails this cast.
      this.repo = service.open((URL) this.getCurrentObject());
  	}
    return this.repo;
  }

	/**
	 * Ermoeglichst die Auswahl des Repository.
   * @return Auswahlbox fuer das Repository.
   */
  public SelectInput getRepositories()
  {
    // Cached
    if (this.repositories != null)
      return this.repositories;

    RepositoryService service = (RepositoryService) Application.getBootLoader().getBootable(RepositoryService.class);
    List<URL> list = service.getRepositories();
    final URL current = (URL) this.getCurrentObject();
    
    List<String> urls = new ArrayList<String>();
    for (URL u:list)
      urls.add(u.toString());
    
    // Entries are compared as strings. With no current object, null is passed as the preselection.
    this.repositories = new SelectInput(urls,current != null ? current.toString() : null);
    this.repositories.setName(Application.getI18n().tr("Plugin-Repository"));
    this.repositories.addListener(new Listener() {
    	public void handleEvent(Event event)
			{
    		String s = (String) repositories.getValue();
    		// An empty selection or re-picking the repository already shown does nothing, so only
    		// a real switch opens a URL.
    		if (s == null)
    			return;
    		
    		if (current != null && s.equals(current.toString()))
    			return;
    		
	    	try
	    	{
					new RepositoryUrlOpen().handleAction(s);
				}
				catch (ApplicationException ae)
	    	{
	    		// handleEvent cannot throw a checked exception, so the failure is reported in the
	    		// status bar instead.
	    		Application.getMessagingFactory().sendMessage(new StatusBarMessage(ae.getMessage(),StatusBarMessage.TYPE_ERROR));
	    	}
			}
		});
    
    return this.repositories;
  }

  /**
	 * Liefert den Tree mit den vorhandenen Plugins.
   * @return Tree.
	 * @throws ApplicationException 
   */
  public PluginTree getPlugins() throws ApplicationException
  {
  	// If opening the repository throws, nothing is cached and the next call tries again.
  	if (plugins == null)
  		plugins = new PluginTree(this.getRepository());
  	return plugins;
  }
}
