/*
 * An event carrying a name and a serializable value; getQName builds a new QName from the name,
 * with no namespace, on each call.
 */
package org.rentario.portlet.container;

import java.io.Serializable;

import javax.portlet.Event;
import javax.xml.namespace.QName;

public class VivEvent implements Event, Serializable{
    private static final long serialVersionUID = 1L;

    protected String _name;
    protected Serializable _value;
    
    public VivEvent(String name, Serializable value){
	_name=name;
	_value=value;
    }

    public String getName() {
        return _name;
    }

    public QName getQName() {
        return new QName(_name);
    }

    public Serializable getValue() {
        return _value;
    }

}
