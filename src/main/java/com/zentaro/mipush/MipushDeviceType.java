/*
 * Selects which message builder MipushSender uses.
 */
package com.zentaro.mipush;

public enum MipushDeviceType {
    ANDROID,
    IOS
}
