/*
 * Drives text-to-speech playback: it builds a NonBlockSyntherizer from saved settings, holds audio
 * focus while speaking, and turns engine return codes and handler messages into TtsListener
 * callbacks. init must run before config, speak or startTimer, since they use the synthesizer or
 * timerValues it sets up. start only requests focus and calls onReady; the caller then passes text
 * to speak, and each SPEECHFINISH message calls onReady again for the next piece. A one-second
 * Timer counts time on its own thread and posts to timerHandler, which stops the timer and
 * playback on the handler's thread.
 */
package com.bravizo.reader.txt.txtreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.TtsMode;
import com.bravizo.doc88lib.BaseActivity;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.reader.ReaderApp;
import com.bravizo.reader.txt.txtreader.control.InitConfig;
import com.bravizo.reader.txt.txtreader.control.NonBlockSyntherizer;
import com.bravizo.reader.txt.txtreader.listener.UiMessageListener;
import com.bravizo.reader.txt.txtreader.util.AutoCheck;
import com.bravizo.reader.txt.txtreader.util.OfflineResource;
import com.doc88reader.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TtsPlayer {
	
	BaseActivity context;
	
	private Timer timer;
	private TimerTask timerTask;
	TtsListener listener;
    private Handler timerHandler;
	
    /**
     * Sleep-timer limits, in the same unit as elapsedMillis, loaded from a resource array in
     * initSynthesizer and indexed by startTimer.
     */
    private int[] timerValues;
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 101;

    /**
     * Voice type handed to OfflineResource to pick the offline model files.
     */
    private String offlineVoice = "F";
    /**
     * Counts ERROR messages since the last start(); playback stops at the third.
     */
    private int errorCount = 0;
    
    private NonBlockSyntherizer synthesizer; // 离线合成对象
    
    private TtsMode ttsMode = TtsMode.MIX;
    private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;
	
    /**
     * Raised by 1000 on each timer tick and reset to 0 by stopTimer.
     */
    private int elapsedMillis = 0;
    
	public interface TtsListener {
		void onInitSuccess();
		void onReady();
		void onProgress(int index);
		void onResume();
		void onPause();
		void onStop();
		void onError();
	}
	
	/**
	 * timerHandler is bound to the constructing thread's looper, so the stop it performs runs
	 * there, not on the Timer thread.
	 */
	public TtsPlayer(BaseActivity ctx) {
		context = ctx;
		timerHandler = new Handler(new Handler.Callback() {
		     @Override
		     public boolean handleMessage(Message msg) {
		         // 执行timer时间到执行的方法
		    	 stopTimer();
		    	 stopPlayback();
		         return true;
		     }
		 });
		
	}
	
	public void init() {
		initSynthesizer();
	}
	
	/**
	 * Uses synthesizer directly, so init must have run.
	 */
	public void config() {
	  synthesizer.setParams(getParams());
	}
	
	public void setListener(TtsListener l) {
		listener = l;
	}
	
	/**
	 * Resets the error count, then refuses with a "please wait" toast while
	 * synthesizer.isSuccess() is false; otherwise asks for audio focus.
	 */
	public void start() {
		errorCount = 0;
        if (synthesizer != null && !synthesizer.isSuccess()) {
        	ToastUtils.showToast(context, "语音引擎正在合成，请稍后");
            return;
        }
        
        startPlayback(context);
	}
	
	/**
	 * Unlike pause, this also gives up audio focus.
	 */
	public void stop() {
		stopPlayback();
		abandonTheAudioFocus();
	}
	
	public void pause() {
		pausePlayback();
	}
	
	/**
	 * Releases any previous engine first so repeated init calls do not leave two engines, then
	 * builds an InitConfig from ReaderApp's source fields, the current params and a
	 * UiMessageListener that feeds mainHandler.
	 */
	private void initSynthesizer() {
        if (synthesizer != null) {
            synthesizer.release();
            synthesizer = null;
        }
        
        Resources resources = context.getResources();
        timerValues = resources.getIntArray(R.array.tts_timer_values);
        
        SharedPreferences pref = ReaderApp.getApplication().getSharedPreferences("TXT_TTS_SETTINGS",Context.MODE_PRIVATE); 
        // 设置初始化参数
        LoggerProxy.printable(true);
        UiMessageListener listener = new UiMessageListener(mainHandler);

        Map<String, String> params =  getParams();

        InitConfig initConfig = new InitConfig(ReaderApp.getInstance().sourceName,ReaderApp.getInstance().sourceUrl,ReaderApp.getInstance().sourceCode, ttsMode, params, listener);

        // AutoCheck answers with what=100; the handler only pulls its debug message under the
        // AutoCheck lock.
        AutoCheck.getInstance(ReaderApp.getApplication()).check(initConfig, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        autoCheck.obtainDebugMessage();
                    }
                }
            }
        });
        
        synthesizer = new NonBlockSyntherizer(context, initConfig, mainHandler);
	}
	
	/**
	 * Speaker and speed come from TXT_TTS_SETTINGS with defaults "0" and "9"; volume and pitch are
	 * fixed at "5"; the model file paths come from OfflineResource for offlineVoice.
	 */
	private Map<String, String> getParams() {
		SharedPreferences pref = ReaderApp.getApplication().getSharedPreferences("TXT_TTS_SETTINGS",Context.MODE_PRIVATE);
        Map<String, String> params = new HashMap<String, String>();
        // 设置在线发声音人
        params.put(SpeechSynthesizer.PARAM_SPEAKER, pref.getString("voicer_preference", "0"));
        // 设置合成的音量
        params.put(SpeechSynthesizer.PARAM_VOLUME, "5");
        // 设置合成的语速
        params.put(SpeechSynthesizer.PARAM_SPEED, pref.getString("speed_preference", "9"));
        // 设置合成的语调
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_SYNTHESIZE_WIFI);
        
        OfflineResource offlineResource = createOfflineResource(this.offlineVoice);
        params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilename());
        params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getModelFilename());
        
        return params;
	}
	
	 /**
	  * Returns null when construction throws, after printing the trace.
	  */
	 private OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource = null;
        try {
        	offlineResource = new OfflineResource(ReaderApp.getApplication(), voiceType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offlineResource;
    }
	 
	
	/**
	 * onReady is the go signal; without focus only a toast appears and no callback fires.
	 */
	private void startPlayback(Context context) {
        int result = requestTheAudioFocus();
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        	if (listener != null) listener.onReady();
        } else {
        	// 请求焦点失败
            ToastUtils.showToast(context, "请关闭其他音频后重试");
        }
	}
	
	/**
	 * Creates the AudioManager and focus listener once and reuses them, so abandonTheAudioFocus
	 * releases the same listener. Permanent focus is requested on STREAM_SYSTEM.
	 */
	private int requestTheAudioFocus() {
		if (mAudioManager == null)
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // Full gain resumes, permanent loss stops, and every transient loss or
                    // transient gain pauses.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                        	resumePlayback();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        	stopPlayback();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                        	pausePlayback();
                            break;
                    }
                }
            };
        }
        return mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_SYSTEM, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Does nothing if focus was never requested, since both objects are created lazily.
	 */
	private void abandonTheAudioFocus() {
		if (mAudioManager != null && mAudioFocusChangeListener != null)
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
	}

	/**
	 * Does nothing without an engine; a 0 return maps to onResume, anything else to onError.
	 */
	private void resumePlayback() {
		if (synthesizer == null) return;
		int ret = synthesizer.resume();
        if (listener != null) {
        	if (isSuccess(ret)) {
        		listener.onResume();
        	} else {
        		listener.onError();
        	}
        }
	}
    
    /**
     * Created with the field initializers on the constructing thread's looper; engine messages
     * arrive here through UiMessageListener.
     */
    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleUiMessage(msg);
        }

    };
    
	private void handleUiMessage(Message msg) {
		switch (msg.what) {
		case MainHandlerConstant.INIT_SUCCESS:
			if (listener != null) listener.onInitSuccess();
            break;
        case MainHandlerConstant.ERROR: {
        	// Only on the third error since start() does this stop playback and toast, with arg1
        	// -400 mapped to a message asking for one network connection. Below three, control
        	// falls into the SPEECHFINISH case, so onReady is called and the caller can feed the
        	// next text.
        	if (++errorCount >= 3) {
	        	stopPlayback();
	        	if (msg.arg1 == -400)
	        		ToastUtils.showToast(context, "阅读需要进行一次联网");
	        	else ToastUtils.showToast(context, "语音合成出错了，请稍后重试");
	        	listener.onError();
	            break;
        	}
        }
        case MainHandlerConstant.SPEECHFINISH: {
        	if (listener != null) listener.onReady();
        	break;
        }

        case MainHandlerConstant.SPEECHPROGRESS: {
        	// arg1 carries the progress index.
        	if (listener != null) listener.onProgress(msg.arg1);
            break;
            }
        default:
            break;
		}
	}
	
	/**
	 * As in stopPlayback and resumePlayback, a 0 engine return maps to the matching callback and
	 * anything else to onError.
	 */
	private void pausePlayback() {
		if (synthesizer != null) {
			int ret = synthesizer.pause();
			if (listener != null) {
	        	if (isSuccess(ret)) {
			        listener.onPause();
	        	} else {
	        		listener.onError();
	        	}
			}
		}
	}

	private void stopPlayback() {
		if (synthesizer != null) {
			int ret = synthesizer.stop();
			if (listener != null) {
				if (isSuccess(ret)) {
					listener.onStop();
				} else {
					listener.onError();
				}
			}
		}
	}
	
	  /**
     * 开始合成
     */
    public void speak( String text) {
        // A 0 return is reported at once as onProgress(0).
        if (synthesizer != null) {
        	int ret = synthesizer.speak(text);
        	if (listener != null) {
        		if (isSuccess(ret)) {
    	        	listener.onProgress(0);
	        	} else {
	        		listener.onError();
	        	}
        	}
        }
    }
    
	/**
	 * Leaves synthesizer null, so speak, pause, resume and stop do nothing until init runs again.
	 */
	public void release() {
        abandonTheAudioFocus();
        if (synthesizer != null) {
            synthesizer.release();
            synthesizer = null;
        }
	}
	
	/**
	 * Cancels any running timer and resets the count first; index 0 leaves no timer. The first
	 * tick runs at once, so with timerValues[index]=60000 the stop message goes out on the 60th
	 * tick, about 59 seconds later.
	 */
	public void startTimer(final int index) {
		stopTimer();
		
		if (index != 0) {
			if (timer == null) timer = new Timer();
			if (timerTask == null) {
				timerTask = new TimerTask() {  
				    @Override  
				    public void run() {  
				        elapsedMillis += 1000;
			        	// Sent again on each tick past the limit until the handler cancels the
			        	// timer.
			        	if (elapsedMillis >= timerValues[index])
			        		timerHandler.sendEmptyMessage(0);                 // 发送消息
				    }  
				};
			}
			  
			timer.schedule(timerTask, 0, 1000);
        }
	}
	
	/**
	 * A cancelled Timer or TimerTask cannot be scheduled again, so both are dropped and startTimer
	 * builds new ones.
	 */
	public void stopTimer() {
		if (timer != null) {
            timer.cancel();
            timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		elapsedMillis = 0;
	}
	   
    /**
     * The engine's return codes treat 0 as success and any other value as failure.
     */
    private boolean isSuccess(int ret) {
    	return ret == 0;
    }
}
