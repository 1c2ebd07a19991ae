/*
 * Asks for database administrator credentials, which are used when the regular database login
 * fails so that the database can be created. refresh() tests the regular connection through Setup
 * and marks the page skipped when it works. Otherwise next() stores the typed user and password in
 * Setup and lets the user on only when the admin connection check succeeds.
 */
package org.rentario.setup.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class MainDbAdminForm extends JPanel implements SetupProcess {
	private static final long serialVersionUID = 1L;
	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JTextField dbUser = new JTextField();
	private JPasswordField dbPassword = new JPasswordField();
	

	public MainDbAdminForm(Setup setup) {
		this.setup = setup;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createText("Не удалось подключиться к БД. Укажите учетные данные администратора для создания БД."));
		add(Box.createVerticalStrut(3));
		Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l=SetupPane.createLabel("имя пользователя:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUser);
		add(line);
		// Prefilled with a default admin name that the user can overwrite.
		dbUser.setText("root");
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("пароль:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbPassword);
		add(line);
		
		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());
		setVisible(true);		
	}

	@Override
	public boolean next() 
	{
		// The credentials are stored before the check, so Setup keeps the typed values even when
		// next() returns false.
		setup.setSqlAdminName(dbUser.getText());
		setup.setSqlAdminPassword(String.valueOf(dbPassword.getPassword()));
		try
		{
			if(setup.checkAdminConnection()) {
				warning.setText("");
				return true;				
			} else {
				// A false result and an exception give different messages, and both leave the user
				// on this page.
				warning.setText("Не удалось подключиться к серверу "+setup.getDatabaseUrl());
			}
		} catch (Exception e) {
			e.printStackTrace();
			warning.setText("Не удалось соединиться с сервером: "+e.getMessage());
		}
		return false;
	}

	
	@Override
	public void refresh(ActionListener listener) 
	{
		// refresh only ever sets skipped to true; clearing it is left to setSkipped.
		try {
			// the admin credentials are not needed when the regular connection already works
			if(setup.checkConnection()) skipped = true;
		} catch (IOException e) {
			// A failed check leaves skipped as it was, so the page is shown.
			e.printStackTrace();
		}
	}
	private boolean skipped = false;
	@Override
	public void setSkipped(boolean flag)
	{
		skipped = flag;
	}
	@Override
	public boolean isSkipped()
	{
		return skipped ;
	}
}
