/*
 * Wizard page shown when the database driver is missing on the application server, offering to
 * install it during setup. next() installs the driver when the box is ticked, otherwise it
 * re-checks that the driver is present. refresh() marks the page skippable when that same check
 * already finds the driver.
 */
package org.rentario.setup.ui;

import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class SQLDriverResultForm extends JPanel implements SetupProcess {

	private static final long serialVersionUID = 1L;

	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("Драйвер СУБД не найден на сервере приложений.");
	private JCheckBox install = new JCheckBox("установить драйвер");
	
	public SQLDriverResultForm(Setup setup) {
		this.setup = setup;

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(SetupPane.createText("Драйвер СУБД может быть установлен в процессе инсталляции или установлен средствами администрирования сервера приложений."));
		add(install);
		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());

		setVisible(true);
	}
	@Override
	public boolean next() {
		try{
			if(install.isSelected()){
				// Returns true straight after the install without checking again; any exception
				// from the install or the check makes next() return false.
				setup.installJdbcDriver();
				return true;
			}else{
				return setup.checkJdbcDriver();
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void refresh(ActionListener listener) {
		try{
			// Only ever sets the flag to true, so a page once found skippable stays so until
			// setSkipped(false).
			if(setup.checkJdbcDriver()){
				skippable = true;
			}
		}catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
	

	private boolean skippable = false;
	@Override
	public void setSkipped(boolean flag){skippable = flag;}
	@Override
	public boolean isSkipped(){return skippable;}

}
