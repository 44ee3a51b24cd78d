/*
 * Starts the application: it registers the assembly info, writes the version to the registry, then
 * starts the device server, message loop, websocket server and handler. The main thread then
 * sleeps rather than returning.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.messaging.MessageLoop;
import com.dallelor.janoslib.messaging.websocket.WebsocketServer;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.system.ExceptionHandler;
import com.dallelor.system.JANOS;

public class Main
{
	private static MessageLoop _messageLoop = null;
	private static WebsocketServer _websocketServer = null;
	
    public static void main(String[] args)
    {
    	Application.setAppInfo(new AssemblyInfo());
		Application.logBanner();

		// version registry key
		JANOS.setRegistryString("AppData/XChange/Version", "v" + AssemblyInfo.getVersion());

    	try
		{
			Main main = new Main();
			main.init();

			// hibernate forever rather than exiting the program.
			System.out.println("main thread entering hibernation");
			// Integer.MAX_VALUE milliseconds is about 24.8 days, after which main returns.
			Thread.sleep(Integer.MAX_VALUE);
		}
		catch (InterruptedException ex)
		{
			AppLog.error(ExceptionHandler.getRelevantStackTrace(ex));
		}
    }
    
    public void init() throws InterruptedException
    {
		// Devices connect on TCP port 9100; this server is started before the message loop exists.
		Devices.acceptClientConnections(9100);

    	_messageLoop = new MessageLoop();
		_messageLoop.start();
    	_websocketServer = new WebsocketServer(_messageLoop);
    	
		// Handler setup errors are printed, not thrown, so startup continues.
		try { WebsocketHandler.init(_messageLoop); }
		catch (Exception ex) { ex.printStackTrace(); }
		
    }
}
