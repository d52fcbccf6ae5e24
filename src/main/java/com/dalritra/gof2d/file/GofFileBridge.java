/*
 * Locates and measures game files in two places, the app's private files directory and the
 * installed package, and manages directories under the files directory. Package lookups try an
 * asset first and then fall back to a raw resource whose name getResId derives; both routes report
 * -1 when nothing is found. isExistFile and getFileSize check the files directory before the
 * package, so a saved file of the same name is reported instead of the bundled one. All paths go
 * through the activity of the GofManagerBase passed to the constructor.
 */
package com.dalritra.gof2d.file;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.StatFs;

import com.dalritra.gof2d.sys.GofDefine;
import com.dalritra.gof2d.sys.GofManagerBase;

import java.io.File;
import java.io.IOException;

public class GofFileBridge {
	
	GofManagerBase mGofMgr;
	Resources resources;
	
	public GofFileBridge(GofManagerBase inMgr)
	{
		mGofMgr = inMgr;
		resources = mGofMgr.GetActivity().getResources();
	}
	
	// get .apk path
	public String getApkPath()
	{
		// Stays null when the main package name is not found, because NameNotFoundException is
		// swallowed.
		String apk_path = null;
	    PackageManager packMgr = mGofMgr.GetActivity().getPackageManager();
	        try{
	            apk_path = packMgr.getApplicationInfo(mGofMgr.getMainPackageName(), 0).sourceDir;
	    }catch(PackageManager.NameNotFoundException e) {
	    	}

		return apk_path;
	}
	
	// get offset of given file_name in apk file
	public int getApkFileOffseet(String file_name)
	{
		// openFd throws for a missing asset or one it cannot expose as a descriptor. The exception
		// leaves -1 here, which triggers the raw-resource lookup; the long offset is narrowed to
		// int.
		int offset = -1;

		AssetManager assetMgr = mGofMgr.GetActivity().getAssets();

		try{
			AssetFileDescriptor assFD = assetMgr.openFd(file_name);
			if (assFD != null){
				offset = (int)assFD.getStartOffset();
				assFD.close();
			}
		}catch(IOException e){
		}

		if (offset == -1) {
			offset = getApkFileOffseet__raw(file_name);
		}

		return offset;
        }

	// get length of given file_name in apk file
	public int getApkFileLength(String file_name)
	{
		// Mirrors getApkFileOffseet, returning the entry's byte length instead of its start
		// offset.
		int length = -1;

		AssetManager assetMgr = mGofMgr.GetActivity().getAssets();

		try{
			AssetFileDescriptor assFD = assetMgr.openFd(file_name);
			if (assFD != null){
				length = (int)assFD.getLength();
				assFD.close();
			}
		}catch(IOException e){
		}

		if (length == -1) {
			length = getApkFileLength__raw(file_name);
		}
        
		return length;
        }

	private int getApkFileOffseet__raw(String file_name)
	{
		int offset = -1;

        int res_id = getResId(file_name);
        
        // getResId returns 0 when no raw resource matches, so -1 is returned without opening
        // anything.
        if (res_id == 0) {
            return offset;
        }
        
		try{
			AssetFileDescriptor assFD = resources.openRawResourceFd(res_id);
			if (assFD != null){
				offset = (int)assFD.getStartOffset();
				assFD.close();
			}
		}catch(IOException e){
		}

		return offset;
    }

	private int getApkFileLength__raw(String file_name)
	{
		int length = -1;

        int res_id = getResId(file_name);

        if (res_id == 0) {
            return length;
        }

		try{
			AssetFileDescriptor assFD = resources.openRawResourceFd(res_id);
			if (assFD != null){
				length = (int)assFD.getLength();
				assFD.close();
			}
		}catch(IOException e){
		}

		return length;
	}

