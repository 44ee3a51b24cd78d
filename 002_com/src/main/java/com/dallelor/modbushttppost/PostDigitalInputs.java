/*
 * Turns a digital-input change event into a post to the configured URLs. It reads a configuration
 * of eight channel flags and a starting index, and builds a bit mask from the flags. When any
 * enabled channel is in the event's changed mask, it sends the state of every enabled channel
 * under consecutive indexes. With the cellular link up, it posts through PostGateway and then
 * drains ModbusPostBuffer. If the link is down or the post fails, the new post is buffered
 * instead. Configuration errors are thrown as RuntimeException and logged to the digital inputs
 * log.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.multitech.MultitechAPI;
import com.dallelor.system.IoEvent;

public class PostDigitalInputs
{
	public static final Logger DIGITAL_INPUTS_LOG = FileLog.getLog(
	        new LogOptions("/temp/" + Application.getAppName() + "_digitalInputs.log"));

    public void buildData(IoEvent ioEvent)
    {
    	try
    	{
    	    // The configuration is "<8 channel flags>,<starting index>"
    	    // IE: 00110110,1
    	    // each '1' flag enables one input; the first flag is the highest bit of the mask
    	    String digitalInputConfigString = ModbusConfig.getDigitalInputConfig();
    	    String [] configStringParts = StringUtils.split(digitalInputConfigString, ",");
    	    // A value such as "00110110,1" splits into exactly two parts; a missing or extra comma
    	    // is rejected.
    	    if (2 != configStringParts.length)
    	    {
    	        throw new RuntimeException("Wrong number of digital input configuration parameters");
    	    }
    	    
    	    String channelString = configStringParts[0];
    	    
            if (8 != channelString.length())
            {
                throw new RuntimeException("Wrong number of digital inputs configured in the digital input configuration parameters");
            }

    	    String startingIndexString = configStringParts[1];
    	    int startingIndex = 0;
    	    try
    	    {
    	        startingIndex = Integer.parseInt(startingIndexString);
    	    }
    	    catch (Exception ex)
    	    {
    	        throw new RuntimeException("Invalid starting index configured in the digital input configuration parameters");
    	    }
            // Zero is treated as unconfigured; negative indexes pass this check.
            if (0 == startingIndex)
            {
                throw new RuntimeException("Starting index not configured in the digital input configuration parameters");
            }

    		SaintModbusPost saintModbusPost = new SaintModbusPost();

            int configuredMask = 0;
            // Each flag shifts the mask left before adding, so the first character ends at bit 7.
            // "00110110" gives 0b00110110 = 54, enabling bits 1, 2, 4 and 5.
            for (int i = 0; i < 8; i++)
            {
                char shouldSendChannel = channelString.charAt(i);
                System.out.println("channel " + i + ": " + shouldSendChannel);
                
                configuredMask <<= 1;

                if ('1' == shouldSendChannel)
                {
                    configuredMask += 1;
                }
            }
            System.out.println("configuredMask: " + configuredMask);
            
            // do we have any inputs that were changed?
            if (0 == (configuredMask & ioEvent.mask))
            {
                // we don't care about any of the changed inputs
                System.out.println("no inputs changed that we care about");
                return;
            }

            // send the state of every configured input
            for (int i = 0; i < 8; i++)
            {
                // Bits are walked from bit 0 upward, which is the last flag character. With mask
                // 54 and starting index 1, channels 1, 2, 4 and 5 are sent as indexes 1, 2, 3 and
                // 4.
                if (1 == (configuredMask >> i & 1))
                {
                    // The input's level comes from the same bit position in ioEvent.states.
                    boolean inputState = (1 == (ioEvent.states >> i & 1));
                    System.out.println("channel " + i + ": " + inputState);
                    saintModbusPost.addDataValue(startingIndex, inputState?"1":"0");
                    startingIndex++;
                }
            }

    		saintModbusPost.buildPost();
    		String postDataString = saintModbusPost.getData();
    		// When no data was built, nothing is posted or buffered.
    		if (null != postDataString)
    		{
        		try
        		{
            		if (MultitechQuery.checkCellularLinkStatus())
            		{
            			DIGITAL_INPUTS_LOG.info("POST: " + postDataString);
            			
            			PostGateway postGateway = new PostGateway(Config.getSaintURLs(), postDataString);
                        if (!postGateway.post())
                        {
                            // This throw reaches the catch below, which fails the link status and
                            // buffers this post.
                            throw new Exception("Error posting Digital Inputs"); // buffered below
                        }

                        DIGITAL_INPUTS_LOG.info("RECV: " + postGateway.getResponse());

    					// Draining has its own try, so an error here cannot reach the outer catch,
    					// which would buffer the post that was just sent.
    					try
    					{
        					// send old modbus POST if available
        					if (ModbusPostBuffer.isBufferedData())
        					{
        					    AppLog.info("posting buffered data");
        	        			// Each buffered entry is removed only after its post succeeds. A
        	        			// failed post breaks out and leaves that entry at the head for the
        	        			// next successful send.
        	        			while (ModbusPostBuffer.isBufferedData())
        	                    {
                				    System.out.println("there is buffered modbus post data");

                				    String postData = ModbusPostBuffer.peek();
        		        			if (null != postData)
        		                    {
            		        			DIGITAL_INPUTS_LOG.info("POST: " + postData);
            		        			postGateway = new PostGateway(Config.getSaintURLs(), postData);
            		                    if (!postGateway.post())
            		                    {
            		                        break; // keep it buffered for the next good post
            		                    }
            		                    DIGITAL_INPUTS_LOG.info("RECV: " + postGateway.getResponse());

            		                    ModbusPostBuffer.dequeue();
        		                    }
        	                    }
        					}
    					}
    					catch (Exception ex)
    					{
    					    AppLog.error("Error sending buffered data", ex);
    	                    DIGITAL_INPUTS_LOG.info(ex.getMessage());
    					}
    
    				}
                    else
            		{
                        System.out.println("Cellular link is not active");
                        
                        // Buffering the post for resend later
                        ModbusPostBuffer.enqueue(postDataString);
            		}
        		}
        		catch (Exception ex)
        		{
        			// Fail link status
        			MultitechAPI.failLinkStatus();
        			
        			AppLog.error("Error posting MODBUS info", ex);

        			// Buffering the post for resend later
        			ModbusPostBuffer.enqueue(postDataString);
        		}
    		}
    	}
    	catch (RuntimeException ex)
    	{
    	    // Configuration errors and any other runtime exception from building the post are
    	    // logged by message only, without a stack trace.
    	    DIGITAL_INPUTS_LOG.error(ex.getMessage());
    	}
    	catch (Exception ex)
    	{
    		AppLog.error("Error posting Digital Inputs", ex);
    	}
    }
}
