// Stand-in for the notify framework's NotifyMessage: only the members this plug-in calls.
package com.xiaomai.notify.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class NotifyMessage {

    private String templateID;

    private JSONObject arguments;
}
