/*
 * Archive periods, each mapped to an integer code; get returns null for an unknown code.
 */
package org.rentario.base;

public enum ArchiveOptions {

	NEVER(0),
	WEEK(1),
	MONTH(2),
	QUARTER(3),
	YEAR(4);
	
	int code;

	ArchiveOptions(int code) {
		this.code=code;
	}
	
	public int getCode() {
		return code;
	}
	
	public static ArchiveOptions get(int code) {
		for(ArchiveOptions v:values()) {
			if (v.getCode() == code) return v;
		}
		return null;
	}
}
