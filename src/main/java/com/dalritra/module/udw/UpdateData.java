/*
 * Serializable description of one file in an update set: its name, version, size, download path,
 * hash and offset, plus an option string and per-file outcome fields (update flag, error code and
 * description). The option decides whether the file is deleted or force-updated, compared without
 * regard to case. copy carries over only part of the fields.
 */
package com.dalritra.module.udw;

import java.io.Serializable;

class UpdateData implements Comparable<UpdateData>, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Matched case-insensitively, so "DELETE" or "Force_Update" also count.
     */
    public static final String OPTION_DELETE = "delete";
    public static final String OPTION_FORCEUPDATE = "force_update";
    
    public static final int CMD_REPLACE = 0;
    public static final int CMD_DELETE = 1;

    private String FileName;
    private int FileVersion;
    private int FileSize;
    private String UpdateFilePath;
    private String HashCode;
    private int FileOffset;
    private String Option;
    
    private boolean IsNeedUpdate;
    private String ErrDesc;
    private int ErrCode;
    private boolean IsDLL;

    public boolean isIsDLL() {
		return IsDLL;
	}

	public void setIsDLL(boolean isDLL) {
		IsDLL = isDLL;
	}
    
    public int getFileVersion() {
		return FileVersion;
	}

	public void setFileVersion(int fileVersion) {
		FileVersion = fileVersion;
	}	
    
    public boolean isNeedUpdate() {
		return IsNeedUpdate;
	}

	public void setIsNeedUpdate(boolean isNeedUpdate) {
		IsNeedUpdate = isNeedUpdate;
	}

    /**
     * Unboxes the argument, so a null Integer throws NullPointerException.
     */
    public void setFileSize(Integer ContentLength) {
        FileSize = ContentLength;
    }

    public int getFileSize() {
        return FileSize;
    }

    public String getErrDesc() {
        return ErrDesc;
    }

    public void setErrDesc(String errDesc) {
        ErrDesc = errDesc;
    }

    public int getErrCode() {
        return ErrCode;
    }

    public void setErrCode(int errCode) {
        ErrCode = errCode;
    }

    public String getUpdateFilePath() {
        return UpdateFilePath;
    }

    public void setUpdateFilePath(String FilePath) {
        UpdateFilePath = FilePath;
    }

	public String getHashCode() {
		return HashCode;
	}

	public void setHashCode(String hashCode) {
		HashCode = hashCode;
	}
	
	public int getFileOffset() {
        return FileOffset;
    }

    public void setFileOffset(int FileOffset) {
        this.FileOffset = FileOffset;
    }

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}
	
	public void setOption(String option) {
		Option = option;
	}
	
	public String getOption() {
		return Option;
	}
	
	/**
	 * A null option gives false.
	 */
	public boolean IsDelete() {
		boolean isDelete = false;
		if (Option != null) isDelete = (Option.equalsIgnoreCase(OPTION_DELETE)) ? true : false;
		return isDelete;
	}
	
	/**
	 * Logs the option on every call, then matches it like IsDelete.
	 */
	public boolean IsForceUpdate() {
		UDWService.Log("IsForceUpdate() Key: " + Option);
		boolean isForceUpdate = false;
		if (Option != null ) isForceUpdate = (Option.equalsIgnoreCase(OPTION_FORCEUPDATE)) ? true : false;
		return isForceUpdate;
		
	}
	
	@Override
    public int compareTo(UpdateData another) {
        return 0;
    }
	
	public UpdateData copy() {
		// Copies path, hash, offset, name and error description. Version, size, option, flags and
		// error code keep their defaults (0, false or null).
		UpdateData tUpdata = new UpdateData();
		tUpdata.UpdateFilePath = UpdateFilePath;
		tUpdata.HashCode = HashCode;
		tUpdata.FileOffset = FileOffset;
		tUpdata.FileName = FileName;
		
		tUpdata.ErrDesc = ErrDesc;
		
		return tUpdata;
	}
}
