/*
 * Contract every setup wizard page implements: advance, reload, and skip flag.
 */
package org.rentario.setup.ui;

import java.awt.event.ActionListener;

public interface SetupProcess {
	boolean next();
	void refresh(ActionListener listener);
	void setSkipped(boolean flag);
	boolean isSkipped();
}
