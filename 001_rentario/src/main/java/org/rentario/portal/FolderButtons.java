/*
 * One folder button: icon, name and action given as string key-value pairs.
 */
package org.rentario.portal;

import java.io.Serializable;
import java.util.Map;

public interface FolderButtons extends Serializable {
    public String getIcon();
    public String getName();
    public Map<String,String> getAction();
}
