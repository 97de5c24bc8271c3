/*
 * Declares an empty public class with no fields or methods.
 */
package de.lannelor.hibiscus.mashup.manager;

public class WebDialog {
}
