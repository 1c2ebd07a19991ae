/*
 * Runs a subclass's process() step repeatedly on a background thread, each pass inside a Rentario
 * session with its own connection, and records run and success times in the thread table.
 * setMultihome must be called before start(), since it loads the properties and the EcmSystem
 * identity that run() needs. run() waits getSleepOnStart(), then loops: start or restart the
 * session, record the run, call process() only when DbUtils.isDbReleaseCorrect agrees, tear down,
 * and sleep runInterval or until a configured pause window ends. The firstRun flag is shared by
 * the three SQL helpers so each knows whether to insert or update the row.
 */
package org.rentario.lifecycle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.rentario.DoceException;
import org.rentario.DoceProperties;
import org.rentario.base.DoceSession;
import org.rentario.base.Rentario;
import org.rentario.dir.Directory;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ThreadTable;
import org.rentario.utils.DbUtils;

public abstract class AbstractProcessThread extends Thread {
	/**
	 * Cache of the last success time; stays null until getLastComplite finds a stored value or
	 * setLastComplite sets one.
	 */
	private Date lastComplite = null;
	private long runInterval = 60000; // by default do action each minute
	/**
	 * Prefix added to the thread title; null when setMultihome got an empty string.
	 */
	private String vserver = null;
	protected DoceProperties wfeProps = null;
	protected static Logger LOGGER = Logger.getLogger(AbstractProcessThread.class); 
	protected EcmSystem me = null;

	protected String getVThreadTitle(){
		return (vserver==null)?getThreadTitle():vserver + "-"+ getThreadTitle();
	}

	protected Date getLastComplite(){
		// The table is read only while the cache is empty; with no row or no timestamp it returns
		// Date(1), one millisecond after the epoch, without caching it, so the next call queries
		// again.
		if (lastComplite != null) return lastComplite;
		lastComplite = getSQLlastSuccess();
		if (lastComplite==null) return new Date(1);
		return lastComplite;
	}

	protected void setLastComplite(Date d){
		// Updates the cache, then writes a success timestamp to this thread's row, inserting the
		// row if none exists yet.
		lastComplite=d;
		setSQLlastSuccess();
	}

	protected void setInterval(long millis){
		// A value of 0 makes run() finish after a single pass.
		runInterval = millis;
	}
	
	private Long lockingTimeout=null;
	protected long lockingTimeout(){
		// Parsed once from rentario.lifecycle.lock-timeout and cached; a missing or unparseable
		// value gives 10000. Needs wfeProps loaded first.
		if (lockingTimeout==null){
			String s = wfeProps.getProperty("rentario.lifecycle.lock-timeout");
			if (s!=null) try{lockingTimeout=new Long(Long.parseLong(s));} catch (Exception nf){}
			if (lockingTimeout==null) lockingTimeout=new Long(10000);
		}
		return lockingTimeout;
	}

	public void setMultihome(String mh) throws DoceException{
		// An empty string clears the title prefix, but mh itself is still passed to the property
		// lookup below.
		if ("".equals(mh)) {
			vserver  = null;
		} else {
			vserver = mh;
		}
		
		// Properties load only on the first call. On failure wfeProps is left null, which makes
		// run() return at once.
		if (wfeProps==null) try {
			try {
				wfeProps = DoceProperties.getInstance(mh);
			} catch (FileNotFoundException fnf) {
				// Only a missing file falls back to readSetupProperties; other exceptions reach
				// the outer catch.
				wfeProps = readSetupProperties(mh);
			}
			// A short session is opened just to load the system identity; the finally closes it
			// even when siteId is missing or not a number.
			Rentario.startSession("TM-" + getVThreadTitle(),wfeProps,null,null);
			try {
				String siteId = wfeProps.getProperty("rentario.jdbc.siteId");
				me = EcmSystem.load(Integer.parseInt(siteId));
			} finally {
				Rentario.stopSession();
			}
		} catch (Exception e) {wfeProps = null; LOGGER.error(getThreadTitle(), e);}
	}
	
	/**
	 * Retries DoceProperties.getInstance and, on IOException, builds the properties from four JNDI
	 * names instead; the virtual server entry is set only for a non-null mh, and a failed lookup
	 * propagates as NamingException.
	 */
	public static synchronized DoceProperties readSetupProperties(String mh) throws IOException, NamingException{
		DoceProperties wfeProps=null;
		try {
			wfeProps = DoceProperties.getInstance(mh);
		} catch (IOException env) {
			Properties p=new Properties();
			if (mh != null) p.setProperty("rentario.portal.virtualserver",mh);
			InitialContext ic = new InitialContext();
			p.setProperty("rentario.jdbc.source",(String)ic.lookup("resource/rentario.setup.datasource"));
			p.setProperty("rentario.jdbc.database",(String)ic.lookup("resource/rentario.setup.database"));
			p.setProperty("rentario.jdbc.engine",(String)ic.lookup("resource/rentario.setup.engine"));
			p.setProperty("rentario.jdbc.siteId",(String)ic.lookup("resource/rentario.setup.siteId"));
			wfeProps = DoceProperties.store(p);
		}
		return wfeProps;
	}
	
