/*
 * Lets the user pick the SQL dialect and stores the choice in Setup when the user moves on.
 */
package org.rentario.setup.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class SQLDialectForm extends JPanel implements SetupProcess 
{
	private static final long serialVersionUID = 1L;
	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JComboBox<String> dialect = new JComboBox<String>();

	public SQLDialectForm(Setup setup) {
		this.setup = setup;
		// This is the only choice. Adding the first item to an empty JComboBox also selects it, so
		// getSelectedItem returns it even if the user never touches the box.
		dialect.addItem("mysql");
		this.setup = setup;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createLabel("Укажите используемую СУБД"));
		add(Box.createVerticalStrut(3));
		Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l = SetupPane.createLabel("диалект:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dialect);
		add(line);

		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());
		setVisible(true);
	}

	@Override
	public boolean next() {
		// Any result of setSQLDialect is ignored and the user can always go on. Because refresh()
		// does nothing, the selection persists between visits.
		setup.setSQLDialect((String) dialect.getSelectedItem());
		return true;
	}

	@Override
	public void refresh(ActionListener listener) {}

	private boolean skipped = false;

	@Override
	public void setSkipped(boolean flag) {
		skipped = flag;
	}

	@Override
	public boolean isSkipped() {
		return skipped;
	}
}
