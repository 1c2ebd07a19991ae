/*
 * Moves document content between the main database and per-storage databases. Data and attachment
 * versions are copied out by local id, and file content and its extracted text are kept under a
 * hash. Every public entry point follows one order: read what it needs, build a Storage from a
 * storage id to get a connection and database name, run one insert, select, update or delete
 * against tables bound to that name, then close. Binary content passes through temp files or
 * in-memory streams, and text is stored gzip-compressed as UTF-8. Failures reach callers wrapped
 * in DoceException.
 */
package org.rentario.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.rentario.DoceException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.AttachmentsTable;
import org.rentario.jdbc.tables.DataTable;
import org.rentario.jdbc.tables.StorageData;
import org.rentario.jdbc.tables.StorageFiles;
import org.rentario.jdbc.tables.StoragesTable;

/**
 * Gives access to an external storage database that is looked up by id in StoragesTable. Each
 * static method opens its own storage connection and closes it before returning; the main
 * connection, used when the storage has no JNDI name, is left open.
 */
public class Storage {
	
	/**
	 * Either a connection taken from a DataSource, which this object owns, or the shared main
	 * connection; mainConnection tells which.
	 */
	private Connection conn;
	/**
	 * Database name from the storage row; each table built with it aims its statements at the
	 * storage database instead of the main one.
	 */
	private String dbName;
	private boolean mainConnection = false;

	/**
	 * Reads the JNDI name, database name, user and password of storage sid. The caller owns the
	 * resulting conn and must close it through close().
	 */
	private Storage(int sid) throws DoceException, SQLException {
		// The storage row is read through the main database, before any storage connection exists.
		StoragesTable stt=new StoragesTable(Rentario.getDbName());
		AbstractTable st =
				stt.addToResult(StoragesTable.ITEMS.JNDI_NAME,stt).
				addToResult(StoragesTable.ITEMS.DATABASE_NAME,stt).
				addToResult(StoragesTable.ITEMS.USER,stt).
				addToResult(StoragesTable.ITEMS.PASSWORD,stt).
				setWhere(Condition.createAnd().addEqual(stt, StoragesTable.ITEMS.ID, sid));
		PreparedStatement ps=st.prepareSelect();
		try{
			ResultSet rs=ps.executeQuery();
			if(rs.next()){
				try {
					String jndiName=rs.getString(1);
					dbName=rs.getString(2);
					String user=rs.getString(3);
					String pass=rs.getString(4);
					// With no JNDI name, the main Rentario connection is used instead of a
					// DataSource.
					if(jndiName!=null){
						InitialContext ic;
						ic = new InitialContext();
						try{
							DataSource ds=(DataSource)ic.lookup(jndiName);
							if(user==null)conn=ds.getConnection();
							else{
								// A user with no password falls back to the server-wide JDBC
								// password from the server profile.
								if(pass==null)pass=Rentario.getServerProfile().getProperty("rentario.jdbc.password");
								conn=ds.getConnection(user,pass);
							}
						}finally{ic.close();}
					}else{conn=Rentario.getConnection();mainConnection=true;}
					
				}catch (Exception e) {
					// Naming, lookup and connection errors all leave here as one DoceException
					// carrying the cause.
					throw new DoceException("",e);
				}
				
			}
			rs.close();
		}finally{
			ps.close();
		}
		// Reached when no row matches sid, so an unknown storage id fails here rather than later
		// on a null connection.
		if(conn==null)throw new DoceException("can't find connection for storage id="+sid);
	}

	/**
	 * The main connection is shared with the rest of the program, so only a connection obtained
	 * from a DataSource is closed.
	 */
	private void close() throws SQLException {
		if(!mainConnection)conn.close();
	}