	// get phy folder for /data/data/"package_name"/files/
	public String getDocumentsPath()
	{
	    	return mGofMgr.GetActivity().getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns the first location found among those flagged in target: with both flags set and the
	 * file in both places, J_FILE_IN_DOCUMENT wins. A null or empty name gives J_FILE_NOT_FOUND.
	 */
	public int isExistFile( String f_name, int target )
	{
		int res = GofDefine.J_FILE_NOT_FOUND;
		
		if (f_name != null && f_name.length() > 0 )
		{
			res = GofDefine.J_FILE_NOT_FOUND;
			
			if ( (target & GofDefine.J_FILE_IN_DOCUMENT) != 0) {
				File doc = new File(String.format("%s/%s", getDocumentsPath(), f_name));
				if (doc.exists()) {
					res = GofDefine.J_FILE_IN_DOCUMENT;
				}
			}
			
			if ( res == GofDefine.J_FILE_NOT_FOUND && (target & GofDefine.J_FILE_IN_BUNDLE) != 0 )
			{
				// A bundled file counts as present when an offset of zero or more is found.
				res = getApkFileOffseet( f_name ) >= 0 ? GofDefine.J_FILE_IN_BUNDLE: GofDefine.J_FILE_NOT_FOUND;
			}
		}
		
		return res;
	}
	
	public int getFileSize( String f_name, int target )
	{
		// Stays -1 when no targeted place has the file; the document copy's length is returned
		// before the package is consulted.
		int res_size = -1;
		if ( (target & GofDefine.J_FILE_IN_DOCUMENT) != 0) {
			File doc = new File(String.format("%s/%s", getDocumentsPath(), f_name));
			if (doc.exists()) {
				return (int)doc.length();
	}
		}

		if ( (target & GofDefine.J_FILE_IN_BUNDLE) != 0) {
			res_size = getApkFileLength( f_name );
		}

        return res_size;
	}

	   // return free size of internel member
	   public long getFreeSpace(){
		   StatFs sf = new StatFs(getDocumentsPath());
		   // Casting to long before multiplying keeps large volumes from overflowing int:
		   // 1,000,000 blocks of 4096 bytes already exceed Integer.MAX_VALUE.
		   return (long)sf.getAvailableBlocks() * sf.getBlockSize();
		
	   }
     
	   /**
	    * Maps a file name to a raw resource id by taking the text before the first dot,
	    * lowercasing it and looking up "<package>:raw/<name>". "Title.Font.ttf" becomes "title",
	    * and a name starting with a dot is kept whole. Returns 0 for null or unmatched names.
	    */
	   public int getResId( String in_filename )
	   {
		   int r = 0;
		   if (in_filename != null ) {
			   int dot_idx = in_filename.indexOf(".");
			   String id_name;
			   
			   if (dot_idx > 0)
				   id_name = in_filename.substring(0, dot_idx);
			   else
				   id_name = in_filename;
			   
			   id_name = id_name.toLowerCase();
			   
			   String resPath = String.format("%s:raw/%s", mGofMgr.getMainPackageName(), id_name);
			   r = resources.getIdentifier(resPath, null, null);
		   }
		   return r;
	   }
	   
	   public boolean createDir(String in_dirname)
	   {
		   String fdir = String.format("%s/%s/", getDocumentsPath(), in_dirname);
		   
		   File f = new File( fdir );
		   // Returns false both when the directory already exists and when mkdirs fails.
		   if (!f.exists())
			   return f.mkdirs();
		   else
			   return false;
	   }
	   
	   public boolean removeDir(String in_dirname)
	   {
		   String fdir = String.format("%s/%s/", getDocumentsPath(), in_dirname);
		   return removeRecursive(new File(fdir));
	   }
	   
	   public boolean removeDir( File fh)
	   {
		   return removeRecursive(fh);
	   }
	   
	   /**
	    * Deletes children depth-first and stops at the first failed deletion, returning false and
	    * leaving the remaining entries in place.
	    */
	   public boolean removeRecursive(File fileOrDirectory){
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            if (!removeRecursive(child))
		                return false;
		    return fileOrDirectory.delete();
		}
	   
}
