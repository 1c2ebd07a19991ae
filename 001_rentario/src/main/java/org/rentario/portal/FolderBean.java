/*
 * Describes a folder listing selected by name path: its columns, sort column and direction, and
 * buttons.
 */
package org.rentario.portal;

import java.io.Serializable;
import java.util.ArrayList;

public interface FolderBean extends Serializable {

    public void setNamePath(String namePath);
    
    public ArrayList<FolderColumnBean> getColumns();
    public String getSortedColumn();
    public boolean isSortedDescending();
    public ArrayList<FolderButtons> getButtons();
    
}
