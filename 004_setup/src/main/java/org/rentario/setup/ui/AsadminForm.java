/*
 * Collects the path to the asadmin tool, the application server address with its admin port, and
 * the server admin password, and hands them to the shared Setup object. The constructor builds the
 * fields and fills the path and host from Setup through refresh. The browse button writes a chosen
 * path into Setup at once. next() pushes the three values in order and stops at the first warning.
 * It then asks Setup for the server version, so the page lets the user on only when the server
 * answers with a version that is not rejected.
 */
package org.rentario.setup.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class AsadminForm extends JPanel implements SetupProcess, ActionListener
{	private static final long serialVersionUID = 1L;
	private Setup setup;
	private JTextArea warning = null;
	private JTextField asadminPath = new JTextField();
	private JPasswordField adminPassword;
	private JTextField host;

	public AsadminForm(Setup setup) {
		this.setup = setup;
		super.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createLabel("Укажите путь до файла asadmin:"));
		Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.setMaximumSize(new Dimension(1024, 24));
		line.add(asadminPath);
		JButton b = new JButton();
		try {
			b.setIcon(new ImageIcon(ImageIO.read(
					this.getClass().getClassLoader().getResourceAsStream("org/rentario/setup/ui/folder_explore.png"))));
			b.setActionCommand("explore");
			b.addActionListener(this);
			line.add(b);
		} catch (Exception e1) {
			// without the icon the browse button is simply left out
		}
		add(line);
		add(Box.createVerticalStrut(3));
		add(SetupPane.createLabel("Адрес сервера приложений и его административный порт :"));
		host = new JTextField();
		host.setMaximumSize(new Dimension(1024, 24));
		host.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(host);
		add(Box.createVerticalStrut(3));
		add(SetupPane.createLabel("Введите пароль администратора сервера приложений:"));
		adminPassword = new JPasswordField();
		adminPassword.setMaximumSize(new Dimension(1024, 24));
		adminPassword.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(adminPassword);
		add(Box.createVerticalStrut(3));
		add(warning = SetupPane.createWarning(""));
		add(Box.createVerticalGlue());
		// Only the path and host are filled from Setup; passing null works because refresh never
		// uses its listener.
		refresh(null);
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		 // Only the browse button carries this command. The path goes to Setup before the field
		 // shows it, and the field is updated even when Setup returns a warning.
		 if("explore".equals(event.getActionCommand())) 
		 {
			 JFileChooser fileopen = new JFileChooser();
			 int ret = fileopen.showDialog(null, "Открыть файл");                
			 if (ret == JFileChooser.APPROVE_OPTION) {
				 File file = fileopen.getSelectedFile();
				 final String warn = setup.setAsadminPath(file.getAbsolutePath());
				 warning.setText(warn!=null?warn:"");
				 asadminPath.setText(file.getAbsolutePath());
			 }
		 }
	}
	@Override
	public boolean next() 
	{
		// Each setter returns null on success or a warning text, and the first warning skips the
		// later setters and the version check.
		try {
			String warn = setup.setAsadminPath(asadminPath.getText());
			if(warn == null) 
				warn = setup.setAsadminPassword(String.valueOf(adminPassword.getPassword()));
			if(warn == null) 
				warn = setup.setServer(host.getText());
			if(warn == null)
			{
				// A null version means the server could not be reached. Each check needs a space
				// before the number, so a version string containing " 3.0.1" or " 2.1" is rejected
				// while one containing " 3.1.2" passes.
				String version = setup.getGlassfishVersion();
				if(version==null)
					warn = "Не удалось подключиться к серверу.";
				else if(version.contains(" 2.")
						||version.contains(" 3.0.")
						||version.contains(" 3.1.0"))
					warn = "Не поддерживается: "+version;
			}
			warning.setText(warn!=null?warn:"");
			
			if(warn==null)
				return true;
		} catch (Exception e) {
			// Any exception from Setup is shown by its message and keeps the user on this page.
			warning.setText(e.getMessage());
		}
		return false;
	}

	@Override
	public void refresh(ActionListener listener) {
		asadminPath.setText(setup.getAsadminPath());
		host.setText(setup.getServer());
	}
	
	/**
	 * Only stored and returned here; this form does not read it itself.
	 */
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
