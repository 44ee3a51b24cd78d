/*
 * Reports the GPS position to the GPS URL when the truncated latitude or longitude differs from
 * the last successfully posted pair, or when a report is forced. When no GPS post was attempted
 * (no fix, no change, link down or an error), it falls back to a post built without a location.
 * The previous position lives in static fields, so the comparison holds across instances. Readable
 * progress goes to the supplied PrintWriter with HTML line breaks, and request and response
 * details go to a rolling log.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.multitech.GpsService;
import com.dallelor.multitech.MultitechAPI;

import java.io.PrintWriter;

public class PostGPSInfo
{
    private final PrintWriter _log;
    private final Logger _rollingGpsLog =
		FileLog.getLog(new LogOptions(Application.getAppName() + "_postGps.log"));
    private SaintGPSPost _saintGPSPost = null;

    /**
     * Starts at Double.MIN_VALUE, the smallest positive double, which differs from a truncated
     * coordinate such as 0.0 or 45.12, so the first unforced call sees a change.
     */
    private static double _previousLatitude = Double.MIN_VALUE;
    private static double _previousLongitude = Double.MIN_VALUE;

    public PostGPSInfo(PrintWriter log)
    {
        _log = log;
    }

    public void buildData(boolean forceReport)
    {
        boolean gpsReported = false;
        
        try
        {
            _log.println("Acquiring GPS information...<br>");
            System.out.println("");

            if (GpsService.isValid())
            {
                boolean validGpsChange = false;
                
                // Building GPS post 
                double gpsTolerance = Config.getGpsTolerance();
                
                // The compared value is truncated to the tolerance: with 0.01, a latitude of
                // 45.1289 becomes (int)4512.89 / 100 = 45.12, so movement inside the same 0.01
                // step is not a change.
                double latitude = applyTolerance(GpsService.getLatitude(), gpsTolerance);
                _rollingGpsLog.info("previousLatitude: " + _previousLatitude + ", latitude: " + latitude);
                if (forceReport)
                {
                    validGpsChange = true;
                }
                else if (_previousLatitude != latitude)
                {
                    validGpsChange = true;

                    AppLog.info("Valid change in latitude: " + latitude);
                }
                
                double longitude = applyTolerance(GpsService.getLongitude(), gpsTolerance);
                _rollingGpsLog.info("previousLongitude: " + _previousLongitude + ", longitude: " + longitude);
                if (forceReport)
                {
                    validGpsChange = true;
                }
                else if (_previousLongitude != longitude)
                {
                    validGpsChange = true;

                    AppLog.info("Valid change in longitude: " + longitude);
                }

                if (validGpsChange)
                {
                    StringBuilder gpsData = new StringBuilder();
                    gpsData.append("(Lat: ");
                    // The posted coordinates are the raw GpsService readings, not the truncated
                    // values used for comparison.
                    gpsData.append(GpsService.getLatitude());
                    gpsData.append(", Long: ");
                    gpsData.append(GpsService.getLongitude());
                    gpsData.append(")");
    
                    _log.println("Location " + gpsData.toString() + " information acquired from " +
                            GpsService.getSatelliteCount() + " satellites<br>");

            		_saintGPSPost = new SaintGPSPost();
            		_saintGPSPost.setLatitude(String.valueOf(GpsService.getLatitude()));
            		_saintGPSPost.setLongitude(String.valueOf(GpsService.getLongitude()));
            		_saintGPSPost.buildPost();

            		String gpsPostString = _saintGPSPost.getData();
            		if (MultitechQuery.checkCellularLinkStatus())
            		{
                        _log.println("Reporting GPS update " +
                                " to Saint API...<br>");

                        _log.println(gpsPostString + "<br>");

            			_rollingGpsLog.info("POST: " + gpsPostString);
            			PostGateway postGateway = new PostGateway(Config.getGpsURL(), gpsPostString);
                        // The previous position moves only on a successful post, so a failed post
                        // is retried on the next call.
                        if (postGateway.post())
                        {
                            // the position is only taken as reported once the post went through
                            _previousLatitude = latitude;
                            _previousLongitude = longitude;
                        }
            			
            			_rollingGpsLog.info("RECV: " + postGateway.getResponse());
    	                // This is set whenever the link was up, even if post returned false, so
    	                // the location-less fallback is skipped.
    	                gpsReported = true;
            		}
            		else
            		{
                        System.out.println("Cellular link is not active");
            		}
            		
                }
            }
            else
            {
                _log.println("GPS fix not obtained<br>");
            }
        }
        catch (Exception ex)
        {
			AppLog.error("Error posting GPS info", ex);

        	// Any exception while reporting marks the cellular link as failed.
        	MultitechAPI.failLinkStatus();

        	_rollingGpsLog.info(ex.getMessage());
            _log.println(ex.toString());
        }
        
        // no GPS update was sent, so post without a location
        if (!gpsReported)
        {
            try
            {
        		// The fallback post has no latitude or longitude set, and the result of post is
        		// ignored.
        		_saintGPSPost = new SaintGPSPost();
        		_saintGPSPost.buildPost();

        		String gpsPostString = _saintGPSPost.getData();
        		if (MultitechQuery.checkCellularLinkStatus())
        		{
                    _log.println("Reporting IP update to Saint API...<br>");
                    _log.println(gpsPostString + "<br>");

        			_rollingGpsLog.info("POST: " + gpsPostString);
        			PostGateway postGateway = new PostGateway(Config.getGpsURL(), gpsPostString);
                    postGateway.post();
        			
        			_rollingGpsLog.info("RECV: " + postGateway.getResponse());
	                gpsReported = true;
        		}
        		else
        		{
                    System.out.println("Cellular link is not active");
        		}
            }
            catch (Exception ex)
            {
    			AppLog.error("Error posting GPS info", ex);

            	MultitechAPI.failLinkStatus();

            	_rollingGpsLog.info(ex.getMessage());
                _log.println(ex.toString());
            }
        }
    }

    /**
     * Truncates toward zero in steps of the tolerance: with 0.01, -45.1289 becomes -4512 / 100 =
     * -45.12. A tolerance of 0 leaves the multiplier at 1, which truncates to whole degrees.
     */
    private double applyTolerance(double value, double tolerance)
	{
		double multiplier = 1.0;
		
		System.out.println("tolerance: " + tolerance);
		
		if (0 != tolerance)
		{
			multiplier = 1.0/tolerance;
		}
		System.out.println("multiplier: " + multiplier);

		System.out.println("value: " + value);
		value = (int)(value * multiplier) / multiplier;
		System.out.println("value: " + value);
		
		return value;
	}

	/**
	 * Returns the last post built by buildData, which may be the location-less fallback; before
	 * any buildData call the field is null.
	 */
	public String getData() 
    {
        return _saintGPSPost.getData();
    }
}
