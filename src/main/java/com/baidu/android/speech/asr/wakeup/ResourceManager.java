/*
 * Holds the slot data manager that recognition tasks read. The accessors are synchronized so other
 * threads see the latest value, and release sets it back to null.
 */
package com.baidu.android.speech.asr.wakeup;

import android.content.Context;

/**
 * 识别和唤醒任务共用的资源：槽位数据
 */
public final class ResourceManager {
    private SlotDataManager slotDataManager;

    public ResourceManager(Context context) {
    }

    public synchronized void setSlotDataManager(SlotDataManager slotDataManager) {
        this.slotDataManager = slotDataManager;
    }

    public synchronized SlotDataManager getSlotDataManager() {
        return slotDataManager;
    }

    public synchronized void release() {
        slotDataManager = null;
    }
}
