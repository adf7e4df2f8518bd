package com.bradavan.ar.rendering.data.models;

import android.content.Context;

import com.bradavan.ar.rendering.RenderingManager;

import java.io.File;
import java.util.Date;

/**
 * A media element resource
 */
public class MediaElement {
    /**
     * The media id
     */
    private String _mediaId;
    
    /**
     * The file url
     */
    private String _fileUrl;

    /**
     * The file hash
     */
    private String _fileHash;

    /**
     * When was this object last updated
     */
    private Date _updateDate;

    /**
     * When was this object downloaded
     */
    private Date _downloadDate;

    /**
     * Returns the file url
     */
    public String getFileUrl() {
		return _fileUrl;
	}

    /**
     * Sets the file url
     * @param fileUrl the file url
     */
    public void setFileUrl(String fileUrl) {
		this._fileUrl = fileUrl;
	}

    /**
     * Returns the media id
     */
    public String getMediaId() {
		return _mediaId;
	}

    /**
     * Returns the file hash
     */
    public String getFileHash() {
		return _fileHash;
	}

    /**
     * Sets the media id
     * @param mediaId the media id
     */
    public void setMediaId(String mediaId) {
        this._mediaId = mediaId;
	}

    /**
     * Sets the file hash
     * @param fileHash the file hash
     */
    public void setFileHash(String fileHash) {
		this._fileHash = fileHash;
	}

    /**
     * Returns the download date
     */
    public Date getDownloadDate() {
		return _downloadDate;
	}
    
    /**
     * Constructor for MediaElement
     * @param mediaId the media id
     * @param fileUrl the file url
     * @param fileHash the file hash
     * @param updateDate the file update date
     * @param downloadDate the file download date
     */
    public MediaElement(String mediaId, String fileUrl, String fileHash, Date updateDate, Date downloadDate)
    {
        // The dates are kept as the passed references, so changing a Date object afterwards also
        // changes this element.
        _mediaId = mediaId;
        _fileUrl = fileUrl;
        _fileHash = fileHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
    }

    /**
     * Returns true if a local filename is found
     * @param context the context
     */
    public boolean localFileExists(Context context) {
        // This goes through the static path builder, which never returns null, so File never
        // receives null here.
        File localFile = new File(getLocalFilePath(context, getMediaId()));
        return localFile.exists();
    }

    /**
     * Returns true if a local filename is found with the same mediaId
     * @param context the context
     * @param mediaId the media id
     */
    public static boolean localFileExists(Context context, String mediaId) {
        File localFile = new File(getLocalFilePath(context, mediaId));
        return localFile.exists();
    }

    /**
     * Creates the media directory if it does not exist yet
     * @param context the context
     */
    public static void checkMediaFileDirectory(Context context) {
        // mkdir creates only this last level, so the app data directory must already exist for it
        // to succeed.
        File mediaDirectory = new File(RenderingManager.getAppDataPath(context) + "/media");
        if(!mediaDirectory.exists()) {
            mediaDirectory.mkdir();}
    }

    /**
     * Gets the local filename path
     * @param context the context
     */
    public String getLocalFilePath(Context context) {
        // No separator is inserted before "media/", so the result depends on how getAppDataPath
        // ends.
        String app_path = RenderingManager.getAppDataPath(context) + "media/";
        String retVal;
        // Returns null when no media id is set, unlike the static overload, which always
        // concatenates.
        if (getMediaId() != null)
        {
            retVal = app_path + getMediaId();
        }
        else
        {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Gets the local filename path
     * @param context the context
     * @param mediaElementId id for the requested media element
     */
    public static String getLocalFilePath(Context context, String mediaElementId) {
        // This is never null; a null id is appended as the text "null".
        return RenderingManager.getAppDataPath(context) + "media/" + mediaElementId;
    }

    public Date getUpdateDate() {
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this._updateDate = updateDate;
    }
}
