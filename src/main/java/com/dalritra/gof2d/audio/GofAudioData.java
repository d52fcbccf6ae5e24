/*
 * Holds one sound's source path and what a player needs to build it: a SoundPool id for type 1, or
 * the raw bytes of a WAV file for type 2. For type 2 it also keeps the file's format, rate,
 * channel and bit settings and the offset and length of its samples. The source is a resource when
 * the audio bridge resolves an id for srcPath, and otherwise a file under the app's files
 * directory. prepareForAudioTrack reads the whole file and walks its RIFF chunks to fill these
 * fields, and release unloads the pool sound and drops the bytes.
 */
package com.dalritra.gof2d.audio;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.SoundPool;

import com.dalritra.gof2d.main.GofManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 실제 Audio 를 네이티브로 쓰고 있는 AudioID 를 Prepare 하고 있는 클래스. SoundPool 에서 사용할수도 있고 audioTrack 에서 사용할수도 있음.
// 자신이 사용하는 sound 데이터를 네이티브 측으로부터 전달받고 그 값을 Audio 객체로 만들기 위한 기초 데이터를 여기서 확보하고 있음.
public class GofAudioData implements Cloneable
{	
	GofAudioData( int in_type , String in_srcPath )
	{
		type = in_type;
		srcPath = in_srcPath;
	}
	// 확보된 데이터 복제
	public Object clone()
	{
		Object o = null;
		 try {
			 	// Object.clone makes a shallow copy, so a clone shares the same rawData array.
			 	o = super.clone();
		 	}
		 	catch( CloneNotSupportedException e) 
		 	{
		 		assert(false);
		 	}
		 	return o;
	}
	
