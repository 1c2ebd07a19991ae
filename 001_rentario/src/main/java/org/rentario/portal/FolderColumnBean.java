/*
 * One listing column: field, name, width, formatter, and whether it is sortable.
 */
package org.rentario.portal;

import java.io.Serializable;

public interface FolderColumnBean extends Serializable {
    public String getField();
    public String getName();
    public String getWidth();
    public String getFormater();
    public boolean isSortable();
}
