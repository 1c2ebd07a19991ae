/*
 * Workflow run kinds, each with a numeric id and a four-letter code.
 */
package org.rentario.base;

public enum RunTypes {
	TODO	(1,"todo"),
	REVIEW	(2,"rewi"),
	READ	(3,"read"),
	SIGN	(4,"sign"),
	ACCEPT	(5,"acce"),
	REGISTER(6,"regi"),
	PREACCEPT(7,"pacc"),
	PREREVIEW(8,"prew");
	private int code = 0;
	private String charCode = null;

	RunTypes(int code, String charCode) {
		this.code = code;
		this.charCode = charCode;
	}

	public int getId() {
		return code;
	}

	@Deprecated
	public String getCode() {
		return charCode;
	}
	
	/**
	 * Linear search over the constants by numeric id; an unknown code returns null.
	 */
	public static RunTypes valueOf(int code){
		for(RunTypes rt:values()) if(rt.code==code) return rt;
		return null;
	}
}
