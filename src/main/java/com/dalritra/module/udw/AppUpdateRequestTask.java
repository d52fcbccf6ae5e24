/*
 * Checks a downloaded XML file list against the files stored under the app's document path and
 * decides what must be fetched. doInBackground parses the list from the given URL through
 * SAXParserHandler into UpdateData items; onPostExecute, on the UI thread, drops entries whose
 * paths would leave the document directory, removes updates that a matching delete entry
 * overrides, then tests each remaining item. If anything needs downloading it either asks the user
 * first or starts UpdateFileTask directly; otherwise it stores fileSetNo and reports to the
 * IListener. fileSetNo and UpdateMessage are shared between these steps and the dialog callback.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.gof2d.utils.GofDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class AppUpdateRequestTask extends AsyncTask<String, Integer, List<UpdateData>> {
	/**
	 * Maximum of the progress bar, and the number of progress steps published once parsing ends.
	 */
	private final int CHECK_TIME = 10000;
	private boolean hasFilesToDownload = false;
	public static final int RESULT_UPDATE_COMPLETE = 0;
    public static final int RESULT_NOTHING_TO_UPDATE = 1;
    public static final int RESULT_DO_NOT_UPDATE = 2;
    public static final int RESULT_ERROR_EXCEPTION = -1; // Mark as Error
	/**
	 * The filtered list kept after onPostExecute so the download dialog's callback can pass the
	 * same list to UpdateFileTask.
	 */
	private List<UpdateData> UpdateMessage;
	SAXParserHandler saxParserHandler;
	boolean download_check = false;
	private IListener resultListener;

	private ProgressBar progressbar;
	private Activity splashActivity;
	private LinearLayout update_desc_layout;
	private TextView update_desc;
	private TextView update_percent;
	/**
	 * File-set number for the current language; starts from the stored preference and is replaced
	 * by the parsed value when the handler reports code 1.
	 */
	private int fileSetNo = 0;

	/**
	 * Looks up the progress views by id in the given activity, so that activity must already show
	 * the layout holding them; every later UI step uses these references.
	 */
	public AppUpdateRequestTask(Activity main, IListener listener) {
		this.splashActivity = main;

		progressbar = (ProgressBar) splashActivity.findViewById(R.id.update_progressBar);
		update_desc = (TextView) splashActivity.findViewById(R.id.update_desc);
		update_percent = (TextView) splashActivity.findViewById(R.id.update_percent);
		update_desc_layout = (LinearLayout) splashActivity.findViewById(R.id.update_desc_layout);
		this.resultListener = listener;
		assert this.resultListener != null;
	}

	protected void initializeProgressCount() {
		progressbar.setMax(CHECK_TIME);
		progressbar.setProgress(0);
	}

	@Override
	protected List<UpdateData> doInBackground(String... urls) {

		List<UpdateData> messages = new ArrayList<UpdateData>();
		// The preference key joins a fixed prefix with the service language code, so each language
		// keeps its own file-set number, for example fileSetVersion_ko when the code is ko.
		fileSetNo = SharedPreferenceManager.prefManager.getappversionPref("fileSetVersion_" + UDWService.getInstance().getLangCode());

		try {
			initializeProgressCount();

			/* Get a SAXParser from the SAXPArserFactory */
			URL FeedUrl = new URL(urls[0]);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();

			// Do not resolve external entities from the downloaded XML
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}

			/* Create a new ContentHandler and apply it to the XML-Reader */
			saxParserHandler = new SAXParserHandler(messages);
			xr.setContentHandler(saxParserHandler);

			/* Parse the xml-data from our URL. */
			try (InputStream feed = FeedUrl.openStream()) {
				xr.parse(new InputSource(feed));
			}
			/*
			 * Parsing has finished.
			 */
			int i;
			// After parsing, steps the bar from 0 to CHECK_TIME - 1 with one publishProgress call
			// each.
			for (i = 0; i < CHECK_TIME; i++) {
				publishProgress(i);
			}

			// Only an error code of 1 from the handler replaces the stored file-set number; any
			// other code keeps the preference value.
			if (saxParserHandler != null && saxParserHandler.getErrCode() == 1) {
				fileSetNo = saxParserHandler.getFileSetNo();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return messages;
	}

	@Override
	protected void onPostExecute(List<UpdateData> messages) {
		// null: the list could not be fetched or read, which is an error and not "nothing to update".
		if (messages == null) {
			if (resultListener != null) {
				resultListener.onUpdateResult(AppUpdateRequestTask.RESULT_ERROR_EXCEPTION, fileSetNo);
			}
			return;
		}
		UDWService.Log("[AUM]HttpRequestTask =====>>>>> messages.size(): " + messages.size());

		UpdateMessage = messages;
		hasFilesToDownload = false;
		// Removes, through the iterator so the loop stays valid, every entry whose resolved path
		// falls outside the document directory.
		for( ListIterator<UpdateData> iterator = messages.listIterator(); iterator.hasNext(); )
		{
			UpdateData item = iterator.next();
			if(!isInsideDocumentPath(splashActivity, item.getFileName()))
			{
				UDWService.Log("[AUM][HttpRequestTask]====>> invalid filename:" + item.getFileName());
				iterator.remove();
			}
		}
		// 목록에서 삭제된 항목이 있을 때만 반복
		boolean needCheckInList = false;
		// OrganizeUpdateMsg changes the list while it is being iterated, so the scan breaks and
		// restarts after each removal. Example: [A update, A delete, B update] loses A update on
		// the first pass; the second pass removes nothing and leaves [A delete, B update].
		do
		{
			needCheckInList = false;
			for( ListIterator<UpdateData> iterator = messages.listIterator(); iterator.hasNext(); )
			{
				UpdateData item = iterator.next();
				if(OrganizeUpdateMsg(messages, item) == true)
				{
					// 뭔가 수습할 일이 생겼으니 새로 처음부터 시작.
					needCheckInList = true;
					break;
				}
			}
		}while(needCheckInList);
		
		float fileSize = 0;
		for( ListIterator<UpdateData> iterator = messages.listIterator(); iterator.hasNext(); )
		{
			UpdateData item = iterator.next();
			// IsNeedUpdate also records its answer on the item and may delete local files, so this
			// loop does more than sum sizes.
			if(IsNeedUpdate(item) == true)
			{
				hasFilesToDownload = true;
				fileSize += (float)item.getFileSize();
			}
		}
		// 다운로드 할 목록이 있음.
		if(hasFilesToDownload == true)
		{
			if ( UdwChecker.isUseDownloadAlertPopup() )
			{
				String title_name 	= splashActivity.getResources().getString(R.string.notice_title);
				String msg1 		= splashActivity.getResources().getString(R.string.download_alert_msg1);
				String msg2 		= splashActivity.getResources().getString(R.string.download_alert_msg2);
				
				String ok_name 		= splashActivity.getResources().getString(R.string.dlg_ok);
				String no_name 		= splashActivity.getResources().getString(R.string.dlg_cancel);

				// Picks the largest unit whose value is at least 1 and truncates: 3,500,000 bytes
				// is 3.34 MB, shown as 3MB; 500,000 bytes is 488.28 KB, shown as 488KB; 500 bytes
				// stays 500B.
				final float mbSize = 1048576.0f;
				final float kbSize = 1024.0f;
				float size = fileSize / mbSize;
			    int resultSize = 0;
			    String unit = "";
			    if(size >= 1)
			    {
			    	resultSize = (int)size;
			        unit = "MB";
			    }
			    else
			    {
			        size = fileSize / kbSize;
		            if(size >= 1)
		            {
		                resultSize = (int)size;
		                unit = "KB";
		            }
			        else
			        {
		                resultSize = (int)fileSize;
		                unit = "B";
			        }
			    }

			    UDWService.Log("Update Total File Size: " + fileSize + ", " + unit + " Size: " + resultSize);

				String s_file_size = String.valueOf(resultSize);

				String msg_name = msg1 + "(" + s_file_size + unit + ")" + "\n" + msg2; 

				downloadAlertPopUp(splashActivity, null, title_name, msg_name, ok_name, no_name);
				// the download itself is started from the popup's result listener.
			} 
			else
			{
				// Without the popup the download starts at once with the same filtered list and
				// file-set number.
				UpdateFileTask updateFileTask = new UpdateFileTask(splashActivity, resultListener, fileSetNo);
				updateFileTask.execute(UpdateMessage);				
			}
		}
		else
		{
			update_percent.setVisibility(View.INVISIBLE);
			update_desc.setText(splashActivity.getResources().getString(R.string.complete_check));

			// The file-set number is saved here only when nothing needs downloading; the download
			// branches pass it to UpdateFileTask instead.
			SharedPreferenceManager.prefManager.setappversioinPref("fileSetVersion_" + UDWService.getInstance().getLangCode(), fileSetNo);
			UDWService.Log("[AUM]HttpRequestTask =====>>>>> There's Nothing to Update");
			if (resultListener != null) {
				resultListener.onUpdateResult(AppUpdateRequestTask.RESULT_NOTHING_TO_UPDATE, fileSetNo);
			}
		}
		

		UDWService.Log("[AUM]HttpRequestTask =====>>>>> onPostExecute");
	}

	/**
	 * Shows the checking text with the bar and percent hidden until results arrive.
	 */
	@Override
	protected void onPreExecute() {
		progressbar.setVisibility(View.INVISIBLE);
		update_percent.setVisibility(View.INVISIBLE);
		update_desc_layout.setVisibility(View.VISIBLE);
		update_desc.setText(splashActivity.getString(R.string.checking_update));
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == CHECK_TIME) {
			UDWService.Log("[AUM]HttpRequestTask =====>>>>> onProgressUpdate");
		}
		progressbar.setProgress(values[0]);
	}
	/**
	 * Decides per item in a fixed order: a delete entry never needs an update, and when its stored
	 * record is removed the local file is deleted too; a force flag always needs one; otherwise
	 * the item is current only when both the hash of the local bytes and the file size match the
	 * list. The answer is stored on the item and read back.
	 */
	private boolean IsNeedUpdate(UpdateData item)
	{
		String filename = item.getFileName();
		String hashCode = GetHashCode(item, splashActivity);
		final boolean ret;
		UDWService.Log("[AUM][HttpRequestTask] xml hash:" + item.getHashCode());
		UDWService.Log("[AUM][HttpRequestTask] xml hash:" + hashCode);
		
		// 에러없이 삭제된 파일임.
		if(item.IsDelete() == true &&
			SharedPreferenceManager.prefManager.deleteFile(item.getFileName(), UDWService.getInstance().getLangCode()) == true)
		{
			UDWService.Log("[AUM][HttpRequestTask]====>> Option:'delete', \uc0ad\uc81c\ud55c filename:" + filename);
			ret = false;
			// realfile도 삭제 시도함.
			File fdel = new File(UpdateFileTask.makeFilePath(UDWService.getDocumentPath(splashActivity), item.getFileName()));
			fdel.delete();
		}
		// 에러가 있었던 파일이었음/
		else if(item.IsDelete() == true)
		{
			UDWService.Log("[AUM][HttpRequestTask]====>> Option:'delete', \uc774\ubbf8 \uc0ad\uc81c \ub418\uc5c8\uac70\ub098 \ud30c\uc77c\uc774 \uc5c6\uc74c. filename:" + filename);
			ret = false;
		}
		// force flag
		else if(item.IsForceUpdate())
		{
			UDWService.Log("[AUM][HttpRequestTask]====>> Option:'force_update', \uc5c5\ub370\uc774\ud2b8 \ud560 filename:" + filename);
			ret = true;
		}
		// getHashCode와 해쉬가 같다고 판단할 경우
		else if(hashCode.equals(item.getHashCode()) && cheackFileSize(item, splashActivity))
		{
			UDWService.Log("[AUM][HttpRequestTask]====>> \ud574\uc26c \uc815\ubcf4\uc640 \ud30c\uc77c\uc0ac\uc774\uc988\uac00 \uac19\uc544\uc11c \uc5c5\ub370\uc774\ud2b8 \uc548\ud568 filename:" + filename);
			ret = false;
		}
		else
		{
			UDWService.Log("[AUM][HttpRequestTask]====>> \ud574\uc26c \uc815\ubcf4 \ub610\ub294 \ud30c\uc77c\uc0ac\uc774\uc988\uac00 \ub2ec\ub77c\uc11c \uc5c5\ub370\uc774\ud2b8 filename:" + filename);
			ret = true;
		}
		
		if(ret == true)
		{
			item.setIsNeedUpdate(ret);
		}
		else
		{
			item.setIsNeedUpdate(ret);
		}

		return item.isNeedUpdate();
	}
	/**
	 * For a delete entry, removes the first non-delete entry with the same name, compared ignoring
	 * case, and returns true so the caller restarts its scan; returns false when nothing was
	 * removed.
	 */
	private boolean OrganizeUpdateMsg(List<UpdateData> messages, UpdateData deleteKeyItem)
	{
		if(deleteKeyItem.IsDelete() == true)
		{
			for( ListIterator<UpdateData> iterator = messages.listIterator(); iterator.hasNext(); )
			{
				UpdateData item = iterator.next();
				if(item.getFileName().compareToIgnoreCase(deleteKeyItem.getFileName()) == 0 &&
					item.IsDelete() == false)
				{
					UDWService.Log("[AUM][HttpRequestTask]====>> \uc0ad\uc81c\ub41c \uc5c5\ub370\uc774\ud2b8 \uba85\ub839 filename:" + item.getFileName());
					messages.remove(item);
					return true;
				}
			}
		}
		
		return false;
	}
	/**
	 * Hashes a fixed-length slice of the local file starting at the item's offset, using the
	 * digest named by UDWService.UPW_HASH_INCRYPE_TYPE, and returns it as lowercase hex with two
	 * digits per byte. A missing or unreadable file returns an empty string.
	 */
	public static String GetHashCode(UpdateData item, Activity activity) {
		String hashCode = "";
		
		try {
			// 파일 오프셋 위치의 8바이트로 MD5를 계산함.
			byte[] buffer = new byte[UDWService.UPW_GETHASH_COUNT];
			StringBuffer sb = new StringBuffer();
			
	    	File fin = new File(UpdateFileTask.makeFilePath(UDWService.getDocumentPath(activity), item.getFileName()));
	    	FileInputStream fis = new FileInputStream(fin);
			fis.skip(item.getFileOffset());
			fis.read(buffer,0,UDWService.UPW_GETHASH_COUNT);
			
			try {
				MessageDigest md = MessageDigest.getInstance(UDWService.UPW_HASH_INCRYPE_TYPE);
				byte[] hashedCode = md.digest(buffer);
				for(int i = 0 ; i < hashedCode.length ; i++){
					// Masking with 0xff keeps each byte non-negative so %02x prints exactly two
					// digits, for example -1 becomes ff.
					sb.append(String.format("%02x", (char)hashedCode[i]&0xff));
				}
				hashCode = sb.toString();
				
			} catch (NoSuchAlgorithmException e) {
				UDWService.Log("[AUM][HttpRequestTask] can't not init intcrypter: MD5");
				assert(false);
			}

			fis.close();
		} catch (IOException e) {
			UDWService.Log("[AUM][HttpRequestTask]====>> \uc0c8\ub85c\ubc1b\ub294  filename:" + item.getFileName());
		}

		return hashCode;
	}
	
	/**
	 * Compares the local file's length, taken from available() on a fresh stream, with the size in
	 * the list and returns true on a match. On a mismatch it deletes the local file when its path
	 * lies inside the document directory; a missing file returns false.
	 */
	public static boolean cheackFileSize(UpdateData item, Activity activity) {
		File fin;
		FileInputStream fis;
		boolean ret = false;
		String fullPath = "";
		try {
			fullPath = UpdateFileTask.makeFilePath(UDWService.getDocumentPath(activity), item.getFileName());
			fin = new File(fullPath);
			fis = new FileInputStream(fin);
			
			final int fileSize = fis.available();
			UDWService.Log("[AUM][HttpRequestTask] checkDownLoadFiles() client filesize: " + fileSize);
			UDWService.Log("[AUM][HttpRequestTask] checkDownLoadFiles() xml filesize: " + item.getFileSize());
			fis.close();
			
			if(item.getFileSize() == fileSize)
			{
				ret = true;
			}
			else if(isInsideDocumentPath(activity, item.getFileName()))
			{
				File fdel = new File(fullPath);
				fdel.delete();
			}

			UDWService.Log("[AUM][HttpRequestTask]====>> compare filse size, My: " + fileSize + " Sever: " + item.getFileName());
			
			fis.close();
		} catch (IOException e) {
		}
		
		return ret;
	}
	
	/**
	 * Resolves both the document directory and the target to canonical paths, which collapses ..
	 * segments, and accepts the target only if it starts with the directory plus a separator. The
	 * separator stops a sibling such as /docs2/x from passing for /docs, a name like ../x resolves
	 * outside and is rejected, and an IOException also returns false.
	 */
	private static boolean isInsideDocumentPath(Activity activity, String fileName) {
		try {
			String base = new File(UDWService.getDocumentPath(activity)).getCanonicalPath();
			String target = new File(UpdateFileTask.makeFilePath(UDWService.getDocumentPath(activity), fileName)).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Shows an OK/Cancel dialog; OK starts UpdateFileTask with the stored list and file-set
	 * number, while any other result reports RESULT_DO_NOT_UPDATE.
	 */
	public void downloadAlertPopUp(final Activity activity, String url, String title, String msg, String okName, String cancelName) {
		new GofDialog(activity, title, msg, new GofDialog.IResultListener() 
		{
			@Override
			public void onDialogResult(int resultCode, Object data) {
				if (resultCode == Activity.RESULT_OK) 
				{
					UpdateFileTask updateFileTask = new UpdateFileTask(activity, resultListener, fileSetNo);
					updateFileTask.execute(UpdateMessage);
				}
				else
				{
					if (resultListener != null) {
						resultListener.onUpdateResult(AppUpdateRequestTask.RESULT_DO_NOT_UPDATE, fileSetNo);
					}
				}
			}
		}).show(GofDialog.RESULT_TYPE_OK_CANCEL, okName, cancelName);
	}
	/**
	 * Callback for the check's outcome, receiving one of the RESULT_ codes and the current
	 * file-set number.
	 */
	public interface IListener{
        boolean isPaused();
		void onUpdateResult(int result, int fileSetNo);
	};	
}
