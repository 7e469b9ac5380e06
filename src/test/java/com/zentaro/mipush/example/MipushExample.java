/*
 * Registers two MipushSender beans under EnableMipushNotify, ANDROID with a restricted package and
 * IOS without, and the worker beans come from that annotation. mipushWorker picks the worker whose
 * channel is MIPUSH, and main feeds it a notification from a JSON file while the stub server
 * answers in place of the push service.
 */
package com.zentaro.mipush.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.INotifyWorker;
import com.xiaomai.notify.model.NotifyTargetMessage;
import com.zentaro.mipush.MipushDeviceType;
import com.zentaro.mipush.MipushSender;
import com.zentaro.mipush.config.EnableMipushNotify;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import stubs.XmPushServer;

// The host's part: a context with two senders, and the dispatch of a notification read from a file to the MIPUSH worker.
@Configuration
@EnableMipushNotify
public class MipushExample {

    @Bean
    public MipushSender androidSender() {
        return MipushSender.builder().channel("ANDROID").deviceType(MipushDeviceType.ANDROID)
                .security("sample-android-secret").restrictPackage("com.example.app").build();
    }

    @Bean
    public MipushSender iosSender() {
        return MipushSender.builder().channel("IOS").deviceType(MipushDeviceType.IOS)
                .security("sample-ios-secret").build();
    }

    /**
     * If no worker reports the channel MIPUSH, get() throws NoSuchElementException.
     */
    public static INotifyWorker mipushWorker(AnnotationConfigApplicationContext context) {
        return context.getBeansOfType(INotifyWorker.class).values().stream()
                .filter(worker -> "MIPUSH".equals(worker.getChannel())).findFirst().get();
    }

    public static void main(String[] args) throws Exception {
        // The stub must run before the context sends, and finally stops it even when reading or
        // sending fails.
        XmPushServer pushServer = XmPushServer.start();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MipushExample.class)) {
            // args[0] names a UTF-8 file holding a targetMessages array and a notifyAttrs object;
            // with no argument this throws ArrayIndexOutOfBoundsException.
            JSONObject notification = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
            mipushWorker(context).send(null,
                    notification.getJSONArray("targetMessages").toJavaList(NotifyTargetMessage.class),
                    notification.getJSONObject("notifyAttrs"));
        } finally {
            pushServer.stop();
        }
    }
}
