package org.rentario.base;

import java.util.Date;
import java.util.Vector;

import org.rentario.DoceException;
import org.rentario.dir.DirName;

/**
 * Content that is a registered document, with authors, signers, recipients, and both register and
 * external numbers and dates.
 */
public interface DoceRecord extends DoceContent {
    /**
     * возвращает список авторов документа в DirName
     */
    public Vector<DirName> getAuthors() throws DoceException;
    /**
     * возвращает список источков (подписавших, принявших, утвердивших) документ в DirName
     */
    public Vector<DirName> getSigners() throws DoceException;

    public Vector<DirName> getRecipients() throws DoceException;

    public String getRegisterNumber();

    public Date getRegisterDate();

    public String getExternalNumber();

    public Date getExternalDate() throws DoceException;
}
