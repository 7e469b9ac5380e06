/*
 * Wraps one Xiaomi push Sender for a configured app, built from its secret and device type. send
 * targets one registration ID and broadcast targets a topic. Both build the message for the device
 * type and send it with zero retries. They log the result, and they log IO and parse failures
 * instead of rethrowing them.
 */
package com.zentaro.mipush;

import com.xiaomi.xmpush.server.Message;
import com.xiaomi.xmpush.server.Result;
import com.xiaomi.xmpush.server.Sender;

import java.io.IOException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class MipushSender {

    private static final Logger log = LoggerFactory.getLogger(MipushSender.class);

    private String channel;

    private MipushDeviceType deviceType;

    private String security;

    private String restrictPackage;

    private Sender innerSender;


    /**
     * The Sender is created from the security value on first use and then reused; a sender built
     * with innerSender already set keeps that one.
     */
    private Sender getSender() {
        if(this.innerSender == null) {
            this.innerSender = new Sender(this.security);
        }

        return this.innerSender;
    }

    private Message buildMessage(String messageType,  String description, String messageData, Integer badge) {

        Message message = null;

        switch (this.deviceType) {
            case ANDROID: {
                // messageType must be numeric text because it becomes notifyType, so "2" gives 2
                // and "a" throws NumberFormatException. The package restriction comes from this
                // sender.
                message = new Message.Builder()
                        .description(description)
                        .payload(messageData)
                        .notifyType(Integer.valueOf(messageType))
                        .passThrough(1)
                        .restrictedPackageName(restrictPackage)
                        .build();
            }
            break;
            case IOS: {

                // A null badge becomes 1, and the type travels as an extra alongside the JSON
                // data.
                badge = badge == null ? 1 : badge;
                message = new Message.IOSBuilder()
                        .description(description)
                        .badge(badge)
                        .soundURL("default")
                        .category("action")
                        .extra("messageData", messageData)
                        .extra("messageType", String.valueOf(messageType))
                        .build();

            }
            break;

            default: break;
        }

        return message;

    }


    public void send(String regId, String messageType, String description, String messageData, Integer badge) {

        Sender sender = getSender();

        try {
            // The trailing 0 is the retry count, so a failed send is tried only once.
            Result result = sender.send(
                    buildMessage(messageType, description, messageData, badge),
                    regId,
                    0
            );

            log.info("[mipush] sent message to regId: {}, message {}, result is {}", regId, description, result);

        } catch (IOException | ParseException e) {

            log.error("[mipush] sending message to regId: {} failed", regId, e);

        }

    }

    public void broadcast(String topic, String messageType, String description, String messageData, Integer badge) {

        Sender sender = getSender();


        try {

            // Uses the same build and zero-retry call as send, but reaches devices subscribed to
            // the topic.
            Result result = sender.broadcast(
                    buildMessage(messageType, description, messageData, badge),
                    topic,
                    0
            );

            log.info(
                    "[mipush] broadcasted message on topic: {}, message {}, result is {}",
                    topic, description, result
            );

        } catch (IOException | ParseException e) {

            log.error("[mipush] broadcast message on topic topic: {} failed", topic, e);

        }

    }

}
