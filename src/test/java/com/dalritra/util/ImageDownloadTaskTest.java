/*
 * Checks ImageDownloadTask end to end. GameServer serves a PNG locally, a task started with an id
 * downloads it, and the result reaches the engine as a recorded call. result() pumps the main
 * looper until that call appears, because the answer arrives asynchronously. The tests cover the
 * plain download, a scaled download, a missing file and a forced cancel.
 */
package com.dalritra.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import engine.EngineCalls;
import server.GameServer;
import testsupport.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloadTaskTest {
	/**
	 * Base of every requested URL; the paths put into GameServer are appended to it.
	 */
	static final String S = "http://127.0.0.1:18080/";

	/** The engine's answer for the task, waiting (bounded) for the download to end. */
	static EngineCalls.Call result(String method) throws InterruptedException {
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, so about five seconds,
		// before the assertion gives up.
		for (int i = 0; i < 500 && EngineCalls.last(method) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull(method, EngineCalls.last(method));
		return EngineCalls.last(method);
	}

	@Test
	public void downloadsPngAndHandsItsPixelsToTheEngine() throws Exception {
		TestApp.reset();
		// Red grows with x and green with y, with blue fixed; for example, pixel (3, 2) is
		// 0xFFB4C820. Each pixel differs, so a swapped row or column would fail.
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 4; x++)
				img.setRGB(x, y, 0xFF000000 | (x * 60) << 16 | (y * 100) << 8 | 0x20);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		GameServer.start().put("img/a.png", png.toByteArray());

		ImageDownloadTask task = ImageDownloadTask.createTask(S + "img/a.png", 42);
		task.start();
		EngineCalls.Call ok = result("onResultSuccess");
		// The engine receives the task id, then width and height, then the pixels as row-major
		// ARGB ints.
		assertEquals(Arrays.asList(42, 4, 3), Arrays.asList(ok.args).subList(0, 3));
		assertArrayEquals(img.getRGB(0, 0, 4, 3, null, 0, 4), (int[]) ok.args[3]);

		// with a size set, the whole image scaled to that size, here larger than the image
		EngineCalls.clear();
		task = ImageDownloadTask.createTask(S + "img/a.png", 43);
		task.setSize(8, 6);
		task.start();
		ok = result("onResultSuccess");
		assertEquals(Arrays.asList(43, 8, 6), Arrays.asList(ok.args).subList(0, 3));
		int[] px = (int[]) ok.args[3];
		assertEquals(img.getRGB(0, 0), px[0]);
		// Doubling 4 by 3 to 8 by 6 keeps the corner colours. So the first of the 48 pixels and
		// the last, index 47, must equal the source's top-left and bottom-right.
		assertEquals(img.getRGB(3, 2), px[8 * 6 - 1]);
	}

	@Test
	public void missingImageFailsAndCancelIsReported() throws Exception {
		TestApp.reset();
		GameServer.start();
		ImageDownloadTask.createTask(S + "img/none.png", 7).start();
		assertEquals("[7, Error!!]", Arrays.toString(result("onResultFail").args));

		EngineCalls.clear();
		ImageDownloadTask task = ImageDownloadTask.createTask(S + "img/none.png", 8);
		task.start();
		// A cancel right after start must be reported as cancelled (the method name is spelled as
		// recorded), and no failure may follow.
		task.cancelForced();
		assertEquals("[8]", Arrays.toString(result("onReslutCancelled").args));
		assertNull(EngineCalls.last("onResultFail"));
	}
}
