/*
 * Message of type user.alert that carries its text in a UserAlertMessage field.
 */
package com.lanlarex.tasker.web.messages;

public class UserAlertMessage extends TaskerApplicationMessage {


    public UserAlertMessage(String userAlertMessage) {
        super("user.alert");
        super.put("UserAlertMessage", userAlertMessage);
    }


}
