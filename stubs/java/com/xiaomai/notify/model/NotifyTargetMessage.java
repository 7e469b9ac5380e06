// Stand-in for the notify framework's NotifyTargetMessage: only the members this plug-in calls.
package com.xiaomai.notify.model;

import java.util.List;

import lombok.Data;

@Data
public class NotifyTargetMessage {

    private List<NotifyEntity> targets;

    private NotifyMessage message;
}
