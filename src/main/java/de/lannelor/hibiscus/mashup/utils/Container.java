package de.lannelor.hibiscus.mashup.utils;

import de.willuhn.jameica.gui.Action;
import de.willuhn.jameica.gui.GUI;
import de.willuhn.jameica.gui.input.AbstractInput;
import de.willuhn.jameica.gui.input.CheckboxInput;
import de.willuhn.jameica.gui.input.Input;
import de.willuhn.jameica.gui.input.RadioInput;
import de.willuhn.jameica.gui.parts.Button;
import de.willuhn.jameica.gui.util.Color;
import de.willuhn.jameica.system.Application;
import de.willuhn.jameica.system.Customizing;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.I18N;

import java.rmi.RemoteException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Mashup's own implementation to cover Containers for its usecase
 * to be able to add label/fields of mandatory which are not common
 * 
 * Helps to show the custom 'eye' button to unhide the current value and
 * hide it again after a pre-configured time
 * for password-protected inputs.
 * 
 */
public abstract class Container extends de.willuhn.jameica.gui.util.Container {

    /**
     * the i18n
     */
    protected I18N i18n = Application.getI18n();

    /**
     * the custom button to unmask/show all fields
     */
    private Button passwordButton;

    /**
     * the scheduled future for auto-hide masking after serveral seconds
     */
    protected ScheduledFuture<?> autoHide;

    /**
     * @param fullSize
     */
    public Container(boolean fullSize) {
        super(fullSize);
    }
    
    /**
     * adds a label and its input, with an extra right margin so the 'eye' button
     * to mask/unmask password-protected input-fields is not cut off by scrollbars
     */
    @Override
    public void addLabelPair(String name, Input input)
    {
        int align = Customizing.SETTINGS.getBoolean("application.view.labels.alignleft",false) ? GridData.HORIZONTAL_ALIGN_BEGINNING : GridData.HORIZONTAL_ALIGN_END;
        GridData labelGrid = new GridData(align);
        labelGrid.verticalAlignment = GridData.CENTER;
        GridLayout gl = new GridLayout(2,false);
        gl.marginHeight = 0;
        gl.marginLeft = 0;
        /**
         * extra space on the right side so the button is not cut off by the scroll-bar
         */
        gl.marginRight = 30;
        
        this.getComposite().setLayout(gl);

        if(input instanceof AbstractInput) 
        {
          int style = ((AbstractInput)input).getStyleBits() & GridData.FILL_BOTH;
          if (style == GridData.FILL_BOTH) // ein muliline-Input? Wennn Ja, dann Label auch ganz nach oben
            labelGrid.verticalAlignment = GridData.BEGINNING;
        }
        
        Label label = GUI.getStyleFactory().createLabel(this.getComposite(),SWT.NONE);
        // Wenn kein Label angegeben ist, fuegen wir trotzdem eins
        // ein. Sonst funktioniert das Alignment nicht :(
        label.setText(name != null ? name: "");

        // set Mandatory Label if needed
        if (input.isMandatory() && Application.getConfig().getMandatoryLabel())
        {
            label.setForeground(Color.ERROR.getSWTColor());
        }

        label.setLayoutData(labelGrid);
        input.paint(this.getComposite(),250);

        // Wir haengen noch das Eingabefeld an das Label
        // dran, damit wir bei Bedarf drauf zugreifen
        // koennen. Das kann z.Bsp. noetig sein, wenn
        // wir aus einem Listener heraus die Mandatory-Markierung
        // wieder un-setzen muessen
        input.setData("jameica.label",label);
    }
    
    /**
     * adds checkboxes and radio-inputs as checkables, all other inputs
     * via the own label-pair method
     */
    public void addInput(Input input)
    {
      if ((input instanceof CheckboxInput) || (input instanceof RadioInput))
        addCheckable(input,input.getName());
      else {
          addLabelPair(input.getName(), input);
      }
    }
    
