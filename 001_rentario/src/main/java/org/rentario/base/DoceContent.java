/*
 * Declares a content item: its identity, its creation and change dates with the users behind them,
 * a category set per container, and DOM replication. replicate(Document) writes the item into a
 * node, and replicate(Node, Connection) builds an item from such a node.
 */
package org.rentario.base;

import java.sql.Connection;
import java.util.Date;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.dir.DirName;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface DoceContent extends URLAccessible, DoceSearcheble {
	/**
	 * Same values as the level constants in DoceACL.
	 */
	public static final int ACL_LEVEL_PENDING_DELETE = 0;
	public static final int ACL_LEVEL_MEMBER = 1;
	public static final int ACL_LEVEL_READER = 10;
	public static final int ACL_LEVEL_MODIFIER = 50;
	public static final int ACL_LEVEL_EDITOR = 100;
	
	public DoceUID getUniversalID();
	public Date getCreated() throws DoceException;
	public Date getModified() throws DoceException;
	
	public int getSize();
	
	/**
	 * The category is set relative to a container, and getCategoryName reads it back for a given
	 * container.
	 */
	public void setCategory(DoceContentCategory contentCategory, DoceContainer container) throws DoceException;
	public String getCategoryName(DoceContainer container) throws DoceException;
	public String getCreatorName() throws DoceException;
	public DoceUID getCreatorUID() throws DoceException;
	public String getModifierName() throws DoceException;
	public DoceUID getModifierUID() throws DoceException;
	public String getSubject() throws DoceException;
	public String getHomeDepartmentName();
	
	public int getUiClassID();
	public boolean isPendingRemove();

	public DirName getCreator() throws DoceException;
	public DirName getModifier() throws DoceException;

	/**
	 * Returns the node that represents this item in doc.
	 */
	public Node replicate(Document doc) throws DoceException;
	/**
	 * The reverse of replicate(Document): reads a node into a content item using connection c.
	 */
	public DoceContent replicate(Node node, Connection c) throws DoceException;

	public Object getLoadedProperty(String name);

	public int getExpandableItemsCount();
	public int getItemsCount();
}
