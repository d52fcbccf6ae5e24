package com.dalritra.gof2d.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dalritra.gof2d.main.GofManager;

import java.io.File;

// mediaPlayer를 이용한 단안 Audio Clip 구현 클래스
public class GofAudioClipMediaPlayer extends GofAudioClip implements MediaPlayer.OnCompletionListener
{
	/**
	 * Loads a bundled resource when getResId finds one, otherwise the file under the app files
	 * directory; mp stays null if creation fails.
	 */
	public GofAudioClipMediaPlayer( GofAudioData in_data , int in_callBackPtr )
	{
		super( in_data , in_callBackPtr );
		GofManager gm = GofManager.getInstance();
		GofAudioBridge gab = gm.GetAudioBridge();
		Activity atv = gm.GetActivity();
		
		int resId = gab.getResId( in_data.srcPath );
		if( resId != 0 )
		{
			mp = MediaPlayer.create(atv, resId);
		}
		else
		{
			Uri callUri = Uri.fromFile( new File( String.format("%s/%s", atv.getFilesDir().getAbsolutePath() , in_data.srcPath ) ) );
			mp = MediaPlayer.create(atv, callUri);
		}

		if( this.mp != null )
		{
			this.mp.setOnCompletionListener(this);
		}
	}
	
	// 사운드 release
	public void releaseClip()
	{
		if( mp != null )
		{
			if( mp.isPlaying() )
			{
				stopClip();
			}
			mp.release();
			mp = null;
		}
	}
	
	// 사운드 play 하기
	public int playClip( int in_count )
	{
		if( mp == null )
			return -1;

		// Must run before start so the looping flag is set before playback begins.
		setLoopCount(in_count);
		mp.start();
		return 0;
	}
	
	// 사운드 멈추기
	public void stopClip()
	{
		if( mp != null && isPlaying() )
		{
			mp.stop();
			// 멈춘 player 는 다시 prepare 해야 start 할 수 있다.
			try
			{
				mp.prepare();
			}
			catch( Exception e )
			{
			}
		}
	}
	
	// 루프 중이면 resume 할 수 있도록 pause 하고, 아니면 stop 한다.
	public void pauseClip()
	{
		if( mp == null ) return;
		if( mp.isLooping() || play_loop_max > 1 )
		{
			mp.pause();
		}
		else
		{
			stopClip();
		}
	}
	public void resumeClip()
	{
		if( mp != null )
		{
			mp.start();
		}
	}
	
	// 플레이중인지 체크하는 API
	public boolean isPlaying()
	{
		if( mp != null )
		{
			return mp.isPlaying();
		}
		else
		{
			return false;
		}
	}
	
	// 사운드 볼륜 조정
	public void setVolume( int in_vol )
	{
		if ( mp != null )
		{
			// 볼륨은 1~100 으로 들어오므로 
			// 0 ~ 1.0 사이의 값으로 변경한다. 
			if( in_vol <= 0 ) in_vol = 0;
			float t_vol = in_vol/100.0f;
			mp.setVolume( t_vol , t_vol );
		}
	}

	/**
	 * Counts completions against play_loop_max; a max of zero or less never fires the end
	 * callback.
	 */
	public void onCompletion(MediaPlayer in_mp) {
		// 만약 loop 가 걸려있다면 카운팅을 해서 다되면 callback call, loop 가 없다면 끝.
		if( play_loop_max > 0 )
		{
			play_loop_current++;
			if( play_loop_max == play_loop_current )
			{
				stopClip();
				invokeJniPlaybackEnded();
			}
			else
			{
				mp.start();
			}
		}
	}
	
	// 루프카운트 설정. 0 이하면 무한 반복하고, 그 외에는 onCompletion 에서 횟수만큼 다시 재생한다.
	public void setLoopCount( int in_count )
	{
		if( mp != null )
		{
			if( in_count > 0 )
			{
				mp.setLooping( false );
			}
			else
			{
				mp.setLooping( true );
			}
		}

		play_loop_max = in_count;
		play_loop_current = 0;
	}
	
	MediaPlayer mp;
}
