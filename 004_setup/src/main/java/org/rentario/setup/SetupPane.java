/*
 * Runs the graphical setup wizard: a panel showing ten forms one at a time under a fixed header,
 * with Back and Next buttons below. All forms share one Setup object, which is started in the
 * constructor and finished when the window closes or the user leaves the last form.
 * actionPerformed moves the current index, passing over forms that report themselves skipped, and
 * then rebuilds the panel around the current form. Commands starting with f, d or e only switch
 * the buttons, and x closes.
 */
package org.rentario.setup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.rentario.setup.ui.AsadminForm;
import org.rentario.setup.ui.MainDbAdminForm;
import org.rentario.setup.ui.MainDbForm;
import org.rentario.setup.ui.OrgForm;
import org.rentario.setup.ui.ResultForm;
import org.rentario.setup.ui.SQLDialectForm;
import org.rentario.setup.ui.SQLDriverResultForm;
import org.rentario.setup.ui.SetupProcess;
import org.rentario.setup.ui.StorageDbAdminForm;
import org.rentario.setup.ui.StorageDbForm;
import org.rentario.setup.ui.TargetForm;
import org.w3c.dom.Document;

/**
 * Класс главной панели диалогового окна
 * поочередно вызывает формы настроек
 */
public class SetupPane extends JPanel
		implements ActionListener, WindowListener {
	private static final long serialVersionUID = 1L;
	private Setup setup;
	/**
	 * The array index is the wizard order; form is the index of the form shown, from 0 to 9.
	 */
	private JPanel[] forms = new JPanel[10];
	private int form = 0;

	private JButton bNext;
	private JButton bBack;
	private JTextArea header;
	private Box actions;

	/**
	 * Конструктор
	 * @param setupDoc XML-документ с настройками установки
	 * @param upgradeFrom набор значений настроек предыдущей версии конфигурации
	 */
	public SetupPane(Document setupDoc,
			Properties upgradeFrom) throws FileNotFoundException {
		setup = new Setup(setupDoc, this.getLocale());
		// start is called once here, before any form is built, and every form receives this same
		// Setup.
		setup.start();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		header = new JTextArea("Установка портала Доцеро");
		header.setFont(new Font(header.getFont().getFontName(), Font.BOLD, 18));
		header.setEditable(false);
		header.setBackground(null);
		header.setBorder(BorderFactory.
				createEmptyBorder(0, 0, 5, 0));
		add(header, BorderLayout.NORTH);

		forms[0] = new AsadminForm(setup);
		forms[1] = new TargetForm(setup);
		forms[2] = new SQLDialectForm(setup);
		forms[3] = new SQLDriverResultForm(setup);
		forms[4] = new MainDbForm(setup);
		forms[5] = new MainDbAdminForm(setup);
		forms[6] = new StorageDbForm(setup);
		forms[7] = new StorageDbAdminForm(setup);
		forms[8] = new OrgForm(setup);
		forms[9] = new ResultForm(upgradeFrom, setup);

		add(forms[form], BorderLayout.CENTER);

		actions = Box.createHorizontalBox();
		bBack = new JButton();
		bBack.setText("Назад");
		bBack.setActionCommand("back");
		bBack.addActionListener(this);
		// Back starts disabled because form 0 has nothing before it.
		bBack.setEnabled(false);
		actions.add(bBack);
		bNext = new JButton();
		bNext.setText("Далее");
		bNext.setActionCommand("next");
		bNext.addActionListener(this);
		actions.add(bNext);
		add(actions, BorderLayout.SOUTH);

		setVisible(true);
	}

	/**
	 * Статический метод возвращающий элемент вывода предупреждения
	 */
	public static JTextArea createWarning(String warning) {
		JTextArea ret = new JTextArea(warning);
		ret.setForeground(Color.RED);
		ret.setBackground(null);
		ret.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		ret.setWrapStyleWord(true);
		ret.setLineWrap(true);
		ret.setEditable(false);
		return ret;
	}

	/**
	 * Статический метод возвращающий элемент текстового вывода
	 */
	public static JTextArea createText(String text) {
		JTextArea ret = new JTextArea(text);
		ret.setBackground(null);
		ret.setAlignmentX(JTextArea.LEFT_ALIGNMENT);
		ret.setWrapStyleWord(true);
		ret.setLineWrap(true);
		ret.setEditable(false);
		return ret;
	}

	/**
	 * Статический метод возвращающий заголовок элемента формы
	 */
	public static JLabel createLabel(String string) {
		JLabel label = new JLabel(string);
		label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		return label;
	}

	/**
	 * Dispatch goes by the first character of the action command only, so back, next and x are
	 * told apart by b, n and x. Whatever branch runs, the panel is then rebuilt around forms[form]
	 * and repainted.
	 */
	public void actionPerformed(ActionEvent event) {
		switch (event.getActionCommand().charAt(0)) {
			case 'b' :
				// возврат к предыдущей форме, пропущенные формы снова становятся доступны
				while (form > 0 && ((SetupProcess) forms[--form]).isSkipped())
					((SetupProcess) forms[form]).setSkipped(false);
				if (form == 0)
					bBack.setEnabled(false);
				break;
			case 'n' :
				if (forms[form] instanceof SetupProcess) {
					// The wizard moves on only if the current form's next accepts its input. Each
					// following form is refreshed with this panel before isSkipped is read, and
					// the loop keeps advancing while forms report skipped.
					if (((SetupProcess) forms[form]).next()) {
						this.removeAll();
						do {
							// Going past the last index calls windowClosing, which ends the
							// process with System.exit, so the index past the end is never read.
							if (++form == forms.length)
								windowClosing(null);
							((SetupProcess) forms[form]).refresh(this);
						} while (((SetupProcess) forms[form]).isSkipped());
						bBack.setEnabled(true);
					}
				} else ++form;
				break;
			// f turns Next into an exit button whose command x closes the window; d disables both
			// buttons and e enables both.
			case 'f' :
				bBack.setEnabled(false);
				bNext.setEnabled(true);
				bNext.setText("Выход");
				bNext.setActionCommand("x");
				break;
			case 'd' :
				bBack.setEnabled(false);
				bNext.setEnabled(false);
				break;
			case 'e' :
				bBack.setEnabled(true);
				bNext.setEnabled(true);
				break;
			case 'x' :
				windowClosing(null);
				break;
			default :
				break;
		}
		this.removeAll();
		add(header, BorderLayout.NORTH);
		add(forms[form], BorderLayout.CENTER);
		add(actions, BorderLayout.SOUTH);
		forms[form].revalidate();
		this.repaint();
	}

	@Override public void windowActivated(WindowEvent arg0) {}
	@Override public void windowClosed(WindowEvent arg0) {}
	/**
	 * Runs finish on the shared Setup, prints any IOException, and then exits with status 0 even
	 * when finish failed that way.
	 */
	@Override public void windowClosing(WindowEvent arg0) {
		try {
			setup.finish();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
	@Override public void windowDeactivated(WindowEvent arg0) {}
	@Override public void windowDeiconified(WindowEvent arg0) {}
	@Override public void windowIconified(WindowEvent arg0) {}
	@Override public void windowOpened(WindowEvent arg0) {}
}
