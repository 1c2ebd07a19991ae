/*
 * Represents a stored content file identified by its digest hash. Building it from a local File
 * hashes the bytes and looks up that hash in the files table. On a hit it reuses the stored
 * mimetype, storage id and size and deletes the local file. Otherwise it keeps the file as unsaved
 * and detects its MIME type with Tika. store() then writes an unsaved file into storage, finds or
 * creates its mimetype row and inserts the files row. Building from a hash alone loads an existing
 * row and fails with DoceFileNotFoundException when none exists.
 */
package org.rentario.base;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.rentario.DoceException;
import org.rentario.DoceFileNotFoundException;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.SQL;
import org.rentario.jdbc.tables.FilesTable;
import org.rentario.jdbc.tables.MimetypesTable;
import org.rentario.utils.FileDigest;

public class DoceFile {
	
	public final static String DEFAULT_MIMETYPE = "application/octet-stream";
	/**
	 * The content digest; it is the lookup key of the files row and is passed to Storage with the
	 * storage id.
	 */
	private byte[] fileHash = null;
	/**
	 * Non-null only while the content is not yet in storage; store() and recycle() clear it.
	 */
	private File unsavedFile = null;
	private int mimetypeId = 0;
	private String mimetype = null;
	private int size = 0;
	/**
	 * 0 means no stored copy; the hash constructor treats 0 as not found.
	 */
	private int storageId = 0;
	
	public DoceFile(File file) throws DoceException {
		long sizeL = file.length();
		// Size is kept as an int, so files longer than 2147483647 bytes are rejected.
		if(sizeL > Integer.MAX_VALUE) 
			throw new DoceException("file can't be longer whan " + Integer.MAX_VALUE);
		size = new Long(sizeL).intValue();
		DoceFile existFile;
		try {
			BufferedInputStream fileInput = new BufferedInputStream(new FileInputStream(file));
      try {
        fileHash = FileDigest.forStream(fileInput);
      } finally {
        fileInput.close();
        }
		} catch (IOException e1) {
			throw new DoceException("",e1);
			}
		try {
			// A not-found exception becomes null here so that the new-file branch runs.
			existFile = new DoceFile(fileHash);
		} catch (DoceFileNotFoundException e) {
			existFile = null;
		} catch (SQLException e) {
			throw new DoceException("",e);
			}
		if(existFile != null) {
			//файл найден в базе данных
			if(this.size != existFile.getSize()) 
				throw new DoceException("wow, files with different sizes has one hash!");
			mimetypeId = existFile.mimetypeId;
			mimetype = existFile.mimetype;
			storageId = existFile.storageId;
			// The content is already stored, so the given local file is deleted, or scheduled for
			// deletion at JVM exit if deletion fails; the caller's file is consumed.
			if(!file.delete()) file.deleteOnExit();
		} else {
			//новый файл
			unsavedFile = file;
			try {
				TikaConfig config = TikaConfig.getDefaultConfig();
				Tika tika = new Tika(config);
				TikaInputStream stream = TikaInputStream.get(file);
				try {
					Metadata metadata = new Metadata();
					// The resource name lets Tika use the file name as well as the content bytes
					// when detecting the type.
					metadata.add(Metadata.RESOURCE_NAME_KEY, file.getName());
					mimetype = tika.detect(stream, metadata);
					if(mimetype == null) mimetype = DEFAULT_MIMETYPE;
				} finally {
					stream.close();
					}
			} catch (IOException e) {
				throw new DoceException("",e);
				}
			}
	}

	public DoceFile(byte[] fileHash) throws DoceException, SQLException 
	{	this.fileHash = fileHash;
		AbstractTable select = new FilesTable();
		MimetypesTable mtt = new MimetypesTable();
		// Columns are read by position in the order added: mimetype id, storage id, size, mimetype
		// name. The left join still returns a file row whose mimetype row is absent, with a null
		// name.
		select.addToResult(FilesTable.ITEMS.MIMETYPE_ID, select)
		.addToResult(FilesTable.ITEMS.STORAGE_ID, select)
		.addToResult(FilesTable.ITEMS.SIZE, select)
		.addToResult(MimetypesTable.ITEMS.NAME, mtt)
		.joinWith(select, mtt, AbstractTable.JOINS.LEFT, 
				FilesTable.ITEMS.MIMETYPE_ID, 
				MimetypesTable.ITEMS.ID)
		.setWhere(Condition.createAnd()
				.addEqual(select, FilesTable.ITEMS.HASH, fileHash));
    PreparedStatement st = select.prepareSelect();
    try {
      ResultSet rs = st.executeQuery();
    	if (rs.next()){
    		mimetypeId = rs.getInt(1);
    		storageId = rs.getInt(2);
    		size = rs.getInt(3);
    		mimetype = rs.getString(4);
    		}
    	rs.close();
      }finally {
          st.close();
        	}
		// Both a missing row and a row with storage id 0 end here.
		if(storageId==0) 
			throw new DoceFileNotFoundException();
	}

