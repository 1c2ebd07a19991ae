/*
 * Stores named settings as a profile content item whose values are held in an XML data object
 * rooted at "root". load() finds a profile by name and parent container, or returns a new unsaved
 * one when none matches. Every DoceDataObject getter and setter is forwarded to that data object,
 * and save() writes the item in a transaction when either the inherited fields or the data
 * changed. setPassword and getPassword keep a value inside a padded, reordered string field.
 * Replication writes the profile as XML or reconciles an incoming profile with the stored copy by
 * modification time.
 */
package org.rentario.ecm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Date;
import java.util.Vector;

import org.rentario.DoceClass;
import org.rentario.DoceDataObject;
import org.rentario.DoceException;
import org.rentario.DoceXMLdataObject;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceContainer;
import org.rentario.base.Rentario;
import org.rentario.dir.Contact;
import org.rentario.dir.DirName;
import org.rentario.dir.Employee;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceProfile extends AbstractEcmContent implements DoceDataObject
{
	/**
	 * Holds all field values; every DoceDataObject method here reads or writes this object, and
	 * isModified() consults it.
	 */
	private DoceXMLdataObject data;
	private static final long serialVersionUID = -7047140510669303624L;

	private DoceProfile(DoceContainer container,String name) throws DoceException
	{
		super(DoceClass.PROFILE);
		// With no container the parent LID is set to 0.
		if(container!=null) super.setParentLid(container.getLID());
		else super.setParentLid(0);
		super.setDisplayName(name);		
		// Both constructors take the data object from the element named "root", so field access
		// works the same for new and loaded profiles.
		data=getData("root");
	}
	protected DoceProfile(ResultSet rs) throws DoceException, SQLException
	{
		super(rs);		
		data=getData("root");
	}
	/**
	 * Looks up a profile by class, title equal to name, and parent container; the connection given
	 * here runs the query, while save() uses Rentario's connection.
	 */
	public static DoceProfile load(DoceContainer container,String name,Connection connection) throws DoceException
	{
		ContentTable content=new ContentTable();
		SubjectsTable selectSubjects=new SubjectsTable();
		AbstractTable select=getTable(
				content, 
				selectSubjects,
				new ContentTable(),new SubjectsTable(), 
				new ContentTable(),new SubjectsTable(), 
				true);
		Condition cond=Condition.createAnd().add(select.getWhere())
			.addEqual(select,ContentTable.ITEMS.CLASS_ID,DoceClass.PROFILE.getId())
			.addEqual(selectSubjects,SubjectsTable.ITEMS.TITLE,name);
		// A null container matches only rows whose parent LID is SQL NULL.
		if(container!=null)
			cond.addEqual(select,ContentTable.ITEMS.PARENT_LID,container.getLID());
		else cond.addIsNull(select,ContentTable.ITEMS.PARENT_LID);
		select.setWhere(cond);
		DoceProfile ret=null;			
		try
		{
			
			PreparedStatement st=select.prepareSelect(connection);
			try
			{
				ResultSet rs=st.executeQuery();
				// If several profiles match, only the first row returned is used.
				if(rs.next()) ret=new DoceProfile(rs);
				rs.close();

			} finally
			{
				st.close();
			}			
		} catch (SQLException e)
		{
 			throw new DoceException("",e);
		}
		// When nothing matches, a new profile is returned that exists only in memory until save()
		// is called.
		if(ret==null) return new DoceProfile(container, name);
		return ret; 
	}
	/**
	 * Сохранение текущего содержимого контента в базе данных
	 * @throws DoceException
	 */
	public void save() throws DoceException
	{
		// Nothing is written unless isModified() reports a change in the inherited fields or in
		// data.
		if(!isModified()) return;
		Connection c=Rentario.getConnection();
		try
		{
			Savepoint savePoint=null;
			// If auto-commit is on, the update runs as its own committed transaction; otherwise a
			// savepoint inside the caller's transaction marks the rollback point.
			boolean autoCommit=c.getAutoCommit();
			if(autoCommit) c.setAutoCommit(false);
			else savePoint=c.setSavepoint();
			
			try
			{
				update(true);
				if(autoCommit) c.commit();
			}
			catch(Exception ae)
			{
				if(savePoint==null) c.rollback();
				else c.rollback(savePoint);
				throw new DoceException("",ae);
			}
			finally
			{
				// Auto-commit is turned back on only if it was on at the start.
				if(autoCommit) c.setAutoCommit(autoCommit);
			}
			
		} catch (SQLException e)
		{
			throw new DoceException("",e);
		}


	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getItems()
	 */
	@Override
	public Vector<String> getItems() throws DoceException
	{
		return data.getItems();
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getStrings(java.lang.String)
	 */
	@Override
	public Vector<String> getStrings(String fld) throws DoceException
	{
		return data.getStrings(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getDates(java.lang.String)
	 */
	@Override
	public Vector<Date> getDates(String fld) throws DoceException
	{
		return data.getDates(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getInteger(java.lang.String)
	 */
	@Override
	public int getInteger(String fld) throws DoceException
	{
		return data.getInteger(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getDouble(java.lang.String)
	 */
	@Override
	public double getDouble(String fld) throws DoceException
	{
		return data.getDouble(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getString(java.lang.String)
	 */
	@Override
	public String getString(String fld) throws DoceException
	{
		return data.getString(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getDate(java.lang.String)
	 */
	@Override
	public Date getDate(String fld) throws DoceException
	{
		return data.getDate(fld);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getContact(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public Contact getContact(String fld, Connection c, Employee me)
			throws DoceException
	{
		return data.getContact(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getContacts(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public Vector<Contact> getContacts(String fld, Connection c, Employee me)
			throws DoceException
	{
		return data.getContacts(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getName(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public DirName getName(String fld, Connection c, Employee me)
			throws DoceException
	{
		return data.getName(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getNames(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public Vector<DirName> getNames(String fld, Connection c, Employee me)
			throws DoceException
	{
		return data.getNames(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getAccessName(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public DirName getAccessName(String fld, Connection c, Employee me)
			throws DoceException
	{
		return data.getAccessName(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#getAccessNames(java.lang.String, java.sql.Connection, org.rentario.dir.Employee)
	 */
	@Override
	public Vector<DirName> getAccessNames(String fld, Connection c,
			Employee me) throws DoceException
	{
		return data.getAccessNames(fld, c, me);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setString(java.lang.String, java.lang.String)
	 */
	@Override
	public void setString(String fld, String value) throws DoceException
	{
		data.setString(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setInteger(java.lang.String, int)
	 */
	@Override
	public void setInteger(String fld, int value) throws DoceException
	{
		data.setInteger(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setDouble(java.lang.String, double)
	 */
	@Override
	public void setDouble(String fld, double value) throws DoceException
	{
		data.setDouble(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setDate(java.lang.String, java.util.Date)
	 */
	@Override
	public void setDate(String fld, Date value) throws DoceException
	{
		data.setDate(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setStringArray(java.lang.String, java.lang.String[])
	 */
	@Override
	public void setStringArray(String fld, String[] value) throws DoceException
	{
		data.setStringArray(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setStrings(java.lang.String, java.util.Vector)
	 */
	@Override
	public void setStrings(String fld, Vector<String> value)
			throws DoceException
	{
		data.setStrings(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setDateArray(java.lang.String, java.util.Date[])
	 */
	@Override
	public void setDateArray(String fld, Date[] value) throws DoceException
	{
		data.setDateArray(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setDates(java.lang.String, java.util.Vector)
	 */
	@Override
	public void setDates(String fld, Vector<Date> value) throws DoceException
	{
		data.setDates(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setContacts(java.lang.String, java.util.Vector)
	 */
	@Override
	public <E> void setContacts(String fld, Vector<E> value)
			throws DoceException
	{
		data.setContacts(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setContact(java.lang.String, org.rentario.dir.Contact)
	 */
	@Override
	public void setContact(String fld, Contact value) throws DoceException
	{
		data.setContact(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setNames(java.lang.String, java.util.Vector)
	 */
	@Override
	public <E> void setNames(String fld, Vector<E> value) throws DoceException
	{
		data.setNames(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#setName(java.lang.String, org.rentario.dir.DirName)
	 */
	@Override
	public void setName(String fld, DirName value) throws DoceException
	{
		data.setName(fld, value);
	}

	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#addToContacts(java.lang.String, org.rentario.dir.Contact)
	 */
	@Override
	public void addToContacts(String fld, Contact value) throws DoceException
	{
		data.addToContacts(fld, value);
	}
	
	/* (non-Javadoc)
	 * @see org.rentario.DoceDataObject#addToNames(java.lang.String, org.rentario.dir.DirName)
	 */
	@Override
	public void addToNames(String fld, DirName value) throws DoceException
	{
		data.addToNames(fld, value);
	}
	public void setPassword(String name, String value) throws DoceException
	{
		// val is built as a two-character base-32 length, the value, and random filler characters.
		StringBuffer val=new StringBuffer();
		int l;
		if(value==null)
		{
			l=0;
			val.append("00");
		}
		else
		{
			l=value.length();
			// The length is written in base 32 and left-padded to two digits; for "abc" the length
			// 3 gives "03", so val starts "03abc".
			String lv=Integer.toString(l, 32);
			if(lv.length()==1) val.append('0');
			val.append(lv);
			val.append(value);
		}
		// Filler runs from the value's length up to 126, so a value of up to 126 characters yields
		// 128 characters in val; "abc" gets 123 filler characters.
		for(int i=l;i<126;i++)
		{
			val.append(
					Character.toLowerCase(
					(char)((double)Character.forDigit(0,32)+Math.rint(Math.random()*32))
					)
				);
		}
		StringBuffer enc=new StringBuffer();
		int col=0;
		int idx=0;
		// Characters are taken every 16 positions and wrap to the next start offset at 128, so the
		// output reads positions 0,16,…,112, then 1,17,…,113, and so on through 16 passes of 8
		// characters each, 128 in all.
		while(col<16)
		{
			enc.append(val.charAt(idx));
			idx+=16;
			if(idx>=128) {
				idx-=127;
				col++;
			}
		}
		setString(name, enc.toString());
	}
	/**
	 * Returns null when the field is absent, when the decoded length is zero, or when anything
	 * fails while reading.
	 */
	public String getPassword(String name) throws DoceException
	{
		String ms=getString(name);
		if(ms==null) return null;
		try
		{
			StringBuffer val=new StringBuffer();
			int idx=0;
			int col=0;
			while(col<16)
			{
				val.append(ms.charAt(idx));
				// Characters are read every 8 positions with the same wrap at 128, and the first
				// two collected characters are parsed as a base-32 length.
				idx+=8;
				if(idx>=128) {
					idx-=127;
					col++;
				}
			}
			
			int l=Integer.parseInt(val.substring(0, 2),32);
			if(l==0) return null;
			// The value is the l characters after the two-character length prefix.
			return val.substring(2,l+2);
		} catch (Exception e)
		{
			return null;
		}

	}

	@Override
	public boolean isModified() {
		// A profile counts as modified when the inherited content has updates or the XML data
		// does.
		if(!super.hasNoUpdates() || data.isModified()) return true;
		else return false;
	}
	@Override
	public String getTextOnly() throws DoceException
	{
		return null;
	}
	@Override
	public int getCurrentAccess(DirName recipient) throws DoceException
	{
		// Always reports access level 0 for any recipient.
		return 0;
	}
	@Override
	public int getLID()
	{
		return super.getLocalID();
	}
	@Override
	public Node replicate(Document dom) throws DoceException
	{
		Element ret=dom.createElement("DoceProfile");
		addElements(ret,true);
		return ret;
	}
	@Override
	public DoceProfile replicate(Node node, Connection c) throws DoceException
	{
		// Incoming XML children are applied through the handler registered for each node name;
		// unknown names are skipped.
		NodeList nl=node.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
		{
			AbstractContent.XmlEntryHandler h=xml_entries_handler.get(nl.item(i).getNodeName());
			if(h!=null) h.handle(this,nl.item(i));
		}
		DoceProfile local=null;
		try
		{
			ContentTable content=new ContentTable();
			AbstractTable select=getTable(
					content, 
					new SubjectsTable(),
					new ContentTable(),new SubjectsTable(), 
					new ContentTable(),new SubjectsTable(), 
					true);
			select.setWhere(Condition.createAnd().add(select.getWhere())
					.addEqual(content,ContentTable.ITEMS.UID,getUniversalID().getBytes())
					.addEqual(content,ContentTable.ITEMS.CLASS_ID,getUniversalID().getClassID() ));
			PreparedStatement st=select.prepareSelect();
			try
			{
				ResultSet rs=st.executeQuery();
				// Only the first row is used, since UID and class ID together select the stored
				// copy.
				if(rs.first()) local=new DoceProfile(rs);
			} finally
			{
				st.close();
			}				
		} catch (SQLException e)
		{
 			throw new DoceException(e.getMessage(),e);
		}
		if(local!=null)
		{
			// The stored copy is kept unless it is strictly older than this one; otherwise
			// replace(local) runs and this object is returned.
			if(!local.getModified().before(getModified()) )	return local;
			replace(local);
		}
		return this;
	}
}
