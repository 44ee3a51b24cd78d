/*
 * Sends an email built from action parameters. The constructor reads and space-trims the
 * recipients, subject, attachment and body once, and execute substitutes task variables into each
 * of them before handing them to a MailComposer. A recipient field may list several addresses
 * separated by commas or semicolons. Cc and Bcc default to empty strings when absent, while the
 * attachment stays null, which is how execute knows to skip it. Load failures surface as a
 * RuntimeException and send failures as a wrapped checked exception.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.MailComposer;

import java.util.Json;

public class EmailSendMethod extends Action {

    /**
     * Stored as typed, still holding variable references; substitution happens on each run.
     */
    private final String _toAddresses;
    private String _ccAddresses;
    private String _bccAddresses;
    private final String _subject;
    private String _attachment;
    private final String _body;

    public EmailSendMethod(Task parentTask, Json json) throws Throwable {
        super(parentTask, json);

        try {

            // Only the space character is trimmed from the ends.
            _toAddresses = StringUtils.trim(_paramsJson.getString("ToRecipient"), ' ');

            String ccRecipientString = "";
            if (_paramsJson.containsKey("CcRecipients")) {
                ccRecipientString = _paramsJson.getString("CcRecipients");
                // A null or empty value is kept as it is, untrimmed; when the key is absent the
                // field stays an empty string.
                if (null == ccRecipientString || 0 >= ccRecipientString.length()) {
                } else {
                    ccRecipientString = StringUtils.trim(ccRecipientString, ' ');
                }
            }
            _ccAddresses = ccRecipientString;

            String bccRecipientString = "";
            if (_paramsJson.containsKey("BccRecipients")) {
                bccRecipientString = _paramsJson.getString("BccRecipients");
                if (null == bccRecipientString || 0 >= bccRecipientString.length()) {
                } else {
                    bccRecipientString = StringUtils.trim(bccRecipientString, ' ');
                }
            }
            _bccAddresses = bccRecipientString;

            _subject = StringUtils.trim(_paramsJson.getString("Subject"), ' ');

            // Unlike cc and bcc, the attachment defaults to null, so execute can tell 'no
            // attachment' apart from any given value.
            String attachmentString = null;
            if (_paramsJson.containsKey("Attachment")) {
                attachmentString = _paramsJson.getString("Attachment");
                if (null == attachmentString || 0 >= attachmentString.length()) {
                } else {
                    attachmentString = StringUtils.trim(attachmentString, ' ');
                }
            }
            _attachment = attachmentString;

            _body = StringUtils.trim(_paramsJson.getString("Body"), ' ');
        } catch (Exception e) {
            throw new RuntimeException("Error loading Email Send class").initCause(e);
        }
    }


    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        // Debug printing for this run is switched on or off by the task scope.
        boolean _debug_ = taskRuntime.Scope.isDebug();
        try {
            if(_debug_){
                System.out.println("EmailSend command");
            }

            String subject = _subject;
            if(_debug_){
                System.out.println("subject: " + subject);
            }
            subject = TextReplacer.replace(subject, taskRuntime.Scope);
            if(_debug_){
                System.out.println("subject: " + subject);
            }

            String message = _body;
            if(_debug_){
                System.out.println("message: " + message);
            }
            message = TextReplacer.replace(message, taskRuntime.Scope);
            if(_debug_){
                System.out.println("message: " + message);
            }
            // The body is escape-processed into bytes after substitution and turned back into a
            // String only just before setMessage.
            byte[] messageBytes = StringUtils.getEscapedBytes(message);

            MailComposer mailComposer = new MailComposer();
            if(_debug_){
                System.out.println("_toAddresses: " + _toAddresses);
            }
            String toAddresses = TextReplacer.replace(_toAddresses, taskRuntime.Scope);
            if(_debug_){
                System.out.println("toAddresses: " + toAddresses);
            }


            // Splits on either ',' or ';', so 'a@x;b@y' yields two entries; cc and bcc below are
            // split the same way.
            String[] toAddressesArray = StringUtils.split(toAddresses, new String[] {",", ";"}, 0);
            mailComposer.setToAddress(toAddressesArray);

            if(_debug_){
                System.out.println("_ccAddresses: " + _ccAddresses);
            }
            String ccAddresses = TextReplacer.replace(_ccAddresses, taskRuntime.Scope);
            if(_debug_){
                System.out.println("ccAddresses: " + ccAddresses);
            }
            String[] ccAddressesArray = StringUtils.split(ccAddresses, new String[] {",", ";"}, 0);
            mailComposer.setCcAddress(ccAddressesArray);

            if(_debug_){
                System.out.println("_bccAddresses: " + _bccAddresses);
            }
            String bccAddresses = TextReplacer.replace(_bccAddresses, taskRuntime.Scope);
            if(_debug_){
                System.out.println("bccAddresses: " + bccAddresses);
            }
            String[] bccAddressesArray = StringUtils.split(bccAddresses, new String[] {",", ";"}, 0);
            mailComposer.setBccAddress(bccAddressesArray);

            mailComposer.setSubject(subject);
            // The attachment is added only when an Attachment parameter was present when the
            // action was loaded.
            if (null != _attachment) {
                String attachment = TextReplacer.replace(_attachment, taskRuntime.Scope, "");
                mailComposer.setAttachment(attachment);
            }
            // Decodes the escaped bytes with the platform default charset.
            message = new String(messageBytes);
            mailComposer.setMessage(message);
            mailComposer.send();
        } catch (Exception e) {
            throw new Exception("Error executing Email Send").initCause(e);
        }
    }
}
