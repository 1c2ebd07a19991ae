/*
 * Wizard page where the user picks the target cluster and domain on the application server.
 * refresh() first sends "disable" to the wizard listener, then queues a Refresher that loads both
 * lists from Setup and enables or locks the combos depending on what came back. With no clusters
 * and exactly one domain, the Refresher sets that domain, marks the page skippable and fires
 * "next" itself. next() sends the chosen domain, then the cluster only when the cluster combo was
 * enabled.
 */
package org.rentario.setup.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.rentario.setup.Setup;
import org.rentario.setup.SetupPane;

public class TargetForm extends JPanel implements SetupProcess {

	private static final long serialVersionUID = 1L;

	private Setup setup;
	private JTextArea warning = SetupPane.createWarning("");
	private JComboBox<String> clusters = new JComboBox<String>();
	private JComboBox<String> domains = new JComboBox<String>();

	public TargetForm(Setup setup) {
		this.setup = setup;

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(SetupPane.createLabel("Укажите место установки"));
		add(Box.createVerticalStrut(3));

		javax.swing.Box line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel l;
		line.add(l = SetupPane.createLabel("кластер:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(clusters);
		add(line);

		add(Box.createVerticalStrut(3));
		line = Box.createHorizontalBox();
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		line.add(l = SetupPane.createLabel("домен:"));
		l.setPreferredSize(new Dimension(86, 24));
		line.add(domains);
		add(line);

		add(Box.createVerticalStrut(3));
		add(warning);
		add(Box.createVerticalGlue());

		setVisible(true);
	}

	/**
	 * Once the domain is accepted, the cluster is passed to setup when the cluster combo is
	 * enabled.
	 */
	@Override
	public boolean next() {
		String warn = null;
		// No selected domain (for example an empty list) returns false without changing the
		// warning text.
		if (domains.getSelectedItem()==null) return false;
        warn = setup.setTargetDomain((String)domains.getSelectedItem());
		if (warn==null && clusters.isEnabled()) {
			warn = setup.setTargetServer((String)clusters.getSelectedItem());
		}
		warning.setText((warn==null ? "" : warn));
		if (warn==null) return true;
		return false;
	}

	@Override
	public void refresh(ActionListener listener) {
		warning.setText("");
		// "disable" is sent before the fetch is queued, so it is handled before the Refresher runs
		// on the event thread.
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "disable"));
		SwingUtilities.invokeLater(new Refresher(listener));
	}
	
	/**
	 * Loads clusters and domains from Setup on the event thread and reports back through the
	 * wizard listener with "next" and "enable" commands.
	 */
	private class Refresher implements Runnable{
		private ActionListener listener;
		Refresher(ActionListener l){listener = l;}
		@Override
		public void run() {
			try{
				ArrayList<String> cl = setup.getAvailableClusters();
				// Existing items are removed first so repeated refreshes do not stack duplicates.
				clusters.removeAllItems();
				for(String item : cl) clusters.addItem(item);
				ArrayList<String> dl = setup.getAvailableDomains();
				domains.removeAllItems();
				for(String item : dl) domains.addItem(item);
				// Without clusters the cluster combo is disabled, so next() sends only the domain.
				if(cl.size()==0){
					clusters.setEnabled(false);
					domains.setEnabled(true);
					// An empty domain list is taken to mean the application server is not running.
					if(dl.size()==0) warning.setText("Сервер приложений не запущен. Нажмите кнопку 'Назад' и запустите сервер");
					// A single domain needs no choice: it is set in Setup, the page becomes
					// skippable and the wizard is asked to move on.
					if(dl.size()==1){
						setup.setTargetDomain((String)domains.getSelectedItem());
						skippable = true;
						listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "next"));
						listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "enable"));
					}
					return;
				}else{
					// With clusters present, a single domain is set right away and its combo
					// locked; otherwise the user chooses.
					if(dl.size()==1){
						setup.setTargetDomain((String)domains.getSelectedItem());
						domains.setEnabled(false);
					}else domains.setEnabled(true);
					clusters.setEnabled(true);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
				warning.setText("Не удалось получить список кластеров и доменов с сервера приложений: " + e.getMessage());
			}finally{
				// Runs on every path, including the early returns and exceptions, so the wizard's
				// controls are always re-enabled after loading.
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "enable"));
			}
		}
		
	}

	/**
	 * Set by the Refresher in the single-domain case and by setSkipped; refresh never resets it.
	 */
	private boolean skippable = false;
	@Override
	public void setSkipped(boolean flag){skippable = flag;}
	@Override
	public boolean isSkipped(){return skippable;}

}
