/*
 * Holds one message's source, dest, command and value, together with the Json object that carries
 * them. The public constructor builds the Json from the fields, while parseJson wraps a received
 * Json and reads the fields back out of it. toString gives a cached one-line form used for logs.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.system.ExceptionHandler;

import java.util.Json;

public class JsonBlock
{	
	private static final String SRC = "src:";
	private static final String DST = ", dst:";
	private static final String CMD = ", cmd:";
	private static final String VAL = ", val:";
	
	private Json _json;
	
	private String Source;
	private String Dest;
	private String Command;
	private String Value;
	
	private String _toString;
	
	private JsonBlock(Json json)
	{
		_json = json;
	}

	/// <summary>
	/// Create a Json Block from its source, destination, command and value.
	/// </summary>
	public JsonBlock(String source, String dest, String command, String value)
	{
		Source = source;
		Dest = dest;
		Command = command;
		Value = value;
		
		_json = new Json();

		// Fields are assigned before these checks. A null source or command throws, while a null
		// dest is written to the Json as "-1" and a null value as "", even though getDest and
		// getValue still return null.
		if(source==null){ throw new NullPointerException("Source is null"); }
		_json.put("source", source);
		
		if(dest==null){ dest = "-1"; }
		_json.put("dest", dest);
		
		if(command==null){ throw new NullPointerException("Command is null"); }
		_json.put("command", command);
		
		if(value==null){ value = ""; }
		_json.put("value", value);
	}
	
	public Json getJson()
	{
		return _json;
	}
	
	public String getSource() { return Source; }

	public String getDest() { return Dest; }

	public String getCommand() { return Command; }

	public String getValue() { return Value; }
	
	/**
	 * A missing value becomes "" and other missing keys leave their fields null. It returns null
	 * only when a NullPointerException occurs, for example when json is null, and a non-string
	 * field throws an uncaught ClassCastException.
	 */
	public static JsonBlock parseJson(Json json)
	{
		try
		{
			JsonBlock jb = new JsonBlock(json);
			jb.Source = (String)json.get("source");
			jb.Dest = (String)json.get("dest");
			jb.Command = (String)json.get("command");
			
			jb.Value = "";
			if(json.get("value")!=null)
			{
				jb.Value = (String)json.get("value");
			}
			
			return jb;
		}
		catch (NullPointerException ex)
		{
			AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
			return null;
		}
	}
	
	/// <summary>
	/// Convert the current JsonBlock back to human readable format (src:x, dst:y, cmd:abc, val:dev)
	/// </summary>
	public synchronized String toString()
	{
		if(_toString == null)
		{
			StringBuffer _sb = new StringBuffer(64);
			_sb.append(SRC);
			_sb.append(this.Source);
			_sb.append(DST);
			_sb.append(this.Dest);
			_sb.append(CMD);
			_sb.append(this.Command);
			_sb.append(VAL);
			_sb.append(this.Value);
			_toString = _sb.toString();
		}
		return _toString;
	}
}
