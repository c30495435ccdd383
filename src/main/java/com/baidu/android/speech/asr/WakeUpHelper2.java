/*
 * Runs one wake-up detection task at a time and passes its callbacks to an IWakeUpListener through
 * a WakeUpLoopThread. startListening checks its arguments, wraps the listener in a frame adapter
 * and a wake-up callback adapter, builds a WakeUpAudioReader, and submits it to a thread pool. The
 * adapters post RecognitionMessages with ids 1 to 3 to the loop. The working flag is shared
 * between the synchronized methods and the error adapter, and destroy releases everything, after
 * which starting is refused.
 */
package com.baidu.android.speech.asr;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.speech.asr.audiosource.IAudioSource;
import com.baidu.android.speech.asr.wakeup.AudioFrame;
import com.baidu.android.speech.asr.wakeup.FrameConsumer;
import com.baidu.android.speech.asr.wakeup.RecognitionMessage;
import com.baidu.android.speech.asr.wakeup.RecognitionTaskRef;
import com.baidu.android.speech.asr.wakeup.ResourceManager;
import com.baidu.android.speech.asr.wakeup.WakeUpAudioReader;
import com.baidu.android.speech.asr.wakeup.WakeUpCallback;
import com.baidu.android.speech.asr.wakeup.WakeUpLoopThread;
import com.baidu.android.speech.asr.util.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final public class WakeUpHelper2 {
  private Context context;
  private ResourceManager resourceManager;
  private WakeUpLoopThread messageLoop;
  private WakeUpAudioReader wakeUpTask;
  private ThreadPoolExecutor executor;
  /**
   * Set by startListening and cleared by cancel, destroy and task errors; a detection does not
   * clear it, so startListening keeps returning code 3 until one of those happens.
   */
  private volatile boolean working = false;

  public WakeUpHelper2(Context context) {
    this.context = context;
    resourceManager = new ResourceManager(context);
    messageLoop = new WakeUpLoopThread();
    messageLoop.start();
    LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    // The queue is unbounded, so the pool effectively stays at its two core threads.
    executor = new ThreadPoolExecutor(2, 4, 1500, TimeUnit.MILLISECONDS, workQueue);
  }

  public final class WakeUpFrameListener implements FrameConsumer {
    private IWakeUpListener listener;
    private RecognitionTaskRef taskRef;
    private WakeUpHelper2 outer = WakeUpHelper2.this;

    public WakeUpFrameListener(IWakeUpListener listener) {
      this.listener = listener;
    }

    public final void setTaskRef(RecognitionTaskRef ref) {
      taskRef = ref;
    }

    @Override
    public final void onFrame(AudioFrame audioFrame) {
      // Each frame is posted as message 3; after destroy the loop is null and frames are dropped.
      if (outer.messageLoop != null) {
        RecognitionMessage msg = new RecognitionMessage(
            3, audioFrame, taskRef, listener);
        outer.messageLoop.post(msg);
      }
    }
  }

  public final class WakeUpCallbackImpl implements WakeUpCallback {
    private IWakeUpListener listener;
    private RecognitionTaskRef taskRef;
    private WakeUpHelper2 outer = WakeUpHelper2.this;

    public WakeUpCallbackImpl(IWakeUpListener listener) {
      this.listener = listener;
    }

    public final void setTaskRef(RecognitionTaskRef ref) {
      taskRef = ref;
    }

    @Override
    public final void onError(int error) {
      DebugLog.log("WakeUpHelperImpl", "onError ");
      if (outer.messageLoop != null) {
        RecognitionMessage msg = new RecognitionMessage(
            1, error,
            taskRef, listener);
        outer.messageLoop.post(msg);
      }
      // Posting message 1 and then clearing working lets a task that fails on its own free the
      // helper for a new startListening.
      outer.working = false;
    }

    @Override
    public final void onWakeUp(String cmdId) {
      DebugLog.log("WakeUpHelperImpl", "onWakeUp ");
      // A detection posts message 2 with the command id string and leaves working set.
      if (outer.messageLoop != null) {
        RecognitionMessage msg = new RecognitionMessage(
            2, cmdId,
            taskRef, listener);
        outer.messageLoop.post(msg);
      }
    }
  }

  /**
   * Blocks the caller, polling every 50 ms until the task reports finished, and holds the lock so
   * no new task can start meanwhile; the reference is then dropped.
   */
  public final synchronized void cancel() {
    DebugLog.log("WakeUpHelperImpl", "cancel");
    if (wakeUpTask != null) {
      wakeUpTask.setCanceled(true);
      while (!wakeUpTask.isFinished()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      wakeUpTask = null;
      DebugLog.log("WakeUpHelperImpl", "finish cancel");
    }
    working = false;
  }

  public final synchronized void startListening(IAudioSource source, IWakeUpListener listener, Bundle wakeUpParams) {
    DebugLog.log("WakeUpHelperImpl", "startListening mWorking " + working);
    if (source == null) {
      if (listener != null) {
        // Invalid args
        listener.onError(1);
      }
      return;
    }

    // destroy nulls both fields, so any start after destroy ends here with code 2.
    if (context == null || resourceManager == null) {
      if (listener != null) {
          // Invalid args
          listener.onError(2);
      }
      return;
    }

    if(working) {
      if(listener != null) {
        listener.onError(3);
      }
      return;
    }

    // A null Bundle is replaced by an empty one, so the reader always receives a Bundle.
    if (wakeUpParams == null) {
      wakeUpParams = new Bundle();
    }

    WakeUpFrameListener frameListener = new WakeUpFrameListener(listener);
    WakeUpCallbackImpl wakeUpCallbackImpl = new WakeUpCallbackImpl(listener);

    wakeUpTask = new WakeUpAudioReader(context, executor, source, resourceManager, wakeUpParams, frameListener, wakeUpCallbackImpl);
    frameListener.setTaskRef(wakeUpTask);
    wakeUpCallbackImpl.setTaskRef(wakeUpTask);
    // The flag is set before submission, so a second call arriving while the task is queued is
    // already refused with code 3.
    working = true;
    executor.execute(wakeUpTask);
  }

  /**
   * Cancels and waits for the task before stopping the loop, releasing the resource manager and
   * shutting down the pool; context is cleared last.
   */
  public final synchronized void destroy() {
    DebugLog.log("WakeUpHelperImpl", "destroy ");
    if(wakeUpTask != null) {
      wakeUpTask.setCanceled(true);
      while (!wakeUpTask.isFinished()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      wakeUpTask = null;
    }

    if (messageLoop != null) {
      messageLoop.setStopped(true);
      messageLoop = null;
    }
    if (resourceManager != null) {
      resourceManager.release();
      resourceManager = null;
    }
    if(executor != null) {
      executor.shutdown();
      executor = null;
    }
    context = null;
    working = false;
  }
}
