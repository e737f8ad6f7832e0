/*
 * A plain value holder describing one item to cast: a title and media URL, plus an optional album
 * art URL, photo orientation and media type. Values are set only through the constructors and read
 * through getters, so an instance does not change after it is built.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

public class CastMedia {
    private String mTitle = null;
    private String mMediaType = null;
    private String mMediaUrl = null;
    private String mAlbumArtUrl = null;
    private int mPhotoOrientation = 0;


    /**
     * The two shorter constructors leave the media type null and the orientation 0. Only the
     * five-argument form sets all five fields.
     */
    public CastMedia(String aTitle, String aMediaUrl){
        mTitle = aTitle;
        mMediaUrl = aMediaUrl;
    }

    public CastMedia(String aTitle, String aMediaUrl, String aAlbumArtUrl){
        mTitle = aTitle;
        mMediaUrl = aMediaUrl;
        mAlbumArtUrl = aAlbumArtUrl;
    }
    public CastMedia(String aTitle, String aMediaUrl, String aAlbumArtUrl, int aPhotoOrientation, String aMediaType){
        mTitle = aTitle;
        mMediaUrl = aMediaUrl;
        mAlbumArtUrl = aAlbumArtUrl;
        mPhotoOrientation = aPhotoOrientation;
        mMediaType = aMediaType;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getMediaUrl(){
        return mMediaUrl;
    }

    public String getAlbumArtUrl(){
        return mAlbumArtUrl;
    }

    public int getPhtoOrientation() {
        return mPhotoOrientation;
    }

    public String getMediaType() {
        return mMediaType;
    }
}
