package com.dalritra.gof2d.audio;

// 하나의 재생 단위(clip). 네이티브 측이 넘긴 callBackPtr 로 재생이 끝났음을 알린다.
public abstract class GofAudioClip
{
	public GofAudioClip( GofAudioData in_data , int in_callBackPtr )
	{
		data = in_data;
		callBackPtr = in_callBackPtr;
	}
	
	public abstract void releaseClip();
	
	// 0 on success, -1 when there is nothing to play
	public abstract int playClip( int in_count );
	
	public abstract void stopClip();
	
	public abstract void pauseClip();
	
	public abstract void resumeClip();
	
	public abstract boolean isPlaying();
	
	// in_vol : 0 ~ 100
	public abstract void setVolume( int in_vol );
	
	// 재생 끝남을 네이티브에 알림
	protected void invokeJniPlaybackEnded()
	{
		playbackEnded( callBackPtr );
	}
	
	/**
	 * Implemented in native code. The clip passes back the callBackPtr it was made with, so the
	 * native side can tell which clip ended.
	 */
	private native void playbackEnded( int in_callBackPtr );
	
	GofAudioData data;
	int callBackPtr;
	
	// 반복 재생 횟수와 지금까지 재생한 횟수
	int play_loop_max = 0;
	int play_loop_current = 0;
}
