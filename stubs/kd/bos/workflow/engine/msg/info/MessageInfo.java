// Stand-in for the host platform: a message for the message center.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

public class MessageInfo {
    private String title;
    private String content;
    private String tag;
    private String type;
    private List<Long> userIds = new ArrayList<>();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public List<Long> getUserIds() { return userIds; }

    public void setUserIds(List<Long> userIds) { this.userIds = userIds; }
}
