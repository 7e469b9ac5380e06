// Stand-in for the notify framework's worker interface: only the members this plug-in calls.
package com.xiaomai.notify;

import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyTargetMessage;

import java.util.List;

public interface INotifyWorker {

    void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs);

    String getChannel();
}
