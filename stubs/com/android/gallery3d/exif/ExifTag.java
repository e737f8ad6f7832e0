// Stand-in for the Gallery3D EXIF library (com.android.gallery3d.exif): one EXIF tag and its value, as android.media.ExifInterface reads and writes it.
package com.android.gallery3d.exif;

public class ExifTag {
    private final int mTagKey;
    final String mName;
    /** android.media.ExifInterface's text form of the value; null for a byte-valued tag. */
    final String mValue;
    final byte[] mBytes;

    ExifTag(int tagKey, String name, String value, byte[] bytes) {
        mTagKey = tagKey;
        mName = name;
        mValue = value;
        mBytes = bytes;
    }

    int getTagKey() {
        return mTagKey;
    }

    /** The tag's number in its IFD, as ExifInterface.getTrueTagKey gives it. */
    public short getTagId() {
        return ExifInterface.getTrueTagKey(mTagKey);
    }

    @Override
    public String toString() {
        return mName + "=" + (mBytes != null ? mBytes.length + " bytes" : mValue);
    }
}
