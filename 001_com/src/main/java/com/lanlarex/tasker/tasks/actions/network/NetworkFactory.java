/*
 * Maps the Method string in an action's JSON to the network action class that implements it, so
 * callers get an Action without knowing the concrete types. Some names share one class, such as
 * DeviceSend and TcpSend. An unknown method throws, with the full JSON in the message.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.logger.AppLog;

import java.util.Json;

public class NetworkFactory {

    public static Action getActionMethod(Task parentTask, Json json) throws Throwable {
        String methodString = json.getString("Method");

        // Switching on a null Method string throws NullPointerException instead of reaching
        // default.
        switch (methodString) {
            case "DeviceSend":
            case "TcpSend":
                return new DeviceSendMethod(parentTask, json);
            case "DeviceRecv":
            case "TcpRecv":
                // Receive methods no longer build an action of their own; they log a warning and
                // break out of the switch to the return after it.
                AppLog.warn("Action has been depricated in favor of checking the \"Wait for Response\" checkbox in the Device Send action");
                break;
            case "TcpClose":
                return new TcpCloseMethod(parentTask, json);
            case "SerialSend":
                return new SerialSendMethod(parentTask, json);
            case "SoundProcessorSend":
                return new SoundProcessorSend(parentTask, json);
            case "OSCSend":
                return new OSCSendMethod(parentTask, json);
            case "ProjectorSend":
                return new ProjectorSend(parentTask, json);
            case "EmailSend":
                return new EmailSendMethod(parentTask, json);
            case "EmailProfileSend":
                return new EmailProfileSendMethod(parentTask, json);
            case "SNMPTrap":
                return new SNMPTrapMethod(parentTask, json);
            case "SNMPSet":
                return new SNMPSetMethod(parentTask, json);
            case "HTTPGet":
                return new HTTPGetMethod(parentTask, json);
            case "HTTPPost":
                return new HTTPPostMethod(parentTask, json);
            case "MQTTPublish":
                return new MQTTPublishMethod(parentTask, json);
            default:
                // The whole JSON goes into the message so the offending action can be found.
                throw new Exception(String.format("Unknown Network method: %s in %s", methodString, json.toString()));
        }
        // deprecated receive actions fall back to a close action
        return new TcpCloseMethod(parentTask, json);
    }

}
