/*
 * Edits the main database connection (URL, database name, user, password and datasource name), all
 * kept in the shared Setup object. refresh() copies the current values from Setup into the fields,
 * except the password. next() writes the fields back in a fixed order and shows the first warning
 * Setup returns. It lets the user on only when every setter accepts its value.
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

public class MainDbForm extends JPanel implements SetupProcess {
	private static final long serialVersionUID = 1L;
	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JTextField dbUrl = new JTextField();
	private JTextField dbName = new JTextField();
	private JTextField dbUser = new JTextField();
	private JPasswordField dbPassword = new JPasswordField();
	private JTextField dbDatasource = new JTextField();
	

	public MainDbForm(Setup setup) {
		this.setup = setup;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createLabel("Настройки главной БД Доцеро"));
		add(Box.createVerticalStrut(3));
		Box line = Box.createHorizontalBox();
		// Every row pairs a label fixed at 86 pixels wide with its field, so the fields line up in
		// one column.
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l=SetupPane.createLabel("URL:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUrl);
		add(line);
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("имя БД:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbName);
		add(line);
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("пользователь:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbUser);
		add(line);
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("пароль:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbPassword);
		add(line);
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("datasource:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(dbDatasource);
		add(line);
		
		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());
		setVisible(true);		
	}

	@Override
	public boolean next() 
	{
		// The setters run in field order and stop at the first warning. For example, a rejected
		// user name leaves the password and datasource unsent, while the URL and name are already
		// stored in Setup.
		String warn = setup.setDatabaseUrl(dbUrl.getText());
		if(warn==null)warn = setup.setDatabaseName(dbName.getText());
		if(warn==null)warn = setup.setDatabaseUser(dbUser.getText());
		if(warn==null)warn = setup.setDatabasePassword(String.valueOf(dbPassword.getPassword()));
		if(warn==null)warn = setup.setDatasourceName(dbDatasource.getText());
		
		// An empty text clears a warning left from an earlier try.
		warning.setText(warn==null?"":warn);
		if(warn==null)
			return true;
		return false;
	}

	
	@Override
	public void refresh(ActionListener listener) 
	{
		// The password field is not filled here, so a password typed earlier stays in place.
		dbUrl.setText(setup.getDatabaseUrl());
		dbName.setText(setup.getDatabaseName());
		dbUser.setText(setup.getDatabaseUser());
		dbDatasource.setText(setup.getDatasourceName());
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