    /**
     * adds a password input with its label and an 'eye' button
     * to unmask the value for a limited time
     * 
     * @param input
     */
    public void addPasswordInput(Input input) {

        Composite comp = new Composite(this.getComposite(), SWT.NONE);
        GridLayout gl = new GridLayout(3, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        comp.setLayout(gl);
        // label, input and button sit in this one composite: it spans both columns of the container
        GridData rowGrid = new GridData(GridData.FILL_HORIZONTAL);
        rowGrid.horizontalSpan = 2;
        comp.setLayoutData(rowGrid);
        String name = input.getName();

        int align = Customizing.SETTINGS.getBoolean("application.view.labels.alignleft",false) ? GridData.HORIZONTAL_ALIGN_BEGINNING : GridData.HORIZONTAL_ALIGN_END;
        GridData labelGrid = new GridData(align);
        labelGrid.verticalAlignment = GridData.CENTER;
        if (input instanceof AbstractInput) {
            int style = ((AbstractInput) input).getStyleBits() & GridData.FILL_BOTH;
            if (style == GridData.FILL_BOTH) { // ein muliline-Input?
                labelGrid.verticalAlignment = GridData.BEGINNING;
            }
        }
        Label label = GUI.getStyleFactory().createLabel(comp, SWT.NONE);
        // Wenn kein Label angegeben ist, fuegen wir trotzdem eins
        // ein. Sonst funktioniert das Alignment nicht :(
        label.setText(name != null ? name : "");

        // set Mandatory Label if needed
        if (input.isMandatory() && Application.getConfig().getMandatoryLabel()) {
            label.setForeground(Color.ERROR.getSWTColor());
        }

        label.setLayoutData(labelGrid);
        input.paint(comp, 340);

        /**
         * listener to look for input or removal of characters
         * to (de)activate the password-button
         */
        ((Text) input.getControl()).addModifyListener(new ModifyListener() {

            /**
             * true once the input got characters; reset when the field gets empty again
             */
            private boolean hasChanged = false;

            /**
             * the char-count before
             */
            private int charCountBefore = 0;

            /**
             * the char-count now
             */
            private int charCountNow = 0;

            /**
             * if more than one char is added at once, it is an insert operation
             * and the eye-button gets deactivated
             */
            @Override
            public void modifyText(ModifyEvent e) {
                charCountNow = ((Text) input.getControl()).getCharCount();
                if (charCountNow > charCountBefore + 1) {
                    Logger.trace("user input more then one char at time, must represent an insert operation: disable eye-button");
                    passwordButton.setEnabled(false);
                    hasChanged = true;
                } else if (((Text) input.getControl()).getCharCount() > 0 && !hasChanged){
                    /**
                     * input started from empty field
                     */
                    Logger.trace("user input started from empty field: enable eye-button");
                    passwordButton.setEnabled(true);
                    hasChanged = true;
                } else if (((Text) input.getControl()).getCharCount() <= 0 &&
                        hasChanged) {
                    Logger.trace("all character removed from textfield and is empty: disable eye-button");
                    passwordButton.setEnabled(false);
                    hasChanged = false;
                }
                charCountBefore = ((Text) input.getControl()).getCharCount();
            }
        });

        passwordButton = new Button("", new Action() {
            @Override
            public void handleAction(Object context) throws ApplicationException {
                /**
                 * the scheduler for hiding the unmask - after several seconds
                 */
                ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);

                /**
                 * the runnable-task for hiding the unmask - after several seconds
                 */
                Runnable hideInput = new Runnable() {
                    @Override
                    public void run() {
                        // Once finished, update the UI by running on the UI thread
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Logger.trace("input is not masked since 15 seconds!, switch to masked and deactivate the eye-button for security");

                                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0])
                                            .setEchoChar('*');
                                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0])
                                            .setEnabled(true);

                                    passwordButton.setIcon("eye.png");
                                    /**
                                     * the button stays disabled after the automatic re-masking
                                     */
                                    passwordButton.setEnabled(false);
                                } catch (Exception error) {
                                    if (!comp.isDisposed()) {
                                      Logger.error("re-hide the input failed:\n",error);
                                    }
                                }
                            }
                        });
                    }
                };

                if (Character.valueOf(
                        ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0])
                        .getEchoChar()).equals('*')) {
                    Logger.trace("input is masked, switch to un-masked");
                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0]).setEnabled(false);

                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0])
                            .setEchoChar('\u0000'); // no echo char: show plain text
                    passwordButton.setIcon("hide.png");

                    autoHide = exec.schedule(hideInput, 15, TimeUnit.SECONDS);
                    // the scheduled hiding still runs; the thread ends after it
                    exec.shutdown();
                } else {
                    autoHide.cancel(true);
                    /**
                     * input is atm not masked, we can simply hide it again
                     */
                    Logger.trace("input is not masked, switch to masked");
                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0]).setEchoChar('*');
                    ((Text) ((Composite) comp.getChildren()[1]).getChildren()[0]).setEnabled(true);

                    passwordButton.setIcon("eye.png");
                }
            }
        }, null, false, "eye.png");
        passwordButton.setEnabled(false);
        try {
            /**
             * add the eye-button to show/hide the password next to the input
             */
            passwordButton.paint(comp);
        } catch (RemoteException error) {
            Logger.error("failed to paint the switch-button for password-unhide: "+ExceptionUtils.getStackTrace(error));
        }
        input.setData("jameica.label", label);

    }
    
    /**
     * Fuegt einen Input mit Checkbox zum Container hinzu. 
     */
    private void addCheckable(Input checkable, String text)
    {
      if (text != null && checkable.getName() == null)
        checkable.setName(text);

      GridData labelGrid = new GridData(GridData.FILL_HORIZONTAL);
      labelGrid.horizontalSpan = 2;

      Composite comp = new Composite(this.getComposite(), SWT.NONE);
      GridLayout gl = new GridLayout(2,false);
      gl.marginHeight = 0;
      gl.marginWidth = 0;
      comp.setLayout(gl);
      comp.setLayoutData(labelGrid);
      checkable.paint(comp, 40);
    }
}
