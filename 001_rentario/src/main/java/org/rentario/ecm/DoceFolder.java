/*
 * Represents a folder content item that is created for a container and saved to the database in a
 * transaction, or rebuilt from query rows. A container given to the public constructor is kept in
 * assignedContainer until save() writes it as the folder's category and then clears it.
 * Replication either writes the folder as an XML element or merges an incoming XML element with
 * the copy already stored under the same universal ID, keeping whichever is newer. The static
 * getTable and load methods build the folder query and turn every result row into a DoceFolder.
 */
package org.rentario.ecm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import org.rentario.DoceClass;
import org.rentario.DoceException;
import org.rentario.NoAccessException;
import org.rentario.base.AbstractContent;
import org.rentario.base.DoceACL;
import org.rentario.base.DoceContainer;
import org.rentario.base.Rentario;
import org.rentario.dir.DirName;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.Condition;
import org.rentario.jdbc.tables.ArchTable;
import org.rentario.jdbc.tables.ContentTable;
import org.rentario.jdbc.tables.SubjectsTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DoceFolder extends AbstractArchContent implements DoceContainer
{
	private static final long serialVersionUID = 1L;
	/**
	 * Container to apply on the next save; only the public constructor sets it, and save() clears
	 * it after applying, so rows read from the database start with null.
	 */
	private DoceContainer assignedContainer=null;
	public DoceFolder(DoceContainer container) throws DoceException
	{
		super(DoceClass.FOLDER);
		assignedContainer=container;
		// The creating user gets level 100 on the BASE plain, which is the minimum save() demands,
		// so the creator can save the new folder.
		super.setAccessLevel(Rentario.getCurrentUser(),100,DoceACL.PLAINS.BASE);
	}		
	
	DoceFolder(ResultSet rs) throws SQLException, DoceException
	{
		super(rs);
	}

	@Override
	public boolean hasNoUpdates()
	{
		// A pending container counts as an unsaved change even when the inherited fields are
		// unchanged, so save() does not skip a folder whose only change is its container.
		if(super.hasNoUpdates())
		{
			if(assignedContainer==null) return true;
			else
			{
					
				return (false);
			}			
		}
		else return (false);

	}
	/**
	 * Сохранение текущего содержимого контента в базе данных
	 * @throws DoceException
	 */
	public void save() throws DoceException
	{
		// Returning before the access check means saving an unchanged folder never throws
		// NoAccessException.
		if(hasNoUpdates()) return;
		Connection c=Rentario.getConnection();
		if(getCurrentAccess(Rentario.getCurrentUser())<100) throw new NoAccessException();
		try
		{
			Savepoint savePoint=null;
			// If auto-commit is on, the update and category write become one transaction committed
			// here; otherwise the caller's transaction is kept and a savepoint marks where to roll
			// back to.
			boolean autoCommit=c.getAutoCommit();
			if(autoCommit) c.setAutoCommit(false);
			else savePoint=c.setSavepoint();
			
			try
			{
				super.update(true);
				if(assignedContainer!=null)
				{
					// The category is written after update(true) and inside the same transaction,
					// so a failure in either step rolls both back.
					super.setCategory(null,assignedContainer);
				}				
				// Cleared only after both writes succeed, so a failed save leaves the container
				// pending for a retry.
				assignedContainer=null;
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
				// Restores auto-commit only when it was on at the start; a caller-owned
				// transaction is left as it was.
				if(autoCommit) c.setAutoCommit(autoCommit);
			}
			
		} catch (SQLException e)
		{
			throw new DoceException("",e);
		}

	}
	/**
	 * Возвращает контейнер, который будет назначен контенту при следующем сохранении
	 * @return контейнер, который будет назначен контенту при следующем сохранении
	 * @throws DoceException
	 */
	public DoceContainer getNewAssignedContainer() throws DoceException
	{
		return(assignedContainer);
	}
	
	@Override
	public int getCurrentAccess(DirName user) throws DoceException
	{
		// For the current user the stored level is returned without recalculation; any other user
		// goes through calculateAccess.
		if(Rentario.getCurrentUser().equals(user)) return(current_access_level);
		else return super.calculateAccess(user);
	}

	@Override
	public String getTextOnly() throws DoceException
	{
		// Search text is the display name and subject joined by one space.
		return new StringBuffer().append(super.getDisplayName()).append(' ').append(super.getSubject()).toString();
	}
	@Override
	public int getLID()
	{
		return getLocalID();
	}
	@Override
	public int getHomeDepartmentLID()
	{
		return super.getHomeDepartmentLid();
	}
	@Override
	public Node replicate(Document dom) throws DoceException
	{
		Element ret=dom.createElement("DoceFolder");
		addElements(ret,true);
		return ret;
	}
	@Override
	public DoceFolder replicate(Node node, Connection c) throws DoceException
	{
		// Incoming XML children are applied to this object by the handler registered for each node
		// name; names with no handler are ignored.
		NodeList nl=node.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
		{
			AbstractContent.XmlEntryHandler h=xml_entries_handler.get(nl.item(i).getNodeName());
			if(h!=null) h.handle(this,nl.item(i));
		}
		DoceFolder local=null;
		try
		{
			ContentTable t=new ContentTable();
				AbstractTable select=getTable(
						t, 
						new SubjectsTable(),
						new ContentTable(),new SubjectsTable(), 
						new ContentTable(),new SubjectsTable(),
						new ArchTable(),true);
				select.setWhere(Condition.createAnd().add(select.getWhere())
					.addEqual(t,ContentTable.ITEMS.UID,getUniversalID().getBytes())
					.addEqual(t,ContentTable.ITEMS.CLASS_ID,getUniversalID().getClassID() ));
				PreparedStatement st=select.prepareSelect();
				try
				{
					ResultSet rs=st.executeQuery();
					// Only the first row is used, since UID and class ID together select the
					// stored copy.
					if(rs.first()) local=new DoceFolder(rs);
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
			// The stored copy wins unless it is strictly older: equal timestamps return local, and
			// only when local was modified before this object does replace(local) run and this
			// object get returned.
			if(!local.getModified().before(getModified()) )	return local;
			replace(local);
		}
		return this;
	}
	public static AbstractTable getTable(ContentTable select, SubjectsTable selectSubjects, ContentTable creatorContent, SubjectsTable selectCreator, ContentTable modifierContent, SubjectsTable selectModifier, ArchTable arch, boolean asSuperuser) throws DoceException
	{
		return AbstractArchContent.getTable(select, selectSubjects, creatorContent, selectCreator, modifierContent, selectModifier, arch, asSuperuser );
	}
	/**
	 * Runs the prepared query and builds one folder per row, so an empty result gives an empty
	 * list; any failure, including a row that cannot be read, is rethrown as DoceException.
	 */
	public static List<DoceFolder> load(AbstractTable select) throws DoceException
	{
		ArrayList<DoceFolder> ret=new ArrayList<DoceFolder>();
		try
		{
			PreparedStatement st=select.prepareSelect();
			try
			{
				ResultSet rs=st.executeQuery();
				while(rs.next())
				{
					ret.add(new DoceFolder(rs));
				}
				rs.close();
				return ret;				
			} finally
			{
				st.close();
			}
		}
		catch(Exception e)
		{
			throw new DoceException("",e);
		}		
	}
}
