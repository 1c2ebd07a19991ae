/*
 * Defines string constants used as field keys; the class holds only these values and has no
 * behaviour.
 */
package org.rentario.ft;

public class Terms {
	public final static String UUID = "UUID";
	public final static String CONTENT_TYPE = "TYPE";
	/**
	 * TITLE and SUBJECT share the value "SUBJECT", so code using either constant reads or writes
	 * the same field.
	 */
	public final static String TITLE = "SUBJECT";
	public final static String SUBJECT = "SUBJECT";
	public final static String BODY = "body";
	
	public final static String CREATOR = "CREATOR";
	public final static String CREATORID = "CREATORID";
	/**
	 * The modifier constants carry the values AUTHOR and AUTHORID rather than values that match
	 * their constant names.
	 */
	public final static String MODIFIER = "AUTHOR";
	public final static String MODIFIERID = "AUTHORID";

	public final static String CREATED = "CREATED";
	public final static String MODIFIED = "MODIFIED";
	
	public final static String FOLDER = "FOLDER";
	public final static String FILENAME = "FILENAME";

	public final static String SHOWDOC = "SHOWDOC";
	public final static String CONTRAGENT = "CONTRAGENT";
	
	/**
	 * The document constants use short values such as DOCTYPE and DOCNUM, so stored keys differ
	 * from the constant names.
	 */
	public final static String DOCUMENT_TYPE = "DOCTYPE";
	public final static String DOCUMENT_NUMBER = "DOCNUM";
	public final static String DOCUMENT_REGISTER = "DOCREG";
	public final static String DOCUMENT_EXTNUMBER = "DOCEXTNUM";
	public final static String DOCUMENT_EXTDATE = "DOCEXTDATE";
}
