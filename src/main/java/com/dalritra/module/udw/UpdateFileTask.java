/*
 * Downloads each list entry marked as needing an update over HTTP into the app's document
 * directory, shows overall byte progress on a progress bar with a percent label and a file
 * counter, and reports the outcome to a listener. doInBackground first calls
 * initializeProgressCount to total the sizes and count the files, then streams each file in
 * 512-byte chunks, waiting while the listener reports a pause, and checks size and hash once the
 * stream ends. Any exception closes the open connection and streams, tries to delete the current
 * item's file, and returns "FAIL". onPostExecute turns the result string into a listener result
 * code tagged with fileSetNo; on success it also saves the list of updated items. The connection
 * and stream fields are shared between the download loop and the catch block so cleanup can reach
 * whatever was open.
 */
package com.dalritra.module.udw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class UpdateFileTask extends AsyncTask<List<UpdateData>, Integer, String> {
	/**
	 * Read timeout in milliseconds (20000 = 20 s), set on each connection before its stream is
	 * read.
	 */
	private final static int READTIMEOUT_MILLISENCOND = 20000;

	Activity mainActivity; // context
	List<UpdateData> UpdateMessage; // update 해야 하는 메시지
	List<UpdateData> UpdatedItems; // 업데이트가 성공적으로 완료된 UpdateItem 목록
	int updateFileCnt = 0; // 처리한 item 갯수
	int totalFileCount = 0; // 전체 업데이트해야 하는 갯수
	int curFileCount = 0; // 현재 업데이트 중인 갯수
	int fileSetNo = 0; // 몇 번째 파일셋인지 구분하기 위한 파일셋 번호
	boolean cancel = false;
	/**
	 * Running byte total across all files, not reset per file, so the bar shows progress over the
	 * whole set rather than per file.
	 */
	int currentTotalCompleted; // 다운로드가 진행되어 현재 완료된 파일 전체 사이즈
	/**
	 * Sum of the sizes of the items that need updating; used as the progress bar maximum and as
	 * the denominator for the percent label.
	 */
	int totalProgress; // 전체 다운 받으야 할 파일 사이즈
	/**
	 * Held as fields rather than locals so the catch block in doInBackground can disconnect and
	 * close whatever was open when the exception was thrown.
	 */
	HttpURLConnection c;
	FileOutputStream fos; // 파일 스트림
	InputStream is; // 파일 스트림

	/**
	 * Item the catch block deletes the partial file for.
	 */
	UpdateData curDownloadingItem = null; // 현재 다운로드 중인 아이템.
	
	private ProgressBar progressbar;
	private TextView update_desc;
	private TextView update_percent;
	private TextView fileName_txt;

	private AppUpdateRequestTask.IListener resultListener;
	
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String exception;
			String filename = null;
			int fileversion = 0;
			Bundle bd = msg.getData();
			exception = bd.getString("exception");
			if (exception == null) {
				filename = bd.getString("filename");
				fileversion = bd.getInt("fileversion");
			}
		}
	};

	/**
	 * Views are looked up in the activity here, so the activity layout must already contain them;
	 * fileSetNo is passed back with every listener result.
	 */
	public UpdateFileTask(Activity act,AppUpdateRequestTask.IListener updateListener, int set) {
		mainActivity = act;
		progressbar = (ProgressBar) act.findViewById(R.id.update_progressBar);
		update_desc = (TextView) act.findViewById(R.id.update_desc);
		update_percent = (TextView) act.findViewById(R.id.update_percent);
		resultListener = updateListener;
		fileSetNo = set;
		assert(resultListener != null);
	}

	
	/**
	 * Only items with isNeedUpdate count, e.g. three items of which two need updating, with sizes
	 * 1000 and 500, give totalProgress 1500 and totalFileCount 2; the counters add to their
	 * current values.
	 */
	protected void initializeProgressCount(List<UpdateData> items) {
		UpdateMessage = items;
		UpdatedItems  = new ArrayList<UpdateData>();
		ListIterator<UpdateData> litem = UpdateMessage.listIterator();

		while(litem.hasNext()) {
			UpdateData item = litem.next();
			if(item.isNeedUpdate()) {
				totalProgress += item.getFileSize();
				totalFileCount++;
			}
		}

		UDWService.Log("[AUMUpdateFileTask totalWillUpdateFileCount: "
				+ totalFileCount);

		progressbar.setMax(totalProgress);
		progressbar.setProgress(0);

	}

	@Override
	protected String doInBackground(List<UpdateData>... arg0) {
		try {
			List<UpdateData> updateItems = arg0[0]; // 업데이트 해야 하는 파일 목록을 만들어 둔 상태
			UpdateData item;
			String DstPath = "";

			initializeProgressCount(updateItems);
			ListIterator<UpdateData> litem = updateItems.listIterator();

			UDWService.Log("[AUMUpdateFileTask doInBackground()");
			while (litem.hasNext()) {
				item = litem.next();
				curDownloadingItem = item;
				// 업데이트리스트에 팔요한 다운로드 파일 show
				UDWService.Log("[AUMUpdateFileTask doInBackground() --- item.isIsNeedUpdate(): " + item.isNeedUpdate());
				// Items that do not need updating skip the download but still reach
				// updateFileCnt++ below, so every list entry is counted.
				if(curDownloadingItem != null && item.isNeedUpdate()) {
					curFileCount++;
					// doInBackground runs off the UI thread, so the "(current/total)" label is
					// posted to it; curFileCount is read when the runnable runs.
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							String string = mainActivity.getString(R.string.please_wait_updating) 
									+ " (" + curFileCount + "/" + totalFileCount+")";
							update_desc.setText(string);
						}
					});

					if (UDWService.LOG_ENABLE) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("filename", item.getFileName());
						bundle.putInt("fileversion", item.getFileVersion());
						msg.setData(bundle);
						handler.sendMessage(msg);
						UDWService.Log("[AUMUpdateFileTask doInBackground() ---item.getFileName(): " + item.getFileName());
						UDWService.Log("[AUMUpdateFileTask doInBackground() ---item.isIsDLL(): " + item.isIsDLL());
					}

					c = (HttpURLConnection) new URL(item.getUpdateFilePath()).openConnection();
					c.setReadTimeout(READTIMEOUT_MILLISENCOND);
					c.setRequestProperty("Cache-Control", "max-age = 0, no-cache"); // 캐싱 설정

					// The name is normalised and joined to the document root, and the resulting
					// canonical path must lie under that root, otherwise the IOException is
					// handled in the catch block like any other failure.
					DstPath = item.getFileName();
					DstPath = refinePath (DstPath);
					File fout = new File(makeFilePath(UDWService.getDocumentPath(mainActivity), DstPath));
					if (!isInsideDocumentPath(fout)) {
						throw new IOException("Invalid file path: " + DstPath);
					}
					// Parent directories are created before the output stream opens, because
					// FileOutputStream does not create missing directories.
					createPath(DstPath);
					fos = new FileOutputStream(fout);
					is = c.getInputStream();

					byte[] buffer = new byte[512];
					int len = 0;
					// 일시정지 중에는 읽지 않고 대기한다.
					while (true) {
						if (!resultListener.isPaused()) {
							len = is.read(buffer);

							// The connection and both streams are closed before the size and hash
							// checks run.
							if (len == -1) {
								c.disconnect();
								fos.close();
								is.close();
								// A file cut short or altered fails the list's size or hash check and the
								// task fails, so the set is not saved as updated.
								if (!AppUpdateRequestTask.cheackFileSize(item, mainActivity) || !AppUpdateRequestTask.GetHashCode(item, mainActivity).equals(item.getHashCode())) {
									throw new IOException("Size or hash mismatch: " + DstPath);
								}
								UDWService.Log("[AUMUpdateFileTask doInBackground() --- Complete");
								break;
							}
							// The byte count is added before publishing, e.g. after three full
							// 512-byte reads the value sent is 1536 plus whatever earlier files
							// contributed.
							currentTotalCompleted += len;
						
							publishProgress(new Integer[]{currentTotalCompleted, totalProgress});
							fos.write(buffer, 0, len);
						}
					}
				}
				updateFileCnt++;
				UDWService.Log("[AUMUpdateFileTask doInBackground() updateFileCnt: " + updateFileCnt);
			}
			
			// updateFileCnt equals the list size once the loop completes, so entries not flagged
			// for deletion are collected into UpdatedItems; both branches return "SUCCESS".
			if (UpdateMessage.size() == updateFileCnt) {
				for (int i = 0; i < UpdateMessage.size(); i++) {
					item = UpdateMessage.get(i);
					if(!item.IsDelete()) {
						UpdatedItems.add(item);
					}
					UDWService.Log("[AUMUpdateFileTask ====== 업데이트 성공 후 업데이트 버전 저장 : " + item.getFileName() + ", " + item.getFileVersion());
				}
				
				return "SUCCESS";
			} else {
				UDWService.Log("[AUMUpdateFileTask doInBackground() --- ????????");
				return "SUCCESS";
			}

		} catch (Exception e) {
			if(UDWService.LOG_ENABLE) {
				Message msg = new Message();
				Bundle bundle = new Bundle();
				String str = "[AUM.FILETASK]Exception : "+e.getMessage()+"\n";
				bundle.putString("exception", str);
				msg.setData(bundle);
				handler.sendMessage(msg);
				UDWService.Log("[AUM.FILETASK]Exception : "+e.getMessage());
			}

			// Cleanup order is connection, output stream, then input stream; a close failure is
			// only logged and does not change the "FAIL" result.
			if (c != null) c.disconnect();

			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException eio) {
				if(UDWService.LOG_ENABLE) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					String str = "[AUM.FILETASK]Exception : "+eio.getMessage()+"\n";
					bundle.putString("exception", str);
					msg.setData(bundle);
					handler.sendMessage(msg);
					UDWService.Log("[AUM.FILETASK]IOException : "+eio.getMessage());
				}
			}


			// The delete uses the refined file name, as the write does, and it goes through the
			// same root-containment check.
			File fdel = new File(makeFilePath(UDWService.getDocumentPath(mainActivity), refinePath(curDownloadingItem.getFileName())));
			if (isInsideDocumentPath(fdel) && fdel.delete()) {
				UDWService.Log("[AUM.FILETASK]파일 다운로드 중 Exception으로 인한 " + curDownloadingItem.getFileName() + " 파일 삭제");
			} else {
				UDWService.Log("[AUM.FILETASK]파일 다운로드 중 Exception으로 인한 " + curDownloadingItem.getFileName() + " 파일 삭제 실패");
			}

			return "FAIL";
		}
	}

	/**
	 * "SUCCESS" with cancel set reports nothing to the listener; otherwise success stores
	 * UpdatedItems under the current language code before reporting completion, and any other
	 * string reports an exception result.
	 */
	protected void onPostExecute(String mess) {
		if(mess.equals("SUCCESS")) {
			if (!cancel) {
				update_desc.setText(mainActivity.getString(R.string.complete_check));
				progressbar.setVisibility(View.INVISIBLE);
				update_percent.setVisibility(View.INVISIBLE);
				SharedPreferenceManager.prefManager.setDownloadFileList(UpdatedItems,UDWService.getInstance().getLangCode());
				resultListener.onUpdateResult(AppUpdateRequestTask.RESULT_UPDATE_COMPLETE,fileSetNo);
			}
		} else {
			resultListener.onUpdateResult(AppUpdateRequestTask.RESULT_ERROR_EXCEPTION, fileSetNo);
		}
	}

	protected void onPreExecute() {
		UDWService.Log("[AUMUpdateFileTask onPreExecute()");
		progressbar.setVisibility(View.VISIBLE);
		progressbar.setIndeterminate(false);
		update_desc.setText(mainActivity.getString(R.string.please_wait));
		update_percent.setVisibility(View.VISIBLE);
	}

	@Override 
	protected void onCancelled() {
		 super.onCancelled();
	}

	/**
	 * Percent is the published byte total over the bar maximum, e.g. 750 of 1500 gives 50%.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		progressbar.setProgress(values[0]);

		int progressBarMax = progressbar.getMax();
		int progressBarPercent = (int) (( (float) values[0] / (float) progressBarMax) * 100);
		String part_percent = String.valueOf(progressBarPercent) + "%";

		update_percent.setText(part_percent);
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links; the separator is appended
	 * so a root of "/a/doc" does not accept "/a/docs/x". If either path cannot be resolved, the
	 * file is treated as outside.
	 */
	private boolean isInsideDocumentPath(File file) {
		try {
			String base = new File(UDWService.getDocumentPath(mainActivity)).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Backslashes become slashes, then each "//" pair is collapsed in a single pass, and
	 * surrounding whitespace is trimmed, e.g. "a\b//c.dat" becomes "a/b/c.dat".
	 */
	private String refinePath( String path ) {
		path = path.replaceAll("\\\\", "/");
		path = path.replaceAll("//", "/");
		return path.trim();
	}

	/**
	 * A name with no slash needs no directory. Otherwise the part before the last slash is joined
	 * to the document root, e.g. "img/a/b.png" gives root + "/img/a". The method returns true if
	 * that directory exists or was created.
	 */
	private boolean createPath( String path ) {
		String[] pathNames = path.split("/");
		
		if( pathNames.length == 1 ) {
			return true;
		}
		
		int pos = path.lastIndexOf('/');
		String dirPath = UDWService.getDocumentPath(mainActivity) + "/"+ path.substring(0, pos);
		dirPath = dirPath.replaceAll("//", "/");
		
		File dir = new File(dirPath);
		if( dir.isDirectory() ) {
			return true;
		}
		
		if( dir.mkdirs() ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// root_path 와 path 사이에 '/' 가 하나만 오도록 합성한다.
	public static String makeFilePath(String root_path, String path) {
		// Both strings must be non-empty, since charAt(0) and charAt(length - 1) throw on an empty
		// string.
		if( path.charAt(0) == '/' ) {
			if(root_path.charAt(root_path.length()-1) == '/') {
				// 이 경우는 /sdcard/indo_disk/1001/ /04_page001.dat 같은경우는 path 앞에 '/'를 삭제해 준다.
				path = root_path + path.substring(1);
			}
			else {
				// 이 경우는 /sdcard/indo_disk/1001 /04_page001.dat 같은경우는 처리하지 않는다.
				path = root_path + path;
			}
		}
		else {
			if(root_path.charAt(root_path.length()-1) == '/') {
				path = root_path + path;
			}
			else {
				// 이 경우는 /sdcard/indo_disk/1001 04_page001.dat 같은경우는 path 앞에 '/'를 추가해준다.
				path = root_path + '/' + path;
			}
		}
		return path;
	}
	
	
}
