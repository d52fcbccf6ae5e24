package com.dalritra.gof2d.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import com.dalritra.funtero.FunteroMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import engine.EngineCalls;
import testsupport.TestApp;

/** Touches given to the game's GL view reach the engine's runLoop on the next frame. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	/**
	 * Values of the kind byte in a touch record. A move is reported as HOVER.
	 */
	static final int BEGAN = 1, ENDED = 2, HOVER = 4, CANCELLED = 16;

	MyGLSurfaceView view;
	FunterSurfaceView.Renderer renderer;

	@Before
	public void setUp() {
		TestApp.create();
		view = FunteroMain.mGofMgr.CreateGLSurface(true);
		renderer = FunteroMain.mGofMgr.GetGLRenderer();
	}

	/** Gives one single-pointer event to the view. */
	void touch(int action, long time, int x, int y) {
		// Down time and meta state are 0. Only the event time matters here, because moves are
		// thinned by it.
		MotionEvent ev = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		// The event comes from MotionEvent's pool, so it goes back once dispatched and is not used
		// after this.
		ev.recycle();
	}

	/** Gives an event of several fingers (ids 0..n-1 at x = 10 + 100 * id, y = 20) to the view. */
	void fingers(int action, int n) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 100 * i;
			coords[i].y = 20;
		}
		// The arguments after the coords are meta state 0, button state 0, x and y precision 1,
		// device 0, edge flags 0, source 0 and flags 0.
		MotionEvent ev = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/** Draws a frame and returns the records runLoop got (count checked), or null when it was not called. */
	byte[] frame(int count) {
		// Counted before drawing, so an earlier runLoop call is not taken for this frame's.
		int before = EngineCalls.named("runLoop").size();
		renderer.onDrawFrame(null);
		List<EngineCalls.Call> calls = EngineCalls.named("runLoop");
		if (calls.size() == before)
			return null;
		EngineCalls.Call c = calls.get(calls.size() - 1);
		assertEquals(count, c.args[0]);
		byte[] buf = (byte[]) c.args[1];
		if (count == 0) {
			assertNull(buf);
			return new byte[0];
		}
		// The buffer is one count byte followed by that many 10-byte records. For example, count 3
		// reads bytes 1 to 30.
		assertEquals(count, buf[0]);
		byte[] recs = new byte[count * 10];
		System.arraycopy(buf, 1, recs, 0, recs.length);
		return recs;
	}

	/** The 10-byte record: session, kind, x, y, previous x, y (16 bits each, little-endian). */
	static byte[] rec(int session, int kind, int x, int y, int bx, int by) {
		// Little-endian, low byte first. For example, 513 = 0x0201 is stored as 0x01, 0x02.
		return new byte[] { (byte) session, (byte) kind, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
				(byte) bx, (byte) (bx >> 8), (byte) by, (byte) (by >> 8) };
	}

	static byte[] cat(byte[]... recs) {
		byte[] all = new byte[recs.length * 10];
		for (int i = 0; i < recs.length; i++)
			System.arraycopy(recs[i], 0, all, i * 10, 10);
		return all;
	}

	@Test
	public void touchesReachRunLoopOnNextFrameAndCancelGivesOneCancelledRecord() {
		touch(MotionEvent.ACTION_DOWN, 1000, 300, 513);
		touch(MotionEvent.ACTION_MOVE, 1020, 310, 520);
		touch(MotionEvent.ACTION_UP, 1040, 310, 520);
		// Touches wait in a queue: runLoop is not called until a frame is drawn.
		assertEquals(0, EngineCalls.named("runLoop").size());

		// the first BEGAN has no previous point (0x0000)
		assertArrayEquals(cat(rec(0, BEGAN, 300, 513, 0, 0), rec(0, HOVER, 310, 520, 300, 513),
				rec(0, ENDED, 310, 520, 310, 520)), frame(3));
		// The frame drained the queue, so the next frame gets runLoop(0, null).
		assertArrayEquals(new byte[0], frame(0));

		touch(MotionEvent.ACTION_DOWN, 2000, 50, 60);
		touch(MotionEvent.ACTION_MOVE, 2030, 70, 80);
		touch(MotionEvent.ACTION_CANCEL, 2040, 70, 80);
		// In the same tick, the cancel leaves one record with all positions 0. The BEGAN and the
		// move before it are not sent.
		assertArrayEquals(rec(0, CANCELLED, 0, 0, 0, 0), frame(1));
		// the cancel closed the session: a new finger 0 begins afresh
		touch(MotionEvent.ACTION_DOWN, 3000, 5, 6);
		// Only session, kind, x and y (6 bytes) are compared. The previous point is not checked.
		assertArrayEquals(Arrays.copyOf(rec(0, BEGAN, 5, 6, 0, 0), 6), Arrays.copyOf(frame(1), 6));
	}

	@Test
	public void movesAreThinnedTo18msAndUnchangedPositionsDropped() {
		touch(MotionEvent.ACTION_DOWN, 1000, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 1010, 20, 20); // 10 ms after BEGAN: dropped
		// This is 18 ms after the BEGAN, so it is kept. Its previous point is the BEGAN's 10,10,
		// not the dropped 20,20.
		touch(MotionEvent.ACTION_MOVE, 1018, 30, 30);
		touch(MotionEvent.ACTION_MOVE, 1040, 30, 30); // same place: dropped
		assertArrayEquals(cat(rec(0, BEGAN, 10, 10, 0, 0), rec(0, HOVER, 30, 30, 10, 10)), frame(2));
	}

	@Test
	public void multiTouchOffTakesEffectAtTickBoundary() {
		// The switch does not apply to the tick in progress: the second finger below still opens a
		// session.
		FunteroMain.mGofMgr.enableMultiTouch(false);
		fingers(MotionEvent.ACTION_DOWN, 1);
		// Pointer index 1 goes into the action's index bits. Since fingers() gives all n pointers,
		// index 1 is the new finger, id 1.
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
		assertArrayEquals(cat(rec(0, BEGAN, 10, 20, 0, 0), rec(1, BEGAN, 110, 20, 0, 0)), frame(2));

		// from this tick on only the first finger opens a session
		fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3);
		// The third finger opens no session. The two held fingers did not move, so they give no
		// records.
		assertArrayEquals(new byte[0], frame(0));

		FunteroMain.mGofMgr.enableMultiTouch(true);
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
		// Finger 1's session stayed open across the switch. Its lift carries its own position as
		// the previous point.
		assertArrayEquals(rec(1, ENDED, 110, 20, 110, 20), frame(1));
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2);
		// Multi-touch is on again from this tick, so finger 1 opens a new session.
		assertArrayEquals(rec(1, BEGAN, 110, 20, 0, 0), frame(1));
	}

	@Test
	public void pauseTickSkipsRunLoopButStillDrains() {
		view.pauseTick();
		touch(MotionEvent.ACTION_DOWN, 1000, 10, 10);
		// null here means runLoop was not called while paused, although the queue was drained.
		assertNull(frame(1));
		view.resumeTick();
		// the touch was consumed while paused, not replayed
		assertArrayEquals(new byte[0], frame(0));
		touch(MotionEvent.ACTION_UP, 1100, 10, 10);
		// The DOWN drained while paused still opened session 0, so this UP ends that session.
		assertArrayEquals(rec(0, ENDED, 10, 10, 10, 10), frame(1));
	}
}
