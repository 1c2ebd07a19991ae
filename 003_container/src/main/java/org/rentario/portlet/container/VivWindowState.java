package org.rentario.portlet.container;

import java.io.Serializable;

import javax.portlet.WindowState;

/**
 * Serializable holder of a window state. Only the name is stored; get returns the standard
 * WindowState constant or one of VivJspPortlet.WS_*, so callers may compare with ==.
 */
public class VivWindowState implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name = WindowState.NORMAL.toString();

	public VivWindowState() {
	}

	public WindowState get() {
		return forName(name);
	}

	public void set(WindowState state) {
		name = state.toString();
	}

	/** True for a WindowState or VivWindowState of the same name. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof VivWindowState)
			return name.equals(((VivWindowState) o).name);
		return (o instanceof WindowState) && name.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** The canonical state of this name (any case); unknown names make a new state. */
	static WindowState forName(String name) {
		WindowState[] known = { WindowState.NORMAL, WindowState.MAXIMIZED, WindowState.MINIMIZED,
				VivJspPortlet.WS_DOUBLEWIN, VivJspPortlet.WS_PREVIEW, VivJspPortlet.WS_NAVIGATOR };
		for (WindowState ws : known)
			if (ws.toString().equalsIgnoreCase(name))
				return ws;
		return new WindowState(name);
	}
}
