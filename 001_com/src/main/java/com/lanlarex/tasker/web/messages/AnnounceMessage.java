/*
 * Announce message that holds the application version, set once in the constructor, and a request
 * count raised on each build.
 */
package com.lanlarex.tasker.web.messages;

import com.lanlarex.tasker.AssemblyInfo;
import com.dallelor.janoslib.messagepump.ApplicationSystemMsg;
import com.dallelor.janoslib.system.AssemblyInfoBase;

public class AnnounceMessage extends TaskerApplicationMessage {


    private int _requestCount = 0;

    public AnnounceMessage() {
        super("announce");

        AssemblyInfo.getInstance();
        super.put("Version", AssemblyInfoBase.getVersion());
    }


    @Override
    public ApplicationSystemMsg build() {
        // The first build sends 1, the second sends 2, and so on.
        _requestCount++;
        super.put("RequestCount", _requestCount);

        return super.build();
    }
}
