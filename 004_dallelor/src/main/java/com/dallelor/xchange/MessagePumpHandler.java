/*
 * Answers pump messages of type 5012 whose JSON body names a command, matched case-insensitively.
 * get_clients, run_global_macro and clear_statuses act across all clients, while any other command
 * is routed by its destination to one client connection. get_macros and get_commands are answered
 * from cached device data when there is some; otherwise they are forwarded to the client as JSON,
 * like every other command. Replies are posted back to the pump as type 5012 messages.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.MessagePump;
import com.dallelor.system.SystemMsg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Json;

public class MessagePumpHandler implements MessagePumpListener
{
	public void messageReceived(SystemMsg systemMsg, MessagePump messagePump)
	{
		SystemMsg responseMsg = new SystemMsg();
		ArrayList<Json[]> returnedClients = new ArrayList<Json[]>();
		ArrayList<Json> clientsToClear = new ArrayList<Json>();
		// Messages of any other type are ignored.
		if (5012 == systemMsg.type) {
			String messagePumpMessage = new String(systemMsg.msg);
			Json json = new Json(messagePumpMessage);
			JsonBlock content = JsonBlock.parseJson(json);
			if (content.getCommand().equalsIgnoreCase("get_clients")) {
				try {
					returnedClients.clear();
					// If getClients throws, the list stays empty and nothing is posted.
					returnedClients = ClientConnectionCollection.getClients();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Each device yields three messages, posted in connect, macro_names, status order.
				for(Json[] jsonArray : returnedClients)
				{
					for(Json jsonCommands : jsonArray){
						responseMsg.type = 5012;
						responseMsg.msg = jsonCommands.toString().getBytes();
						messagePump.postMessage(responseMsg);
					}
				}
			} else if (content.getCommand().equalsIgnoreCase("run_global_macro")) {
				try {
					ClientConnectionCollection.sendGlobalMacro(content.getValue());
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (content.getCommand().equalsIgnoreCase("clear_statuses")) {
				try {
					clientsToClear.clear();
					// The value's string form is the comma-separated column list that clearClients
					// splits.
					clientsToClear = ClientConnectionCollection.clearClients(content.getValue().toString());
				} catch (IOException e) {
					e.printStackTrace();
				}

				for (Json jsonCommands : clientsToClear) {
					responseMsg.type = 5012;
					responseMsg.msg = jsonCommands.toString().getBytes();
					messagePump.postMessage(responseMsg);
				}
			} else {
				// An unknown destination is logged and the command is dropped.
				ClientConnection cc = ClientConnectionCollection.getClientById(content.getDest());
				if (cc == null) {
					AppLog.vital("Could not find a client connection for " + content.getDest());
				} else {
					// Set only when a cached reply was posted; otherwise the command goes to the
					// client itself.
					boolean handled = false;
					if (content.getCommand().equalsIgnoreCase("get_macros")) {
						Enumeration e2 = cc._devicesBySource.elements();
						while (e2.hasMoreElements()) {
							ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO) e2.nextElement();
							// Devices without cached macro names are skipped, so if none has them
							// the request is forwarded.
							if(di.MacroNames != null){
								Json getMacros = new JsonBlock(di.Source, null, "macro_names", di.MacroNames).getJson();
								responseMsg.type = 5012;
								responseMsg.msg = getMacros.toString().getBytes();
								messagePump.postMessage(responseMsg);
								handled = true;
							}
						}

					} else if (content.getCommand().equalsIgnoreCase("get_commands")) {
						Enumeration e2 = cc._devicesBySource.elements();
						while (e2.hasMoreElements()) {
							ClientConnection.DEVICE_INFO di = (ClientConnection.DEVICE_INFO) e2.nextElement();
							StringBuffer statuses = new StringBuffer();
							Enumeration e = di.Statuses.keys();
							String key;
							String value;
							while (e.hasMoreElements()) {
								key = (String) e.nextElement();
								// Statuses power=on and input=hdmi1 give one status message
								// power=on;input=hdmi1, in whatever key order the Hashtable
								// enumerates.
								if (di.Statuses.get(key) != null) {
									value = (String) di.Statuses.get(key);

									if (statuses.length() > 0) {
										statuses.append(';');
									}
									statuses.append(key);
									statuses.append('=');
									statuses.append(value);
								}
							}
							if (statuses.length() > 0) {
								Json getCommands = new JsonBlock(di.Source, null, "status", statuses.toString()).getJson();
								responseMsg.type = 5012;
								responseMsg.msg = getCommands.toString().getBytes();
								messagePump.postMessage(responseMsg);
								handled = true;
							}
						}
					}
					if(!handled) {
						// Forwards the original JSON for every other command, and for get_macros
						// or get_commands when no device had cached data.
						cc.sendBinary("json", content.getJson().toString());
					}
				}
			}
		}
	}
}
