/*
 * Watches each batch of sensor readings for a trigger and, while the batch stays triggered, posts
 * wind reports from a background thread. Callers pass every new reading set to analyzeReadings. It
 * feeds the wind-speed and wind-direction averagers, decides whether the batch is triggered, and
 * then arms or clears _nextReportTime and SavedReadings under a lock on the single instance. The
 * daemon thread started by getInstance checks once a second, sends a report once the armed time
 * has passed, and re-arms it by the configured interval. Posts that cannot be delivered go into
 * ModbusPostBuffer, which is flushed after the next successful post.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.multitech.MultitechAPI;

public class WindReporter implements Runnable
{
	private       Logger         _log          = FileLog.getLog(new LogOptions("/temp/" + Application.getAppName() + "_windreporter.log"));
	private       Thread         _thread       = null;
	/**
	 * Epoch milliseconds at which the next report is due, where -1 means no report is armed.
	 * analyzeReadings and the reporting thread both write it, each under a lock on _this.
	 */
	private       long           _nextReportTime = -1;
	private final AverageWindSpeed _averageWindSpeed = new AverageWindSpeed();
	private final AverageWindDirection _averageWindDirection = new AverageWindDirection();
	/**
	 * Reading set from the latest triggered batch. sendReport takes the raw wind values from it,
	 * and null means the trigger has cleared.
	 */
	private Number[] SavedReadings = null;

    private static WindReporter     _this = null;
    private static final QuickDateFormat _quickDateFormat = new QuickDateFormat("HH:mm:ss");
    
    private WindReporter()
    {
    }
    
    /**
     * The first call creates the instance and starts its reporting thread; later calls return the
     * same object.
     */
    public static WindReporter getInstance()
    {
    	if(null == _this)
    	{
            _this = new WindReporter();
            _this.start();
    	}
        return _this;
    }

	public void analyzeReadings(final ModbusMapRange readings)
	{
		try
		{
			if(WindReportConfig.getEnabled())
			{
				// The configured value indexes are 1-based, so a setting of 0 or less gives a
				// negative index and skips the whole analysis.
				int windSpeedSensorIndex = WindReportConfig.WIND_SPEED_CONFIG.getValueIndex() - 1;
				int windDirectionSensorIndex = WindReportConfig.WIND_DIRECTION_CONFIG.getValueIndex() - 1;
				if ((-1 < windSpeedSensorIndex) && (-1 < windDirectionSensorIndex))
				{
					double triggerValue = WindReportConfig.getTriggerValue();
					// A trigger value of -1 turns reporting off for this batch, so nothing is
					// averaged, armed or cleared.
					if (-1 != triggerValue)
					{
						Number[] values = readings.Values;
						double windSpeed = readings.Values[windSpeedSensorIndex].doubleValue();
						double windDireciton = readings.Values[windDirectionSensorIndex].doubleValue();
						
						boolean triggered = false;
						// Any channel other than the two wind channels that reaches the trigger
						// value triggers the batch, and the scan stops at the first match.
						// Example: with trigger 5.0 and values [3, 12, 180, 6], where speed is at
						// 1 and direction at 2, the loop skips 12 and 180 and triggers on 6.
						for (int i=0; i<values.length && triggered==false; i++)
						{
							if ((i != windSpeedSensorIndex) && (i != windDirectionSensorIndex))
							{
								Number value = values[i];
								if (triggerValue <= value.doubleValue())
								{
									// The trigger reason is logged only when no report is armed
									// yet, so a steady trigger doesn't log on every batch.
									if (-1 == _nextReportTime)
									{
										_log.info("triggered because " + value + " >= " + triggerValue);
									}
									triggered = true;
								}
							}
						}
						
						_log.info(String.format("add wind speed: %.2f", windSpeed));
						// Every analyzed batch adds its speed to the running average, whether or
						// not it is triggered.
						WindSpeedEntry windSpeedEntry = new WindSpeedEntry(readings.LastReadingTimestamp, windSpeed);
						_averageWindSpeed.addSpeed(windSpeedEntry);
						
						double deadband = WindReportConfig.WIND_SPEED_CONFIG.getDeadband();
						// A change in wind speed beyond its deadband also triggers the batch, even
						// when no other channel reached the trigger value.
						boolean changed = readings.hasValueChanged(windSpeedSensorIndex, deadband);
						if (changed)
						{
							if (-1 == _nextReportTime)
							{
								_log.info("wind speed triggered report");
							}
							triggered = true;
						}
						
						// Direction samples with zero or negative speed are left out of the
						// direction average, and the speed is stored with each entry that is
						// added.
						if (0.0 < windSpeed)
						{
							_log.info(String.format("add wind direction: %.2f @ %.2f", windDireciton, windSpeed));
							final WindDirectionEntry windDirectionEntry = new WindDirectionEntry(readings.LastReadingTimestamp, windSpeed,
									windDireciton);
							_averageWindDirection.addDirection(windDirectionEntry);
						}
						
						deadband = WindReportConfig.WIND_DIRECTION_CONFIG.getDeadband();
						changed = readings.hasValueChanged(windDirectionSensorIndex, deadband);
						if (changed)
						{
							if (-1 == _nextReportTime)
							{
								_log.info("wind direction triggered report");
							}
                            triggered = true;
						}
						
						// The reporting thread reads and rewrites the same two fields, so arming
						// and clearing happen under the instance lock.
						synchronized(_this)
						{
							if (triggered)
							{
								SavedReadings = values;
								if (-1 == _nextReportTime)
								{
									// A fresh trigger arms the report for right now, and the
									// thread sends it within about a second. A time that is
									// already armed is left alone, so new batches don't reset the
									// interval cadence.
									_nextReportTime = System.currentTimeMillis();
									_log.info("triggered reading to report");
								}
							}
							else
							{	
								if (-1 != _nextReportTime)
								{
									_log.info("no longer triggered.  disable reporting");
								}
								// One batch that is not triggered cancels any pending report.
								SavedReadings = null;
								_nextReportTime = -1;
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			_log.error("Error analyzing readings", ex);
		}
	}
	
	private void start()
	{
		if(null == _thread)
		{
			_thread = new Thread(this);
			_thread.setName(this.getClass().getName());
			// As a daemon, the thread does not keep the JVM running.
			_thread.setDaemon(true);
			_thread.start();
		}
	}

	@Override
	public void run()
	{
		_log.info("started " + Thread.currentThread().getName());
		
		while(true)
		{
			try
			{
				long now = System.currentTimeMillis();
				if(WindReportConfig.getEnabled())
				{
					// A report is due when one is armed and its time is already past.
					if ((-1 != _nextReportTime) && (_nextReportTime < now))
					{
                                                _log.info ("report the readings.");
                                                sendReport();
						synchronized(_this)
						{
							if(-1 != WindReportConfig.getReportIntervalInMinutes())
							{
								if (null != SavedReadings)
								{
									// The interval is added to the previous due time rather than
									// to now, which keeps reports on a fixed cadence counted from
									// the first trigger. Example: an interval of 2.5 minutes adds
									// 150000 ms.
									_nextReportTime += (long)(WindReportConfig.getReportIntervalInMinutes() * 60000.0);
									_log.info("scheduled next report @ " + _quickDateFormat.format(_nextReportTime));
								}
							}
							else
							{
								// no interval: report once, until the trigger clears
								_nextReportTime = Long.MAX_VALUE;
							}
						}
					}
				}
				// Because of this poll period, a report goes out up to about one second after it
				// falls due.
				Thread.sleep(1000);
			}
			catch(InterruptedException ex)
			{
				// An interrupt is only printed, and the loop keeps running.
				ex.printStackTrace(System.out);
			}
		}
	}

	private void sendReport()
	{
		try
		{
			_log.info("building report");
            // These use the same 1-based to 0-based conversion as analyzeReadings. The raw values
            // are posted under these 0-based indexes, while the averages use the configured report
            // indexes without adjustment.
            int windSpeedSensorIndex = WindReportConfig.WIND_SPEED_CONFIG.getValueIndex() - 1;
            int windDirectionsSensorIndex = WindReportConfig.WIND_DIRECTION_CONFIG.getValueIndex() - 1;

            SaintModbusPost saintModbusPost = new SaintModbusPost();

			if (-1 < windSpeedSensorIndex)
			{
				saintModbusPost.addDataValue(windSpeedSensorIndex, String.format("%.2f", SavedReadings[windSpeedSensorIndex].floatValue()));
			}
			
			if (-1 < windDirectionsSensorIndex)
			{
				saintModbusPost.addDataValue(windDirectionsSensorIndex, String.format("%.2f", SavedReadings[windDirectionsSensorIndex].floatValue()));
			}
				
			int windSpeedReportIndex = WindReportConfig.WIND_SPEED_CONFIG.getReportValueIndex();
			double averageWindSpeed = _averageWindSpeed.getAverage();
			saintModbusPost.addDataValue(windSpeedReportIndex, String.format("%.2f", averageWindSpeed));
				
			int windDirectionReportIndex = WindReportConfig.WIND_DIRECTION_CONFIG.getReportValueIndex();
			double averageWindDirection = _averageWindDirection.getAverage();
			saintModbusPost.addDataValue(windDirectionReportIndex, String.format("%.2f", averageWindDirection));
				
			saintModbusPost.buildPost();
				
			// Post the data
			String postDataString = saintModbusPost.getData();
            if (null != postDataString)
            {
				try
				{
					// The report is posted only while the modem reports the cellular link up;
					// otherwise it goes straight into the buffer.
					if(MultitechQuery.checkCellularLinkStatus())
					{
						_log.info("POST: " + postDataString);
						PostGateway postGateway = new PostGateway(Config.getSaintURLs(), postDataString);
						if(postGateway.post())
						{
							_log.info("RECV: " + postGateway.getResponse());
							try
							{
								// After a successful post, buffered posts are flushed oldest
								// first. Each entry is peeked, posted, and dequeued only after its
								// own post succeeds, so a failure leaves it at the head for the
								// next attempt.
								if(ModbusPostBuffer.isBufferedData())
								{
									
									AppLog.info("posting buffered data");
									
									while(ModbusPostBuffer.isBufferedData())
									{
										System.out.println("there is buffered modbus post data");
										String postData = ModbusPostBuffer.peek();
										if(null != postData)
										{
											_log.info("POST: " + postData);
											postGateway = new PostGateway(Config.getSaintURLs(), postData);
											if(!postGateway.post())
											{
												break; // keep it buffered for the next good post
											}
											_log.info("RECV: " + postGateway.getResponse());
											ModbusPostBuffer.dequeue();
										}
									}
								}
							}
							catch(Exception ex)
							{
								AppLog.error("Error sending buffered data", ex);
								_log.error(ex.getMessage());
							}
						}
						else
						{
							// A failed post marks the link down, which also drops the modem
							// session token, and the data is buffered for later.
							MultitechAPI.failLinkStatus();
							AppLog.error("Error posting MODBUS info");
							ModbusPostBuffer.enqueue(postDataString);
						}
					}
					else
					{
						System.out.println("Cellular link is not active");
						ModbusPostBuffer.enqueue(postDataString);
					}
				}
				catch(Exception ex)
                {
                    // Any exception while posting is handled as a failed post: the link is marked
                    // down and the data is buffered.
                    MultitechAPI.failLinkStatus();
                    AppLog.error("Error posting MODBUS info",ex);
                    ModbusPostBuffer.enqueue(postDataString);
                }
			}	
        }
		catch(Exception ex)
        {
			_log.error("error sending report", ex);
		}
	}
	
}
