/*
 * Describes the message table. ITEMS pairs "message" with each column name, and getTable supplies
 * the database and table pair.
 */
package org.rentario.jdbc.tables;

import org.rentario.base.Rentario;
import org.rentario.jdbc.AbstractTable;
import org.rentario.jdbc.SQLItem;

/**
 * Таблица сообщений Доке
 */
public class MessagesTable
		extends AbstractTable
{
	private static final long serialVersionUID = 1L;
	private static final String TABLE_NAME = "message";

	public enum ITEMS implements SQLItem {
		UID("message", "message_uid"),
		RECIPIENT_LID("message", "message_recipient"),
		SENDER_LID("message", "message_sender"),
		READED("message", "message_readed"),
		LINK_LID("message", "message_link"),
		URL("message", "message_url"),
		TEXT("message", "message_text"),
		LINK_INFO("message", "message_linkinfo"),
		SENDED("message", "message_sended"),
		TIMESTAMP("message", "message_timestamp"),
		/**
		 * ANY holds the SQL wildcard "*" rather than a column name.
		 */
		ANY("message", "*");
		private String table;
		private String name;
		ITEMS (String t, String n) { table=t; name=n; }
		@Override
		public String getTable() {
			return table;
		}
		@Override
		public String getName() {
			return name;
		}
	}


	@Override
	public String[] getTable() {
		// The database name is looked up through Rentario on every call rather than kept, so a
		// change there shows in later calls.
		return new String[]{Rentario.getDbName(),TABLE_NAME};
	}
}
