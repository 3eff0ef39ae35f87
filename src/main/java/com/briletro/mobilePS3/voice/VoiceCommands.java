/*
 * Keeps Android speech recognition listening in a loop while enabled, passing the top recognised
 * phrase to MainActivity.notifyUser. Enabling calls activateSpeech, which mutes the music stream
 * on Jelly Bean and later and then starts the recognizer. When the recognizer is ready, the
 * listener unmutes and starts a five-second timer that restarts listening if no speech begins.
 * Results and errors each call activateSpeech again, so the loop runs until setEnabled(false)
 * clears the flag, cancels the timer and the recognizer, and unmutes.
 */
package com.briletro.mobilePS3.voice;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.briletro.mobilePS3.MainActivity;

import java.util.ArrayList;

public class VoiceCommands {
	public String[] commands;
	private MainActivity parent;
	private boolean voiceCommands;
	private SpeechRecognizer sr;
	private AudioManager mAudioManager;
	Intent mSpeechRecognizerIntent;
    
    /**
     * True only between starting the timer in onReadyForSpeech and its finish or cancel, so the
     * start of speech and errors cancel only a running timer.
     */
    private boolean mNoSpeechCountDownOn;
	

	public VoiceCommands(MainActivity act) {
		parent = act;

		sr = SpeechRecognizer.createSpeechRecognizer(act);
        sr.setRecognitionListener(new listener());
        
        mAudioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);

        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"voice.recognition.test");
        // Up to five hypotheses are requested, but onResults uses only the first.
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
	}
	
    /**
     * Disabling cancels the timer even when it is idle; cancelling an idle CountDownTimer does
     * nothing.
     */
    public void setEnabled(boolean value) {
    	voiceCommands = value;
    	if(value)
    		activateSpeech();
    	else {
    		mNoSpeechCountDown.cancel();
    		sr.cancel();
    		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    	}
    }
	

    // Restarts listening when no speech begins within 5 seconds
    private CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }
	
        @Override
        public void onFinish() {
        	mNoSpeechCountDownOn = false;
    		// Cancels the stalled session before starting a fresh one with the same intent.
    		sr.cancel();
        	sr.startListening(mSpeechRecognizerIntent);
        }
    };
	
	private void activateSpeech() {
		if(voiceCommands) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	        sr.startListening(mSpeechRecognizerIntent);
		}
	}
	
	class listener implements RecognitionListener {           
		    public void onReadyForSpeech(Bundle params) {
		        // Below Jelly Bean neither the timer nor the unmute runs here, matching
		        // activateSpeech, which mutes only from Jelly Bean on.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		            mNoSpeechCountDownOn = true;
		            mNoSpeechCountDown.start();
		            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		        }
		    }
		         
		    public void onBeginningOfSpeech(){
		        if (mNoSpeechCountDownOn){
		            mNoSpeechCountDownOn = false;
		            mNoSpeechCountDown.cancel();
		        }
		    }
		         
		    public void onRmsChanged(float rmsdB){}
		         
		    public void onBufferReceived(byte[] buffer) {}
		         
		    public void onEndOfSpeech() {}
		         
		    public void onError(int error){
		    	if (mNoSpeechCountDownOn){
		    		mNoSpeechCountDownOn = false;
		    		mNoSpeechCountDown.cancel();
		    	}
		    	mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false); // undo activateSpeech's mute if no ready came
		    	activateSpeech();
		    }
		         
		    /**
		     * Empty or missing results are skipped, but listening still restarts.
		     */
		    public void onResults(Bundle results) {
		        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		        
		        if (data != null && data.size() >= 1) {
		        	parent.notifyUser(data.get(0));
		        }
		        activateSpeech();
		    }
		         
		    public void onPartialResults(Bundle partialResults) {}
		         
		    public void onEvent(int eventType, Bundle params) {}
	}
}
