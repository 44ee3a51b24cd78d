/*
 * Runs a websocket server for browser clients and routes their JSON messages to device
 * connections. init must be called once: it creates the singleton, which builds the server on the
 * given MessageLoop and registers itself as listener under getAppId(). Each connected client is
 * kept in a static table keyed by a session id derived from its sender bytes, and that id is sent
 * back to the client on connect. Messages with no dest are treated as local commands, "broadcast"
 * goes to Devices.sendToAll, and any other dest is looked up as a ClientConnection. get_macros and
 * get_commands are answered from that connection's cached device info, and anything left
 * unanswered is forwarded to the connection.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.io.FlashBackupLog;
import com.dallelor.janoslib.messaging.MessageLoop;
import com.dallelor.janoslib.messaging.websocket.WebsocketClientInformation;
import com.dallelor.janoslib.messaging.websocket.WebsocketConnectionEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketMessageEventObject;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import com.dallelor.janoslib.messaging.websocket.WebsocketServerListener;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.janoslib.utils.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Json;

public class WebsocketHandler implements WebsocketServerListener
{
    /**
     * Host-side log written through FlashBackupLog to "xc_host.log"; it is separate from AppLog,
     * which gets the connect/disconnect lines and stack traces.
     */
    private static FlashBackupLog Log = new FlashBackupLog("xc_host.log");
    private static WebsocketHandler _instance;
    private static WebsocketServer _websocketServer = null;

    /**
     * Maps session id strings to WebsocketClientInformation; entries are added on connect and
     * removed on disconnect.
     */
    private static Hashtable _websocketConnectionBySessionId = new Hashtable();
    /**
     * Only ever incremented, on each connect, and used only to number the connect log line, so it
     * counts connections since start rather than open ones.
     */
    private static int _connectionCount = 0;

    public static void init(MessageLoop messageLoop) throws Exception
    {
        // A second call throws, so the listener is registered with the server only once.
        if (_instance != null)
            throw new Exception("Websocket Handler already instantiated");

        _instance = new WebsocketHandler(messageLoop);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Private Constructor to ensure a singleton instance
    ////////////////////////////////////////////////////////////////////////////
    private WebsocketHandler(MessageLoop messageLoop)
    {
        // Until init runs, _websocketServer stays null and getWebsocketServer returns null.
        _websocketServer = new WebsocketServer(messageLoop);
        _websocketServer.addMessageListener(getAppId(), this);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Returns the web socket application id for the MessageLoop to use
    ////////////////////////////////////////////////////////////////////////////
    public static int getAppId()
    {
        // The same id is used to register the listener and on every sendToWebsocket call here, so
        // changing it here changes both together.
        return 5012;
    }

    public static WebsocketServer getWebsocketServer()
    {
        return _websocketServer;
    }

    public static WebsocketClientInformation getClientInfoBySessionId(String sessionId)
    {
        // Returns null for an id never seen or already removed by websocketClientDisconnected.
        if (_websocketConnectionBySessionId.containsKey(sessionId))
            return (WebsocketClientInformation)_websocketConnectionBySessionId.get(sessionId);

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Callback when a javascript client connects to the web socket.  Responsible
    // for initializing the web state and notifying the peer what the web ID is.
    ////////////////////////////////////////////////////////////////////////////////
    public void websocketClientConnected(WebsocketConnectionEventObject eventObject)
    {
        AppLog.info("WebSocket client connected: " + eventObject.getClientInformation().getClientString());

        try
        {
            WebsocketClientInformation clientInfo = eventObject.getClientInformation();
            Log.vital("Websocket Connected #" + (++_connectionCount));

            // The session id is the lower-cased output of StringUtils.bytesToHex over the sender
            // bytes; if that returned "0AFF", the key would be "0aff". Disconnect and message
            // handling derive it the same way, so all three must stay in step or lookups and
            // removals will miss.
            String sessionId = StringUtils.bytesToHex(clientInfo.getSender()).toLowerCase();
            Log.vital("Assigned Session id: " + sessionId);
            _websocketConnectionBySessionId.put(sessionId, eventObject.getClientInformation());

            // The reply carries "-1" in the slot where device replies below put di.Source, the new
            // session id in the second slot, "id" in the slot where they put "macro_names" or
            // "status", and the session id again as the payload.
            JsonBlock jsonblock = new JsonBlock("-1", sessionId, "id", sessionId);
            WebsocketServer ws = eventObject.getWebsocketServer();
            ws.sendToWebsocket(clientInfo, jsonblock.getJson(), WebsocketHandler.getAppId());
            Log.info(jsonblock.toString());
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed so they do not propagate back to the caller.
            AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
        }
    }

    public void websocketClientDisconnected(WebsocketConnectionEventObject eventObject)
    {
        AppLog.info("WebSocket client disconnected: " + eventObject.getClientInformation().getClientString());

        try
        {
            Log.vital("Websocket Disconnected");
            WebsocketClientInformation clientInfo = eventObject.getClientInformation();
            String sessionId = StringUtils.bytesToHex(clientInfo.getSender()).toLowerCase();
            // A disconnect for an unknown id leaves the table unchanged.
            if (_websocketConnectionBySessionId.containsKey(sessionId))
                _websocketConnectionBySessionId.remove(sessionId);
        }
        catch (Exception ex)
        {
            AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Asynch message reader.  Responds to commands sent from the java script
    // client.
    ////////////////////////////////////////////////////////////////////////////////
    public void websocketMessageReceived(WebsocketMessageEventObject eventObject)
    {
        System.out.println(eventObject.getJson());

        WebsocketClientInformation clientInfo = eventObject.getClientInformation();
        Json json = eventObject.getJson();

        String sessionId = StringUtils.bytesToHex(clientInfo.getSender()).toLowerCase();

        try
        {
            // Parse errors fall to the catch below and the message is dropped after logging.
            JsonBlock jsonblock = JsonBlock.parseJson(json);
            Log.info(jsonblock.toString());
            //Only the browser command "get_clients" uses this, otherwise we will fall thru and pack it up to ship
            //to whoever the dest specifies
            if (jsonblock.getDest() == null || jsonblock.getDest().equals(""))
            {
                // With no dest, any command other than get_clients is ignored without a reply.
                if (jsonblock.getCommand().equalsIgnoreCase("get_clients"))
                {
                    Devices.getClients(clientInfo);
                }
            }
            else
            {
                if (jsonblock.getDest().equalsIgnoreCase("broadcast"))
                {
                    Devices.sendToAll(jsonblock);
                }
                else
                {
                    String dest = jsonblock.getDest();
                    // If no connection matches dest, the message is logged and dropped.
                    ClientConnection cc = Devices.getClientById(dest);
                    if (cc == null)
                        AppLog.vital("Could not find a client connection for " + dest);
                    else
                    {
                        // Stays false when no device matched the command, so an unanswered
                        // get_macros or get_commands falls through and is forwarded to the device
                        // connection like any other command.
                        boolean handled = false;
                        if (jsonblock.getCommand().equalsIgnoreCase("get_macros"))
                        {
                            ClientConnection.DEVICE_INFO di;
                            // Sends one macro_names message per device on this connection that has
                            // MacroNames set, each tagged with that device's Source.
                            for (Enumeration e2 = cc._devicesBySource.elements(); e2.hasMoreElements(); )
                            {
                                di = (ClientConnection.DEVICE_INFO)e2.nextElement();
                                if (di.MacroNames != null)
                                {
                                    JsonBlock jsonblock2 = new JsonBlock(di.Source, sessionId, "macro_names", di.MacroNames);
                                    _websocketServer.sendToWebsocket(clientInfo, jsonblock2.getJson(), WebsocketHandler.getAppId());
                                    Log.info(jsonblock2.toString());
                                    handled = true;
                                }
                            }
                        }
                        else if (jsonblock.getCommand().equalsIgnoreCase("get_commands"))
                        {
                            ClientConnection.DEVICE_INFO di;
                            //Buffer all of the status types together and send as a single message per device
                            //The javascript client needs to filter out all the status messages for the correct device type
                            for (Enumeration e2 = cc._devicesBySource.elements(); e2.hasMoreElements(); )
                            {
                                di = (ClientConnection.DEVICE_INFO)e2.nextElement();

                                // Statuses are joined as key=value pairs with ';' only between
                                // entries; for power=on and vol=5 this gives "power=on;vol=5", in
                                // whatever order the Hashtable enumerates its keys.
                                StringBuffer statuses = new StringBuffer();
                                for (Enumeration e = di.Statuses.keys(); e.hasMoreElements(); )
                                {
                                    String key = (String)e.nextElement();
                                    if (di.Statuses.get(key) != null)
                                    {
                                        String value = (String)di.Statuses.get(key);
                                        if (statuses.length() > 0)
                                            statuses.append(';');
                                        statuses.append(key);
                                        statuses.append('=');
                                        statuses.append(value);
                                    }
                                }

                                // A device with no statuses gets no message and does not mark the
                                // command handled.
                                if (statuses.length() > 0)
                                {
                                    JsonBlock jsonblock2 = new JsonBlock(di.Source, sessionId, "status", statuses.toString());
                                    _websocketServer.sendToWebsocket(clientInfo, jsonblock2.getJson(), WebsocketHandler.getAppId());
                                    Log.info(jsonblock2.toString());
                                    handled = true;
                                }
                            }
                        }

                        if (!handled)
                        {
                            Log.info(jsonblock.toString());
                            // Forwards the whole original JSON as text under the "json" tag,
                            // including its dest and command.
                            cc.sendBinary("json", jsonblock.getJson().toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
        }
    }
}
