/*
 * Evaluates a named signal profile: it looks the profile up in the global collection and passes
 * the profile's channel and field name to the static read method of the object type that matches
 * its device type. ReferenceObject creates it when a name is not a scope variable; it cannot be
 * parsed from script, so parse always throws. Device types are compared without regard to case,
 * and an unmatched type returns the profile's own text.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.signals.SignalProfile;
import com.lanlarex.tasker.signals.SignalProfilesCollection;
import com.lanlarex.tasker.tasks.Scope;

class SignalProfileObject extends AbstractObject {

    private final String _variableName;

    SignalProfileObject(String variableName) {
        _variableName = variableName;
    }

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object execute(Scope scope) {
        // The lookup expects the name to exist; ReferenceObject checks containsSignalProfileName
        // before creating this object.
        SignalProfile signalProfile = SignalProfilesCollection.GLOBAL.getByName(_variableName);
        System.out.println("signalProfile = " + signalProfile);
        System.out.println("signalProfile.DeviceType = " + signalProfile.DeviceType);
        String deviceType = signalProfile.DeviceType;
        int channel = signalProfile.Channel;
        String fieldName = signalProfile.FieldName;
        // Each branch passes channel and field unchanged, so a profile with device rout, channel 2
        // and field state gives the same result as rout[2].state in a script.
        if ("din".equalsIgnoreCase(deviceType)) {
            Object result = DigitalInputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("rout".equalsIgnoreCase(deviceType)) {
            Object result = RelayOutputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("type28".equalsIgnoreCase(deviceType)) {
            Object result = TempProbeObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("vin".equalsIgnoreCase(deviceType)) {
            Object result = TenVoltInputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("vout".equalsIgnoreCase(deviceType)) {
            Object result = TenVoltOutputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("iin".equalsIgnoreCase(deviceType)) {
            Object result = FourTwentyInputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("iout".equalsIgnoreCase(deviceType)) {
            Object result = FourTwentyOutputObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        if ("type7e".equalsIgnoreCase(deviceType)) {
            Object result = EnvironObject.read(channel, fieldName);
            System.out.println("result = " + result);
            return result;
        }
        // The {{type[channel].field}} string is built only for the log line; the value returned is
        // the profile's toString.
        String deviceString = String.format("{{%s[%d].%s}}", deviceType, channel, fieldName);
        System.out.println("deviceString: " + deviceString);
        return signalProfile.toString();
    }

}
