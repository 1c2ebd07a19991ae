package org.rentario.portlet.container;

import java.io.Serializable;

import javax.portlet.PortletMode;

/**
 * Serializable holder of a portlet mode. Only the name is stored; getMode returns the standard
 * PortletMode constant, so callers may compare with ==.
 */
public class VivPortletMode implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name = PortletMode.VIEW.toString();

	public VivPortletMode() {
	}

	public PortletMode getMode() {
		return forName(name);
	}

	public void set(PortletMode mode) {
		name = mode.toString();
	}

	/** The standard constant for "view", "edit" or "help" (any case); other names make a new mode. */
	static PortletMode forName(String name) {
		if (PortletMode.EDIT.toString().equalsIgnoreCase(name))
			return PortletMode.EDIT;
		if (PortletMode.HELP.toString().equalsIgnoreCase(name))
			return PortletMode.HELP;
		if (PortletMode.VIEW.toString().equalsIgnoreCase(name))
			return PortletMode.VIEW;
		return new PortletMode(name);
	}
}
