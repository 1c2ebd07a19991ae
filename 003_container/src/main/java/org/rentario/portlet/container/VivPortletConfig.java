package org.rentario.portlet.container;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletPreferences;
import javax.xml.namespace.QName;

/**
 * Portlet configuration backed by a portlet context for init parameters and the default namespace,
 * and by a resource bundle built from the preferences. It reports a fixed portlet name and a
 * single supported locale, the JVM default when the config is created. The runtime-option,
 * event-name and public-parameter-name methods return null.
 */
public class VivPortletConfig implements PortletConfig, Serializable {
    private static final long serialVersionUID = -6254770068622548270L;
    
	private PortletContext _portletContext=null;
	private String portletName="VivDocs Portlet 0.0.1";
	private ResourceBundle bundle=null;
	private Vector<Locale> locales = null;

	public VivPortletConfig(PortletContext portletContext,PortletPreferences prefs){
		_portletContext=portletContext;
		bundle = new VivPortletConfigResourceBundle(prefs);
		locales = new Vector<Locale>(1);
		locales.add(Locale.getDefault());
	}
	public Map<String, String[]> getContainerRuntimeOptions() {
		return null;
	}

	public String getDefaultNamespace() {
		return _portletContext.getPortletContextName();
	}

	public String getInitParameter(String name) {
		return _portletContext.getInitParameter(name);
	}

	@SuppressWarnings("unchecked")
	public Enumeration<String> getInitParameterNames() {
		return _portletContext.getInitParameterNames();
	}

	public PortletContext getPortletContext() {
		return _portletContext;
	}

	public String getPortletName() {
		return portletName;
	}

	public Enumeration<QName> getProcessingEventQNames() {
		return null;
	}

	public Enumeration<String> getPublicRenderParameterNames() {
		return null;
	}

	public Enumeration<QName> getPublishingEventQNames() {
		return null;
	}

	/**
	 * The locale argument is ignored, and the same bundle is returned for every locale.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
	    return bundle;
	}

	public Enumeration<Locale> getSupportedLocales() {
	    return locales.elements();
	}

}
