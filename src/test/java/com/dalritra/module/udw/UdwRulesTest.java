/*
 * Checks the update module's rules by calling its pieces directly rather than through the splash.
 * The rules covered are store and language codes, path joining, the download's path, hash and size
 * checks, the file-set reset on an app upgrade, and patch-list parsing. udw() rebuilds the app and
 * a plain activity showing the splash layout, then initializes UDWService. Tasks run
 * doInBackground and onPostExecute on the test thread, and listener records the result they
 * report.
 */
package com.dalritra.module.udw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.GameServer;
import testsupport.TestApp;

/** The update module's rules; only the download's checks use the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UdwRulesTest {
	private Activity activity;
	/**
	 * result[0] is the last reported code and result[1] its file set number.
	 */
	private final int[] result = new int[2];
	private final AppUpdateRequestTask.IListener listener = new AppUpdateRequestTask.IListener() {
		public boolean isPaused() {
			return false;
		}

		public void onUpdateResult(int code, int fileSetNo) {
			result[0] = code;
			result[1] = fileSetNo;
		}
	};

	/** The update screen of a fresh program, with UDWService set up as FunteroMain does it. */
	private UDWService udw(String locale, String store, String... languages) {
		// Resets first so each call sees a fresh program before the new locale applies.
		TestApp.reset();
		RuntimeEnvironment.setQualifiers(locale);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.splash);
		UDWService.getInstance().initialize(activity, true, false, 1, store, languages);
		return UDWService.getInstance();
	}

	@Test
	public void storeAndLanguageCodes() {
		// Each row gives a store name, the expected getUdwStoreID and the expected getUdw2StoreID;
		// an unknown name gives 0 for both.
		String[][] stores = { { "store_google", "2", "12" }, { "store_olleh_appfree", "17", "17" },
				{ "store_nstore", "0", "18" }, { "store_etc", "0", "99" }, { "no_such_store", "0", "0" } };
		for (String[] s : stores) {
			UDWService udw = udw("en", s[0], "ko", "en");
			// The store name is the assertion message, so a failure shows which row broke.
			assertEquals(s[0], Integer.parseInt(s[1]), udw.getUdwStoreID());
			assertEquals(s[0], Integer.parseInt(s[2]), udw.getUdw2StoreID());
		}
		// a supported language is kept; any other falls back to the first one listed; none listed means ko
		assertEquals(3, udw("en", "store_google", "ko", "en").getUdw2LangCode());
		// With en listed, the Udw2 code is 3; fr falls back to whichever language is listed first,
		// and with no list the code is 2, that of the default ko.
		assertEquals("ko", udw("fr", "store_google", "ko", "en").getLangCode());
		assertEquals("en", udw("fr", "store_google", "en", "ko").getLangCode());
		assertEquals(2, udw("en", "store_google", (String[]) null).getUdw2LangCode());
	}

	@Test
	public void makeFilePathJoinsWithOneSlash() {
		// Every mix of a trailing slash on the folder and a leading slash on the name joins with
		// exactly one slash.
		assertEquals("/docs/ko/a.dat", UpdateFileTask.makeFilePath("/docs", "ko/a.dat"));
		assertEquals("/docs/ko/a.dat", UpdateFileTask.makeFilePath("/docs/", "ko/a.dat"));
		assertEquals("/docs/ko/a.dat", UpdateFileTask.makeFilePath("/docs", "/ko/a.dat"));
		assertEquals("/docs/ko/a.dat", UpdateFileTask.makeFilePath("/docs/", "/ko/a.dat"));
	}

	@Test
	public void downloadRefusesNameOutsideDocumentPath() throws Exception {
		udw("en", "store_google", "ko", "en");
		File outside = new File(activity.getFilesDir().getParentFile(), "outside.dat");
		Files.write(outside.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
		// ../outside.dat would resolve to the file beside the files directory, outside the
		// document path.
		UpdateData item = item("../outside.dat", 0, 4, "");
		item.setUpdateFilePath("http://127.0.0.1:18080/outside.dat");
		item.setIsNeedUpdate(true);

		UpdateFileTask task = new UpdateFileTask(activity, listener, 1);
		// doInBackground runs synchronously here; it refuses the item and returns FAIL, and the
		// outside file keeps its content.
		assertEquals("FAIL", task.doInBackground(new ArrayList<UpdateData>(Arrays.asList(item))));
		assertEquals("keep", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void downloadedFileHashAndSizeCheck() throws Exception {
		udw("en", "store_google", "ko", "en");
		File file = new File(activity.getFilesDir(), "ko/a.dat");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII));

		// MD5 of the 8 bytes at the offset ("456789AB"); a missing file has no hash
		String md5 = "d865f33a8d97f06120546b92fea58e27";
		// GetHashCode hashes the 8 bytes from offset 4 of the 16-byte file, and a missing file
		// gives "".
		assertEquals(md5, AppUpdateRequestTask.GetHashCode(item("/ko/a.dat", 4, 16, md5), activity));
		assertEquals("", AppUpdateRequestTask.GetHashCode(item("/ko/none.dat", 4, 16, md5), activity));

		// the right size keeps the file; a wrong size deletes it, but never outside the document path
		assertTrue(AppUpdateRequestTask.cheackFileSize(item("/ko/a.dat", 4, 16, md5), activity));
		assertTrue(file.exists());
		// Size 16 matched the file's length, so the file stayed; 99 does not match, so the check
		// fails and deletes the file.
		assertFalse(AppUpdateRequestTask.cheackFileSize(item("/ko/a.dat", 4, 99, md5), activity));
		assertFalse(file.exists());
		File outside = new File(activity.getFilesDir().getParentFile(), "outside.dat");
		Files.write(outside.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
		// A name outside the document path fails without deleting anything.
		assertFalse(AppUpdateRequestTask.cheackFileSize(item("../outside.dat", 0, 99, ""), activity));
		assertTrue(outside.exists());
	}

	@Test
	public void downloadFailsOnShortOrAlteredFile() throws Exception {
		udw("en", "store_google", "ko", "en");
		GameServer server = GameServer.start();
		File file = new File(activity.getFilesDir(), "ko/a.dat");
		// the list's entry is for "0123456789ABCDEF": 16 bytes, MD5 of "456789AB"
		for (String served : new String[] { "0123456789", "0123456789abcdef" }) {
			// The 10-byte body is short of 16 bytes; the lowercase body has the right size, but
			// bytes 4 to 11 read "456789ab", so its hash differs.
			server.put("a.dat", served);
			UpdateData item = item("/ko/a.dat", 4, 16, "d865f33a8d97f06120546b92fea58e27");
			item.setUpdateFilePath("http://127.0.0.1:" + GameServer.PORT + "/a.dat");
			item.setIsNeedUpdate(true);
			UpdateFileTask task = new UpdateFileTask(activity, listener, 1);
			assertEquals(served, "FAIL", task.doInBackground(new ArrayList<UpdateData>(Arrays.asList(item))));
			// A failed download leaves no file behind.
			assertFalse(served, file.exists());
		}
	}

	@Test
	public void appUpgradeResetsTheFileSet() {
		udw("en", "store_google", "ko", "en");
		// Versions 1.2.10, 1.3.0 and 1.4 are each new and reset the stored 5 to 0; starting again
		// as 1.4, a version already seen, keeps the 5.
		assertEquals(0, fileSetAfterStartingAs("1.2.10"));
		assertEquals(0, fileSetAfterStartingAs("1.3.0"));
		assertEquals(0, fileSetAfterStartingAs("1.4"));
		assertEquals(5, fileSetAfterStartingAs("1.4"));
	}

	/** Starts the update module again as the given app version, the stored file set being 5; returns it then. */
	private int fileSetAfterStartingAs(String version) {
		// Stores 5 before every start, so a reset shows as 0.
		SharedPreferenceManager.prefManager.setappversioinPref("fileSetVersion_en", 5);
		// Changes the installed versionName through Robolectric's package manager shadow, as an
		// upgrade would.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = version;
		UDWService.getInstance().initialize(activity, true, false, 1, "store_google", "ko", "en");
		return SharedPreferenceManager.prefManager.getappversionPref("fileSetVersion_en");
	}

	@Test
	public void patchListIsReadThroughTheRequestTasksParser() throws Exception {
		udw("en", "store_google", "ko", "en");
		// The error case below must keep this stored file set of 4.
		SharedPreferenceManager.prefManager.setappversioinPref("fileSetVersion_en", 4);
		AppUpdateRequestTask task = new AppUpdateRequestTask(activity, listener);
		// xml() writes the list to a file and passes its file: URL, so the task reads it as it
		// would a fetched list.
		List<UpdateData> items = task.doInBackground(xml("<FTT FileSetNo=\"7\">"
				+ "<Update FileName=\"data.pak\" FileVersion=\"3\" FileType=\"3\" IsDLL=\"false\" Offset=\"4\""
				+ " FileSize=\"1000\" TargetFilePath=\"http://127.0.0.1:18080/data.pak\" HashValue=\"abc\" Opt=\"\"/>"
				+ "<Update FileName=\"old.pak\" FileVersion=\"1\" FileType=\"1\" IsDLL=\"false\" Offset=\"0\""
				+ " FileSize=\"0\" TargetFilePath=\"\" HashValue=\"\" Opt=\"delete\"/>"
				+ "<ERRCODE>1</ERRCODE></FTT>"));
		assertEquals(7, task.saxParserHandler.getFileSetNo());
		assertEquals(1, task.saxParserHandler.getErrCode());
		assertEquals(2, items.size());
		UpdateData update = items.get(0);
		// The name gets a language folder: here FileType 3 gives /en_hd/ and FileType 1 gives
		// /en/.
		assertEquals("/en_hd/data.pak", update.getFileName());
		assertEquals(3, update.getFileVersion());
		assertEquals(4, update.getFileOffset());
		assertEquals(1000, update.getFileSize());
		assertEquals("http://127.0.0.1:18080/data.pak", update.getUpdateFilePath());
		assertEquals("abc", update.getHashCode());
		assertFalse(update.IsDelete());
		// Opt="delete" marks an entry for removal rather than download.
		assertEquals("/en/old.pak", items.get(1).getFileName());
		assertTrue(items.get(1).IsDelete());

		// an error code: nothing to update, and the stored file set stays
		task = new AppUpdateRequestTask(activity, listener);
		items = task.doInBackground(xml("<FTT FileSetNo=\"9\"><ERRCODE>3</ERRCODE><ERRDESC>closed</ERRDESC></FTT>"));
		assertEquals(3, task.saxParserHandler.getErrCode());
		assertEquals("closed", task.saxParserHandler.getErrDesc());
		// ERRCODE 3 yields nothing to update, and the reported file set is the stored 4, not the
		// list's 9.
		task.onPostExecute(items);
		assertEquals(AppUpdateRequestTask.RESULT_NOTHING_TO_UPDATE, result[0]);
		assertEquals(4, result[1]);

		// a list that cannot be fetched: an error, not nothing to update
		task = new AppUpdateRequestTask(activity, listener);
		// A URL to a missing file makes the fetch fail, which is reported as
		// RESULT_ERROR_EXCEPTION.
		task.onPostExecute(task.doInBackground(new File(activity.getCacheDir(), "none.xml").toURI().toURL().toString()));
		assertEquals(AppUpdateRequestTask.RESULT_ERROR_EXCEPTION, result[0]);
	}

	/**
	 * Sets only name, offset, size and hash; tests that attempt a download also set the URL and
	 * the need-update flag.
	 */
	private static UpdateData item(String name, int offset, int size, String hash) {
		UpdateData item = new UpdateData();
		item.setFileName(name);
		item.setFileOffset(offset);
		item.setFileSize(size);
		item.setHashCode(hash);
		return item;
	}

	private String xml(String body) throws Exception {
		// The same cache file is rewritten on each call, so each list replaces the one before it.
		File file = new File(activity.getCacheDir(), "patchlist.xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
		return file.toURI().toURL().toString();
	}
}
