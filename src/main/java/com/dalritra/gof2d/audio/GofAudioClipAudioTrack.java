/*
 * Plays a clip by writing the WAV sample bytes of a GofAudioData into a streaming AudioTrack from
 * a worker thread, once per remaining loop. stopClip ends that loop by setting looping_count to -1
 * and stopping the track. endCallback then releases the track and reports the end through
 * invokeJniPlaybackEnded. Infinite play uses LOOPING_MAX; pauseClip saves it in backup_looping so
 * endCallback keeps the track and resumeClip can restart it.
 */
package com.dalritra.gof2d.audio;

import android.media.AudioManager;
import android.media.AudioTrack;

public class GofAudioClipAudioTrack extends GofAudioClip implements AudioTrack.OnPlaybackPositionUpdateListener {
	
	public GofAudioClipAudioTrack( GofAudioData in_data , int in_callBackPtr )
	{
		super(in_data , in_callBackPtr);
		// buffer확보
		int t_bufSize = AudioTrack.getMinBufferSize(
				in_data.audioSampleRate, 
				in_data.audioChannel , 
				in_data.audioBits);
		
		mAudioTrack = 
			new AudioTrack(AudioManager.STREAM_MUSIC, 
				in_data.audioSampleRate, 
				in_data.audioChannel, 
				in_data.audioBits, 
				t_bufSize, 
				AudioTrack.MODE_STREAM);
		
		mAudioTrack.setPlaybackPositionUpdateListener(this);
	}
	
	@Override
	public void releaseClip() {
		if( bPlaying )
		{
			synchronized(this)
			{
				stopClip();
			}
		}
		else
		{
			synchronized(this)
			{
				if( mAudioTrack != null )
				{
					mAudioTrack.release();
					mAudioTrack = null;
				}
			}
		}
	}

	@Override
	public int playClip(final int loopCnt) {
		if( data.rawData == null )
		{
			return -1;
		}
		bPlaying = true;
		looping_count = loopCnt;
		// Example: playClip(0) sets 99999, which the worker never decrements, so it loops until
		// stopClip.
		if( looping_count <= 0 )
		{
			looping_count = LOOPING_MAX;
		}
		
		new Thread(){

			@Override
			public void run() {
				if ( mAudioTrack != null)
				{
					// looping_count 에 걸린 횟수로 Audio Loop 진행
					while( looping_count > 0)
					{
						try
						{
							mAudioTrack.play();
							mAudioTrack.write(data.rawData , data.wavStartOffset , data.wavDataLen);
							// LOOPING_MAX 일경우 무한루프.
							if( LOOPING_MAX != looping_count )
							{
								looping_count--;
							}
						}
						catch(Exception e)
						{
							// Any exception from play or write ends the loop, and endCallback
							// still runs.
							looping_count = -1;
						}
					}
				}
				// 끝나면 callback
				endCallback();
			}
			
		}.start();
		
		return 0;
	}
	
	@Override
	public void onMarkerReached(AudioTrack track) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack track) {
	}
	
	public void endCallback()
	{
		synchronized(this)
		{
			// Skipped for a paused infinite clip, so the track survives for resumeClip; stopClip
			// has already cleared bPlaying.
			if( backup_looping != LOOPING_MAX )
			{
				if( mAudioTrack != null )
				{
					mAudioTrack.release();
					mAudioTrack = null;
				}
				bPlaying = false;
				invokeJniPlaybackEnded();
			}
		}
	}

	@Override
	public void stopClip() {
		synchronized(this)
		{
			if( bPlaying  )
			{
				looping_count = -1;
								
				if ( mAudioTrack != null )
				{
					try
					{
						mAudioTrack.stop();
					}
					catch(Exception e)
					{
						
					}
				}
				bPlaying = false;
			}
		}
	}

	@Override
	public void pauseClip() {
		if( looping_count == LOOPING_MAX )
		{
			backup_looping = LOOPING_MAX;
		}
		stopClip();
	}

	@Override
	public void resumeClip() {
		if( backup_looping == LOOPING_MAX )
		{
			synchronized(this)
			{
				playClip( 0 );
			}
		}
		// Cleared after any resume, so the next end of playback releases the track.
		backup_looping = 0;		
	}

	@Override
	public boolean isPlaying() {
		return bPlaying;
	}

	@Override
	public void setVolume(int in_vol) {
		synchronized(this)
		{
			if ( mAudioTrack != null )
			{
				// Example: volume 50 becomes 0.5 for both channels.
				float t_vol = (float)in_vol/100.0f;
				mAudioTrack.setStereoVolume(t_vol , t_vol);
			}
		}
	}
	
	final static int LOOPING_MAX = 99999;
	AudioTrack mAudioTrack;
	boolean bPlaying = false;
	/**
	 * Written by stopClip on the caller's thread and read by the worker loop.
	 */
	volatile int looping_count = 0;
	int backup_looping = 0;
}
