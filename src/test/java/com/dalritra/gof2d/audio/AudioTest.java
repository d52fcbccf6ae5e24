/*
 * Tests the audio bridge's three ways to play sound, chosen by the first argument of
 * createAudioData: 1 loads into a SoundPool, 2 plays raw PCM through an AudioTrack clip and 3
 * plays through a MediaPlayer clip. Sounds come from the app's resources (Beep.wav) or from the
 * documents folder, where docWav writes a WAV with an extra chunk to test header parsing. Clips
 * report the end of playback to the engine as playbackEnded with the id given to createAudioClip,
 * which the tests read from EngineCalls.
 */
package com.dalritra.gof2d.audio;

import static com.dalritra.gof2d.sys.ProgressAndDialogTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Looper;

import com.dalritra.gof2d.main.GofManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import engine.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	/** A 22050 Hz 16-bit stereo WAV in the documents folder, with a LIST chunk before its data. */
	private static File docWav(GofManager m) throws Exception {
		// 120 bytes: the 44-byte standard header, 12 for the LIST chunk and 64 data bytes; the
		// RIFF size field holds 120 - 8 = 112.
		ByteBuffer b = ByteBuffer.allocate(44 + 12 + 64).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		// PCM (1), 2 channels, 22050 Hz, byte rate 22050 * 4 = 88200, block align 4 and 16 bits
		// per sample.
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(22050)
				.putInt(22050 * 4).putShort((short) 4).putShort((short) 16);
		// A LIST chunk of size 4 holding only INFO sits before data, so the parser has to skip
		// chunks: data starts at 12 + 24 + 12 + 8 = 56, not the usual 44.
		b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes());
		b.put("data".getBytes()).putInt(64);
		// Samples are 1 to 64, so a first written byte of 1 shows playback began at the data
		// offset and not in the header.
		for (int i = 0; i < 64; i++)
			b.put((byte) (i + 1));
		File f = new File(m.GetFileBridge().getDocumentsPath(), "boom.wav");
		FileOutputStream out = new FileOutputStream(f);
		out.write(b.array());
		out.close();
		return f;
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls every 5 ms and fails after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(5))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	private static void idleFor(long ms) {
		// Advances the main looper's clock, which drives the shadow MediaPlayer's timed
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void wavFilesParsedAndAudioTrackClipPlaysLoopCount() throws Exception {
		GofManager m = start(true);
		GofAudioBridge bridge = m.GetAudioBridge();
		docWav(m);
		GofAudioData doc = bridge.createAudioData(2, "boom.wav", 0);
		// The expected text reads format, rate, channel, bits and data offset: 56 for the docWav
		// file, 44 for Beep.wav.
		assertEquals("1 22050 " + AudioFormat.CHANNEL_CONFIGURATION_STEREO + " " + AudioFormat.ENCODING_PCM_16BIT + " 56",
				doc.audioFormat + " " + doc.audioSampleRate + " " + doc.audioChannel + " " + doc.audioBits + " " + doc.wavStartOffset);
		GofAudioData raw = bridge.createAudioData(2, "Beep.wav", 0);
		assertEquals("1 8000 " + AudioFormat.CHANNEL_CONFIGURATION_MONO + " " + AudioFormat.ENCODING_PCM_8BIT + " 44",
				raw.audioFormat + " " + raw.audioSampleRate + " " + raw.audioChannel + " " + raw.audioBits + " " + raw.wavStartOffset);

		final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		GofAudioClip clip = bridge.createAudioClip(doc, 77);
		assertTrue(clip instanceof GofAudioClipAudioTrack);
		// playClip(2) returns 0 and plays the data twice: the listener sees two writes that each
		// begin with the first sample, then one end report with id 77.
		assertEquals(0, clip.playClip(2));
		waitUntil(() -> EngineCalls.last("playbackEnded") != null);
		assertEquals(77, EngineCalls.last("playbackEnded").args[0]);
		assertFalse(clip.isPlaying());
		assertEquals(2, written.size());
		assertEquals(1, written.get(0)[0]);
		assertEquals(1, written.get(1)[0]);

		// endless (0) until stopped; then the end is reported
		EngineCalls.clear();
		// A loop count of 0 keeps playing: more than four writes arrive with no end report, and
		// stopClip then brings the report with id 78.
		clip = bridge.createAudioClip(raw, 78);
		clip.playClip(0);
		waitUntil(() -> written.size() > 4);
		assertTrue(clip.isPlaying());
		assertNull(EngineCalls.last("playbackEnded"));
		clip.stopClip();
		waitUntil(() -> EngineCalls.last("playbackEnded") != null);
		assertEquals(78, EngineCalls.last("playbackEnded").args[0]);

		// Releasing drops the raw bytes, and an unknown file gives an empty array rather than
		// null.
		bridge.releaseAudioData(doc);
		assertNull(doc.rawData);
		assertEquals(0, bridge.createAudioData(2, "none.wav", 0).rawData.length);
	}

	@Test
	public void mediaPlayerClipEndsOnceOrLoopsPausesAndSetsVolume() throws Exception {
		// Every source gets a 100 ms duration and no preparation delay, so idling 150 ms lets one
		// full play end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		GofManager m = start(true);
		GofAudioBridge bridge = m.GetAudioBridge();
		GofAudioClip once = bridge.createAudioClip(bridge.createAudioData(3, "Beep.wav", 0), 90);
		assertTrue(once instanceof GofAudioClipMediaPlayer);
		// EMULATE makes the shadow handle calls in a wrong player state as a device would, rather
		// than ignoring them.
		shadowOf(((GofAudioClipMediaPlayer) once).mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		assertEquals(0, once.playClip(1));
		assertTrue(once.isPlaying());
		idleFor(150);
		assertFalse(once.isPlaying());
		assertEquals(1, EngineCalls.named("playbackEnded").size());
		assertEquals(90, EngineCalls.last("playbackEnded").args[0]);
		// stopped or paused (a single play stops), it plays again
		once.playClip(1);
		once.stopClip();
		assertEquals(0, once.playClip(1));
		assertTrue(once.isPlaying());
		once.pauseClip();
		assertFalse(once.isPlaying());
		once.resumeClip();
		assertTrue(once.isPlaying());
		once.releaseClip();

		docWav(m);
		GofAudioClip loop = bridge.createAudioClip(bridge.createAudioData(3, "boom.wav", 0), 91);
		MediaPlayer mp = ((GofAudioClipMediaPlayer) loop).mp;
		// Three passes of 100 ms each: after 150 ms it still plays, and pauseClip puts the player
		// itself in PAUSED.
		loop.playClip(3);
		idleFor(150);
		assertTrue(loop.isPlaying());
		loop.pauseClip();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
		loop.resumeClip();
		assertTrue(loop.isPlaying());
		// Volume is a percentage: 50 gives 0.5, and -3 is clamped to 0.
		loop.setVolume(50);
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);
		loop.setVolume(-3);
		assertEquals(0f, shadowOf(mp).getRightVolume(), 0);
		// the third pass ends it
		idleFor(300);
		assertFalse(loop.isPlaying());
		// Only one more end report appears, the loop's with id 91, so stopping, pausing and
		// releasing the first clip added none.
		assertEquals(2, EngineCalls.named("playbackEnded").size());
		assertEquals(91, EngineCalls.last("playbackEnded").args[0]);
		loop.releaseClip();
	}

	@Test
	public void soundPoolLoadsUnloadsAndBridgeIsDestroyedWithManager() throws Exception {
		GofManager m = start(true);
		GofAudioBridge bridge = m.GetAudioBridge();
		// Beep.wav resolves to a resource id; type 1 loads both it and the documents file into the
		// SoundPool with distinct nonzero ids, and releasing sets the id back to 0.
		int resId = bridge.getResId("Beep.wav");
		assertNotEquals(0, resId);
		GofAudioData beep = bridge.createAudioData(1, "Beep.wav", 0);
		assertNotEquals(0, beep.soundPoolId);
		docWav(m);
		GofAudioData boom = bridge.createAudioData(1, "boom.wav", 0);
		assertNotEquals(0, boom.soundPoolId);
		assertNotEquals(beep.soundPoolId, boom.soundPoolId);
		bridge.releaseAudioData(beep);
		assertEquals(0, beep.soundPoolId);

		// Stopping the manager clears its singleton, drops the SoundPool and makes the ReleaseJNI
		// call to the engine.
		m.stop();
		assertNull(GofManager.getInstance());
		assertNull(bridge.getSoundPool());
		assertNotNull(EngineCalls.last("ReleaseJNI"));
	}
}
