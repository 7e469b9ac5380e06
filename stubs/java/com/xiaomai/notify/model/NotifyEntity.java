// Stand-in for the notify framework's NotifyEntity: only the members this plug-in calls.
package com.xiaomai.notify.model;

import lombok.Data;

@Data
public class NotifyEntity {

    private String entityType;

    private String entityId;
}
