/*
 * Polls the modem for GPS status on a background thread and keeps the latest position, satellite
 * count and fix time for the static getters to read. run loops forever. With a fix, it parses the
 * position and waits five minutes. Without one, it records the loss, may still accept a position
 * the modem reports, and retries after a minute; a failed query retries after ten seconds. All
 * state lives in the single instance, is written only by that thread, and is read by callers
 * through the static methods, which return their initial values until start has run.
 */
package com.dallelor.multitech;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.ObjectUtils;

import java.util.Json;

public class GpsService implements Runnable
{
	private final static Logger    GPS_SERVICE_LOG   = FileLog.getLog(new LogOptions(Application.getAppName()+"_gpsService.log"));
	private static final GpsService INSTANCE = new GpsService();
	private static Thread _thread = null;
	
	private       int              _fix              = 0;
	private       int              _satelliteCount   = 0;
	/**
	 * Epoch milliseconds of the last fix, where 0 means no current fix. run uses this both to spot
	 * the first fix and to tell a lost fix from one never acquired.
	 */
	private       long             _lastGpsFixTime   = 0L;
	private       double           _latitude         = 0.0;
	private       double           _longitude        = 0.0;
	
	/**
	 * Earliest time the next periodic location or warning line may be logged; it throttles log
	 * output.
	 */
	private       long             _nextLogTime      = 0L;
	/**
	 * Set when there is no live fix but the modem still reported a usable position; it makes
	 * isValid accept that position.
	 */
	private       boolean          _useOldData       = false;
	
	/**
	 * Each time the class loads, a separator line is written, marking a new run in the log.
	 */
	static
	{
		GPS_SERVICE_LOG.info("--------------------------------------------------");
	}
	
	private GpsService()
	{
	}
	
	public static GpsService getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Starts the polling thread only once, as a daemon so it does not keep the JVM open.
	 */
	public static void start()
	{
		if(null == _thread)
		{
			_thread = new Thread(getInstance());
			_thread.setName("GpsService");
	        _thread.setDaemon(true);
	        _thread.start();
		}
	}
	
	public static boolean isValid()
	{
		// The data is valid if the last fix is at most one hour old, or if the fallback position
		// is in use. Example: a fix 59 minutes ago passes, while one 61 minutes ago fails unless
		// _useOldData is set.
		long timeout = System.currentTimeMillis() - (60 * 60 * 1000);
		return (timeout <= getInstance()._lastGpsFixTime) || getInstance()._useOldData;
	}
	
	public static int getSatelliteCount()
	{
		return getInstance()._satelliteCount;
	}
	
	public static double getLatitude()
	{
		return getInstance()._latitude;
	}
	
	public static double getLongitude()
	{
		return getInstance()._longitude;
	}
    
