/*
 * Reads 0-10 V input channels written as device[n].field. Script channels are numbered across
 * modules of four, so each channel is split into a module index and a local channel on that
 * module. The module must be found by index and its address must appear in the registry's list of
 * present externals, or DeviceNotPresentException is thrown. The module is then read and the value
 * fetched under a name built from the field and the local channel, and an I/O error while reading
 * yields NaN.
 */
package com.lanlarex.scripting.objects;

import com.lanlarex.scripting.ExpressionEngine;
import com.lanlarex.scripting.exceptions.DeviceNotPresentException;
import com.lanlarex.scripting.exceptions.ScriptParserException;
import com.lanlarex.scripting.exceptions.UnexpectedTokenException;
import com.lanlarex.scripting.nodes.AbstractNode;
import com.lanlarex.tasker.lexer.TokenType;
import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.externalio.TypeFD;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.system.JANOS;

import java.io.IOException;
import java.text.DecimalFormat;

public class TenVoltInputObject extends AbstractObjectCall {

    private static final DecimalFormat FORMAT = new DecimalFormat("0.00");
    /**
     * Used both to pick the module and to compute the channel within it.
     */
    private static final int CHANNELS_PER_MODULE = 4;

    private AbstractNode _channelNode;

    @Override
    public AbstractNode parse(ExpressionEngine parser) throws ScriptParserException {
        try {
            parser.nextToken();
            parser.expect("[");
            // The index may start with a number or with an identifier such as a variable name.
            if (!parser.currentToken().checkType(TokenType.NUMERIC) && !parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                throw new UnexpectedTokenException("NUMBER | IDENTIFIER", parser.currentToken());
            }
            _channelNode = parser.parseExpression();
            System.out.println("_channelNode = " + _channelNode);
            parser.expect("]");
            parser.expect(".");
            if (!parser.currentToken().checkType(TokenType.IDENTIFIER)) {
                throw new UnexpectedTokenException("FIELD NAME", parser.currentToken());
            }
            _fieldOrMethodName = parser.eatToken().content;

            return this;
        } catch (Exception ex) {
            throw new ScriptParserException("unable to process four twenty input object", ex);
        }
    }

    @Override
    public Object execute(Scope scope) {
        // The index value is cast to Integer rather than Number, so it must evaluate to an
        // Integer.
        int channel = (Integer) _channelNode.execute(scope);
        return read(channel, _fieldOrMethodName);
    }

    public static Object read(int channel, String fieldName) {
        try {
            // Channel 6 gives module index (6 - 1) / 4 = 1, the second module; channels 1 to 4
            // fall on module 0.
            int moduleIndex = (channel - 1) / CHANNELS_PER_MODULE;
            TypeFD typeFd = TypeFD.getByIndex(moduleIndex);
            if (null == typeFd) {
                throw new DeviceNotPresentException(
                        String.format("TypeFD_%d is not present", moduleIndex + 1));
            }
            // Presence is a substring test of the module's address against the registry list; when
            // the key is missing the empty default makes every module count as absent.
            String presentDevicesString = JANOS.getRegistryString("externals/$present", "");
            if (!presentDevicesString.contains(typeFd.AddressString)) {
                throw new DeviceNotPresentException(
                        String.format("TypeFD_%d is not present", moduleIndex + 1));
            }
            try {
                // The module is read first so the value fetched below comes from this read.
                typeFd.read();
                // Channel 6 gives local channel ((6 - 1) % 4) + 1 = 2, so field value becomes
                // valuein_2.
                int localChannel = ((channel - 1) % CHANNELS_PER_MODULE) + 1;
                fieldName = String.format("%sin_%d", fieldName, localChannel);
                return typeFd.get(fieldName);
            } catch (IOException ex) {
                AppLog.error(String.format("error getting 10v %s for input channel %d", fieldName, channel), ex);
                // The read error is logged with the composed field name and the script gets NaN
                // instead of an exception.
                return Double.NaN;
            }
        } catch (IOException ex) {
            throw new RuntimeException("error reading 4-20 input", ex);
        }
    }

}
