/*
 * Stores named variables for a task run, with names lowercased so lookups ignore case. Names
 * starting with "$$" are routed to the single GLOBAL scope, so any scope can read and write shared
 * values, and the name "_debug_" toggles the debug flag instead of being stored. Setting null
 * removes a variable, and reading a missing one throws.
 */
package com.lanlarex.tasker.tasks;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encapsulates a collection of other variables
 */
public class Scope {
	private static final Scope GLOBAL = new Scope();
	private final Hashtable<String, Object> _variables;
	/**
	 * Turns on tracing of each set; written through setDebug or by setting the variable "_debug_".
	 */
	boolean _debug_;
	
	public static Scope getGlobal() {
		return GLOBAL;
	}
	
	public Scope() {
		_variables = new Hashtable<String, Object>();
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
			// The value must be a non-null Boolean; anything else fails the cast or the unboxing.
			_debug_ = (Boolean)value;
		}
		else {
			boolean isGlobal = variable.startsWith("$$");
			
			// A "$$" name set on a non-global scope goes to GLOBAL and is also kept in this
			// scope's own map, though reads of it go only to GLOBAL.
			if( GLOBAL != this && isGlobal ) {
				GLOBAL.setVariable(variable, value);
			}
			
			if( _debug_ ) {
				System.out.println( String.format("   %s - set %s to %s", this.toString(), variable, value) );
			}
			
			// Null removes rather than stores, so stored values are never null.
			if( null == value ) {
				_variables.remove(variable);
			}
			else {
				_variables.put(variable, value);
			}
			
			// Dumps GLOBAL's variables after every set.
			this.getGlobal().print();
		}
	}
	
	public Object getVariable(String variable) {
		variable = variable.toLowerCase();
		Object value = null;

		boolean isGlobal = variable.startsWith("$$");
		
		System.out.println( "isGlobal: " + isGlobal );
		
		// Example: getVariable("$$Count") on a task scope lowercases to "$$count" and reads
		// GLOBAL, which throws if it was never set.
		if( GLOBAL != this && isGlobal ) {
			value = GLOBAL.getVariable(variable);
		}
		else if( _variables.containsKey(variable) ) {
			value = _variables.get(variable);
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
		
		return _variables.containsKey(variable);
	}
	
	public void print() {
		System.out.println("Globals:");
		Enumeration<String> e = _variables.keys();
    	
        while (e.hasMoreElements()) {
        	String variable = e.nextElement();
        	Object value = _variables.get(variable);
        	
        	System.out.println( String.format("   %s - %s is %s", this.toString(), variable, value.toString()) );
        }
		
	}
}
