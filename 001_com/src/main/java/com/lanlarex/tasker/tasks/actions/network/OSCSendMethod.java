/*
 * Sends an Open Sound Control message over UDP to a device chosen by GUID. The constructor checks
 * that the GUID names an OSC device and registers a summary with the parent task. execute builds
 * the message from the address and a data_array string tokenized by the lexer: quoted strings
 * become string arguments, and numbers become float or integer arguments. It then sends one
 * datagram to the device's IP address and port. Socket errors are printed and swallowed; other
 * failures are rethrown wrapped.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.OSCDevice;
import com.lanlarex.tasker.devices.osc.OSCMessage;
import com.lanlarex.tasker.lexer.Lexer;
import com.lanlarex.tasker.lexer.Token;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.collections.Queue;
import com.dallelor.janoslib.utils.HexUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Json;

public class OSCSendMethod extends Action {
    public OSCSendMethod(Task parentTask, Json json) {
        super(parentTask, json);

        // Register a Device Action with the parent task
        String deviceGuid = _paramsJson.getString("DeviceGUID");
        DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
        if (null == device) {
            throw new RuntimeException("No device found for " + deviceGuid);
        }
        // Rejecting a non-OSC device here makes a misconfigured task fail at load instead of at
        // the cast in execute.
        if (!(device instanceof OSCDevice)) {
            throw new RuntimeException("Device found for " + deviceGuid + " is not an OSC Device");
        }


        String address = _paramsJson.getString("address");
        // data_array is kept as raw text and parsed again on every run.
        String dataArray = _paramsJson.getString("data_array");

        Json deviceActionJson = new Json();
        deviceActionJson.put("type", "OSCSend");
        deviceActionJson.put("name", device.Name);
        deviceActionJson.put("address", address);
        deviceActionJson.put("data_array", dataArray);
        _parentTask.addDeviceActionJson(deviceActionJson);

    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            System.out.println(this.toString());
            String address = _paramsJson.getString("address");
            String dataArray = _paramsJson.getString("data_array");

            OSCMessage message = new OSCMessage(address);
            Queue<Token> tokenQueue = new Queue<>();
            // Fills the queue with tokens; tokens of any type other than string or numeric are
            // skipped by the loop below.
            Lexer.parse(tokenQueue, dataArray);
            for (int i=0; i < tokenQueue.size(); i++) {
                Token token = tokenQueue.elementAt(i);
                System.out.println(String.format("   token %d: %s", i, token.toString()));
                // type 4: quoted string literal
                if (token.checkType(TokenType.STRING)) {
                    message.addString(token.content);
                }
                // type 3: numeric literal
                else if (token.checkType(TokenType.NUMERIC)) {
                    // A number counts as a float exactly when its text contains '.', so '1.0'
                    // becomes the float 1.0 and '1' the integer 1; text too large for an int makes
                    // Integer.valueOf throw, which ends the action wrapped.
                    boolean isFloat = -1 != token.content.indexOf('.');
                    if (isFloat) {
                        message.addFloat(Float.valueOf(token.content));
                    }
                    else {
                        message.addInteger(Integer.valueOf(token.content));
                    }
                }
            }

            byte[] messageBytes = message.getBytes();
            // The hex dump of the encoded message goes to standard output on every run.
            System.out.println(HexUtils.hexDump(messageBytes));



            String deviceGuid = _paramsJson.getString("DeviceGUID");
            // The device is checked only after the message is built, so a parse error is reported
            // before a missing GUID.
            if (null == deviceGuid || "".equals(deviceGuid)) {
                throw new RuntimeException("No device was selected for this OSC Send action");
            }
            DeviceProfile device = DeviceCollection.GLOBAL.getByDeviceGUID(deviceGuid);
            // instanceof also rejects a null lookup result, so an unknown GUID gets the 'not an
            // OSC Device' message.
            if (!(device instanceof OSCDevice)) {
                throw new RuntimeException("Device found for " + deviceGuid + " is not an OSC Device");
            }
            OSCDevice oscDevice = (OSCDevice) device;

            System.out.println("sending OSC");
            DatagramSocket clientSocket = null;
            try {
                // A new socket on a local port chosen by the system is opened for each send and
                // closed in finally.
                clientSocket = new DatagramSocket();
                // The host name is resolved on every run; an unresolvable name throws
                // UnknownHostException, an IOException, which the catch below handles.
                DatagramPacket sendPacket = new DatagramPacket(messageBytes, messageBytes.length, InetAddress.getByName(oscDevice.getIpAddress()), oscDevice.getPort());

                clientSocket.send(sendPacket);

            }
            catch (SocketException ex) {
                // Socket and I/O errors are only printed, and execute then returns normally.
                ex.printStackTrace();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
            finally {
                if (null != clientSocket) {
                    clientSocket.close();
                }
            }



        } catch (Exception e) {
            throw new Exception("Error executing OSC Send").initCause(e);
        }
    }

    @Override
    public String toString() {
        // Summarizes the action by its raw address and data string, without the device.
        String address = _paramsJson.getString("address");
        String dataArray = _paramsJson.getString("data_array");
        return String.format("OSC Device: %s %s", address, dataArray);
    }

}
