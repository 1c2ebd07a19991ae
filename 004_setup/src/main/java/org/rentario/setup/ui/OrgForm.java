/*
 * Collects the organisation's short name and the password for the portal user 'admin', and stores
 * both in the shared Setup object. The fields start empty and refresh() leaves them alone, so
 * values typed earlier stay when the user returns to the page. next() sends the name first and
 * sends the password only if the name was accepted.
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

public class OrgForm extends JPanel implements SetupProcess {
	private static final long serialVersionUID = 1L;
	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JTextField orgName = new JTextField();
	private JPasswordField admPassword = new JPasswordField();
	

	public OrgForm(Setup setup) {
		this.setup = setup;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createText(
				"Укажите сведения об организации, для первоначальной настройки. Позже введённые данные " +
				"можно будет подкорректировать."));
		add(Box.createVerticalStrut(3));
		Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l=SetupPane.createLabel("краткое наименование:"));
		// Both labels share a 102-pixel width, so the two fields start at the same column.
		l.setPreferredSize(new Dimension(102, 24));
		line.add(orgName);
		add(line);

		add(Box.createVerticalStrut(3));
		add(SetupPane.createText("Укажите пароль для администратора портала (пользователь 'admin')."));
		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l=SetupPane.createLabel("пароль:"));
		l.setPreferredSize(new Dimension(102, 24));
		line.add(admPassword);
		add(line);
		
		
		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());
		setVisible(true);		
	}
	

	@Override
	public boolean next() 
	{
		String warn = setup.setOrgName(orgName.getText());
		if(warn==null)
			warn = setup.setDoceAdminPassword(String.valueOf(admPassword.getPassword()));
		// The first warning from Setup is shown and keeps the user here; an empty text clears a
		// warning from an earlier try.
		warning.setText(warn==null?"":warn);
		if(warn==null)
			return true;
		return false;
	}

	@Override
	public void refresh(ActionListener listener) {}
	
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
