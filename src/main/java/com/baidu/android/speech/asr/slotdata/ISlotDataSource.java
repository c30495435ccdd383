/*
 * A source of slot values that SlotDataManager reads once and then observes for changes, keyed by
 * its data type.
 */
package com.baidu.android.speech.asr.slotdata;

import java.util.List;
import java.util.Observable;

/**
 * 槽位数据源
 */
public interface ISlotDataSource {

    /**
     * 槽位数据的类型，如 "call:c_a"
     */
    String getDataType();

    /**
     * 数据变化时通知观察者的Observable，参数为数据源本身
     */
    Observable getObserverManager();

    List<String> getData();
}
