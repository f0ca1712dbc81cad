/*
 * Turns a ClaimNoticeMesParam into a MessageInfo, copying its title, content, tag, notice type and
 * user ids, then hands that message to the message center in a single send.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.cdm.common.param.ClaimNoticeMesParam;

/**
 * Receipt claim helpers.
 */
public class RecClaimHelper {

    /** Sends the claim notice to its users through the message center. */
    public static void sendNoticeMessage(ClaimNoticeMesParam param) {
        MessageInfo message = new MessageInfo();
        message.setTitle(param.getTitle());
        message.setContent(param.getContent());
        message.setTag(param.getTag());
        message.setType(param.getNoticeType());
        // MessageInfo takes a list while the param holds a set, so the ids are copied in the set's
        // iteration order; a null set throws here.
        message.setUserIds(new ArrayList<>(param.getUserIds()));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
