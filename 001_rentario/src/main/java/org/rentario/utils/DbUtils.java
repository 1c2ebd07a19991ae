/*
 * Database maintenance helpers for the application schema. checkRelease compares the stored
 * RELEASE constant with RELEASE, read through getDbRelease. When the schema is behind, it takes a
 * static in-class flag and replays numbered upgrade scripts through loadUpdate, committing each
 * step. install builds a fresh schema when no release is found, then saves sites, directory
 * entries and groups from a setup XML document in one transaction. loadUpdate is the shared script
 * runner, also used by setupStorage. registerStorage and createUserDatabase add storage rows and
 * create database users through the dialect's provider.
 */
package org.rentario.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.dir.Directory;
import org.rentario.dir.Site;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.SqlProvider;
import org.rentario.jdbc.tables.StoragesTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DbUtils {
    /**
     * Schema release this code expects; upgrade scripts are numbered 1 up to this value.
     */
    public static final int RELEASE = 23;
    /**
     * Reads the VALUE column of the constant-table row whose VARIABLE is "RELEASE". A missing row
     * leaves the default "0". Any exception during the query is printed and reported as release 0,
     * which install treats as an empty database.
     */
    public static int getDbRelease(Connection c, Properties p) {
        String sv = "0";
        try {
            org.rentario.jdbc.tables.ConstantTable select = 
                new org.rentario.jdbc.tables.ConstantTable();
            java.sql.PreparedStatement st = select.addToResult(
                    org.rentario.jdbc.tables.ConstantTable.ITEMS.VALUE, select)
                    .setWhere(
                            org.rentario.jdbc.Condition
                            .createAnd()
                            .addEqual(select,
                                    org.rentario.jdbc.tables.ConstantTable
                                    .ITEMS.VARIABLE, "RELEASE")).prepareSelect();
            try {
                java.sql.ResultSet rs=st.executeQuery();
                if (rs.next()) {
                    sv=rs.getString(1);
                }
                rs.close();
            } finally {
                st.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    	return Integer.parseInt(sv);
    }
    
    /**
     * Shared flag meaning one thread holds the storage upgrade lock; it is read and written only
     * inside storagesLock.
     */
    private static Boolean isStoragesLocked = new Boolean(false);
    private static final Object storagesLock = new Object();

    /**
     * Requires an exact match, whereas checkRelease also accepts a stored release newer than
     * RELEASE.
     */
    public static boolean isDbReleaseCorrect(Connection c, Properties p) {
        if (RELEASE == getDbRelease(c, p)) {
            return true;
        }
        return false;
    }

    /**
     * Non-blocking try-lock: returns true only for the caller that switched the flag from false to
     * true, and false if it was already set.
     */
    public static boolean lockStorages() {
        synchronized (storagesLock) {
            if (isStoragesLocked) {
                return false;
            }
            isStoragesLocked=true;
            return isStoragesLocked;
        }
    }

    public static void unlockStorages() {
        synchronized (storagesLock) {
            isStoragesLocked=false;
        }
    }

    /**
     * Brings the schema up to RELEASE if needed and returns true when it is current; a null
     * connection yields false. The connection's auto-commit and isolation settings are restored on
     * exit. Failures roll back and are rethrown as IOException.
     */
    public static boolean checkRelease(Connection c, Properties p) throws SQLException, IOException {
        boolean correct=false;
        if (c==null) {
            return correct;
        }

        boolean commiteMode=c.getAutoCommit();
        int tiLevel=c.getTransactionIsolation();
        boolean locked=false;
        try {
            c.setAutoCommit(false);
            // At this level the release read can see values other transactions have not yet
            // committed.
            c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            int rel=getDbRelease(c,p);
            correct=rel>=RELEASE;

            // Double-checked upgrade: only the thread holding the flag re-reads the release and
            // runs scripts. Others poll every 60 seconds, then re-check, so they normally find the
            // upgrade already done.
            if (!correct) {
                System.out.print(Thread.currentThread().getName()+" wait for Storage locking");
                while (!lockStorages()) {
                    Thread.sleep(60000);
                }
                locked=true;
                System.out.print(Thread.currentThread().getName()+" secondary check reliase of '"+Rentario.getDbName()+"'.");
                rel=getDbRelease(c,p);
                correct=rel>=RELEASE;
                if (!correct) {
                    System.out.print(Thread.currentThread().getName()+" perform database '"+Rentario.getDbName()+"' upgrade.");
                    // Steps from the stored release up to RELEASE, e.g. stored 20 with RELEASE 23
                    // runs viv_create21, viv_create22 and viv_create23.sql for the engine's code.
                    // The RELEASE row is updated after each script.
                    for (int i = rel; i <RELEASE;) {
                        Statement st=c.createStatement();
                        try {
                            loadUpdate(st, "org/rentario/jdbc/"+Rentario.getDbEngine().getCode()+"/viv_create" + Integer.toString(++i) + ".sql", Rentario.getDbName(), Rentario.getDbEngine());
                            org.rentario.jdbc.tables.ConstantTable ct=new org.rentario.jdbc.tables.ConstantTable();
                            ct.setValue(org.rentario.jdbc.tables.ConstantTable.ITEMS.VALUE, Integer.toString(i))
                                    .getWhere().addEqual(ct, org.rentario.jdbc.tables.ConstantTable.ITEMS.VARIABLE, "RELEASE");
                            PreparedStatement ust=ct.prepareUpdate(c);
                            try {
                                ust.executeUpdate();
                            } finally {
                                ust.close();
                            }
                            // Commits per step, so a failure later keeps the releases already
                            // applied and the next run resumes from there.
                            c.commit();
                        } finally {
                            st.close();
                        }
                    }
                    correct=true;
                    System.out.print(Thread.currentThread().getName()+" finish database `"+Rentario.getDbName()+"` upgrade.");
                } else {
                    System.out.print(Thread.currentThread().getName()+" reliase of `"+Rentario.getDbName()+"` checked as correct.");
                }
            }
        } catch (Exception e) {
            try {
                c.rollback();
            } catch (SQLException se) {
                se.printStackTrace();
            }
            throw new IOException(e);
        } finally {
            try {
                c.setAutoCommit(commiteMode);
                c.setTransactionIsolation(tiLevel);
            } catch (SQLException se) {
                se.printStackTrace();
            }
            // Runs on every exit path after locking so that threads polling in checkRelease can proceed.
            if (locked) {
                unlockStorages();
            }
        }
        return correct;
    }

    /**
     * Splits a classpath SQL script into statements on ';' and executes each one. Every "vivdocs"
     * in the text is replaced by schema. A missing resource is silently skipped. Newlines become
     * spaces, and lines starting with "--" are dropped.
     */
    private static void loadUpdate(Statement st, String sqlFilePath, String schema, SQL dialect) throws IOException, SQLException {
        System.out.println("loading: "+sqlFilePath);
    	InputStream sqlIn = DbUtils.class.getClassLoader().getResourceAsStream(sqlFilePath);
        if(sqlIn == null) return;

        InputStreamReader sqlReader = new InputStreamReader(sqlIn, "UTF-8");
        try {
        StringWriter sw = new StringWriter();
        int i;
        int line = 1;
        int lineStart = 0;
        while((i = sqlReader.read()) != -1)
        {
            if ( ((char) i) == ';') {
                // Oracle statements are sent without the trailing ';'; other dialects keep it.
                if (dialect != SQL.ORACLE) {
                	sw.append(';');
                }
                String sql = sw.toString().trim();
                if(!schema.equals("vivdocs"))
                {
                    sql = sql.replaceAll("vivdocs", schema);
                }
                // Text that is empty or begins with "--" at a ';' is not executed.
                if(sql.length() != 0 && !sql.startsWith("--"))
                {
                    // a ';' inside an unclosed string literal does not end the statement
                    boolean sql_end = true ;
                    int idx = -1;
                    // Counts single quotes not preceded by a backslash. An odd count means the ';'
                    // sits inside a literal, e.g. "VALUES ('a;b');" has one quote at the first
                    // ';', so reading continues until the count is even.
                    while( (idx = sql.indexOf('\'', idx + 1)) > 0) {
                        if(sql.charAt( idx - 1) != '\\') {
                        	sql_end = !sql_end;
                        }
                    }
                    if (sql_end) {
                    	try {
                    		st.executeUpdate(sql);
                    	} catch (SQLException e) {
                    		// The reported line is the count of '\n' characters read so far, so it
                    		// points at the end of the statement.
                    		throw new SQLException(sqlFilePath+" line "+Integer.toString(line)+" : "+sql, e);
                    	}
                    	sw = new StringWriter();
                    	lineStart = 0;
                    } else if (dialect == SQL.ORACLE) {
                    	sw.append(';');
                    }
                }
            }
            else if (Character.getType(i) != Character.LINE_SEPARATOR && (char) i != '\n' && (char) i != '\r') {
                  if (!Character.isIdentifierIgnorable(i)) {
                      sw.append( (char)i );
                  }
              } else {
                  // Only '\n' advances the line counter and adds a space; '\r' and other line
                  // separators just end the current line.
                  if ((char) i=='\n') {
                      line++;
                      sw.append(' ');
                  }
                String sql = sw.toString().substring(lineStart).trim();
                // A line that starts with -- is a comment line and is discarded at its end.
                if (sql.startsWith("--")) {
                	// Truncates the buffer back to where this line began, removing the comment
                	// line.
                	sw.getBuffer().setLength(lineStart);
                }
                lineStart = sw.getBuffer().length();
            }
        }

        } finally {
            sqlReader.close();
        }
    }


    /**
     * Builds the schema when getDbRelease reports 0, then saves the setup document's entries. The
     * engine and database name come from serverProfile, and so does the schema name that replaces
     * "vivdocs" in the script. Everything after schema creation is one transaction. Any failure
     * rolls back and is rethrown as DoceException. Auto-commit is always left on afterwards,
     * whatever it was before.
     */
    public static void install(Document setup, Properties serverProfile, Connection c) throws DoceException {
    	
    	SQL dialect = SQL.fromCode(serverProfile.getProperty("rentario.jdbc.engine"));
    	String schema = serverProfile.getProperty("rentario.jdbc.database");
    	
        try {
        	c.setAutoCommit(false);
            int reliase=getDbRelease(c, serverProfile);
            if (reliase==0) {
                try {
                    Statement st = c.createStatement();
                    try {
                    	loadUpdate(st, "org/rentario/jdbc/"+dialect.getCode()+"/viv_create.sql", schema, dialect);
                    } finally {
                        st.close();
                    }
                    // Inserts a content row for this fixed system UID with creator and modifier
                    // local id 1; it is committed together with the schema script.
                    DoceUID systemUid=new DoceUID("C00000000000000000000000000000000");
                    Date dtnow=new Date();
                    org.rentario.jdbc.tables.ContentTable ct=new org.rentario.jdbc.tables.ContentTable();
                    ct.setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.CLASS_ID, systemUid.getClassID())
                            .setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.UID, systemUid.getBytes())
                            .setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.CREATED, dtnow)
                            .setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.MODIFIED, dtnow)
                            .setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.CREATOR_LID, 1)
                            .setValue(org.rentario.jdbc.tables.ContentTable.ITEMS.MODIFIER_LID, 1);
                    java.sql.PreparedStatement pst=ct.prepareInsert(c);
                    try {
                        pst.executeUpdate();
                    } finally {
                        pst.close();
                    }
                    c.commit();
                } catch (Exception e) {
                    try {
                        c.rollback();
                    } catch (Exception e1) {
                    	System.err.println(e1.getMessage());
                    }
                    throw e;
                }
            }
            Element setup_root = setup.getDocumentElement();
            // Takes the first setup-site element. The site whose uid matches it has its local id
            // written into serverProfile as rentario.jdbc.siteId.
            String setup_site = setup_root.getElementsByTagName("setup-site").item(0).getTextContent();
            // Each pass scans all direct children of the root. Entries are saved in this order:
            // sites, contacts marked "Organization", departments, remaining contacts, groups.
            NodeList sites = setup_root.getChildNodes();
            for (int i = 0; i < sites.getLength(); i++) {
                if ("VivSite".equals(sites.item(i).getNodeName())) {
                    Site site = new Site().replicate(sites.item(i), c);
                    site.save(c);
                    if (site.getUid().equals(setup_site)) {
                        serverProfile.setProperty("rentario.jdbc.siteId", Integer.toString(site.getLocalID()));
                    }
                }
            }
            NodeList nl = setup_root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                // The notemp attribute decides whether a contact is saved here or in the later
                // contact pass.
                if ("VivContact".equals(nl.item(i).getNodeName()) && "Organization".equals( ((Element) nl.item(i)).getAttribute("notemp") ) ) {
                    Directory.replicate(nl.item(i), c).save(c);
                }
            }

            NodeList depts = setup_root.getChildNodes();
            for (int i = 0; i < depts.getLength(); i++) {
                if ("VivDepartment".equals(depts.item(i).getNodeName())) {
                    Directory.replicate(depts.item(i), c).save(c);
                }
            }

            nl = setup_root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (
                		"VivContact".equals(nl.item(i).getNodeName())
                		&&
                		!"Organization".equals( ((Element) nl.item(i)).getAttribute("notemp") )
                ) {
                	DirName d = Directory.replicate(nl.item(i), c); 
                    d.save(c);
                }
            }

            NodeList groups = setup_root.getChildNodes();
            for (int i = 0; i < groups.getLength(); i++) {
                if ("VivGroup".equals(groups.item(i).getNodeName())) {
                    Directory.replicate(groups.item(i), c).save(c);
                }
            }
            
            c.commit();
        } catch(Exception e) {
            try {
                c.rollback();
            } catch (Exception e1) {
               	System.err.println(e1.getMessage());
            }
        	throw new DoceException("", e);
        } finally {
            try {
            	c.setAutoCommit(true);
            } catch (Exception e1) {
               	System.err.println(e1.getMessage());
            }
        }
    }

	/**
	 * Inserts a storage row with the JNDI name, database name and current time. It returns the
	 * generated id reported by the provider on the same connection. SQL errors propagate.
	 */
	public static int registerStorage (
			String dbBaseEngine, 
			String storageSrc,
			String storageScheme,
			Connection c
	) throws SQLException {
		StoragesTable t = new StoragesTable(dbBaseEngine);
		t.setValue(StoragesTable.ITEMS.JNDI_NAME, storageSrc);
		t.setValue(StoragesTable.ITEMS.DATABASE_NAME, storageScheme);
		t.setValue(StoragesTable.ITEMS.OPENED, new Date());
		PreparedStatement st = t.prepareInsert(c);
		int id = 0;
		try {
			st.executeUpdate();
			id = SQL.getProvider().getLastInsertedID(c);
		} finally {
			st.close();
		}
		return id;
	}
	
	/**
	 * Runs viv_storage.sql for the dialect against databaseName as a single transaction.
	 * Auto-commit is switched off only if it was on, and then restored. Any failure rolls back and
	 * is rethrown as SQLException.
	 */
	public static void setupStorage(
			String databaseName,
			SQL dialect,
			Connection c
	) 
			throws SQLException
	{
		boolean savedAC = c.getAutoCommit();
		if (savedAC) {
			c.setAutoCommit(false);
		}
		try {
			Statement st = c.createStatement();
			try {
				loadUpdate(
						st, 
						"org/rentario/jdbc/"
						+dialect.getCode()+"/viv_storage.sql", 
						databaseName, 
						dialect
				);
            } finally {
                st.close();
            }
			c.commit();
		} catch (Exception e) {
			c.rollback();
			throw new SQLException(e);
		} finally {
			if(savedAC) {
				c.setAutoCommit(true);
			}
		}
	}

	/**
	 * Creates the user only when the provider reports it absent, then always creates the database
	 * and gives its ownership to that user.
	 */
	public static void createUserDatabase(
			SQL dialect,
			String databaseName, 
			String databaseUser, 
			String databasePassword,
			String userHost,
			Connection c
	) throws SQLException {
		
		SqlProvider provider = SQL.getProvider(dialect);
		if(!provider.isUserExists(databaseUser, userHost, c)) {
			provider.createUser(c, databaseUser, databasePassword, userHost);
		}
		provider.createDatabase(c, databaseName);
		provider.setOwner(c, databaseName, databaseUser, userHost);
	}
}
