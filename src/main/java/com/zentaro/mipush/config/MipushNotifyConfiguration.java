/*
 * Registers only the worker bean; MipushSender beans must be declared elsewhere, because the
 * worker collects them at startup.
 */
package com.zentaro.mipush.config;

import com.zentaro.mipush.MiPushNotifyWorker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public abstract class MipushNotifyConfiguration {

    @Bean
    public MiPushNotifyWorker mipushNotifyWorker() {
        return new MiPushNotifyWorker();
    }
}
