/*
 * When placed on a configuration class, it enables the notify worker framework and imports the
 * configuration that registers the Xiaomi push worker bean.
 */
package com.zentaro.mipush.config;

import com.xiaomai.notify.annotation.EnableNotifyWorker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EnableNotifyWorker
@Import({MipushNotifyConfiguration.class})
public @interface EnableMipushNotify {
}
