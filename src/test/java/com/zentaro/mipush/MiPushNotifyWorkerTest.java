/*
 * Sends NotifyTargetMessage lists through the MIPUSH worker and checks what the stub push server
 * recorded for each request. Host plus path show which environment and endpoint were chosen, and
 * the parameter map shows how arguments and sender settings become form fields. The last test
 * covers inputs rejected before any request, and a context with no senders.
 */
package com.zentaro.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.zentaro.mipush.config.EnableMipushNotify;
import com.zentaro.mipush.example.MipushExample;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

import stubs.XmPushServer;

public class MiPushNotifyWorkerTest {

    /**
     * Parameters every Android request is expected to carry besides target and text;
     * restricted_package_name matches the package set on androidSender in MipushExample.
     */
    private static final String ANDROID = "'notify_type':'7','pass_through':'1','restricted_package_name':'com.example.app','notify_id':'0'";

    private XmPushServer pushServer;

    private AnnotationConfigApplicationContext context;

    private INotifyWorker worker;

    @Configuration
    @EnableMipushNotify
    static class NoSenders {
    }

    @Before
    public void start() throws Exception {
        // Started before the context so that the proxy properties and plain HTTP mode it sets are
        // in place when the worker sends.
        pushServer = XmPushServer.start();
        context = new AnnotationConfigApplicationContext(MipushExample.class);
        worker = MipushExample.mipushWorker(context);
    }

    @After
    public void stop() {
        context.close();
        pushServer.stop();
    }

    /**
     * Builds one target message in single-quoted JSON, which fastjson accepts; every message here
     * gets templateID 7.
     */
    private static String message(String targets, String arguments) {
        return "{'targets':[" + targets + "],'message':{'templateID':'7','arguments':" + arguments + "}}";
    }

    private static List<NotifyTargetMessage> messages(String... messages) {
        return JSON.parseArray("[" + String.join(",", messages) + "]", NotifyTargetMessage.class);
    }

    /**
     * The Host header the stub saw tells the sandbox host from the official one; params holds only
     * strings, so expected numbers must be quoted, such as 'extra.badge':'5'.
     */
    private void assertRequest(int index, String url, String params) {
        XmPushServer.Request request = pushServer.requests().get(index);
        assertEquals(url, request.getHost() + request.getPath());
        assertEquals(JSON.parseObject(params), request.getParams());
    }

    @Test
    public void pushesToAndroidDevicesOnTheSandbox() {
        worker.send(null, messages(message("{'entityType':'ANDROID','entityId':'reg-0'}", "{'description':'d0'}"),
                message("{'entityType':'ANDROID','entityId':'reg-1'}", "{'description':'d1'}")), JSON.parseObject("{'isSandbox':true}"));

        // One request per message, in send order, each to the sandbox host because isSandbox is
        // true.
        assertEquals(2, pushServer.requests().size());
        for (int i = 0; i < 2; i++) {
            assertRequest(i, "sandbox.xmpush.xiaomi.com/v3/message/regid", "{'registration_id':'reg-" + i + "','description':'d" + i
                    + "','payload':'{\"description\":\"d" + i + "\"}'," + ANDROID + "}");
        }
    }

    @Test
    public void pushesToIosDevicesWithBadgeAndExtras() {
        worker.send(null, messages(message("{'entityType':'IOS','entityId':'ios-1'}", "{'description':'hi','badge':5}"),
                message("{'entityType':'IOS','entityId':'ios-2'}", "{'description':'hi'}")), new JSONObject());

        assertRequest(0, "api.xmpush.xiaomi.com/v3/message/regid", "{'registration_id':'ios-1','description':'hi','extra.badge':'5',"
                + "'extra.sound_url':'default','extra.category':'action','extra.messageType':'7',"
                + "'extra.messageData':'{\"badge\":5,\"description\":\"hi\"}'}");
        // A message without a badge argument still sends extra.badge, as 0.
        assertEquals("0", pushServer.requests().get(1).getParams().get("extra.badge"));
    }

    @Test
    public void broadcastsToATopicOnTheOfficialHost() {
        worker.send(null, messages(message("{'entityType':'ANDROID','entityId':'x'}", "{'description':'news'}")),
                JSON.parseObject("{'topic':'sports'}"));

        // With a topic, one request goes to the topic endpoint, and the target's entity id is not
        // sent.
        assertEquals(1, pushServer.requests().size());
        assertRequest(0, "api.xmpush.xiaomi.com/v2/message/topic",
                "{'topic':'sports','description':'news','payload':'{\"description\":\"news\"}'," + ANDROID + "}");
    }

    @Test
    public void refusesWhatTheCodeChecks() {
        String target = "{'entityType':'ANDROID','entityId':'a'}";
        String one = message(target, "{'description':'d'}");
        // Two messages with a topic, or one message with two targets, throw
        // IllegalArgumentException; arguments with no description throw NullPointerException; none
        // of the three reaches the stub server.
        assertThrows(IllegalArgumentException.class, () -> worker.send(null, messages(one, one), JSON.parseObject("{'topic':'t'}")));
        assertThrows(IllegalArgumentException.class, () -> worker.send(null,
                messages(message(target + "," + target, "{'description':'d'}")), new JSONObject()));
        assertThrows(NullPointerException.class, () -> worker.send(null, messages(message(target, "{'badge':1}")), new JSONObject()));
        assertTrue(pushServer.requests().isEmpty());

        // NoSenders enables the plug-in without any MipushSender bean, so the context itself fails
        // to start.
        Exception noSenders = assertThrows(Exception.class, () -> new AnnotationConfigApplicationContext(NoSenders.class));
        assertTrue(noSenders.getMessage().contains("No bean of INotifyWorker provided"));
    }
}