	@Override
    public void run()
    {
        while(true)
        {
            try
            {
                Json gpsJson = MultitechAPI.getGPS();
                System.out.println("gpsJson: " + gpsJson);

                if(null != gpsJson)
                {
                    _fix = ObjectUtils.getInt(gpsJson.get("fix"), 0);
                    
                    // Any fix value other than 0 counts as a fix.
                    if(0 != _fix)
                    {
                        processGpsJson(gpsJson);
                        
                        StringBuilder gpsData = new StringBuilder();
                        gpsData.append("(Lat: "); gpsData.append(_latitude );
                        gpsData.append(", Long: "); gpsData.append(_longitude);
                        gpsData.append(")");
                        
                        // A full location line is logged on the first fix and when a live fix
                        // replaces fallback data, and AppLog is told only on the first fix.
                        // Otherwise a location line is logged at most once an hour, through
                        // _nextLogTime.
                        if(0L == _lastGpsFixTime || _useOldData)
                        {
                            GPS_SERVICE_LOG.info("Location " + gpsData.toString() + " information acquired from " + _satelliteCount + " satellites");
                            if(0L == _lastGpsFixTime)
                            {
                                AppLog.info("GPS Fix acquired");
                            }
                        }
                        else if(_nextLogTime < System.currentTimeMillis())
                        {
                            GPS_SERVICE_LOG.info("Location " + gpsData.toString() + " information updated from " + _satelliteCount + " satellites");
                        }
                        
                        _lastGpsFixTime = System.currentTimeMillis();
                        _nextLogTime = System.currentTimeMillis() + 3600000;
                        _useOldData = false;
                        
                        // With a fix, the next query waits five minutes.
                        Thread.sleep(300000);
                    }
                    else
                    {
                    	// If there has never been a fix, the warning is logged at most every four
                    	// hours. If there was a fix, the loss is logged once and both times are
                    	// reset, so the next fix counts as a first fix and is logged at once.
                    	if(0 == _lastGpsFixTime)
                        {
                            if(_nextLogTime < System.currentTimeMillis())
                            {
                                _nextLogTime = System.currentTimeMillis() + 14400000;
                                GPS_SERVICE_LOG.warn("GPS Fix not acquired");
                            }
                        }
                        else
                        {
                            GPS_SERVICE_LOG.warn("GPS Fix lost");
                            AppLog.warn("GPS Fix lost");
                            _lastGpsFixTime = 0L;
                            _nextLogTime = 0L;
                        }
                        // When the response has no error field it is parsed anyway. If the
                        // latitude is not 24.0 and the longitude is not 121.0, the position is
                        // kept and flagged with _useOldData.
                        String error = ObjectUtils.getString(gpsJson.get("error"), null);
                        if(null == error)
                        {
                            processGpsJson(gpsJson);
                            boolean oldGpsData = (24.0 != _latitude) && (121.0 != _longitude);
                            if(oldGpsData)
                            {
                                StringBuilder gpsData = new StringBuilder();
                                gpsData.append("(Lat: "); gpsData.append(_latitude); 
                                gpsData.append(", Long: "); gpsData.append(_longitude); 
                                gpsData.append(")");
                                
                                if(_nextLogTime < System.currentTimeMillis())
                                {
                                    _nextLogTime = System.currentTimeMillis() + 3600000;
                                    GPS_SERVICE_LOG.info("Location " + gpsData.toString() + " resolved since power up");
                                }
                                _useOldData = true;
                            }
                        }
                        // Without a fix, the modem is queried again after one minute.
                        Thread.sleep(60000);
                    }
                }
                else
                {
                    GPS_SERVICE_LOG.warn("GPS query unsuccessful");
                    AppLog.warn("GPS query unsuccessful");
                    Thread.sleep(10000);
                }
            }
            catch(Exception ex)
            {
                // Errors, including parse failures, are logged, and the loop resumes at once
                // without sleeping.
                GPS_SERVICE_LOG.error(ex);
                AppLog.error(ex);
            }
        }
    }
	
	/**
	 * Parses the lat and lng strings into signed decimal degrees. A value without a space is read
	 * directly as decimal degrees. Otherwise the digits before the last two ahead of the decimal
	 * point are degrees, the rest up to the space are minutes, and the last character is the
	 * hemisphere. Example: "4807.038 N" gives 48 + 7.038/60 = 48.1173. An S suffix on latitude, or
	 * a W suffix on longitude, negates the result.
	 */
	private void processGpsJson(Json gpsJson)
    {
        System.out.println("gpsJson: " + gpsJson);
        _satelliteCount = ObjectUtils.getInt(gpsJson.get("sats"), 0);
        

        String latitude = (String)gpsJson.get("lat");
        int decimalPos = latitude.indexOf(".");
        int spacePos = latitude.indexOf(" ");
        if(-1 == spacePos)
        {
            _latitude = Double.valueOf(latitude);
        }
        else
        {
            double deg = Integer.valueOf(latitude.substring(0, decimalPos - 2));
            double min = Double.valueOf(latitude.substring(decimalPos - 2, spacePos));
            String dir = latitude.substring(latitude.length() - 1);

            System.out.println(deg + " deg. " + min + " min. " + dir);

            deg += (min / 60);
            if("S".equals(dir))
            {
                deg = -deg;
            }
            _latitude = deg;
        }

        String longitude = (String)gpsJson.get("lng");
        decimalPos = longitude.indexOf(".");
        spacePos = longitude.indexOf(" ");
        if(-1 == spacePos)
        {
            _longitude = Double.valueOf(longitude);
        }
        else
        {
            double deg = Integer.valueOf(longitude.substring(0, decimalPos - 2));
            double min = Double.valueOf(longitude.substring(decimalPos - 2, spacePos));
            String dir = longitude.substring(longitude.length() - 1);

            System.out.println(deg + " deg. " + min + " min. " + dir);

            deg += (min / 60);
            if("W".equals(dir))
            {
                deg = -deg;
            }
            _longitude = deg;
        }
    }
}
