/*
 * Serves the command endpoint: it walks the request's query-parameter keys and runs one action for
 * each key it recognizes, writing HTML-ish text progress into the response as it goes. The gps key
 * builds a GPS post. The all key clears and rebuilds the post data for every configured Modbus
 * range. The restart-radio key asks MultitechQuery to restart. Keys it does not recognize are
 * skipped silently. Keys are handled in the order the Hashtable enumerates them, not the order
 * they appear in the URL.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.net.http.server.HttpContext;
import com.dallelor.janoslib.net.http.server.HttpResponse;
import com.dallelor.janoslib.net.http.server.WebHandler;
import com.dallelor.janoslib.logger.AppLog;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class CommandWebHandler implements WebHandler {

    @Override
    public void processRequest(HttpContext httpContext) {
        try {
            AppLog.info("Processing " + httpContext.getRequest().getRequestedResource());

            HttpResponse response = httpContext.getResponse();
            response.setContentType("text/html");

            PrintWriter out = response.getWriter();

            Hashtable<String, String> queryParams = httpContext.getRequest().getQueryParams();
            Enumeration e = queryParams.keys();

            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                if ("gps".equalsIgnoreCase(key)) {
                    PostGPSInfo postGpsInfo = new PostGPSInfo(out);
                    // Passes true to buildData, and hands the response writer to PostGPSInfo.
                    postGpsInfo.buildData(true);

                    out.println("cmd?gps processed");
                } else if ("all".equalsIgnoreCase(key)) {
                    Enumeration enumeration = ModbusConfig.ModbusMapRanges.keys();
                    while (enumeration.hasMoreElements()) {
                        String modbusMapRegionName = (String)enumeration.nextElement();

                        System.out.println("getModbusMapRange for " + modbusMapRegionName.toLowerCase());

                        // Looks up the lower-cased name. A null result skips that range instead of
                        // failing the request.
                        ModbusMapRange modbusMapRange = ModbusConfig.ModbusMapRanges.get(modbusMapRegionName.toLowerCase());

                        System.out.println("modbusMapRange: " + modbusMapRange);

                        if (null != modbusMapRange) {
                            // Holds the range's lock across both clearing and rebuilding. Any
                            // other code that synchronizes on the same range object therefore sees
                            // neither step on its own.
                            synchronized (modbusMapRange) {
                                System.out.println(modbusMapRange);
                                // Clears the saved values before building, so buildData starts
                                // this range with no saved values.
                                modbusMapRange.clearSavedValues();

                                PostModbusInfo postModbusInfo = new PostModbusInfo(out, modbusMapRange);
                                postModbusInfo.buildData();
                                out.println("Reporting to Saint API...<br>");
                                out.println(postModbusInfo.getData() + "<br>");
                            }
                        }
                    }

                    out.println("cmd?all processed");
                } else if ("restart-radio".equalsIgnoreCase(key)) {
                    out.println("restarting multitech...<br>");
                    // Reports "sent" only when restart returns true. The "processed" line below is
                    // written either way.
                    if (MultitechQuery.restart()) {
                        out.println("restart command sent.<br>");
                    }
                    out.println("cmd?restart-radio processed");
                }
            }
        } catch(Exception ex) {
            // Any failure ends the loop. The request is closed without writing an error body, so
            // keys not yet reached are not handled.
            ex.printStackTrace();
            try {
                httpContext.getRequest().close();
            } catch(IOException ex1) {
                ex1.printStackTrace();
            }
        }
    }
}
