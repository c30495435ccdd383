/*
 * Wraps a wake-word helper so callers can start and stop listening without double-starting it. The
 * constructor reads a newline-separated word list from the app's assets and joins the lines with
 * '|' into one expression string. startWakeUp and stopWakeUp check the wakeUp flag, so repeated
 * calls do nothing until the state flips.
 */
package com.allenex.androidsdk.wakeup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.speech.asr.IWakeUpListener;
import com.baidu.android.speech.asr.WakeUpHelper2;
import com.baidu.android.speech.asr.audiosource.RecorderAudioSource;
import com.baidu.android.speech.asr.audiosource.SampleRate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WakeUpmanager {
	public final static int AssistActivity_MSG_WEAKUP_DELAYTORECOGNIZE = 0;
	public static String TAG = WakeUpmanager.class.getName();
	private Context context;
	private IWakeUpListener listener;
	private WakeUpHelper2 helper;
	private boolean wakeUp = false;
	private String wakeupWords;
	static {
        // Loads the native library once, when the class is initialised, before any constructor can
        // create the helper.
        System.loadLibrary("bdEASRAndroid.baiduspeech");
    }

	public WakeUpmanager(Context context, IWakeUpListener listener) {
		super();
		this.context = context;
		this.listener = listener;
		helper = new WakeUpHelper2(context);
		this.wakeupWords = this.loadWakeupConfig();
	}

	private String loadWakeupConfig(){
		String wakeupWords = null;
		try {
			wakeupWords = readStream(context.getResources().getAssets().open("wakeup.cfg"));
			// For a file holding "a\nb" this gives "a|b"; a trailing newline leaves a trailing
			// '|'.
			wakeupWords = wakeupWords.replace("\n", "|");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return wakeupWords;
	}
	
	private static String readStream(InputStream is) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count = is.read(buffer);
			while (count != -1) {
				bo.write(buffer, 0, count);
				count = is.read(buffer);
			}
			bo.close();
			is.close();
			return bo.toString();
		} catch (IOException e) {
			Log.i("FileTest", e.getMessage());
			return null;
		}
	}
	
	public String getWakeupwordsExpression(){
		return this.wakeupWords;
	}
	
	public boolean isWakeUp() {
		return wakeUp;
	}

	public void setWakeUp(boolean wakeUp) {
		this.wakeUp = wakeUp;
	}
	
	public void startWakeUp(){
		if(!isWakeUp()){
			// A new 16 kHz recorder source is created on every start, and the empty Bundle passes
			// no extra parameters to the helper.
			RecorderAudioSource audioSource = new RecorderAudioSource(SampleRate.FREQ_16K);
			Bundle params = new Bundle();
			helper.startListening(audioSource, listener, params);
			setWakeUp(true);
		}
	}
	
	public void stopWakeUp(){
		if(isWakeUp()){
			helper.cancel();
			setWakeUp(false);
		}
	}
}
