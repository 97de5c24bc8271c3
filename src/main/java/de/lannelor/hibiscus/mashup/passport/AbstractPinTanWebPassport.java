/*
 * Adds an in-memory PIN to the web passport and reports the type name "PinTanWeb". setPIN stores
 * the PIN, getPIN reads it, and clearPIN empties it again by way of setPIN.
 */
package de.lannelor.hibiscus.mashup.passport;

/**
 * Mashup passport for banks using PIN/TAN/Web.<br>
 * in addition to the data from the passport file a PIN is held in RAM.
 */
public abstract class AbstractPinTanWebPassport extends AbstractWebPassport {
    private static final long serialVersionUID = 5462056028925892925L;

    /**
     * Held only in this field; it is null until setPIN is called and after clearPIN.
     */
    private String pin;

    /**
     * Constructor.
     *
     * @param initObject
     *            the init Object
     */
    public AbstractPinTanWebPassport(Object initObject) {
        super(initObject);
    }

    /**
     * @see de.lannelor.hibiscus.mashup.passport.WebPassportInternal#getPassportTypeName()
     */
    @Override
    public String getPassportTypeName() {
        return "PinTanWeb";
    }

    /**
     * Save the PIN in RAM
     *
     * @param pin
     *            PIN
     */
    public void setPIN(String pin) {
        this.pin = pin;
    }

    /**
     * Gives the saved PIN.
     *
     * @return the PIN
     */
    public String getPIN() {
        return pin;
    }

    /**
     * Clear the saved PIN in RAM.
     */
    public void clearPIN() {
        // Goes through setPIN rather than the field, so a subclass overriding setPIN also sees the
        // clearing.
        setPIN(null);
    }
}
