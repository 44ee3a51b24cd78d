/*
 * Sends a data string as an HTTP POST, trying each URL in order up to three times and stopping at
 * the first success. Static state shared by all instances counts consecutive failed attempts and
 * keeps a deadline two hours after the last success. When the failure count equals the configured
 * value, a radio restart is requested and the count is reset.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.net.http.HttpPostRequest;
import com.dallelor.janoslib.net.http.HttpResponse;
import com.dallelor.janoslib.net.http.HttpURL;
import com.dallelor.janoslib.logger.AppLog;

class PostGateway
{
	private final String [] _urls;
	private final String _data;
	private String _response;

	/**
	 * 7200000 ms is two hours; the deadline starts from class loading and moves forward on each
	 * successful post.
	 */
	private static long _successfulPostTimeout = System.currentTimeMillis() + 7200000L;
	private static int _successiveFailures = 0;

	public PostGateway(String [] urls, String data)
	{
		_urls = urls;
		_data = data;
	}
	
	public static long getSuccessfulPostTimeout()
	{
		return _successfulPostTimeout;
	}
	
	public String getResponse()
    {
        return _response;
    }

	public boolean post()
	{
		boolean success = false;
	
		// With two URLs that both fail, this makes six attempts, the first three to the first URL.
		for (int i = 0; !success && i < _urls.length; i++)
		{
			for (int j = 0; !success && j < 3; j++)
    		{
    			success = postUrl(_urls[i]);
    		}
		}
		
		return success;
	}

	private boolean postUrl(String urlString)
	{
		boolean success = false;
		
        HttpPostRequest httpPostRequest = null;
		try
		{
			System.out.println("Testing http request to " + urlString);
    		HttpURL url = new HttpURL(urlString);
    		httpPostRequest = new HttpPostRequest(url);
    		httpPostRequest.setData(_data.getBytes());
    		HttpResponse httpResponse = httpPostRequest.sendRequest();
    		httpResponse.processResponse();
    		_response = httpResponse.getData();
    		System.out.println("httpResponse: " + _response);
    		
    		success = true;
			
			// Set timeout to 2 hours
			_successfulPostTimeout = System.currentTimeMillis() + 7200000L;
			_successiveFailures = 0;
		}
		catch (Exception ex)
		{
			AppLog.error("Error posting to " + urlString, ex);
			_successiveFailures++;
		}
		finally
		{
		    if (null != httpPostRequest)
		    {
		        try { httpPostRequest.close(); } catch (Exception ex) {}
		    }
		}
		
		// radio should be restarted
		if (Config.getSuccessiveFailureToRestartRadio() == _successiveFailures)
		{
		    // Every failed attempt from any instance adds to the count, and the reset means
		    // another full run of failures is needed before the next restart.
		    MultitechQuery.restart();
		    _successiveFailures = 0;
		}

		return success;
	}
}
