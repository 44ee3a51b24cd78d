/*
 * Wraps the cellular modem's HTTP API with static calls for login, GPS and PPP status queries and
 * restart, all sharing one session token and one link-up flag. getGPS, getPPP and restart each log
 * in first when no token is held, then put the token in the query string. They send through
 * callApi (GET) or commandApi (POST), which parse the body as JSON and return null on any
 * exception. In getGPS and getPPP, a non-200 code or a null response clears the token, so the next
 * call logs in again. Only getPPP sets the link flag up; failed queries, transport errors and
 * failLinkStatus set it down.
 */
package com.dallelor.multitech;

import com.dallelor.janoslib.net.http.HttpGetRequest;
import com.dallelor.janoslib.net.http.HttpPostRequest;
import com.dallelor.janoslib.net.http.HttpResponse;
import com.dallelor.janoslib.net.http.HttpURL;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.ObjectUtils;
import com.dallelor.modbushttppost.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Json;

public class MultitechAPI
{
	private static final Logger _multitechApi = FileLog.getLog(new LogOptions(Application.getAppName()+"_MultitechApi.log"));
	/**
	 * True only after getPPP has seen the PPP link reported up.
	 */
	private static       boolean _linkUp      = false;
	/**
	 * Session token from the last login, where null means the next call must log in first.
	 */
	private static       String  _token       = null;
	
	public static boolean getLinkStatus()
	{
		return _linkUp;
	}
	
	/**
	 * Acts only on a change from up to down, so the warning is logged once per outage. Dropping
	 * the token forces a fresh login afterwards.
	 */
	public static void failLinkStatus()
	{
		if (_linkUp)
		{
			AppLog.warn("Cellular link no longer active");
			_linkUp = false;
	    	_token = null;
		}
	}
	
	public static Json login(String username, String password)
	{
		Json responseJson = null;
		String modemIP = Config.getModemIP();
		if("0.0.0.0".equals(modemIP))
		{
			_multitechApi.warn("Modem IP is not defined");
		}
		else if(null == username)
		{
			_multitechApi.warn("username is NULL");
		}
		else
		{	
			// The credentials are sent as UTF-8 URL-encoded query parameters.
			String url = "http://" + modemIP + "/api/login?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
					+ "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
			responseJson = callApi(url);
		}
		return responseJson;
	}
	
	/**
	 * Logs in with the configured credentials and reads result.token from the response. It returns
	 * null when login returns null or the response has no result.
	 */
	private static String getLoginToken()
	{
		String token = null;
		
		Json loginJson = login(Config.getModemUsername(), Config.getModemPassword());
		if(null != loginJson)
		{
			Json resultJson = (Json)loginJson.get("result");
			System.out.println("login result: " + resultJson);
			if(null != resultJson)
			{
				token = (String)resultJson.get("token");
				System.out.println("token: " + token);
			}
		}
		return token;
	}
	
	public static Json getGPS()
	{
		Json gpsJson = null;
		
		if(null == _token)
		{
			_token = MultitechAPI.getLoginToken();
		}
		
		String modemIP = Config.getModemIP();
		if("0.0.0.0".equals(modemIP))
		{
			_multitechApi.warn("Modem IP is not defined");
		}
		else if(null == _token)
		{
			_multitechApi.warn("token is NULL");
		}
		else
		{
			String url = "http://" + modemIP + "/api/stats/gps" + "?token=" + _token;
			Json responseJson = callApi(url);
			if(null != responseJson)
			{
				// The -1 default means a missing code fails the 200 check.
				int code = ObjectUtils.getInt(responseJson.get("code"), -1);
				if(200 == code)
				{
					gpsJson = (Json)responseJson.get("result");
	        		System.out.println("gps result: " + gpsJson);
				}
				else
				{
					// expired token or other failure
					_token = null;
				}
			}
			else
			{
				_token = null;
			}
		}
		return gpsJson;
	}
	
	public static Json getPPP()
	{
		Json pppJson = null;
		
	    if(null == _token)
	    {
	    	_token = MultitechAPI.getLoginToken();
	    }
	    
		String modemIP = Config.getModemIP();
		if("0.0.0.0".equals(modemIP))
		{
			_multitechApi.warn("Modem IP is not defined");
		}
		else if(null == _token)
		{
			_multitechApi.warn("token is NULL");
		}
		else
		{
			String url = "http://" + modemIP + "/api/stats/ppp" + "?token=" + _token;
			Json responseJson = callApi(url);
			if(null != responseJson)
			{
				int code = ObjectUtils.getInt(responseJson.get("code"), -1);
				if(200 == code)
				{
					pppJson = (Json)responseJson.get("result");
					System.out.println("ppp result: " + pppJson);
					String linkStatus = (String)pppJson.get("link");
					// Only the status text "PPP link is up", in any case, marks the link up; any
					// other status marks it down.
					if("PPP link is up".equalsIgnoreCase(linkStatus))
					{
						_linkUp = true;
					}
					else
					{
						_linkUp = false;
					}
				}
				else
        		{
					// expired token or other failure
					_linkUp = false;
        			_token = null;
        		}
			}
			else
			{
		    	_linkUp = false;
		    	_token = null;
			}
		}
		return pppJson;
	}
	
