/*
 * Sends an email whose recipients, subject and body come from registry entries under
 * Email/<profile>/, where the profile name is a task parameter. Subject and body are run through
 * variable substitution against the task scope, while the address lists are passed on as stored.
 * Any failure is wrapped in a single 'Error executing Email Profile Send' exception.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;
import com.dallelor.system.MailComposer;

import java.util.Json;

public class EmailProfileSendMethod extends Action {

    public EmailProfileSendMethod(Task parentTask, Json json) throws Throwable {
        super(parentTask, json);
    }


    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        try {
            String command = super.getStringParam("ProfileName", taskRuntime);
            // Strips surrounding double quotes, so a profile given as "Alerts" reads its keys
            // under Email/Alerts/.
            command = StringUtils.trim(command, '"');

            System.out.println("EmailProfile command: " + command);

            // The address keys are read as string arrays and handed to the composer unchanged,
            // with no variable substitution.
            String[] toAddress = JANOS.getRegistryKey("Email/" + command + "/ToAddress");
            String[] ccAddress = JANOS.getRegistryKey("Email/" + command + "/CcAddress");
            String[] bccAddress = JANOS.getRegistryKey("Email/" + command + "/BccAddress");
            // A missing subject or message entry defaults to an empty string.
            String subject = JANOS.getRegistryString("Email/" + command + "/Subject", "");
            System.out.println("subject: " + subject);
            subject = TextReplacer.replace(subject, taskRuntime.Scope);
            System.out.println("subject: " + subject);

            String message = JANOS.getRegistryString("Email/" + command + "/Message", "");
            System.out.println("message: " + message);
            message = TextReplacer.replace(message, taskRuntime.Scope);
            System.out.println("message: " + message);

            MailComposer mailComposer = new MailComposer();
            mailComposer.setToAddress(toAddress);
            mailComposer.setCcAddress(ccAddress);
            mailComposer.setBccAddress(bccAddress);
            mailComposer.setSubject(subject);
            mailComposer.setMessage(message);
            mailComposer.send();
        } catch (Exception e) {
            throw new Exception("Error executing Email Profile Send").initCause(e);
        }
    }
}