	public abstract long getSleepOnStart();

	public final void run() {
		// Returns without logging when setMultihome never loaded properties or when lifecycle is
		// disabled with the value "yes".
		if (wfeProps==null) return;
		if ("yes".equals(wfeProps.getProperty("rentario.lifecycle.disable"))) return;
		// Being interrupted during the start delay ends the thread.
		try{sleep(getSleepOnStart());}catch(Exception e){LOGGER.fatal(getVThreadTitle(),e);return;}
		LOGGER.info("Started " + getVThreadTitle());
		DoceSession session=null;
		Connection connection = null;
		
		while (true) {
			try {
				// The session object is created once and restarted on later passes.
				if (session==null) {
					session = Rentario.startSession(getVThreadTitle(),wfeProps,me,null);
				} else {
					Rentario.restartSession(session,wfeProps,null);
				}
				connection = Rentario.getConnection();
				setSQLlastRun();
				// When the release check fails, process() is skipped but the run time has already
				// been recorded.
				if (DbUtils.isDbReleaseCorrect(Rentario.getConnection(),wfeProps)) process();

			} catch (Exception e) {LOGGER.warn(getVThreadTitle(),e);
			} finally {
				// Teardown runs after every pass, failed or not, so an exception from process()
				// does not stop the loop; a connection that was obtained is closed and nulled for
				// the next pass.
				Rentario.stopSession();
				Directory.clear();
				if (connection!=null) {
					try {
						connection.close();
					} catch (SQLException e) {
						LOGGER.error("can't close connection",e);
					} finally{
						connection=null;
					}
				}
			}
			// Interval 0 means a single pass.
			if (runInterval==0) {
				LOGGER.info("Finished " + getVThreadTitle());
				return;
			}
			if (!isInterrupted()){
				try {
					long interval=runInterval;
					DateFormat df=null;
					Calendar c = null;
					try {
						// Optional pause window "stop-resume" in the locale's short time format,
						// compared in minutes of the day. For "22:00-06:00", stopAt is 1320 and
						// startAt 360: at 23:00 (1380) the calendar moves a day ahead and sleeps
						// until 06:00 tomorrow, at 05:00 (300) until 06:00 today.
						if (wfeProps.containsKey("org.rentario.threadsPause")){
							String[] pauseAt = wfeProps.getProperty("org.rentario.threadsPause").split("-");
							df = DateFormat.getTimeInstance(DateFormat.SHORT);
							c = Calendar.getInstance();
							c.setTime(df.parse(pauseAt[0]));
							int stopAt = c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
							c.setTime(df.parse(pauseAt[1]));
							int startAtH = c.get(Calendar.HOUR_OF_DAY);
							int startAtM = c.get(Calendar.MINUTE);
							int startAt = startAtH*60 + startAtM;
							c.setTimeInMillis(System.currentTimeMillis());
							int now = c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
							if (stopAt>startAt) {
								// pause crosses midnight
								if (now<startAt | now>stopAt) {
									if (now>stopAt) c.add(Calendar.DAY_OF_YEAR, 1);
									c.set(Calendar.HOUR_OF_DAY, startAtH);
									c.set(Calendar.MINUTE, startAtM);
									interval=c.getTimeInMillis() - System.currentTimeMillis();
									LOGGER.info("Sleep for tomorrow "+df.format(c.getTime()) + " " + getVThreadTitle());
								}
							} else {
								// Same-day window, e.g. "12:00-13:00": at 12:30 (750, strictly
								// between 720 and 780) it sleeps until 13:00; the edge minutes
								// themselves use the normal interval.
								if (now>stopAt & now<startAt) {
									c.set(Calendar.HOUR_OF_DAY, startAtH);
									c.set(Calendar.MINUTE, startAtM);
									interval=c.getTimeInMillis() - System.currentTimeMillis();
									LOGGER.info("Sleep for today "+df.format(c.getTime()) + " " + getVThreadTitle());
								}
							}
						}
					} catch (Exception e) {
						// A malformed window value is only logged, and the normal interval is
						// used.
						LOGGER.error(getVThreadTitle(),e);
					} finally {
						df=null;c=null;
					}
					// An interrupt during this sleep ends the loop.
					sleep(interval);
				} catch (InterruptedException ie) {
					LOGGER.info(getVThreadTitle()+" is interrupted");
					break;
				}
			} else {
				break;
			}
		}
		LOGGER.info("Finished " + getVThreadTitle());
	}
	public abstract String getThreadTitle();
	public abstract void process() throws Exception;

	
	/**
	 * Null until the thread's row has been looked up, then true while no row exists and false once
	 * one does.
	 */
	private Boolean firstRun = null; 
	private void setSQLlastRun() {
		try{
			String id = getVThreadTitle();
			// Titles over 128 characters are cut to their first 127 for the NAME key, e.g. 130
			// characters become 127.
			if (id.length()>128) id = id.substring(0,127);
			if (firstRun==null) {
				ThreadTable tt;
				PreparedStatement st = (tt=new ThreadTable())
				.addToResult(ThreadTable.ITEMS.ANY, tt)
				.setWhere(Condition.createAnd().addEqual(tt, ThreadTable.ITEMS.NAME, id))
				.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					// This existence check runs only while firstRun is still unknown; later calls
					// reuse the flag.
					firstRun = !rs.next();
					rs.close();
				} finally {st.close();}
			}
			PreparedStatement pst=null;
			ThreadTable tt=new ThreadTable();
			// Updates LASTRUN on the existing row, or inserts a new row with the name when none
			// exists.
			if (!firstRun) {
				pst = tt	.setValue(ThreadTable.ITEMS.LASTRUN,new Date())
				.setWhere(Condition.createAnd().addEqual(tt, ThreadTable.ITEMS.NAME, id))
				.prepareUpdate(Rentario.getConnection());
			} else {
				pst = tt
				.setValue(ThreadTable.ITEMS.LASTRUN, new Date())
				.setValue(ThreadTable.ITEMS.NAME, id)
				.prepareInsert(Rentario.getConnection());
			}
			try{
				pst.executeUpdate();
				// After a successful insert the row exists, so later calls update it.
				firstRun = false;
			} finally {pst.close();}
		}catch(Exception e){
			LOGGER.error(getVThreadTitle(),e);
		}
	}
	/**
	 * Same insert-or-update pattern as setSQLlastRun, but for the SUCCESS column.
	 */
	private void setSQLlastSuccess() {
		try{
			String id = getVThreadTitle();
			if (id.length()>128) id = id.substring(0,127);
			if (firstRun==null) {
				ThreadTable tt;
				PreparedStatement st = (tt=new ThreadTable())
				.addToResult(ThreadTable.ITEMS.ANY, tt)
				.setWhere(Condition.createAnd().addEqual(tt, ThreadTable.ITEMS.NAME, id))
				.prepareSelect();
				try {
					ResultSet rs = st.executeQuery();
					firstRun = !rs.next();
					rs.close();
				} finally {st.close();}
			}
			PreparedStatement pst=null;
			ThreadTable tt=new ThreadTable();
			if (!firstRun) {
				pst = tt	.setValue(ThreadTable.ITEMS.SUCCESS,new Date())
				.setWhere(Condition.createAnd().addEqual(tt, ThreadTable.ITEMS.NAME, id))
				.prepareUpdate(Rentario.getConnection());
			} else {
				pst = tt
				.setValue(ThreadTable.ITEMS.SUCCESS, new Date())
				.setValue(ThreadTable.ITEMS.NAME, id)
				.prepareInsert(Rentario.getConnection());
			}
			try{
				pst.executeUpdate();
				firstRun = false;
			} finally {pst.close();}
		}catch(Exception e){
			LOGGER.error(getVThreadTitle(),e);
		}
	}
	/**
	 * Reads SUCCESS for this title and sets firstRun from whether the row exists; returns null on
	 * no row, a null timestamp or any error, which is only logged.
	 */
	private Date getSQLlastSuccess() {
		Date dt=null;
		try{
			String id = getVThreadTitle();
			if (id.length()>128) id = id.substring(0,127);

			ThreadTable tt;
			PreparedStatement st = (tt=new ThreadTable())
			.addToResult(ThreadTable.ITEMS.SUCCESS, tt)
			.setWhere(Condition.createAnd().addEqual(tt, ThreadTable.ITEMS.NAME, id))
			.prepareSelect();

			try{ 
				st.setString(1, id);
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					firstRun = false;
					Timestamp ts=rs.getTimestamp(1);
					if (ts!=null) dt=new Date(ts.getTime());
				} else firstRun=true;
				rs.close();
			} finally {st.close();}
		}catch(Exception e){LOGGER.error(getVThreadTitle(),e);}
		return dt;
	}

	public int preferedPriority(){
		// Lowest thread priority; subclasses may override it.
		return Thread.MIN_PRIORITY;
	}
}
