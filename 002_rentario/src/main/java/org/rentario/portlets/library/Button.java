/*
 * Holds one toolbar button's icon, label and parameter map for the folder views; the getters
 * return the stored values as they are, including the map itself rather than a copy.
 */
package org.rentario.portlets.library;

import java.util.Map;

import org.rentario.portal.FolderButtons;

public class Button implements FolderButtons {
	private static final long serialVersionUID = 1L;
	private String icon;
	private String name;
	private Map<String, String> action;

	Button(String icon, String name, Map<String, String> action) {
		this.icon = icon;
		this.name = name;
		this.action = action;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map<String, String> getAction() {
		return action;
	}
}
