package org.rentario;

/**
 * Classes of Rentario objects. The id is stored in cnt.cnt_class_id and is the key of table
 * cclass; the letter starts the string form of a DoceUID.
 */
public enum DoceClass {
	USER(1, 'C', false, false, "org.rentario.portlets.directory.Directory"),
	GROUP(2, 'G', false, false, "org.rentario.portlets.directory.Directory"),
	DEPARTMENT(3, 'D', false, true, "org.rentario.portlets.directory.Directory"),
	ORGANIZATION(4, 'O', false, false, "org.rentario.portlets.directory.Directory"),
	ADDRESSEE(5, 'Q', false, false, "org.rentario.portlets.directory.Directory"),
	PROJECT(6, 'X', false, true, "org.rentario.portlets.library.Library"),
	PAGE(7, 'W', false, false, "org.rentario.portlets.library.Library"),
	FOLDER(10, 'F', false, true, "org.rentario.portlets.library.Library"),
	DOCUMENT(11, 'A', true, false, "org.rentario.portlets.Document"),
	DOCUMENT_TEMPLATE(12, 'T', false, false, "org.rentario.portlets.Document"),
	TASK(13, 'K', true, false, "org.rentario.portlets.Document"),
	REGISTER(14, 'J', false, true, "org.rentario.portlets.library.Library"),
	PROFILE(15, 'P', false, false, "org.rentario.portlets.library.Library"),
	ATTACHED_FILE(16, 'B', true, false, "org.rentario.portlets.attachment.Attachment"),
	ATTACHED_LINK(17, 'L', true, false, "org.rentario.portlets.attachment.Attachment");

	private final int id;
	private final char letter;
	private final boolean index;
	private final boolean indexContent;
	private final String defaultApplication;

	private DoceClass(int id, char letter, boolean index, boolean indexContent, String defaultApplication) {
		this.id = id;
		this.letter = letter;
		this.index = index;
		this.indexContent = indexContent;
		this.defaultApplication = defaultApplication;
	}

	/**
	 * The class with the stored id, or null for an unknown id (0 is "no class").
	 */
	public static DoceClass get(int id) {
		for (DoceClass c : values())
			if (c.id == id) return c;
		return null;
	}

	static DoceClass get(char letter) {
		for (DoceClass c : values())
			if (c.letter == letter) return c;
		return null;
	}

	public int getId() {
		return id;
	}

	char getLetter() {
		return letter;
	}

	/** Content of this class is queued for full-text indexing when it changes. */
	public boolean index() {
		return index;
	}

	/** A full-text action on a container of this class is passed on to its items. */
	public boolean indexContent() {
		return indexContent;
	}

	/** The portlet class that opens content of this class when table cclass names none. */
	public String getDefaultApplication() {
		return defaultApplication;
	}
}
