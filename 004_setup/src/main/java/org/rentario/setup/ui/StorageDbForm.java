/*
 * Wizard page editing the storage database settings: URL, database name, user, password and
 * datasource name. refresh() fills the fields from Setup, and next() writes them back through
 * setters that return a warning text or null. The first warning stops the chain, is shown on the
 * page and keeps the wizard from advancing.
 */
package org.rentario.setup.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class StorageDbForm extends JPanel implements SetupProcess {

	private static final long serialVersionUID = 1L;

	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JTextField dbUrl = new JTextField();
	private JTextField dbName = new JTextField();
	private JTextField dbUser = new JTextField();
	private JPasswordField dbPassword = new JPasswordField();
	private JTextField dbDatasource = new JTextField();

	public StorageDbForm(Setup setup) {
		this.setup = setup;

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(SetupPane.createLabel("Настройки БД хранилища"));
		add(Box.createVerticalStrut(3));

		javax.swing.Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l = SetupPane.createLabel("URL:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUrl);
		add(line);

		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("имя БД:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbName);
		add(line);

		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("пользователь:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUser);
		add(line);

		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("пароль:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbPassword);
		add(line);

		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("datasource:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbDatasource);
		add(line);

		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());

		setVisible(true);
	}

	@Override
	public boolean next() {
		// Each setter runs only while no warning has appeared. For example, if the URL is
		// rejected, the name, user, password and datasource are not passed to Setup at all and
		// keep their earlier values there.
		String warn = setup.setStorageUrl(dbUrl.getText());
		if (warn == null) warn = setup.setStorageName(dbName.getText());
		if (warn == null) warn = setup.setStorageUser(dbUser.getText());
		if (warn == null) warn = setup.setStoragePassword(String.valueOf(dbPassword.getPassword()));
		if (warn == null) warn = setup.setStorageDatasourceName(dbDatasource.getText());
		// A successful pass clears any warning left from an earlier attempt.
		warning.setText((warn==null ? "" : warn));
		if (warn==null) return true;
		return false;
	}

	@Override
	public void refresh(ActionListener listener) {
		// With no storage URL set yet, the main database URL is offered as the starting value.
		dbUrl.setText(setup.getStorageUrl()==null ? setup.getDatabaseUrl() : setup.getStorageUrl());
		dbName.setText(setup.getStorageName());
		// The password field is not refilled, so it keeps whatever was typed before.
		dbUser.setText(setup.getStorageUser());
		// A null datasource name is shown as an empty field.
		dbDatasource.setText(setup.getStorageDatasourceName()==null ? "" : setup.getStorageDatasourceName());
	}

	private boolean skippable = false;
	@Override
	public void setSkipped(boolean flag){skippable = flag;}
	@Override
	public boolean isSkipped(){return skippable;}

}