	// sound pool 에서 사용할때 유동적인 runtime 값 설정
	void prepareForSoundPool( int in_runtime )
	{
		assert type == 1;
		GofManager gm = GofManager.getInstance();
		Activity atv = gm.GetActivity();
		
		runtime = in_runtime;
		
		SoundPool _SoundPool = gab.getSoundPool();

		assert ( !srcPath.equals( "none.mp3" ) );
		
		int resId = gab.getResId( srcPath );
		if( resId != 0 )
		{
			// Priority 1 is passed for every load, whether from a resource or from a file path.
			soundPoolId = _SoundPool.load( atv , resId  , 1);
		}
		else
		{
			soundPoolId = _SoundPool.load(String.format("%s/%s", atv.getFilesDir().getAbsolutePath(), srcPath ), 1);
		}
	}
	// raw data 확보
	void prepareForAudioTrack()
	{
		assert type == 2;
		
		GofManager gm = GofManager.getInstance();
		GofAudioBridge gab = gm.GetAudioBridge();
		Activity atv = gm.GetActivity();
		
		InputStream ins = null;
		int resId = gab.getResId( srcPath );
		
		try
		{
			if( resId != 0 )
			{
				ins = atv.getResources().openRawResource( resId );
			}
			else
			{
				ins = new FileInputStream( String.format("%s/%s" , atv.getFilesDir().getAbsolutePath() , srcPath ) );
			}
			
			// The chunk walk below uses absolute indices into this array, so wavStartOffset can be
			// passed straight to AudioTrack.write.
			rawData = new byte[ins.available() ];
			ins.read(rawData);	
		}
		catch( Exception e)
		{
			// On a failed read rawData is empty and every format field keeps its previous value,
			// because parsing is skipped.
			rawData = new byte[0];
			try
			{
				if( ins != null ) ins.close();
			}
			catch( Exception e2 )
			{
			}
			return;
		}
		
		try
		{
			ins.close();
		}
		catch( Exception e)
		{
			
		}
		
		// 데이터 읽기
		int default_len = WAV_CHUNK_READ_LEN;
		if( default_len > rawData.length )
		{
			default_len = rawData.length;
		}
		
		// Only the first 1024 bytes, or the whole file if it is shorter, are visible, so every
		// chunk header up to the data chunk must fall inside them. The byte order is
		// little-endian, as in WAV files.
		ByteBuffer byteBuf = ByteBuffer.wrap( rawData , 0 , default_len );
		byteBuf.order( ByteOrder.LITTLE_ENDIAN);
		byteBuf.rewind();
		
		int nCurPostion = 0;
		
		boolean bIsNext = true;
		
		// WAVE file format chunk 읽어오면서 audio 정보 추출
		while( bIsNext )
		{
			byte[] ChunkName = new byte[WAV_CHUCK_ID_LEN];
			
			byteBuf.get( ChunkName, 0 , WAV_CHUCK_ID_LEN);
			String t_name = new String( ChunkName );
			
			int nChunkType = WAV_CHUNK_OTHER;
			
			if( t_name.compareTo(WAV_CHUNK_ID_RIFF) == 0)
			{
				nChunkType = WAV_CHUNK_HEADER;
			}
			else if( t_name.compareTo(WAV_CHUNK_ID_FMT) == 0 )
			{
				nChunkType = WAV_CHUNK_FMT;
			}
			else if( t_name.compareTo(WAV_CHUNK_ID_DATA) == 0 )
			{
				nChunkType = WAV_CHUNK_DATA;
			}
			
			nCurPostion += WAV_CHUCK_ID_LEN;
			byteBuf.position( nCurPostion );
			// The 4-byte chunk size directly follows the 4-byte id.
			int ChunkSize = byteBuf.getInt();
			
			
			switch( nChunkType )
			{
			case WAV_CHUNK_HEADER:
				// Skips the RIFF size and the 4-byte form type, going from 4 to 12, where the
				// first sub-chunk begins.
				nCurPostion += (WAV_CHUCK_ID_LEN +  WAV_CHUCK_SIZE_LEN);
				byteBuf.position( nCurPostion );
				break;
			case WAV_CHUNK_FMT:
				{
					audioFormat = byteBuf.getShort();
					int nChnnel = byteBuf.getShort();
					if( 1 == nChnnel )
					{
						audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;				
					}
					else if( 2 == nChnnel )
					{
						audioChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
					}
	
					audioSampleRate = byteBuf.getInt();
					// Skips the 4-byte byte rate and 2-byte block align to reach bits per sample.
					byteBuf.position( byteBuf.position() + 6 );
	
					int nBitWidth = byteBuf.getShort();
					if( 8 == nBitWidth )
					{
						audioBits = AudioFormat.ENCODING_PCM_8BIT;
					}
					else if( 16 == nBitWidth )
					{
						audioBits = AudioFormat.ENCODING_PCM_16BIT;
					}
					
					// Example: a fmt chunk at 12 with size 16 gives 16 + 16 + 4 = 36, the next
					// chunk id.
					nCurPostion += ChunkSize + WAV_CHUCK_SIZE_LEN;
					byteBuf.position( nCurPostion );
				}
				break;
			case WAV_CHUNK_DATA:
				// The position just after the size field is where samples start, 44 when the data
				// id sits at 36.
				wavStartOffset = byteBuf.position();
				wavDataLen = ChunkSize;
				
				bIsNext = false;
				break;
			case WAV_CHUNK_OTHER:
				// Unknown chunks are skipped by their declared size without being read.
				nCurPostion += ChunkSize + WAV_CHUCK_SIZE_LEN;
				byteBuf.position( nCurPostion );
				break;
			}
		}
	}
	
	public void release()
	{
		// Zero marks that no pool sound is held, so release can be called more than once.
		if( soundPoolId != 0 )
		{
			gab.getSoundPool().unload(soundPoolId);
			soundPoolId = 0;
		}
		rawData = null;
	}
	
	
	static final int WAV_CHUNK_HEADER = 0;
	static final int WAV_CHUNK_FMT = 1;
	static final int WAV_CHUNK_DATA = 2;
	static final int WAV_CHUNK_OTHER = 3;
	static final int WAV_CHUCK_ID_LEN = 4;
	static final int WAV_CHUCK_SIZE_LEN = 4;
	static final int WAV_CHUNK_READ_LEN = 1024;
	static final String WAV_CHUNK_ID_RIFF = "RIFF";
	static final String WAV_CHUNK_ID_FMT = "fmt ";
	static final String WAV_CHUNK_ID_DATA = "data";
	
	
	// 오디오 타입 ( 1:SoundPool , 2:AudioTrack )
	public int type;

	// 오디오 경로
	public String srcPath;

	/**
	 * Dereferences GofManager's instance during construction, so one must exist before any
	 * GofAudioData is created.
	 */
	GofAudioBridge gab = GofManager.getInstance().GetAudioBridge();
	
	// Sound pool 에서만 사용
	public int soundPoolId;
	
	// audioTrack 에서만 사용
	public int audioFormat;
	public int audioSampleRate;
	public int audioChannel;
	public int audioBits;
	
	public int wavStartOffset;
	public int wavDataLen;
	
	public byte[] rawData;
	
	public int runtime;
}
