/*
 * A servlet whose work lies in its lifecycle callbacks. The constructor configures log4j once.
 * init builds one background thread of each listed class per configured multihome, checks each
 * home's database version and starts all the threads, and destroy interrupts them. The static
 * procs list is shared by every instance and serves as the lock; while it is empty, nothing has
 * been started.
 */
package org.rentario.lifecycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;
import org.rentario.DoceProperties;
import org.rentario.base.Rentario;
import org.rentario.utils.DbUtils;

public class Lifecycle extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = null;
	private static Vector<AbstractProcessThread> procs = new Vector<AbstractProcessThread>(); 

	/**
	 * Looks for rentario.log4j.properties, then rentario.log4j.xml in the working directory, then
	 * the bundled log4j.properties resource, and finally falls back to BasicConfigurator. Only the
	 * first instance does this, since logger is set afterwards.
	 */
	public Lifecycle() {
		synchronized (procs) {
			if (logger == null) {
				File l4jp = new File("rentario.log4j.properties");
				if (!l4jp.exists()) l4jp = new File("rentario.log4j.xml");
				if (l4jp.exists()) {
					if (l4jp.getName().endsWith(".xml")) DOMConfigurator.configure(l4jp.getName());
					else PropertyConfigurator.configure(l4jp.getName());
				} else {
					Properties log4jpp = new Properties();
					try {
						log4jpp
							.load(this.getClass().getClassLoader()
								.getResourceAsStream("org/rentario/lifecycle/log4j.properties"));
						PropertyConfigurator.configure(log4jpp);
					} catch (Exception e) {
						e.printStackTrace();
						BasicConfigurator.configure();
					}
				}
				logger = Logger.getRootLogger();
			}
		}
	}

	@Override
	public void init(ServletConfig config) {
		synchronized (procs) {
			// A second init finds the list filled and starts nothing. After destroy clears the
			// list, init starts a fresh set.
			if (procs.size() == 0) {
				File mhp = new File("multihome.properties");
				String[] vservers = (String[])null;
				if (mhp.exists()) {
					try (FileInputStream mhpIn = new FileInputStream(mhp)) {
						PropertyResourceBundle pb = new PropertyResourceBundle(mhpIn);
						// Homes come from the comma-separated lifecycles key, without trimming;
						// "a,b" gives two homes. With no file, or a failure reading it, the array
						// holds one null, so one thread per class is made with a null multihome.
						vservers =  ((String) pb.getObject("lifecycles")).split(",");
					} catch (Exception e) {
						logger.warn(e.getMessage(), e);
					}
				}
				if (vservers == null) vservers = new String[1];

				addThread("org.rentario.lifecycle.FullTextIndexer", vservers);
				addThread("org.rentario.lifecycle.BusinessTransfer", vservers);
				addThread("org.rentario.lifecycle.OnStart", vservers);
				addThread("org.rentario.lifecycle.PublicResourses", vservers);
				addThread("org.rentario.lifecycle.DeliveryMan", vservers);
				addThread("org.rentario.lifecycle.NamesCacheManager", vservers);

				// A failed session start or version check is logged as fatal, but the threads are
				// still started below.
				for (String mh : vservers) {
					try {
						DoceProperties wfeProps = DoceProperties.getInstance(mh);
						Rentario.startSession(
							"Rentario ThreadManager",
							wfeProps,
							EcmSystem.load(Integer.parseInt(wfeProps.getProperty("rentario.jdbc.siteId"))),
							null);
						try {
							if (!DbUtils.checkRelease(Rentario.getConnection(), wfeProps)) {
								throw new Exception(new StringBuilder(String.valueOf(mh))
									.append(" database has incorrect version").toString());
							}
						} finally {
							// The session is stopped even when the version check throws.
							Rentario.stopSession();
						}
					} catch (Exception e) {
						logger.fatal(e);
					}
				}
				logger.info("Rentario ThreadManager is started");
				for (AbstractProcessThread pt : procs) {
					try {
						// Priority is best effort: a SecurityException is logged and the thread
						// starts anyway.
						pt.setPriority(pt.preferedPriority());
					} catch (SecurityException se) {
						logger.info(new StringBuilder("preferedPriority for ")
							.append(pt.getThreadTitle())
							.append(" not applied by local security").toString());
					}
					pt.start();
				}
			}
		}
	}

	@Override
	public void destroy() {
		logger.info("Rentario Lifecycle threads are shutting down");
		for (AbstractProcessThread pt : procs) {
			try {
				pt.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		procs.clear();
	}

	/**
	 * Loads each class by name and builds one instance per home through its public no-arg
	 * constructor. Any failure is logged, and the remaining threads of that class are not made.
	 */
	private void addThread(String className, String[] vservers) {
		try {
			Class<AbstractProcessThread> c =
				(Class<AbstractProcessThread>) this.getClass()
					.getClassLoader().loadClass(className);
			if (vservers != null) {
				for (String mh : vservers) {
					AbstractProcessThread pt =
						c.getConstructor().newInstance();
					pt.setMultihome(mh);
					procs.add(pt);
				}
			} else {
				AbstractProcessThread pt =
					c.getConstructor().newInstance();
				pt.setMultihome(null);
				procs.add(pt);
			}
		} catch (Exception e) {
			logger.error(
				new StringBuilder("can't start rentario.lifecycle.")
					.append(className)
					.toString(), e);
		}
	}

	/**
	 * GET is accepted and does nothing.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}
}
