/*
 * Keeps one shared instance that holds three kinds of SharedPreferences: "appVersion" for the
 * stored app version and a per-language fileSetVersion, "LibraryUpdateVersion" for per-file
 * version numbers, and one "DownloadFileList_<lang>" store per supported language holding a
 * flattened list of downloaded files. createInstance builds the instance once but re-runs
 * initialisation on every call, which reads the supported languages, language code and app version
 * name from UDWService, so that service must be ready first. Download lists are written whole by
 * setDownloadFileList and read back by getDownloadFileList using the same indexed keys.
 */
package com.dalritra.module.udw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class  SharedPreferenceManager {
	
	private Activity mainActivity;
	
	public String PATH_FILES="";
	public String PATH_LIB="";
	
	private SharedPreferences versionPref;
	private SharedPreferences.Editor versionEditor;
	
	private SharedPreferences appversionPref;
	private SharedPreferences.Editor appversionEditor;
	
	private SharedPreferences[] downloadFileListPrefs;
	private SharedPreferences.Editor[] downloadFileListEditors;
	
	public PackageInfo packageInfo = null;
	public static SharedPreferenceManager prefManager = null;
	public List<UpdateData> UpdatedFileList = null;
	
	public SharedPreferenceManager(Activity mainactivity) {
		mainActivity = mainactivity;
		// Both paths are built from the package name under /data/data rather than asked from the
		// Context.
		PATH_FILES = "/data/data/"+ mainactivity.getApplicationContext().getPackageName() +"/files/";
		PATH_LIB = "/data/data/"+ mainactivity.getApplicationContext().getPackageName() +"/lib/";
	}

	public static void createInstance(Activity mainactivity)
	{
		if(prefManager == null){
			prefManager = new SharedPreferenceManager(mainactivity);
		}
		prefManager.initSharedPreference();
	}
	
	private void initSharedPreference()
	{
		appversionPref = mainActivity.getSharedPreferences("appVersion", Context.MODE_PRIVATE);
		appversionEditor = appversionPref.edit();
		
		versionPref = mainActivity.getSharedPreferences("LibraryUpdateVersion", Context.MODE_PRIVATE);
		versionEditor = versionPref.edit();

		String[] langsArray = UDWService.getInstance().getSupportedLanguage();
		// Store i is tied to language i of getSupportedLanguage, which getLangIndex later relies
		// on to find the right store.
		downloadFileListPrefs = new SharedPreferences[langsArray.length];
		downloadFileListEditors = new SharedPreferences.Editor[langsArray.length];
		for(int i=0; i< langsArray.length; i++)
		{
			downloadFileListPrefs[i] = mainActivity.getSharedPreferences("DownloadFileList_"+langsArray[i], Context.MODE_PRIVATE);
			downloadFileListEditors[i] = downloadFileListPrefs[i].edit();
		}
		
		setSharedPreferences(PATH_LIB);
	}
	
	private void setSharedPreferences(String path)
	{
		int curversion = convertIntegerAppVersion(UDWService.getInstance().getAppVersionName());
		int saveversion = getappversionPref("appversion");

		// A saved value of 0 is the default from getappversionPref, so it marks a first run: the
		// current version is recorded and the current language's fileSetVersion starts at 0.
		if(saveversion == 0 )
		{				
			setappversioinPref("appversion", curversion);
			setappversioinPref("fileSetVersion_"+UDWService.getInstance().getLangCode() , 0);
			UDWService.Log("[AUM][HttpRequestTask]====>> prefLibrary Empty");
			
		}
		else
		{
			 // UpdatedFileList is loaded only on later runs and stays null after a first run.
			 UpdatedFileList = getDownloadFileList(UDWService.getInstance().getLangCode());
			 if(saveversion == 0 )
			 {
				 UDWService.Log("[AUM][setSharedPreferences]====>> 앱이 처음실행 되지 않았지만 앱버전 관리파일이 존재하지 않음");
				 setappversioinPref("appversion", curversion);
				 setappversioinPref("fileSetVersion_"+UDWService.getInstance().getLangCode() , 0);
			 }
			 else if(saveversion < curversion)
			 {
				 setappversioinPref("appversion", curversion);
				 setappversioinPref("fileSetVersion_"+UDWService.getInstance().getLangCode() , 0);
				 UDWService.Log("[AUM][setSharedPreferences]====>> 저장된 버전이 현재버전보다 작음. 앱이 업데이트 됨");
			 }
			 else 
			 {
				 UDWService.Log("[AUM][setSharedPreferences]====>> 정상진행");
			 }
			 
			 UDWService.Log("[AUM][setSharedPreferences]====>> prefLibrary Not Empty");
		}
	}
	
	private void setSOfiles(String path)
	{
		File file = new File(path);
		File[] fList = file.listFiles();
		
		String fileName;
		
		UDWService.Log("[AUM][setSOfiles]====>> fList.length: "+ fList.length);
		
		for(int i=0; i < fList.length; i++)
		{
			fileName = fList[i].getName();
			
			if(!fileName.equals("libARMPlugin.so"))
			{
				if (searchingfiles(fileName,"so"))
				{
					UDWService.Log("[AUM][setSOfiles]====>> lib폴더 안의 SOfileName: "+ fileName );
					setversioinPref(fileName,100);
				}
				else {
					UDWService.Log("[AUM][setSOfiles]====>> lib폴더 안의 NOT SOfileName: "+ fileName );
				}
			}
			else
			{
				UDWService.Log("[AUM][setSOfiles]====>> lib폴더 안의 libARMPlugin.so 추가 안함");
			}
		}
	}
	
	private void setPNGfiles()
	{
		AssetManager assetManager = mainActivity.getAssets();
		String[] strList = null;
		try {
			strList = assetManager.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String fileName;
		
		for(int i=0; i < strList.length; i++)
		{
			fileName = strList[i];
			
			if (searchingfiles(fileName,"png"))
			{
				UDWService.Log("[AUM][setPNGfiles]====>> asset폴더 안의 pngfileName: "+ fileName );
				setversioinPref(fileName,100);
			}
			else {
				UDWService.Log("[AUM][setPNGfiles]====>> asset폴더 안의 NOT pngfileName: "+ fileName );
			}
		}
	}
	
	
	private boolean searchingfiles(String filename,String fileextension){
		int index = filename.lastIndexOf(".");
		
		// With no dot, lastIndexOf gives -1 and the whole name is compared, so "libfoo.so" matches
		// "so" through "so" after index 6.
		String fileExtension = filename.substring(index+1);
		if(fileExtension.equals(fileextension)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public Map<String,?> getAllversionPref()
	{
		return versionPref.getAll();
	}
	
	public int getversionPref(String filename)
	{
		// Files never recorded read as 100, the same value recorded for bundled .so and .png
		// files.
		return versionPref.getInt(filename,100);
	}
	
	public void setversioinPref(String filename,int value)
	{
		versionEditor.putInt(filename,value);
		// commit writes synchronously on each call, so every single key costs one disk write.
		versionEditor.commit();
	}
	
	public void setappversioinPref(String key, int value)
	{
		appversionEditor.putInt(key,value);
		appversionEditor.commit();
	}
	
	public int getappversionPref(String key)
	{
		return appversionPref.getInt(key,0);
	}
	
	private int getLangIndex(String langCode)
	{
		// Stays -1 when the code is not supported; callers index the preference arrays with it
		// directly, so the language must be in the supported list.
		int idx = -1;
		
		UDWService.Log("sharedPreference getLangIndex langcode = "+langCode);
		
		String[] langsArray = UDWService.getInstance().getSupportedLanguage();
		for(int i=0; i<langsArray.length;i++)
		{
			if(langCode.equals(langsArray[i]))
			{
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	public void setDownloadFileList(List<UpdateData> UpdatedItems, String langCode)
	{
		int listSize=0;
		UDWService.Log("sharedPreference setDownloadFileList langcode = "+langCode);
		int idx = getLangIndex(langCode);
		UpdateData ud = null;
		
		listSize = UpdatedItems.size();
		// Clearing first drops the entries left over from a longer earlier list before listSize
		// and the indexed keys fileName_i, hashCode_i, size_i, offset_i and key_i are written and
		// committed together.
		downloadFileListEditors[idx].clear();
		downloadFileListEditors[idx].putInt("listSize", listSize);
		
		int i=0; 
		ListIterator<UpdateData> iterator = UpdatedItems.listIterator();
		while(iterator.hasNext())
		{
			ud = iterator.next();
			// Only these five fields are stored, so a list read back has no DLL flag, version or
			// target path.
			downloadFileListEditors[idx].putString("fileName_"+i, ud.getFileName());
			downloadFileListEditors[idx].putString("hashCode_"+i, ud.getHashCode());
			downloadFileListEditors[idx].putInt("size_"+i, ud.getFileSize());
			downloadFileListEditors[idx].putInt("offset_"+i, ud.getFileOffset());
			downloadFileListEditors[idx].putString("key_"+i, ud.getOption());
			i++;
		}
		downloadFileListEditors[idx].commit();
	}
	
	public List<UpdateData> getDownloadFileList(String langCode)
	{
		UDWService.Log("sharedPreference getDownloadFileList langcode = "+langCode);
		
		int idx = getLangIndex(langCode);
		List<UpdateData> list = new ArrayList<UpdateData>();
		
		int listSize = downloadFileListPrefs[idx].getInt("listSize", 0);
		UpdateData ud = null;
		for(int i=0; i<listSize; i++)
		{
			ud = new UpdateData();
			// Missing entries come back as the text "null", size 0 and offset 4 instead of
			// failing.
			ud.setFileName( downloadFileListPrefs[idx].getString("fileName_"+i, "null") );
			ud.setHashCode( downloadFileListPrefs[idx].getString("hashCode_"+i, "null") );
			ud.setFileSize( downloadFileListPrefs[idx].getInt("size_"+i, 0) );
			ud.setFileOffset( downloadFileListPrefs[idx].getInt("offset_"+i, 4) );
			ud.setOption( downloadFileListPrefs[idx].getString("key_"+i, "null") );
			list.add(ud);
		}
		
		return list;
	}
	
	public boolean deleteFile (String deleteFileName, String langCode)
	{
		UDWService.Log("sharedPreference deleteFile langcode = "+langCode);
		
		boolean isDelete = false;
		int idx = getLangIndex(langCode);
		
		int listSize = downloadFileListPrefs[idx].getInt("listSize", 0);
		String fileName;
		for(int i=0; i<listSize; i++)
		{
			fileName = downloadFileListPrefs[idx].getString("fileName_"+i, "null");
			// Only the first case-insensitive match is removed; returns false when nothing
			// matches.
			if(fileName.equalsIgnoreCase(deleteFileName))
			{
				// The reloaded list keeps the stored index order, so removing index i removes the
				// matched entry before the whole list is rewritten.
				List<UpdateData> list = getDownloadFileList(langCode);
				list.remove(i);
				setDownloadFileList(list, langCode);
				isDelete = true;
				break;
			}
		}
		
		return isDelete;
	}
	
	private int convertIntegerAppVersion(String version)
	{
		String version_split[]=version.split("\\.");
		// Each of the three parts gets three digits (1.2.10 is 1002010), a missing part counts as 0.
		int i_version = 0;
		for(int i=0; i<3; i++)
		{
			// A part that is not a number makes Integer.parseInt throw NumberFormatException.
			i_version = i_version * 1000 + (i < version_split.length ? Integer.parseInt(version_split[i]) : 0);
		}
		UDWService.Log("[AUM]convertIntegerAppVersion === i_verison: "+i_version);
		return i_version;
	}
	
}
