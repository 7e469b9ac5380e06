/*
 * Routes notify-framework messages to Xiaomi push senders, choosing the sender whose channel
 * matches the target entity's type. At startup every MipushSender bean in the application context
 * is indexed by channel. Each send call reads notifyAttrs to choose sandbox or official endpoints.
 * It then either broadcasts one message to a topic or sends each target message to its
 * registration ID, taking the badge and description from the message arguments.
 */
package com.zentaro.mipush;

import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyMessage;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.xiaomi.xmpush.server.Constants;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class MiPushNotifyWorker extends ApplicationObjectSupport implements INotifyWorker {

    private static final Logger log = LoggerFactory.getLogger(MiPushNotifyWorker.class);


    /**
     * Maps each channel to its sender and is filled once by initSenders, which must run before
     * send.
     */
    private Map<String, MipushSender> senderMap;


    /**
     * Collectors.toMap throws IllegalStateException when two senders share a channel, and the
     * assertion fails startup when no sender bean exists.
     */
    @PostConstruct
    public void initSenders() {
        Map<String, MipushSender> beanMap = getApplicationContext().getBeansOfType(MipushSender.class);
        this.senderMap = beanMap.values().stream().collect(Collectors.toMap(MipushSender::getChannel, Function.identity()));
        Assert.notEmpty(this.senderMap, "No bean of INotifyWorker provided");
    }

    /**
     * A missing badge yields 0, and any other value is parsed from its text. For example, "3" or 3
     * give 3, while "x" throws NumberFormatException.
     */
    private static Integer extractBadge(JSONObject payload) {

        if(payload.get("badge") == null) {
            return 0;
        }

        return Integer.valueOf(payload.get("badge").toString());

    }

    /**
     * The description is required, so a missing key throws NullPointerException before anything is
     * sent.
     */
    private static String extractDescription(JSONObject payload) {

        return Objects.requireNonNull(payload.get("description")).toString();
    }


    @Override
    public void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs){

        boolean isSandbox = false;

        // Only the text "true", in any letter case, turns sandbox on; "yes" or 1 leave it false.
        if(notifyAttrs.get("isSandbox") != null) {
            isSandbox = Boolean.valueOf(notifyAttrs.get("isSandbox").toString());
        }

        String topic = null;

        if(notifyAttrs.get("topic") != null) {
            topic = notifyAttrs.get("topic").toString();
        }

        // These are static calls, so the endpoint is chosen again on every send before any sender
        // is used.
        if(isSandbox) {
            Constants.useSandbox();
        } else {
            Constants.useOfficial();
        }

        // broadcast to a topic
        if(StringUtils.hasText(topic)) {
            // Topic mode accepts exactly one target message with exactly one target, and only that
            // target's type is used, to pick the sender.
            Assert.isTrue(!CollectionUtils.isEmpty(targetMessages) && targetMessages.size() == 1);
            final NotifyTargetMessage targetMessage = targetMessages.get(0);
            Assert.isTrue(!CollectionUtils.isEmpty(targetMessage.getTargets()) && targetMessage.getTargets().size() == 1);
            final NotifyEntity notifyTarget = targetMessage.getTargets().get(0);
            String senderKey = notifyTarget.getEntityType();
            NotifyMessage message = targetMessage.getMessage();
            String messageType = Objects.requireNonNull(message.getTemplateID());
            JSONObject messagePayload = message.getArguments();

            Integer badge = extractBadge(messagePayload);
            String content = extractDescription(messagePayload);

            this.senderMap
                    .get(senderKey)
                    .broadcast(topic, messageType, content, messagePayload.toJSONString(), badge
                    );

        } else {

            // An empty list sends nothing. Each message needs exactly one target, whose entity ID
            // serves as the registration ID.
            for (NotifyTargetMessage targetMessage : targetMessages) {

                Assert.isTrue(!CollectionUtils.isEmpty(targetMessage.getTargets()) && targetMessage.getTargets().size() == 1);
                final NotifyEntity notifyTarget = targetMessage.getTargets().get(0);
                String senderKey = notifyTarget.getEntityType();
                String regId = notifyTarget.getEntityId();
                NotifyMessage message = targetMessage.getMessage();
                String messageType = Objects.requireNonNull(message.getTemplateID());
                JSONObject messagePayload = message.getArguments();

                Integer badge = extractBadge(messagePayload);
                String content = extractDescription(messagePayload);


                this.senderMap
                        .get(senderKey)
                        .send(regId, messageType, content, messagePayload.toJSONString(), badge
                        );
            }
        }
    }

    @Override
    public String getChannel() {
        return "MIPUSH";
    }
}
