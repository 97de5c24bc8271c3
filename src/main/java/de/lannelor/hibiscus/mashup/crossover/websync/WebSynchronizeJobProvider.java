/*
 * Adds no methods; groups the web backend's job providers under one type.
 */
package de.lannelor.hibiscus.mashup.crossover.websync;

import de.willuhn.jameica.hbci.synchronize.SynchronizeJobProvider;

public interface WebSynchronizeJobProvider extends SynchronizeJobProvider {

}
