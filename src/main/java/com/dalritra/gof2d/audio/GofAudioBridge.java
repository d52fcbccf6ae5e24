package com.dalritra.gof2d.audio;

import android.media.AudioManager;
import android.media.SoundPool;

import com.dalritra.gof2d.sys.GofManagerBase;

// 네이티브 측이 audio data 와 clip 을 만드는 창구.
public class GofAudioBridge
{
	public GofAudioBridge( GofManagerBase inMgr )
	{
		mGofMgr = inMgr;
		// At most SOUND_POOL_MAX_STREAMS (8) sounds play at once, all on the music stream. The
		// last argument is the sample-rate quality, and 0 is the default.
		soundPool = new SoundPool( SOUND_POOL_MAX_STREAMS , AudioManager.STREAM_MUSIC , 0 );
	}
	
	/**
	 * Raw resource id of a sound, by the file bridge's rule ("Name.ext" -> raw/name); 0 when the
	 * sound is not bundled.
	 */
	public int getResId( String in_filename )
	{
		return mGofMgr.GetFileBridge().getResId( in_filename );
	}
	
	public SoundPool getSoundPool()
	{
		return soundPool;
	}
	
	/**
	 * Type 1 loads the sound into the SoundPool, type 2 reads the WAV data for an AudioTrack;
	 * any other type only keeps the path, for a MediaPlayer clip.
	 */
	public GofAudioData createAudioData( int in_type , String in_srcPath , int in_runtime )
	{
		GofAudioData t_data = new GofAudioData( in_type , in_srcPath );
		if( in_type == 1 )
		{
			t_data.prepareForSoundPool( in_runtime );
		}
		else if( in_type == 2 )
		{
			t_data.prepareForAudioTrack();
		}
		return t_data;
	}
	
	public void releaseAudioData( GofAudioData in_data )
	{
		in_data.release();
	}
	
	// AudioTrack 용 데이터는 AudioTrack clip, 그 외에는 MediaPlayer clip
	public GofAudioClip createAudioClip( GofAudioData in_data , int in_callBackPtr )
	{
		// Only type 2 data gets an AudioTrack clip. Type 1 data, which was loaded into the
		// SoundPool, gets a MediaPlayer clip here like any other type.
		if( in_data.type == 2 )
		{
			return new GofAudioClipAudioTrack( in_data , in_callBackPtr );
		}
		return new GofAudioClipMediaPlayer( in_data , in_callBackPtr );
	}
	
	/**
	 * After this, getSoundPool returns null. A second call does nothing.
	 */
	public void destory()
	{
		if( soundPool != null )
		{
			soundPool.release();
			soundPool = null;
		}
	}
	
	static final int SOUND_POOL_MAX_STREAMS = 8;
	
	GofManagerBase mGofMgr;
	SoundPool soundPool;
}
