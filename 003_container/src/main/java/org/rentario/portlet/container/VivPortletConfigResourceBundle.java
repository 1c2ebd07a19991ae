package org.rentario.portlet.container;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.portlet.PortletPreferences;

/**
 * Resource bundle with a single key, the portlet title, copied from the preferences when the
 * bundle is built. A missing title becomes the text "NULL". Because the value is copied once, a
 * title written to the preferences later is not seen here.
 */
public class VivPortletConfigResourceBundle extends ResourceBundle implements Serializable{
    private static final long serialVersionUID = -617354479039788711L;
    
    private Hashtable<String, Object> res = null;
    
    public VivPortletConfigResourceBundle(PortletPreferences prefs){
	res = new Hashtable<String, Object>(1);
	// Only the first value of the title array is used.
	String[] title = prefs.getMap().get("javax.portlet.title");
	if(title != null)
	    res.put("javax.portlet.title", title[0]);
	else
	    res.put("javax.portlet.title", "NULL");
    }
    
    public Enumeration<String> getKeys() {
	return res.keys();
    }

    @Override
    protected Object handleGetObject(String key) {
	return res.get(key);
    }

}