	public int getSize() {
			return size;
		}
	public String getMimetype() {
			return mimetype;
		}

	public byte[] getHash() {
			return fileHash;
		}

	public File getFile() throws DoceException {
		if(unsavedFile != null) {
			try {
		    // Copies size bytes from position 0 into a new temp file, so the caller gets its own
		    // copy while unsavedFile stays in place for store().
		    File tmp = File.createTempFile("doce", "tmp");
				FileInputStream in = new FileInputStream(unsavedFile);
	      FileOutputStream out = new FileOutputStream(tmp);
	      try {
	        FileChannel toChannel = out.getChannel();
	        toChannel.transferFrom(in.getChannel(), 0, size);
	        toChannel.force(false);
	      } finally {
		      out.close();
		      in.close();
		    }
				return tmp;
			} catch (IOException e){
				throw new DoceException("",e);
				}
			} else {
			return Storage.getFile(storageId, fileHash);
			}
		}

	public String getText() throws DoceException {
		// Text is served only from storage, so an unsaved file returns null.
		if(unsavedFile!=null) 
			return null;
		else
			return Storage.getFileText(storageId, fileHash);
		}
	protected int getStorageID() {
		return storageId;
	}
	
	public void recycle(){
		if(unsavedFile!=null && !unsavedFile.delete()) unsavedFile.deleteOnExit();
		unsavedFile=null;
		fileHash = null;
		}
	
	/**
	 * Overriding the protected prepareInsert in a class declared in this package makes it callable
	 * from store().
	 */
	private class FTable extends FilesTable {
    private static final long serialVersionUID = 1L;
    
		@Override
    protected PreparedStatement prepareInsert() 
				throws DoceException, SQLException {
    	return super.prepareInsert();
    	}
		
		}
	
	private class MTable extends MimetypesTable {
    private static final long serialVersionUID = 1L;
    
		@Override
    protected PreparedStatement prepareInsert() 
				throws DoceException, SQLException {
    	return super.prepareInsert();
    	}
		
		}
	
	public void store(AbstractContent content) 
	throws SQLException, DoceException {
		// Only unsaved files are written; for content already in storage, store() does nothing.
		if(unsavedFile!=null){
			// The storage id comes from the content and is saved in the field before putFile uses
			// it.
			Storage.putFile(storageId = Rentario.getStorage(content), fileHash, unsavedFile);
			if(!unsavedFile.delete()) unsavedFile.deleteOnExit();
			unsavedFile = null;
			
			MimetypesTable mtt = new MimetypesTable();
			PreparedStatement st = mtt.addToResult(MimetypesTable.ITEMS.ID, mtt)
			.setWhere(Condition.createAnd()
					.addEqual(mtt, MimetypesTable.ITEMS.NAME, this.mimetype))
			.prepareSelect();
      try {
        ResultSet rs = st.executeQuery();
      	if (rs.next()) mimetypeId = rs.getInt(1);
      	rs.close();
      } finally {
          st.close();
        	}
			
			// No mimetype row has this name, so one is inserted and its generated id is read back
			// on the same connection.
			if(mimetypeId == 0) {
				MTable mTable = new MTable();
	      mTable.setValue(MimetypesTable.ITEMS.NAME, mimetype);
	      st = mTable.prepareInsert();
	      try {
	        st.executeUpdate();
	        mimetypeId = SQL.getProvider().getLastInsertedID(st.getConnection());
	      } finally {
	          st.close();
	        	}
				}
			
			// The files row links the hash to mimetype, size and storage, so a later lookup of the
			// same hash takes the existing-file branch.
			FTable fTable = new FTable();
			fTable.setValue(FilesTable.ITEMS.HASH, fileHash);
			fTable.setValue(FilesTable.ITEMS.MIMETYPE_ID, mimetypeId);
			fTable.setValue(FilesTable.ITEMS.SIZE, size);
			fTable.setValue(FilesTable.ITEMS.STORAGE_ID, storageId);
      st = fTable.prepareInsert();
      try {
          st.executeUpdate();
      } finally {
          st.close();
        	}
			}
		}

	@Override
	protected void finalize() throws Throwable {
		// Deletes a still-unsaved local file when the object is finalized.
		recycle();
		super.finalize();
	}

}
