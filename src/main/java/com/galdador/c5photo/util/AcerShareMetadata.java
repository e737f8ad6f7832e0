/*
 * Holds the metadata of one shared media item. Its values come either from individual setters or
 * from parseFromColTable, which copies the current row of a share-table Cursor into the fields.
 * Most string fields start as empty strings, but a parsed NULL column can replace that default
 * with null. The URL, stored-name and recipient fields start as null.
 */
package com.galdador.c5photo.util;

import android.database.Cursor;

import java.util.Calendar;
import java.util.List;

public class AcerShareMetadata {
    /**
     * Public and read with getInt in parseFromColTable, so a stored value is taken as an int
     * before widening to long.
     */
    public long mCompId;
    private String mSharerAccount = "";
    private String mFileName = "";
    private String mAlbumName = "";
    private String mShareAlbumId = "";
    private String mCloudObjectId = "";
    private String mCloudAlbumId = "";
    private String mFormat = "";
    private String mExternalFormat = "";
    private String mResolution = "";
    private long mFileSize = 0;
    /**
     * parseFromColTable does not touch this field, so it stays null unless setDate is called. The
     * row's "date" column goes to mOriginalDate as text instead.
     */
    private Calendar mDate = null;
    private String mOriginalDate = "";
    private int mOrientation = 0;
    private String mDuration = "";
    private List<String> mRecipientList; 
    /**
     * Set independently of mRecipientList, so nothing forces this to equal the list's size.
     */
    private int mRecipientCount; 
    private String mContentUrl;
    private String mThumbnailUrl;
    private String mStoredName;
    /**
     * Filled from the "is_removed" column as a raw int; the class does not interpret its values.
     */
    private int mIsDeleted;

    public String getSharerAccount() {
        return mSharerAccount;
    }
    
    public void setSharerAccount(String account) {
        this.mSharerAccount = account;
    }
        
    public String getFileName() {
        return mFileName;
    }
    
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }
    
    public String getAlbumName() {
        return mAlbumName;
    }
    
    public void setAlbumName(String albumName) {
        this.mAlbumName = albumName;
    }
    
    public String getShareAlbumId() {
        return mShareAlbumId;
    }
        
    public void setShareAlbumId(String shareAlbumId) {
        this.mShareAlbumId = shareAlbumId;
    }
    
    public String getCloudObjectId() {
        return mCloudObjectId;
    }
        
    public void setCloudObjectId(String cloudObjectId) {
        this.mCloudObjectId = cloudObjectId;
    }
    
    public String getCloudAlbumId() {
        return mCloudAlbumId;
    }
        
    public void setCloudAlbumId(String cloudAlbumId) {
        this.mCloudAlbumId = cloudAlbumId;
    }
    
    public String getFormat() {
        return mFormat;
    }
        
    public void setFormat(String format) {
        this.mFormat = format;
    }
    
    public String getExternalFormat() {
        return mExternalFormat;
    }
        
    public void setExternalFormat(String externalFormat) {
        this.mExternalFormat = externalFormat;
    }
    
    public String getResolution() {
        return mResolution;
    }
        
    public void setResolution(String resolution) {
        this.mResolution = resolution;
    }
    
    public long getFileSize() {
        return mFileSize;
    }
        
    public void setFileSize(long fileSize) {
        this.mFileSize = fileSize;
    }
    
    public Calendar getDate() {
        return mDate;
    }
        
    public void setDate(Calendar date) {
        this.mDate = date;
    }
    
    public String getOriginalDate() {
        return mOriginalDate;
        
    }
    
    public void setOriginalDate(String oriDate) {
        this.mOriginalDate = oriDate;
        
    }
    
    public void setOrientation(int orientation){
    	mOrientation = orientation;
    }

    public int getOrientation(){
    	return mOrientation;
    }
    
    public String getDuration(){
        return mDuration;
    }

    public void setDuration(String duration){
        mDuration = duration;
    }
    
    public List<String> getRecipientList() { 
        return mRecipientList; 
    } 
 
	public void setRecipientList(List<String> recipientList) { 
	    this.mRecipientList = recipientList; 
	} 
 
	public int getRecipientCount() { 
	    return mRecipientCount; 
	} 
	 
	public void setRecipientCount(int recipientCount) { 
	    this.mRecipientCount = recipientCount; 
	}
	
    public String getContentUrl() {
        return mContentUrl;
    }
    
    public void setContentUrl(String contentUrl) {
        this.mContentUrl = contentUrl;
    }
    
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }
    
    public String getStoredName() {
        return mStoredName;
    }
    
    public void setStoredName(String storedName) {
        this.mStoredName = storedName;
    }
    
    public int getIsDeleted() {
        return mIsDeleted;
    }
    
    public void setIsDeleted(int isDeleted) {
        this.mIsDeleted = isDeleted;
    }
    
    /**
     * The Cursor must already be positioned on a row. Every column is looked up by name, so a
     * missing column throws IllegalArgumentException partway through, leaving some fields updated
     * and others not. Otherwise it always returns true. Each call overwrites every field except
     * mDate, so one object can be reused across rows.
     */
    public boolean parseFromColTable(Cursor cur){    
	    mCompId = cur.getInt(cur.getColumnIndexOrThrow("comp_id"));
	    mSharerAccount = cur.getString(cur.getColumnIndexOrThrow("share_account"));
	    mFileName = cur.getString(cur.getColumnIndexOrThrow("file_name"));        
	    mAlbumName = cur.getString(cur.getColumnIndexOrThrow("album_name"));
	    mShareAlbumId = cur.getString(cur.getColumnIndexOrThrow("share_album_id"));
	    mCloudObjectId = cur.getString(cur.getColumnIndexOrThrow("cloud_object_id"));
	    mCloudAlbumId = cur.getString(cur.getColumnIndexOrThrow("cloud_album_id"));        
	    mFormat = cur.getString(cur.getColumnIndexOrThrow("format"));
	    mExternalFormat = cur.getString(cur.getColumnIndexOrThrow("external_format"));
	    // The "date" column is kept as raw text here and is not parsed into the Calendar field.
	    mOriginalDate = cur.getString(cur.getColumnIndexOrThrow("date"));
	    mResolution = cur.getString(cur.getColumnIndexOrThrow("resolution"));
	    mFileSize = cur.getLong(cur.getColumnIndexOrThrow("file_size"));
	    mDuration = cur.getString(cur.getColumnIndexOrThrow("duration"));
	    mOrientation = cur.getInt(cur.getColumnIndexOrThrow("orientation"));
	    // Split as the share database splits it; a NULL column gives an empty list.
	    mRecipientList = ShareDBManager.getRecipientList(cur.getString(cur.getColumnIndexOrThrow("recipient_list"))); 
	    mRecipientCount=cur.getInt(cur.getColumnIndexOrThrow("recipient_count")); 
	    mContentUrl=cur.getString(cur.getColumnIndexOrThrow("content_url")); 
	    mThumbnailUrl=cur.getString(cur.getColumnIndexOrThrow("thumbnail_url")); 
	    mStoredName=cur.getString(cur.getColumnIndexOrThrow("stored_name")); 
	    mIsDeleted= cur.getInt(cur.getColumnIndexOrThrow("is_removed"));
	    return true;    	
    }
}
