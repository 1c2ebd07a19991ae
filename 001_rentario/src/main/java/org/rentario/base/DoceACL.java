/*
 * Access-level numbers and the PLAINS codes stored in ACL rows; PLAINS.valueOf(int) maps a stored
 * code back to its constant.
 */
package org.rentario.base;

public class DoceACL {
	public static final int ACL_LEVEL_PENDING_DELETE = 0;
	public static final int ACL_LEVEL_MEMBER = 1;
	public static final int ACL_LEVEL_READER = 10;
	public static final int ACL_LEVEL_MODIFIER = 50;
	public static final int ACL_LEVEL_EDITOR = 100;
	
	public enum PLAINS {
		BASE(0),
		MEMBER(1),
		AUTHOR(2),
		MANAGER(3),
		CONTROLLER(4),
		EXECUTOR(5),
		DELEGATED_MANAGER(6),
		DELEGATED_CONTROLLER(7),
		DELEGATED_EXECUTOR(8);

		private int code = 0;
		
		PLAINS(int code) {
			this.code=code;
		}
		
		public int getId() {
			return code;
		}
	
		/**
		 * Overloads Enum.valueOf(String) with a lookup by code, and returns null when no constant
		 * has that code.
		 */
		protected static PLAINS valueOf(int id) {
			for(PLAINS plain : values()) {
				if (plain.code == id) return plain;
			}
			return null;
		}
	}
}
