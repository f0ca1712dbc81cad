// Stand-in for the host platform: the message center; it keeps what was sent.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Host.get().messages().add(message);
        return (long) Host.get().messages().size();
    }
}
