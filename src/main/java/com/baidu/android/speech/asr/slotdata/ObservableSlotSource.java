/*
 * Base for slot data sources that push changes to observers through an inner Observable.
 * notifyChanged re-reads getData, compares the list hash with the last one sent, and notifies only
 * when it differs. With autoManaged true, each add or delete of observers calls stop if none
 * remain and start otherwise. Subclasses must therefore tolerate start being called again while
 * observers already exist.
 */
package com.baidu.android.speech.asr.slotdata;

import android.content.Context;
import android.util.Log;

import com.baidu.android.speech.asr.NoProGuard;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 可观察的槽位数据，上层通过注册/反注册观察者来接收数据变化通知
 */
public abstract class ObservableSlotSource implements NoProGuard, ISlotDataSource {

    private Observable observerManager = new ObserverManager();

    /**
     * Starts at -1, the same value a null list maps to, so a null first read sends no
     * notification.
     */
    private int lastDataHash = -1;

    /**
     * SlotData的类型
     */
    private String dataType;

    /**
     * 是否根据观察者数量自动调用start/stop，true为自动管理
     */
    private boolean autoManaged;

    protected Context mContext;

    /**
     * 构造一个可观察的槽位数据
     * 
     * @param context 上下文
     * @param slotType 槽位的类型
     * @param autoManaged 是否自动管理状态,true为自动管理
     * @see ObservableSlotSource#start()
     * @see ObservableSlotSource#stop()
     */
    public ObservableSlotSource(Context context, String slotType, boolean autoManaged) {
        // Keeps the application context rather than the one passed in, so the source does not hold
        // a shorter-lived component.
        this.mContext = context.getApplicationContext();
        dataType = slotType;
        this.autoManaged = autoManaged;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    @Override
    public Observable getObserverManager() {
        return observerManager;
    }

    protected void notifyChanged() {
        if (Log.isLoggable("ObservableSlotSource", Log.DEBUG))
            Log.d("ObservableSlotSource", "notifyChanged Observer size is " + observerManager.countObservers());
        List<String> data = getData();
        int dataHash = -1;
        if (data != null) {
            // Equal lists hash the same even as new instances, so rebuilding an unchanged list
            // does not wake the observers.
            dataHash = data.hashCode();
        }
        if (lastDataHash != dataHash) {
            lastDataHash = dataHash;
            observerManager.notifyObservers(this);
        } else {
            if (Log.isLoggable("ObservableSlotSource", Log.DEBUG))
                Log.d("ObservableSlotSource", "data not changed");
        }
    }

    /**
     * 自动管理时，观察者数量变化后：为0时stop，否则start
     */
    final class ObserverManager extends Observable {

        @Override
        public final void addObserver(Observer observer) {
            // Observable ignores an observer that is already registered, but start still runs
            // again here.
            super.addObserver(observer);
            if (autoManaged) {
                if (countObservers() == 0) {
                    stop();
                } else {
                    start();
                }
            }

        }

        @Override
        public final synchronized void deleteObserver(Observer observer) {
            super.deleteObserver(observer);
            if (autoManaged) {
                if (countObservers() == 0) {
                    stop();
                } else {
                    start();
                }
            }
        }

        @Override
        public final synchronized void deleteObservers() {
            super.deleteObservers();
            if (autoManaged) {
                // Inside this synchronized method the count is always zero after deleteObservers,
                // so with autoManaged this always ends in stop.
                if (countObservers() == 0) {
                    stop();
                } else {
                    start();
                }
            }
        }

        @Override
        public final void notifyObservers(Object data) {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag again during the call.
            this.setChanged();
            super.notifyObservers(data);
        }
    }

    /**
     * 自动管理时，有观察者时调用
     */
    public abstract void start();

    /**
     * 自动管理时，没有观察者时调用
     */
    public abstract void stop();
}
