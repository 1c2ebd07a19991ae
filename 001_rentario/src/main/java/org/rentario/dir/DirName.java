/*
 * Declares what a directory entry exposes: display name, comment, local and universal IDs, whether
 * it is foreign to the current user, XML export and saving.
 */
package org.rentario.dir;

import java.sql.Connection;

import org.rentario.DoceException;
import org.rentario.DoceUID;
import org.rentario.base.DoceContent;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface DirName extends DoceContent{
  public String getDisplayName();

  public String getComment();
  public int getLID();
  public DoceUID getUniversalID();
  public boolean isStranger()
      throws DoceException;
  public Node toNode(Document dom)
      throws DoceException;

  public void save(Connection connection) throws DoceException;
}
