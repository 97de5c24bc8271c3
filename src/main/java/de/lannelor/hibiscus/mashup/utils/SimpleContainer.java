package de.lannelor.hibiscus.mashup.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Ein simpler Container. Er wird vom linken Rand bis zum rechten ausgedehnt.
 * Die Child-Elemente haben dabei standardmaessig zwei Spalten.
 */
public class SimpleContainer extends Container
{

  /**
   * Hauptcontainer.
   */
  private Composite comp = null;

  /**
   * Erzeugt einen neuen einfachen Container auf dem uebergebenen
   * Parent-Composite mit angepasster Breite und 2 Spalten.
   * @param parent
   * uebergeordnetes Control. 
   */
  public SimpleContainer(Composite parent)
  {
    this(parent,false);
  }
  
  /**
   * Erzeugt einen neuen einfachen Container auf dem uebergebenen
   * Parent-Composite. Er hat eine Standard-Anzahl Spalten von 2.
   * @param parent
   * uebergeordnetes Control. 
   * @param fullSize
   * true, wenn der Container den kompletten Platz beanspruchen oder
   * false, wenn die Hoehe an den Inhalt angepasst werden soll.
   */
  public SimpleContainer(Composite parent, boolean fullSize)
  {
    this(parent,fullSize,2);
  }
  
  /**
   * Erzeugt einen neuen einfachen Container auf dem uebergebenen
   * Parent-Composite. 
   * @param parent
   * uebergeordnetes Control. 
   * @param fullSize
   * true, wenn der Container den kompletten Platz beanspruchen oder
   * false, wenn die Hoehe an den Inhalt angepasst werden soll.
   * @param cols
   * Anzahl der Spalten dieses Containers.
   */
  public SimpleContainer(Composite parent, boolean fullSize, int cols)
  {
    super(fullSize);

    // All child elements are placed on this composite, which getComposite returns.
    comp = new Composite(parent,SWT.NONE);

    // false lets each of the cols columns take its own width instead of equal widths.
    GridLayout layout = new GridLayout(cols,false);
    comp.setLayout(layout);

    // With fullSize the container grabs free space both ways and fills vertically; otherwise it is
    // top-aligned and only as high as its content. Either way it fills the width; GridData takes
    // effect only if the parent uses a GridLayout.
    GridData grid = new GridData(fullSize ? GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL
                                          : GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    comp.setLayoutData(grid);

  }

  /**
   * @see de.lannelor.hibiscus.mashup.utils.Container#getComposite()
   */
  @Override
  public Composite getComposite()
  {
    return comp;
  }
}
