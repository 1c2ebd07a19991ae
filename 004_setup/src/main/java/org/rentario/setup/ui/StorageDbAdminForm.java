/*
 * Wizard page asking for database administrator credentials so the storage database can be created
 * when the normal connection fails. next() stores the name and password in Setup, tests an admin
 * connection and shows the result in the warning area. refresh() marks the page skippable when the
 * storage connection already works. It also marks it skippable when no storage datasource name is
 * set and Setup's separate admin connection check succeeds.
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

public class StorageDbAdminForm extends JPanel implements SetupProcess {

	private static final long serialVersionUID = 1L;

	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JTextField dbUser = new JTextField();
	private JPasswordField dbPassword = new JPasswordField();

	public StorageDbAdminForm(Setup setup) {
		this.setup = setup;

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(SetupPane.createText("Не удалось подключиться к БД. Укажите учетные данные администратора для создания БД."));
		add(Box.createVerticalStrut(3));

		javax.swing.Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l = SetupPane.createLabel("имя пользователя:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUser);
		add(line);
		// The user field is prefilled with a default admin name; the password starts empty.
		dbUser.setText("root");
		add(Box.createVerticalStrut(3));

		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("пароль:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbPassword);
		add(line);

		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());

		setVisible(true);
	}

	@Override
	public boolean next() {
		// Credentials are stored in Setup before the connection test, so a failed attempt still
		// leaves them set.
		setup.setStorageAdminName(dbUser.getText());
		// JPasswordField returns a char array, which is turned into a String for Setup.
		setup.setStorageAdminPassword(String.valueOf(dbPassword.getPassword()));
		try {
			if (setup.checkStorageAdminConnection()) {
				warning.setText("");
				return true;
			} else {
				// The message names the storage URL already held by Setup, not anything entered on
				// this page.
				warning.setText("Не удалось подключиться к серверу " + setup.getStorageUrl());
				return false;
			}
		}catch (Exception e) {
			e.printStackTrace();
			// Exceptions are shown with their message rather than the generic failure text, and
			// block moving on.
			warning.setText("Не удалось соединиться с сервером: " + e.getMessage());
			return false;
		}
	}

	@Override
	public void refresh(ActionListener listener) {
		// Errors from either check are only printed; the flag then keeps its previous value.
		try{
			if(setup.checkStorageConnection()){
				skippable = true;
			}else if(setup.getStorageDatasourceName() == null && setup.checkAdminConnection()){
				skippable = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private boolean skippable = false;
	@Override
	public void setSkipped(boolean flag){skippable = flag;}
	@Override
	public boolean isSkipped(){return skippable;}

}
