/*
 * Describes a directory entry placed in an organization and department, giving names, loaders for
 * both, its org uid and a same-org test.
 */
package org.rentario.dir;

import java.sql.Connection;

import org.rentario.DoceException;
import org.rentario.DoceUID;

public interface OrgStructure extends DirName {

  java.lang.String getParentDepName() throws DoceException;

  java.lang.String getOrgName();

  Org getOrganization(Connection c) throws DoceException;

  Department getParentDep(Connection c) throws DoceException;

  boolean isFromMyOrg(OrgStructure st);
  
  DoceUID getOrgUID();

}