	public static boolean restart()
	{
		boolean success = false;
		
		if(null == _token)
	    {
	    	_token = MultitechAPI.getLoginToken();
	    }
	    
		String modemIP = Config.getModemIP();
		if("0.0.0.0".equals(modemIP))
        {
			_multitechApi.warn("Modem IP is not defined");
        }
		else if(null == _token)
        {
			_multitechApi.warn("token is NULL");
        }
		else
		{
			String url = "http://" + modemIP + "/api/command/restart" + "?token=" + _token;
			Json responseJson = commandApi(url);
			if(null != responseJson)
			{
				int code = ObjectUtils.getInt(responseJson.get("code"), -1);
				if(200 == code)
				{
					success = true;
				}
				else
				{
					// Only a 401 drops the token directly. Any other failure marks the link down,
					// which also drops the token if the link was up.
					if(401 == code)
					{
						// expired token
						_token = null;
					}
					failLinkStatus();
				}
			}
			else
			{
				failLinkStatus();
			}
		}
		return success;
	}
	
	// the query string carries the password or the session token, so it is left out of the logs
	private static String stripQuery(String url)
	{
		int queryPos = url.indexOf('?');
		return (-1 == queryPos) ? url : url.substring(0, queryPos);
	}
	
	/**
	 * Sends a GET and parses the reply body as JSON, returning null on any exception.
	 */
	private static Json callApi(String url)
	{
		Json responseJson = null;
		HttpGetRequest httpRequest = null;

		try
		{
			HttpURL httpUrl = new HttpURL(  url );
			httpRequest = new HttpGetRequest(httpUrl);
			_multitechApi.info(httpRequest.getRequestMethod() + ": " + stripQuery(url));
			
			HttpResponse httpResponse = httpRequest.sendRequest();
			httpResponse.processResponse();
			// the login response carries the session token, so it is left out of the logs
			_multitechApi.info("response: " + (-1 == url.indexOf("/api/login?") ? httpResponse.getData() : "(login)"));
			responseJson = new Json(httpResponse.getData());
			System.out.println("responseJson: " + responseJson.toString());
		}
		catch(Exception ex)
		{
			// A "socket read fail" message is only printed and leaves the link flag as it is;
			// every other error marks the link down.
			if("socket read fail".equalsIgnoreCase(ex.getMessage()))
			{
				System.out.println("http connection closed");
	    	}
			else
			{
				AppLog.error("Error calling multitech api: " + stripQuery(url), ex); 
	        	_linkUp = false;
			}
		}
    	finally
    	{
    		try
    		{
    			// The request is closed whether or not the call succeeded.
    			if(null != httpRequest) { httpRequest.close(); }
    		}
    		catch(IOException ex)
    		{
    			ex.printStackTrace();
    		}
    	}

    	return responseJson;
	}
	
	/**
	 * Follows the same flow as callApi but sends a POST, and is used for modem commands. Its
	 * response is logged in full.
	 */
	private static Json commandApi(String url)
	{
		Json responseJson = null;
		HttpPostRequest httpRequest = null;

		try
		{
			HttpURL httpUrl = new HttpURL(  url );
			httpRequest = new HttpPostRequest(httpUrl);
			_multitechApi.info(httpRequest.getRequestMethod() + ": " + stripQuery(url));
			
			HttpResponse httpResponse = httpRequest.sendRequest();
			httpResponse.processResponse();
			_multitechApi.info("response: " + httpResponse.getData());
			responseJson = new Json(httpResponse.getData());
			System.out.println("responseJson: " + responseJson.toString());
		}
		catch(Exception ex)
		{
			if("socket read fail".equalsIgnoreCase(ex.getMessage()))
			{
				System.out.println("http connection closed");
	    	}
			else
			{
				AppLog.error("Error calling multitech api: " + stripQuery(url), ex); 
	        	_linkUp = false;
			}
		}
    	finally
    	{
    		try
    		{
    			if(null != httpRequest) { httpRequest.close(); }
    		}
    		catch(IOException ex)
    		{
    			ex.printStackTrace();
    		}
    	}

    	return responseJson;
	}
}
