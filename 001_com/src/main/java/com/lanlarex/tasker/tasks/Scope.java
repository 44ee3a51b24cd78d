package com.lanlarex.tasker.tasks;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encapsulates a collection of other variables
 */
public class Scope {
	private static final Scope GLOBAL = new Scope();
	private final Hashtable<String, Object> _varaibles;
	boolean _debug_;
	
	public static Scope getGlobal() {
		return GLOBAL;
	}
	
	public Scope() {
		_varaibles = new Hashtable<String, Object>();
	}
	
	public boolean isDebug() {
		return _debug_;
	}
	
	public void setDebug(boolean debug) {
		_debug_ = debug;
	}
	
	public void setVariable(String variable, Object value) {
		variable = variable.toLowerCase();
		
		if( "_debug_".equalsIgnoreCase(variable) ) {
			_debug_ = (Boolean)value;
		}
		else {
			boolean isGlobal = variable.startsWith("$$");
			
			if( GLOBAL != this && isGlobal ) {
				GLOBAL.setVariable(variable, value);
			}
			
			if( _debug_ ) {
				System.out.println( String.format("   %s - set %s to %s", this.toString(), variable, value) );
			}
			
			if( null == value ) {
				_varaibles.remove(variable);
			}
			else {
				_varaibles.put(variable, value);
			}
			
			this.getGlobal().print();
		}
	}
	
	public Object getVariable(String variable) {
		variable = variable.toLowerCase();
		Object value = null;

		boolean isGlobal = variable.startsWith("$$");
		
		System.out.println( "isGlobal: " + isGlobal );
		
		if( GLOBAL != this && isGlobal ) {
			value = GLOBAL.getVariable(variable);
		}
		else if( _varaibles.containsKey(variable) ) {
			value = _varaibles.get(variable);
		}
		else {
			throw new RuntimeException( String.format("variable \"%s\" does not exist in scope", variable) );
		}
		
		if( null == value ) {
			throw new RuntimeException( "scope variable is NULL" );
		}
		
		return value;
	}
	
	public boolean contains(String variable) {
		variable = variable.toLowerCase();
		boolean isGlobal = variable.startsWith("$$");
		
		if( GLOBAL != this && isGlobal ) {
			return GLOBAL.contains(variable);
		}
		
		return _varaibles.containsKey(variable);
	}
	
	public void print() {
		System.out.println("Globals:");
		Enumeration<String> e = _varaibles.keys();
    	
        while (e.hasMoreElements()) {
        	String variable = e.nextElement();
        	Object value = _varaibles.get(variable);
        	
        	System.out.println( String.format("   %s - %s is %s", this.toString(), variable, value.toString()) );
        }
		
	}
}
