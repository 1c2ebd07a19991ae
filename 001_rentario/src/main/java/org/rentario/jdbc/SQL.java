/*
 * Maps dialect codes to SQL enum values and hands out the SQL provider; every dialect, including
 * ORACLE, receives the MySQL provider.
 */
package org.rentario.jdbc;

import org.rentario.base.Rentario;
import org.rentario.jdbc.mysql.MySQL;

public enum SQL {
	MYSQL("mysql"), ORACLE("oracle");
	
	String code;
	SQL(String code){
		this.code = code;
	}
	public String getCode(){
		return code;
	}
	
	/**
	 * Returns null for an unknown code.
	 */
	public static SQL fromCode(String str){
		for(SQL v:values())
			if(v.code.equals(str))
				return v;
		return null;
	}

	public static SqlProvider getProvider() {
		// Uses the engine configured in Rentario.
		return getProvider(Rentario.getDbEngine());
	}

	public static SqlProvider getProvider(SQL dialect) {
		switch(dialect) {
		default:
			return MySQL.getInstance();
		}
	}
}
