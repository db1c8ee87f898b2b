/*
 * Plays call tones through one lazily created singleton that wraps a single MediaPlayer. playSound
 * first broadcasts a stop command to a music service, then plays ringback (type 1), incoming
 * ringing (type 2) or the hangup tone (type 3). Each play method sets the audio mode to normal,
 * resets the shared player and selects the ring stream. Ringing and ringback loop a configured
 * asset, fall back to the bundled rkcloud_av_ring.mp3, and then to the system default ringtone.
 * The hangup tone plays once from its bundled asset only. stopPlayer stops whichever tone is
 * playing.
 */
package com.calvodor.av.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.calvodor.av.RKCloudAVManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.IOException;

public class AudioPlayer {
	// 日志TAG
	private static final String TAG = AudioPlayer.class.getSimpleName();
	// 播放器
	private MediaPlayer player = null;
	// 音频播放器
	private static AudioPlayer instance = null;

	private AudioPlayer() {
        // Every tone reuses this one player, so each play method calls reset() first, because
        // MediaPlayer accepts setDataSource only in its idle state.
        player = new MediaPlayer();
	}
	
	public static AudioPlayer getInstance() {
		if (instance == null) {
			instance =  new AudioPlayer();
		}
		return instance;
	}
	
	// 重置Android系统的音频状态
	private static void resetAudioMode() {
		AudioManager audioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	// 停止播放音频，无论是RING_BACK，还是RINGING
	public final void stopPlayer() {
		RKCloudLog.d(TAG, "----------stopAudioPlayer--begin----------");
        // stop() is skipped unless the player is playing, so a completed hangup tone or a failed
        // prepare leaves nothing to stop.
        if (player != null && player.isPlaying()) {
            try {
                RKCloudLog.d(TAG, "----------stopAudioPlayer--realy 1----------");
                player.stop();
                RKCloudLog.d(TAG, "----------stopAudioPlayer--realy 2----------");
            } catch (Exception e) {
                RKCloudLog.d(TAG, "stopAudioPlayer--exception info:" + e.getMessage());
            }
        }
        RKCloudLog.d(TAG, "----------stopAudioPlayer--end----------");
	}

	// 开始播放
	public final void playSound(int type) {
		// 停止音乐播放
		Intent intent = new Intent("com.android.music.musicservicecommand");
		// Sends the stop command on the stock music service's command broadcast so background
		// music does not play over the tone.
		intent.putExtra("command", "stop");
		RKCloud.getContext().sendBroadcast(intent);
		
		// Any type other than 1, 2 or 3 only stops the music.
		switch (type) {
		// 回铃音
		case 1:
			playRingBack();
			break;
		// 铃声
		case 2:
			playRinging();
			break;
		// 挂断声音
		case 3:
			playHandup();
			break;
		default:
			break;
		}
	}

	// 播放铃声
	private void playRinging() {
	    RKCloudLog.d(TAG, "----------playRinging--begin----------");

	    resetAudioMode();

        player.reset();
        
        // 设置音频流类型
        player.setAudioStreamType(AudioManager.STREAM_RING);
        
        // 设置循环播放
        player.setLooping(true);

        AssetFileDescriptor mediaFd = null;
        boolean bExist = false;
        
        try {
            // The asset name comes from RKCloudAVManager. An empty or null name skips straight to
            // the bundled file.
            String inCallRing = RKCloudAVManager.getInstance().getInCallRing();
            if (!TextUtils.isEmpty(inCallRing)) {
                mediaFd = RKCloud.getContext().getResources().getAssets().openFd(inCallRing);
                // A descriptor with no file descriptor or zero length counts as missing, so the
                // bundled file is tried.
                if (mediaFd != null && mediaFd.getFileDescriptor() != null && mediaFd.getLength() > 0) {
                    bExist = true;
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRinging--1--exception, info=" + e.getMessage());
        }
        
        try {
            if (!bExist) {
            	// Closes the unusable descriptor from the first attempt before reopening.
            	if (mediaFd != null) {
            		mediaFd.close();
            	}
            	mediaFd = RKCloud.getContext().getResources().getAssets().openFd("rkcloud_av_ring.mp3");
            	if(mediaFd != null && mediaFd.getFileDescriptor() != null && mediaFd.getLength() > 0) {
            		bExist = true;
            	}
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRinging--2--exception, info=" + e.getMessage());
        }
        
        try {
            if (bExist) {
                // The offset and length are passed because an asset descriptor from openFd can
                // point into the package file, and the asset is only that slice of it.
                player.setDataSource(mediaFd.getFileDescriptor(), mediaFd.getStartOffset(), mediaFd.getLength());
                mediaFd.close();
            } else {
                // Used only when neither asset is usable.
                player.setDataSource(RKCloud.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            
            // prepare() runs synchronously. Any failure in this block is logged, and no tone
            // plays.
            player.prepare();
            player.start();
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRinging--3--exception, info=" + e.getMessage());
        }

        RKCloudLog.d(TAG, "----------playRinging--end----------");
	}

    // 播放回铃音
	private void playRingBack() {
	    RKCloudLog.d(TAG, "----------playRingBack--begin----------");

	    resetAudioMode();

		player.reset();
		
		// 设置音频流类型
		player.setAudioStreamType(AudioManager.STREAM_RING);

		// 设置循环播放
		player.setLooping(true);
		
		AssetFileDescriptor mediaFd = null;
        boolean bExist = false;
        
        try {
            // Uses the outgoing ring setting and otherwise has the same fallback chain as
            // playRinging, including the same bundled file.
            String outCallRing = RKCloudAVManager.getInstance().getOutCallRing();
            if (!TextUtils.isEmpty(outCallRing)) {
                mediaFd = RKCloud.getContext().getResources().getAssets().openFd(outCallRing);
                if (mediaFd != null && mediaFd.getFileDescriptor() != null && mediaFd.getLength() > 0) {
                    bExist = true;
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRingBack--1--exception, info=" + e.getMessage());
        }
        
        try {
            if (!bExist) {
            	if (mediaFd != null) {
            		mediaFd.close();
            	}
            	mediaFd = RKCloud.getContext().getResources().getAssets().openFd("rkcloud_av_ring.mp3");
            	if(mediaFd != null && mediaFd.getFileDescriptor() != null && mediaFd.getLength() > 0) {
            		bExist = true;
            	}
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRingBack--2--exception, info=" + e.getMessage());
        }
        
        try {
            if (bExist) {
                player.setDataSource(mediaFd.getFileDescriptor(), mediaFd.getStartOffset(), mediaFd.getLength());
                mediaFd.close();
            } else {
                player.setDataSource(RKCloud.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            
            player.prepare();
            player.start();
        } catch (Exception e) {
            RKCloudLog.w(TAG, "playRingBack--3--exception, info=" + e.getMessage());
        }
        
        RKCloudLog.d(TAG, "----------playRingBack--end----------");
	}

	// 播放挂断声音
	private void playHandup() {
	    RKCloudLog.d(TAG, "----------playHandup--begin----------");
	    resetAudioMode();

	    player.reset();

	    // 设置音频流类型
	    player.setAudioStreamType(AudioManager.STREAM_RING);

	    // 不循环播放
	    player.setLooping(false);

	    try {
            // There is no fallback here. A missing or empty rkcloud_av_hangup.mp3 means no sound.
            AssetFileDescriptor mediaFd = RKCloud.getContext().getResources().getAssets().openFd("rkcloud_av_hangup.mp3");
            if(mediaFd != null && mediaFd.getFileDescriptor() != null && mediaFd.getLength() > 0) {
                player.setDataSource(mediaFd.getFileDescriptor(), mediaFd.getStartOffset(), mediaFd.getLength());
                mediaFd.close();
                player.prepare();
                player.start();
            }
        } catch (IOException e) {
            RKCloudLog.w(TAG, "playHandup--exception, info=" + e.getMessage());
        }
	    
	    RKCloudLog.d(TAG, "----------playHandup--end----------");
	}
}
