/*
 * Carries a database id plus three small integer attributes (source, type and album step) across
 * Android process boundaries as a Parcelable. writeToParcel writes the id as a long and then packs
 * the three ints into one 3-byte array; readFromParcel reads them back in the same order. Because
 * each int is narrowed to a signed byte, only values from -128 to 127 survive a round trip: for
 * example, a type of 200 comes back as -56.
 */
package com.galdador.c5photo.service;

import android.os.Parcel;
import android.os.Parcelable;

public class BasePlayToItem implements Parcelable {
    
    /**
     * Slots within the packed byte array; each must be below TOTAL_SIZE, which sets the array
     * length on both the write and read sides.
     */
    private static final int MEDIA_SOUCE_INDEX = 0;
    private static final int MEDIA_TYPE_INDEX = 1;
    private static final int MEDIA_ALBUM_STEP_INDEX = 2;

    public long mDBid;
    public int mMediaSource;
    public int mMediaType;
    public int mMediaAlbumStep;
    private static final int TOTAL_SIZE = 3;

    public BasePlayToItem(long id, int source, int type, int step) {
        mDBid = id;
        mMediaSource = source;
        mMediaType = type;
        mMediaAlbumStep = step;
    }

    private BasePlayToItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDBid);
        // Packing the three ints into one array takes a single parcel entry instead of three
        // separate int writes.
        byte[] data = new byte[TOTAL_SIZE];
        data[MEDIA_SOUCE_INDEX] = (byte)mMediaSource;
        data[MEDIA_TYPE_INDEX] = (byte)mMediaType;
        data[MEDIA_ALBUM_STEP_INDEX] = (byte)mMediaAlbumStep;
        dest.writeByteArray(data);
    }

    /**
     * Android calls this CREATOR to rebuild items from a Parcel, for example when a list of them
     * is passed in an Intent.
     */
    public static final Creator<BasePlayToItem> CREATOR = new Creator<BasePlayToItem>() {
        public BasePlayToItem createFromParcel(Parcel in) {
            return new BasePlayToItem(in);
        }

        @Override
        public BasePlayToItem[] newArray(int size) {
            return new BasePlayToItem[size];
        }
    };

    /**
     * The read order must mirror writeToParcel exactly. Parcel.readByteArray also requires the
     * destination length to equal the written length, which is why both sides use TOTAL_SIZE.
     */
    public void readFromParcel(Parcel in) {
        mDBid = in.readLong();
        byte[] data = new byte[TOTAL_SIZE];
        in.readByteArray(data);
        mMediaSource = data[MEDIA_SOUCE_INDEX];
        mMediaType = data[MEDIA_TYPE_INDEX];
        mMediaAlbumStep = data[MEDIA_ALBUM_STEP_INDEX];
    }
}
