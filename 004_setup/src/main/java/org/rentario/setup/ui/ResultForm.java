/*
 * Runs the installation and shows its progress bar and final message. refresh() registers the main
 * form's listener with a Settuper, sends the listener "disable", and starts Settuper on a new
 * thread from a later event. Settuper either creates a fresh installation or migrates from the
 * given properties, then finishes the install. Whether the install succeeds or fails, it posts
 * "finish" to the listener on the event thread. next() always returns false, so the user cannot
 * move past this page.
 */
package org.rentario.setup.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class ResultForm extends JPanel implements SetupProcess
{	private static final long serialVersionUID = 1L;

	/**
	 * Shared with Settuper, which writes the success or error text into it.
	 */
	private JTextArea warning = SetupPane.createWarning("");
	private JProgressBar bar = new JProgressBar();
	private Settuper settuper ;
	
	public ResultForm(Properties upgradeFrom, Setup setup)
	{

		// Settuper gets the same bar and warning objects, so progress and messages written during
		// the install appear on this page.
		settuper = new Settuper(upgradeFrom, setup, bar, warning);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(SetupPane.createLabel("Ход установки Доцеро"));
		bar.setPreferredSize(new Dimension(300, 24));
		bar.setMaximumSize(new Dimension(300, 24));
		bar.setValue(0);
		bar.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(bar);
		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());
		this.setVisible(true);
	}
	@Override
	public boolean next() {
		return false;
	}

	@Override
	public void refresh(final ActionListener listener)
	{
		// The listener must be set before the thread starts, because Settuper's finally block uses
		// it.
		settuper.addActionListener(listener);
		// the main form disables its controls until the installation reports "finish"
		listener.actionPerformed(new ActionEvent(this, 1001, "disable"));
		// The installation runs on its own thread, so the form keeps repainting its progress while
		// it works. It starts after the current event, whose handler enables Back again once
		// refresh returns, so the controls are disabled once more first.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				listener.actionPerformed(new ActionEvent(ResultForm.this, 1001, "disable"));
				new Thread(settuper).start();
			}
		});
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

	private static class Settuper implements Runnable
	{
		JProgressBar bar;
		Setup setup;
		Properties upgradeFrom;
		JTextArea warning;
		ActionListener listener;
		
		Settuper(Properties upgradeFrom, Setup setup, JProgressBar bar, JTextArea warning)
		{
			this.upgradeFrom = upgradeFrom;
			this.setup = setup;
			this.bar = bar;
			this.warning = warning;
		}
		public void addActionListener(ActionListener listener)
		{
			this.listener = listener;
		}
		@Override
		public void run()
		{
			try
			{
				// A null upgradeFrom means a new installation; otherwise Setup migrates from the
				// given properties.
				if (upgradeFrom == null)
					this.setup.create(this.bar);
				else
					this.setup.migrate(this.upgradeFrom, this.bar);
				this.setup.doInstall();
				this.warning.setForeground(Color.GREEN);
				this.warning.setText("Портал Доцеро установлен.");
			}
			catch (Exception ex)
			{
				this.warning.setText("Ошибка установки. " + ex.getMessage());
				// The error text is shown on the page and the stack trace goes to Setup's log.
				ex.printStackTrace(this.setup.log);
			}
			finally
			{
				// Copied into final locals for the anonymous Runnable; the event source is the
				// Settuper, not the form.
				final ActionListener finishListener = this.listener;
				final Object source = this;
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// Posted through invokeLater so the listener runs on the event thread
						// after success and after failure alike.
						finishListener.actionPerformed(new ActionEvent(source, 1001, "finish"));
					}
				});
			}
		}
	}
}