	/*
	 * метод для сохранения версии(во внешнее хранилище)
	 * 
	 * 1. находим локальный файл
	 * 2. находим удалённое хранилище
	 * 3. открываем к нему соединение
	 * 4. создаём запись с данными файла
	 */
	public static void createDataVersion(int lid)throws DoceException{
		// Reads the whole data row for lid from the main database; only the first row found is
		// used.
		DataTable s=new DataTable();
		s.addToResult(DataTable.ITEMS.ANY,s)
			.setWhere(Condition.createAnd().addEqual(s,DataTable.ITEMS.LID,lid));
		Storage ds=null;
		int sid=0;
		Timestamp ts=null;
		File tmp=null;
		try {
			PreparedStatement st=s.prepareSelect();
			try{
				ResultSet rs=st.executeQuery();
				if(rs.next()){
					sid=rs.getInt(DataTable.ITEMS.STORAGE_ID.getName());
					ts=rs.getTimestamp(DataTable.ITEMS.MODIFIED.getName());
					Blob blb=rs.getBlob(DataTable.ITEMS.DATA.getName());
					// Spooling the blob to a temp file lets the main-database select close before
					// the storage connection opens; the insert then streams from that file.
					tmp=File.createTempFile("doce", "dat");
					FileOutputStream fos=new FileOutputStream(tmp);
					// Blob.getBytes counts positions from 1, so (1, i) reads all i bytes of the
					// blob.
					int i=new Long(blb.length()).intValue();
					FileChannel fc=fos.getChannel();
					fc.write(ByteBuffer.wrap(blb.getBytes(1, i)));
					fc.force(false);
					fos.close();
				}
				rs.close();
			}catch (Exception e) {
				throw new DoceException("",e);
			}finally{
				st.close();
			}
			
			// sid stays 0 when no row matched lid, so the method stops here before any storage is
			// contacted.
			if(sid==0)throw new DoceException("");
			ds=new Storage(sid);
			StorageData sd=new StorageData(ds.dbName);
			BufferedInputStream in=null;
			try{
				in=new BufferedInputStream(new FileInputStream(tmp));
				sd.setValue(StorageData.ITEMS.LID, lid)
					.setValue(StorageData.ITEMS.MODIFIED, ts)
					.setValue(StorageData.ITEMS.DATA, in);
				st=sd.prepareInsert(ds.conn);
				try{
					st.executeUpdate();
				}finally{
					st.close();
					// Closed in this finally, the storage connection is released even when the
					// insert throws.
					ds.close();
				}
			}catch (Exception e) {
				throw new DoceException("",e);
			}finally{
				if(in!=null)try{in.close();}catch(IOException e){}
				// The temp file is deleted whether the insert succeeded or not.
				tmp.delete();
			}
			
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
		

	}
	/**
	 * Copies the modification time, file name and file hash of attachment lid, not any content,
	 * into the attachments table of the storage database that the row names.
	 */
	public static void createAttachmentVersion(int lid)throws DoceException{
		AttachmentsTable s=new AttachmentsTable();
		s.addToResult(AttachmentsTable.ITEMS.ANY,s)
			.setWhere(Condition.createAnd().addEqual(s,AttachmentsTable.ITEMS.LID,lid));
		Storage ds=null;
		int sid=0;
		Timestamp ts=null;
		String fname=null;
		byte[] fhash=(byte[])null;
		try {
			PreparedStatement st=s.prepareSelect();
			try{
				ResultSet rs=st.executeQuery();
				if(rs.next()){
					sid=rs.getInt(AttachmentsTable.ITEMS.STORAGE_ID.getName());
					ts=rs.getTimestamp(AttachmentsTable.ITEMS.MODIFIED.getName());
					fname=rs.getString(AttachmentsTable.ITEMS.FILE_NAME.getName());
					fhash=rs.getBytes(AttachmentsTable.ITEMS.FILE_HASH.getName());
				}
				rs.close();
			}catch (Exception e) {
				throw new DoceException("",e);
			}finally{
				st.close();
			}
			// As in createDataVersion, sid is still 0 only when no attachment row matched.
			if(sid==0)throw new DoceException("");
			ds=new Storage(sid);
			AttachmentsTable sd=new AttachmentsTable(ds.dbName);
			try{
				sd.setValue(AttachmentsTable.ITEMS.LID, lid)
					.setValue(AttachmentsTable.ITEMS.MODIFIED, ts)
					.setValue(AttachmentsTable.ITEMS.FILE_NAME, fname)
					.setValue(AttachmentsTable.ITEMS.FILE_HASH, fhash);
				st=sd.prepareInsert(ds.conn);
				try{
					st.executeUpdate();
				}finally{
					st.close();
					ds.close();
				}
			}catch (Exception e) {
				throw new DoceException("",e);
			}
			
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
	}
	
	/**
	 * Copies the blob stored under hash into a new temp file and returns it; with no matching row
	 * the returned file is empty. Nothing here deletes the file, so that falls to the caller.
	 */
	public static File getFile(final int sid,final byte[] hash) throws DoceException {
		ResultSet rs=null;
		try {
			File tmp=File.createTempFile("doce", "tmp");
			Storage st=new Storage(sid);
			AbstractTable s=new StorageFiles(st.dbName);
			s.addToResult(StorageFiles.ITEMS.DATA,s)
				.setWhere(Condition.createAnd().addEqual(s,StorageFiles.ITEMS.HASH,hash));
			PreparedStatement ps=s.prepareSelect(st.conn);
			try{
				rs=ps.executeQuery();
				if(rs.next()){
					Blob blb=rs.getBlob(1);
					try{
						FileOutputStream fos=new FileOutputStream(tmp);
						int i=new Long(blb.length()).intValue();
						FileChannel fc=fos.getChannel();
						fc.write(ByteBuffer.wrap(blb.getBytes(1, i)));
						fc.force(false);
						fos.close();
					}finally{
						// The blob is freed even when writing the file fails.
						blb.free();
					}
				}
				rs.close();
			}finally{
				ps.close();
				st.close();
			}
			return tmp;
		} catch (IOException e) {
			throw new DoceException("",e);
		} catch (SQLException e) {
			throw new DoceException("",e);
		}
	}
	
	/**
	 * TEXT holds gzip-compressed UTF-8, as written by setFileText. If no row matches, the result
	 * is an empty string; a file whose text is not yet set gives null.
	 */
	public static String getFileText(final int sid,final byte[] hash) throws DoceException {
		ResultSet rs=null;
		try {
			Storage st=new Storage(sid);
			AbstractTable s=new StorageFiles(st.dbName);
			s.addToResult(StorageFiles.ITEMS.TEXT,s)
				.setWhere(Condition.createAnd().addEqual(s,StorageFiles.ITEMS.HASH,hash));
			PreparedStatement ps=s.prepareSelect(st.conn);
			StringBuffer sb=new StringBuffer();
			try{
				rs=ps.executeQuery();
				if(rs.next()){
					// A null TEXT column returns null at once; the finally below still closes the
					// statement and the connection.
					if(rs.getBytes(1)==null) return null;
					InputStreamReader sr=new InputStreamReader(new GZIPInputStream(rs.getBinaryStream(1)),"UTF-8");
					int c;
					// Characters are read one at a time through the gzip decoder until it reports
					// end of stream.
					while((c=sr.read())>=0)
						sb.append((char)c);
					sr.close();
				}
				rs.close();
			}finally{
				ps.close();
				st.close();
			}
			return sb.toString();
		} catch (Exception e) {
			throw new DoceException("",e);
		}
	}
	
	/**
	 * Inserts a new row holding hash and the file's content, streamed from disk.
	 */
	public static void putFile(int sid,byte[] hash,File file)throws DoceException{
		Storage st=null;
		BufferedInputStream in=null;
		try{
			st=new Storage(sid);
			StorageFiles sf=new StorageFiles(st.dbName);
			sf.setValue(StorageFiles.ITEMS.HASH, hash);
			in=new BufferedInputStream(new FileInputStream(file));
			sf.setValue(StorageFiles.ITEMS.DATA, in);
			PreparedStatement ps=sf.prepareInsert(st.conn);
			try{
				ps.executeUpdate();
			}finally{
				ps.close();
			}
		}catch (Exception e) {
			throw new DoceException("",e);
		}finally{
			if(in!=null)try{in.close();}catch(IOException e){}
			// The input stream and connection are closed in every case, and errors while closing
			// are ignored.
			if(st!=null)try{st.close();}catch(SQLException e){}
		}
	}
	

	/**
	 * Deletes every row whose hash matches; a hash with no row is not an error.
	 */
	public static void removeFile(final int sid,final byte[] hash) throws DoceException {
		try {
			Storage st=new Storage(sid);
			StorageFiles s=new StorageFiles(st.dbName);
			s.setWhere(Condition.createAnd().addEqual(s,StorageFiles.ITEMS.HASH,hash));
			PreparedStatement ps=s.prepareDelete(st.conn);
			try{
				ps.executeUpdate();
			}finally{
				ps.close();
				st.close();
			}
		} catch (Exception e) {
			throw new DoceException("",e);
		}
	
		
	}

	/**
	 * The storage id comes from the DoceFile built for hash, not from the caller.
	 */
	public static void setFileText(byte[] hash, String parsedText) throws DoceException {
		try{
			DoceFile f=new DoceFile(hash);
			Storage st=new Storage(f.getStorageID());
			StorageFiles sf=new StorageFiles(st.dbName);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// Compresses in memory into the format getFileText reads back.
			GZIPOutputStream gzos=new GZIPOutputStream(baos);
			gzos.write(parsedText.getBytes("UTF-8"));
			gzos.flush();
			// close writes the gzip trailer, so the bytes are taken only after it.
			gzos.close();
			sf.setValue(StorageFiles.ITEMS.TEXT, new ByteArrayInputStream(baos.toByteArray()));
			// The update touches only an existing row with this hash; if there is none, nothing
			// changes.
			sf.getWhere().addEqual(sf, StorageFiles.ITEMS.HASH,hash);
			PreparedStatement ps=sf.prepareUpdate(st.conn);
			try{
				ps.executeUpdate();
			}finally{
				ps.close();
				st.close();
			}
		}catch (Exception e) {
			throw new DoceException("",e);
		}
}

}
