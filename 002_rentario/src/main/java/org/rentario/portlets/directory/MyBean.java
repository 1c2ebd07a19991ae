/*
 * A form bean that saves itself and returns the saved form.
 */
package org.rentario.portlets.directory;

import java.io.Serializable;

import org.rentario.DoceException;

public interface MyBean extends Serializable{

    MyBean updateDbRecord() throws DoceException;

}
