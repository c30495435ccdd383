/*
 * Keeps each source's latest slot data and flattens the configured slots into one list. Sources
 * are snapshotted and observed, update replaces a snapshot, and getSlotValues reads it per key.
 * Every method locks the instance, so notifications and reads on different threads do not
 * interleave.
 */
package com.baidu.android.speech.asr.wakeup;

import com.baidu.android.speech.asr.slotdata.ISlotDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 观察槽位数据源，按数据类型保存其最新数据，供识别语法使用
 */
public final class SlotDataManager implements Observer {
    private final List<ISlotDataSource> sources = new ArrayList<ISlotDataSource>();
    private final Map<String, List<String>> slotData = new HashMap<String, List<String>>();
    private final List<SlotConfig> slotConfigs = new ArrayList<SlotConfig>();

    /**
     * 命令词的三个槽位，每个槽位的键是一种槽位数据的类型
     */
    public static final class SlotConfig {
        private final String[] keys;

        public SlotConfig(String keyA, String keyB, String keyC) {
            // Any of the three keys may name a type with no data, and getSlotValues then skips it.
            keys = new String[] {keyA, keyB, keyC};
        }
    }

    /**
     * 观察每个数据源；自动管理的数据源因此开始工作
     */
    public synchronized void setSlotDataSources(List<ISlotDataSource> slotDataSources) {
        if (slotDataSources == null) {
            return;
        }
        for (ISlotDataSource source : slotDataSources) {
            sources.add(source);
            // A later source with the same data type replaces the earlier source's entry in the
            // map.
            slotData.put(source.getDataType(), source.getData());
            source.getObserverManager().addObserver(this);
        }
    }

    @Override
    public synchronized void update(Observable observable, Object source) {
        // This assumes the notify argument is the source itself; any other object throws
        // ClassCastException.
        ISlotDataSource slotSource = (ISlotDataSource) source;
        slotData.put(slotSource.getDataType(), slotSource.getData());
    }

    public synchronized void addSlotConfig(SlotConfig config) {
        slotConfigs.add(config);
    }

    /**
     * 每个已配置槽位的数据中的第一项
     */
    public synchronized List<String> getSlotValues() {
        List<String> values = new ArrayList<String>();
        for (SlotConfig config : slotConfigs) {
            for (String key : config.keys) {
                List<String> data = slotData.get(key);
                if (data != null && !data.isEmpty()) {
                    // Only the first item of each key counts: if keys hold [a, b], [c] and
                    // nothing, the result is [a, c].
                    values.add(data.get(0));
                }
            }
        }
        return values;
    }

    /**
     * 不再观察数据源；自动管理的数据源因此停止
     */
    public synchronized void release() {
        for (ISlotDataSource source : sources) {
            source.getObserverManager().deleteObserver(this);
        }
        // The configs are kept, so getSlotValues then returns an empty list until sources are set
        // again.
        sources.clear();
        slotData.clear();
    }
}
