/*
 * Parses a Multi-Picture Object (MPO) file, a JPEG stream carrying several images, and serves each
 * image as a decoded Bitmap. init walks the first image's JPEG markers to its APP2 segment, reads
 * the MP Index IFD and its per-image entries, parses each image's MP Attribute IFD, and copies
 * every image's bytes into memory; getBitmap later decodes those bytes with a sample size fitted
 * to a display. Before that walk, EXIF orientation and size are read, and an optional focus map in
 * the maker note is parsed into FreeFocusWrapper, which maps a touch point to an image index.
 * Parsing is strictly sequential on one channel through shared scratch buffers, and the focus
 * map's stored index can be rewritten in place in the file.
 */
package com.galdador.c5photo.media.player.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle: construct with a path, call init once, then query. Before a successful init the image
 * list is empty, so getBitmap returns null, getTotalCount returns 0 and the image size is (0, 0).
 */
public class MpoFileWrapper {
    /**
     * File suffix.
     */
	public static final String MPO_FILE_SUFFIX = ".mpo";
	
	/**
	 * MimeType
	 */
	public static final String MPO_FILE_MIME_TYPE = "image/mpo";
    
	/**
	 * Invaild index.
	 */
    public static final int MPO_INVAILD_INDEX = -1;
    
    /**
     * Key to restore mpo free focus.
     */
    public static final String SHARED_PERFERENCE_KEY_MPO_FREE_FOCUS = "com.galdador.c5photo.mpo.key.freeFocus";
    
    /**
     * Key to restore set display mulit angle view when enter player or not.
     */
    public static final String SHARED_PERFERENCE_KEY_MPO_MULTI_ANGLE_VIEW = "com.galdador.c5photo.mpo.key.multiAngleView";

    /**
     * Default to show indicator in init angle view.
     */
    public static final boolean SHARED_PERFERENCE_KEY_MPO_SHOW_INDICATOR = true;
    
	/**Flag to parse the MP attribute IFD.*/
	private static final boolean FLAG_PARSE_MP_ARRITBUTE_IFD = true;

	/**The indentifier of MPO file.*/
    private static final String MPO_FORMAT_INDITIFIER = "MPF\0";
    
    /**The flag of little endian in MPO file.*/
    private static final int MP_LITTLE_ENDIAN = 0x49492A00;
    
    /**The flag of big endian in MPO file.*/
    private static final int MP_BIG_ENDIAN = 0x4D4D002A;

    /**The APP1 TAG in JPEG FILE, any exif Info in this TAG.*/
    private static final short TAG_APP1 = (short)0xffe1;

    /**The APP2 TAG in JPEG FILE, any mp Info in this TAG.*/
    private static final short TAG_APP2 = (short)0xffe2;

    /**The SOI TAG in JPEG FILE, indicate the beginning of JPEG file.*/
    private static final short TAG_SOI = (short)0xffd8;

    /**The EOI TAG in JPEG FILE, indicate the end of JPEG file.*/
    private static final short TAG_EOI = (short)0xffd9;

    /**The size in bytes of one MP entry.*/
    private static final int MP_ENTRY_SIZE = 16;
    
	/**Minimum SDK level supporting MPO.*/
	private static final int NEWFEATURE_SUPPORT_MPO = 14;

    /**
     * Four-byte scratch buffer for the identifier and version strings, reused by every readString
     * call that does not pass its own buffer.
     */
    private ByteBuffer strBuffer = ByteBuffer.allocate(4);
    
    /**
     * Scratch buffer reused by every readShort; its content is overwritten by the next call, so
     * each value is taken out at once.
     */
    private ByteBuffer shortBuffer = ByteBuffer.allocate(2); 
    
    /**
     * Scratch buffer reused by every readInt, with the same one-value-at-a-time rule as
     * shortBuffer.
     */
    private ByteBuffer intBuffer = ByteBuffer.allocate(4);
	
    /**The MP Index IFD of the first image.*/
    private MpIndexIfd mMpIndexIfd;
    
    private int mTotalCount;

    /** Total information of image exclude bitmap data */
    private List<MpImageIndex> mImageIndexList = new ArrayList<MpImageIndex>();
    
    /**
     * Set from the EXIF orientation in init, after mapping through Sys.getExifAngleMapping.
     */
    private int mOrientation = 0;
    
    /**
     * True only after init has copied every image's data without error.
     */
    private boolean mIsLoaded = false;
    
    /**
     * Width and height from EXIF, 128 each when the tags are absent; FreeFocusWrapper reads this
     * while parsing, so it must be filled before that object is built.
     */
    private Point mImageSize;
    
    /**
     * Decode options created on the first in-range getBitmap call and reused by later calls.
     */
    private BitmapFactory.Options mOptions;
    
    /**
     * Null unless the maker note held a parsable focus map; every free-focus query checks it
     * first.
     */
    private FreeFocusWrapper mFocusWrapper;
    
    private String mFileName;
    
    /**
     * Index of the last in-range getBitmap call; wirteIndexToFreeFocusFile writes it back to the
     * file.
     */
    private int mLastFetchIndex;
    
    /**
     * MpoFileWrapper constructor
     * 
     * @param fileName absolute file path
     */
    public MpoFileWrapper(String fileName) {
    	mImageSize = new Point();
    	mFileName = fileName;
    }
    
    /**
     * Support mpo for current sdk level
     */
    public static boolean isSupportMpo(){
    	if(Build.VERSION.SDK_INT >= NEWFEATURE_SUPPORT_MPO) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Parse mpo
     * @return Total count of image.
     * @throws Exception
     */
    public int init() throws Exception {
    	return init(null);
    }
    
    /**
     * Parse mpo
     * @param callBack receives the loading progress
     * @return Total count of image.
     * @throws Exception
     */
    public int init(LoadingCallBack callBack) throws Exception {
    	// Each failure path below goes through throwException, which logs and rethrows, so callers
    	// receive an exception rather than MPO_INVAILD_INDEX.
    	File file = new File(mFileName);
        if (!file.exists()) {
        	throwException(new FileNotFoundException());
        	return MPO_INVAILD_INDEX;
        }
        
        // EXIF is read first because mImageSize must be set before FreeFocusWrapper is constructed
        // below.
        android.media.ExifInterface exif = new android.media.ExifInterface(mFileName);
    	int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
    	orientation = Sys.getExifAngleMapping(orientation); 
    	mOrientation = orientation;
    	mImageSize.x = exif.getAttributeInt(android.media.ExifInterface.TAG_IMAGE_WIDTH, 128);
    	mImageSize.y = exif.getAttributeInt(android.media.ExifInterface.TAG_IMAGE_LENGTH, 128);
    	
    	com.android.gallery3d.exif.ExifInterface galleryExif = new com.android.gallery3d.exif.ExifInterface();
    	galleryExif.readExif(mFileName);
    	byte[] bytes = galleryExif.getTagByteValues(com.android.gallery3d.exif.ExifInterface.TAG_MAKER_NOTE);
    	// Notes of 15 bytes or fewer are not tried; a note that fails to parse only leaves free
    	// focus off instead of failing the load.
    	if(bytes != null && bytes.length > 15){
    		try {
    			mFocusWrapper = new FreeFocusWrapper(bytes);
			} catch (ParseException e) {
				L.i(TAG, "The file MAKER_NOTE don't support FreeFocus:" + e.getMessage());
				mFocusWrapper = null;
			}
    	}
        
        // A read-only channel carries the rest of the parse; every multi-byte read advances its
        // position.
        RandomAccessFile f = new RandomAccessFile(file, "r");
        FileChannel fileChannel = f.getChannel(); 
        if (fileChannel == null) {
            f.close();
            throwException(new IOException());
            return MPO_INVAILD_INDEX;
        }

        short tagApp2;
        boolean isLittleEndian;
        
        /**Check SOI*/
        short tagSoi = readShort(fileChannel);
        // JPEG markers are big-endian, so readShort's default order matches; the file must open
        // with SOI.
        if (!(tagSoi == TAG_SOI)) {
        	f.close();
        	throwException(new ParseException("Missing SOI TAG", 0));
        	return MPO_INVAILD_INDEX;	
        }
        // lastPosition tracks progress so the loop below can tell when it has run off the end.
        long lastPosition = fileChannel.position();
        long size = fileChannel.size();
        
        /**Find APP1 TAG*/
        while(lastPosition < size) {
        	// The scan steps two bytes at a time looking for the APP1 marker. On a match, the
        	// segment length, which counts its own two bytes, is masked to unsigned and the rest
        	// skipped: a length of 0x9000 reads as a negative short, masking gives 36864, and the
        	// channel moves 36862 bytes past the length field.
        	short tagApp1 = readShort(fileChannel);
        	if(tagApp1 == TAG_APP1) {
        		short app1Length = readShort(fileChannel);
        		fileChannel.position(fileChannel.position() + (app1Length & 0xFFFF) - 2);
        		lastPosition = fileChannel.position();
        		break;
        	}
        	lastPosition = fileChannel.position();
        }
        
        /**Check APP1 TAG*/
        if (lastPosition >= size) {
        	// Reaching the end without a match means the file has no APP1 segment.
        	f.close();
        	throwException(new ParseException("Missing APP1 TAG", 0));
        	return MPO_INVAILD_INDEX;	
        }
        
        /**Check APP2 TAG*/
		tagApp2 = readShort(fileChannel);
        // APP2 must start exactly where APP1 ends; no other segment may sit between them.
        if (!(tagApp2 == TAG_APP2)) {
        	f.close();
        	throwException(new ParseException("Missing APP2 TAG", (int)lastPosition));
        	return MPO_INVAILD_INDEX;
        }

		/**Skip APP2 length*/
		readShort(fileChannel);

        /**Check MPO indentifier*/
        String str = readString(fileChannel, strBuffer);
        // The APP2 payload must begin with the four-byte MP identifier, read through strBuffer.
        if (!MPO_FORMAT_INDITIFIER.equals(str)) {
        	f.close();
        	throwException(new ParseException(
        			"MPO_FORMAT_IDENTIRIER is not correct:" + str, (int)lastPosition));
        	return MPO_INVAILD_INDEX;
        }
        // mpoStart points at the endian marker; the offsets in the index entries and the first
        // image's attribute IFD offset are counted from here.
        int mpoStart = (int)fileChannel.position();
        
        /**Check endian in MPO file*/
        int endian = readInt(fileChannel);
        // Any value other than the little-endian marker is treated as big-endian.
        if (MP_LITTLE_ENDIAN == endian) {
            isLittleEndian = true;
        } else {
            isLittleEndian = false;
        }
        
        /**Skip 0th IFD Offset*/
        readInt(fileChannel, isLittleEndian);
        
        // parseMpIndexIfd reads the IFD entry count and its entries from the current position.
        mMpIndexIfd = new MpIndexIfd();
        /**Parse MP Index IFD*/
        parseMpIndexIfd(fileChannel, isLittleEndian, mMpIndexIfd);
       
        // The int after the index IFD entries is taken as the first image's attribute IFD offset,
        // relative to mpoStart.
        int attributeIfdOffset = readInt(fileChannel, isLittleEndian);

        // The product is computed in long so a huge count cannot wrap: 200,000,000 images times 16
        // bytes is 3.2e9, beyond int range, and must still be rejected against the bytes left in
        // the file. A count left at -1 because its tag was missing is rejected too.
        long entryBytes = (long) mMpIndexIfd.mNumberOfImages * MP_ENTRY_SIZE;
        if (mMpIndexIfd.mNumberOfImages < 0 || attributeIfdOffset < 0
                || entryBytes > size - fileChannel.position()) {
        	f.close();
        	throwException(new ParseException(
        			"Invalid MP Index IFD:" + mMpIndexIfd.toString(), (int)fileChannel.position()));
        	return MPO_INVAILD_INDEX;
        }
        
        /**Get the image data Size and image data offset*/
        for (int i = 0; i < mMpIndexIfd.mNumberOfImages; i++) {
        	// Each 16-byte entry is read in order: attribute, size and offset as ints, then the
        	// two dependent-entry numbers as shorts.
        	MpImageIndex imageIndex = new MpImageIndex();
        	imageIndex.mNo = i;
        	
        	imageIndex.mIndividualAttr = readInt(fileChannel, isLittleEndian);
        	imageIndex.mImageSize = readInt(fileChannel, isLittleEndian);
        	imageIndex.mDataOffset = readInt(fileChannel, isLittleEndian);
        	imageIndex.mFirstEntryNo = readShort(fileChannel, isLittleEndian);
        	imageIndex.mSecondEntryNo = readShort(fileChannel, isLittleEndian);
        	
        	mImageIndexList.add(imageIndex);
        }
        
        for(MpImageIndex imageIndex : mImageIndexList) {
        	// The first image is the file's own JPEG, so it starts at offset 0; later images sit
        	// at their offset plus mpoStart, e.g. offset 120000 with mpoStart 50 gives 120050.
        	// Long arithmetic keeps the bounds check from overflowing.
        	long dataPosition = imageIndex.mNo == 0 ? 0 : (long) imageIndex.mDataOffset + mpoStart;
        	if (imageIndex.mImageSize < 0 || dataPosition < 0
        			|| dataPosition + imageIndex.mImageSize > size) {
        		f.close();
        		throwException(new ParseException(
        				"Invalid image data:" + imageIndex.toString(), (int)lastPosition));
        		return MPO_INVAILD_INDEX;
        	}
        	boolean isValidMpo = true;
        	// For the first image the attribute IFD is found through the offset read earlier. For
        	// the others the channel walks that image's own markers; isValidMpoFormat leaves it
        	// just after the identifier, so the endian marker and 0th IFD offset are read and the
        	// attribute IFD is parsed from the position that follows.
        	if(imageIndex.mNo == 0){
        		fileChannel.position(mpoStart + attributeIfdOffset);	
        	} else {
        		fileChannel.position(dataPosition);
        		isValidMpo = isValidMpoFormat(fileChannel, imageIndex);
        		if(isValidMpo){
        			endian = readInt(fileChannel);
            		isLittleEndian = MP_LITTLE_ENDIAN == endian;
                    readInt(fileChannel, isLittleEndian);
        		}
        	}
        	
        	// An image whose own header fails the check keeps its default attributes, but its data
        	// is still loaded.
        	if(isValidMpo){
        		parseAttributeIfd(fileChannel, isLittleEndian, imageIndex);
        	}

        	// Header parsing moved the channel, so it is reset to the image start before copying.
        	fileChannel.position(dataPosition);
            // Every image's bytes are held in memory, one array per image, for getBitmap to decode
            // later.
            ByteBuffer byteBuffer = ByteBuffer.allocate(imageIndex.mImageSize);
            fileChannel.read(byteBuffer);
            
            imageIndex.mRawData = byteBuffer.array();
            
            // Progress is reported after each image as its zero-based index over the total, so
            // four images report 0, 25, 50 and 75.
            if(callBack != null) {
            	int count = mMpIndexIfd.mNumberOfImages;
            	int progress = imageIndex.mNo * 100 / count;
            	callBack.onLoading(progress);
            }
        }
        
        f.close();
        // Reached only when every image passed its bounds check; the return value is the number of
        // entries read.
        mIsLoaded = true;
        return mImageIndexList.size();
    }
    
    /**
     * Whether format of Mpo is valid
     * 
     * @param fileChannel  image file stream channel
     * @param imageIndex   base info
     * @throws IOException
     */
    private boolean isValidMpoFormat(FileChannel fileChannel, MpImageIndex imageIndex) throws IOException {
    	// Returns true only when the image starts with SOI, then APP1, then, after APP1 is
    	// skipped, APP2 with the MP identifier. Each failure is logged rather than thrown and
    	// leaves the channel wherever the check stopped.
    	boolean result = false;
    	/**Check SOI*/
        short soi = readShort(fileChannel);
        if (!(soi == TAG_SOI)) {
        	/**All Mpo image must start with 0xffd8*/
        	L.w(TAG, "Missing SOI TAG :" + imageIndex.toString());
        } else {
        	short tagApp1 = readShort(fileChannel);
        	if(!(tagApp1 == TAG_APP1)) {
        		/**Mpo image must has app1 tag*/
        		L.w(TAG, "Missing App1 TAG :" + imageIndex.toString());
        	} else {
        		int length = readShort(fileChannel);
        		// The APP1 length counts its own two bytes, hence the minus two when skipping to
        		// APP2.
        		long position = fileChannel.position();
        		/**Skip thumbnail*/
        		fileChannel.position(position + length - 2);
        		short tagApp2 = readShort(fileChannel);
        		if(!(tagApp2 == TAG_APP2)) {
        			/** App2 TAG should follow App1*/
        			L.w(TAG, "Missing App2 TAG :" + imageIndex.toString());
        		} else {
        			/**Check MPO indentifier*/
        	        length = readShort(fileChannel);
        	        // The shared four-byte buffer matches the identifier length exactly.
        	        String str = readString(fileChannel);
        	        if (!MPO_FORMAT_INDITIFIER.equals(str)) {
        	        	L.w(TAG, "MPO_FORMAT_IDENTIRIER is not correct:" + str + ", " + imageIndex.toString());
        	        } else {
        	        	result = true;
        	        }
        		}
        	}
        }
        
        return result;
    }
    
    /**
     * Fetch target bitmap data
     * 
     * @param index
     */
    public Bitmap getBitmap(int index) {
    	return getBitmap(index, null);
    }
    
    /**
     * Get total count of mpo image
     */
    public int getTotalCount() {
    	// Counts loaded entries, so it is 0 before init succeeds.
    	return mImageIndexList.size();
    }
    
    /**
     * Get last fetch index
     */
    public int getLastIndex() {
    	return mLastFetchIndex;
    }
    
    /**
     * Fetch target bitmap data by display max size. according to bitmap sample size has a little 
     * deviation, so this can't make sure bitmap size is less than require dispaly one.
     * 
     * @param index
     * @param displaySize
     */
    public Bitmap getBitmap(int index, Point displaySize) {
    	Bitmap result = null;
    	// Out-of-range indexes return null and leave mLastFetchIndex unchanged.
    	if(index < mImageIndexList.size() && index >= 0){
    		mLastFetchIndex = index;
    		// The options object is shared between calls, so on reuse its sample size is reset to
    		// 1; otherwise a previous downscale would carry into a later full-size request.
    		if(mOptions == null){
    			mOptions = new BitmapFactory.Options();
    			// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888 and has no
    			// alpha.
    			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            	mOptions.inPreferQualityOverSpeed = false;
            	mOptions.inPurgeable = true;
        	} else {
        		mOptions.inSampleSize = 1;
        	}
    		
    		// Downscaling happens only when the display is smaller in some dimension, and it
    		// always compares against the first image's EXIF size, whatever the index.
    		if(displaySize != null && (displaySize.x < mImageSize.x || displaySize.y < mImageSize.y)){
    			/**
    			 * Surface size < Image size
    			 */
    			float wTime = mImageSize.x * 1.0f / displaySize.x;
        		float hTime = mImageSize.y * 1.0f / displaySize.y;
        		// The larger ratio decides, so the result fits in both directions as closely as a
        		// power of two allows.
        		float time = Math.max(wTime, hTime);
        		
        		// The loop finds the smallest power of two above the ratio, then halves it to the
        		// largest power of two not above it. For a 4000x3000 image on a 1000x1000 display
        		// the ratio is 4: the loop stops at 8, halving gives 4, and the decode is
        		// 1000x750. A ratio of 2.5 stops at 4 and becomes 2.
        		int sampleSize = 1;
	    		while(sampleSize <= time){
	    			sampleSize <<= 1;
	    		}
	    		
	    		if(sampleSize > 1) {
	    			// we need time < sampleSize
	    			sampleSize >>= 1;	
	    		}
	    		mOptions.inSampleSize= sampleSize;
    		}
    		
    		MpImageIndex imageIndex = mImageIndexList.get(index);
    		// Decodes from the in-memory copy made by init; the file is not reopened.
    		result = BitmapFactory.decodeByteArray(imageIndex.mRawData, 0, imageIndex.mRawData.length, mOptions);
    	}
    	return result;
    }
    
    /**
     * Check whether MpoFileWrapper has load MPO file data
     */
    public boolean isLoaded() {
    	return mIsLoaded;
    }
    
    /**
     * Get image first index orientation
     */
    public int getOrientation() {
    	return mOrientation;
    }
    
    /**
     * Get image first index size
     */
    public Point getImageSize() {
    	// Returns the internal Point itself, so a caller that changes it changes the size
    	// getBitmap scales against.
    	return mImageSize;
    }
    
    private short readShort(FileChannel fileChannel) {
    	return readShort(fileChannel, false);
    }

	/**
	 * Reads two bytes at the channel's position in the given order; readShort without the flag
	 * reads big-endian.
	 */
	private short readShort(FileChannel fileChannel, boolean isLittleEndian) {
		read(fileChannel, isLittleEndian, shortBuffer);
		return shortBuffer.getShort();
	}

    private int readInt(FileChannel fileChannel) {
    	return readInt(fileChannel, false);
    }

	private int readInt(FileChannel fileChannel, boolean isLittleEndian) {
		read(fileChannel, isLittleEndian, intBuffer);
		return intBuffer.getInt();
	}
	
	/**
	 * Sets the byte order, clears, reads up to the buffer's capacity and flips so the getter reads
	 * from the start. A read error is printed rather than thrown.
	 */
	private void read(FileChannel fileChannel, boolean isLittleEndian,
			final ByteBuffer buffer) {
		
        buffer.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN
                : ByteOrder.BIG_ENDIAN);
        buffer.clear();
        try {
			fileChannel.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
        buffer.flip(); 
	}

    private String readString(FileChannel fileChannel) {
    	return readString(fileChannel, strBuffer);
    }

	/**
	 * Reads as many bytes as the buffer has room for, flips, and builds a String of exactly the
	 * bytes read with the default charset; on an IOException it prints the trace and returns null.
	 */
	private String readString(FileChannel fileChannel,
			final ByteBuffer buffer) {
		String result = null;
		try {
			int size = fileChannel.read(buffer);
			buffer.flip();
			result = new String(buffer.array(), buffer.arrayOffset(), size);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
    
	/**
	 * Logs the file and message, then rethrows the same exception, so it never returns normally.
	 */
	private void throwException(Exception e) throws Exception {
    	L.e(TAG, "Parse File failed:" + mFileName + ", error Msg:" + e.getMessage());
		throw e;
    }

	/**
	 * Parse the MP Index IFD entries.
	 */
	private void parseMpIndexIfd(FileChannel fileChannel, boolean isLittleEndian, MpIndexIfd mpIndexIfd) {
		// Reads the entry count, then that many entries. Each entry starts with a two-byte tag, a
		// two-byte type and a four-byte count; known tags then read their four-byte value in the
		// IFD's byte order.
		short count = readShort(fileChannel, isLittleEndian);
		for (int i = 0; i < count; i++) {
			short tag = readShort(fileChannel, isLittleEndian);
			/**Skip type and count*/
			readShort(fileChannel, isLittleEndian);
			readInt(fileChannel, isLittleEndian);
			switch (tag) {
			case MpIndexIfd.TAG_FORMAT_VERSION_NUMBER:
				// The version is four bytes read as text through the shared string buffer, with no
				// byte-order handling.
				mpIndexIfd.mMPFVersion = readString(fileChannel);
				break;
			case MpIndexIfd.TAG_NUMBER_IMAGES:
				mpIndexIfd.mNumberOfImages = readInt(fileChannel, isLittleEndian);
				break;
			case MpIndexIfd.TAG_ENTRY:
				mpIndexIfd.mMpEntry = readInt(fileChannel, isLittleEndian);
				break;
			case MpIndexIfd.TAG_INDIVIDUAL_IMAGE_UNIQUE_ID_LIST:
				mpIndexIfd.mImageUIDList = readInt(fileChannel, isLittleEndian);
				break;
			case MpIndexIfd.TAG_TOTAL_CAPTURE_FRAMES:
				mpIndexIfd.mTotalFrames = readInt(fileChannel, isLittleEndian);
				break;
			default:
				L.w("Unknown tag:" + (int) tag);
				break;
			}
		}
	}

	/**
	 * Parse the MP Attribute IFD entries of one image.
	 */
	private void parseAttributeIfd(FileChannel fileChannel, boolean isLittleEndian, MpImageIndex imageIndex) {
		// Same entry layout as the index IFD; results go into imageIndex fields, which keep -1
		// when their tag is absent.
		int count = readShort(fileChannel, isLittleEndian);
		for (int i = 0; i < count; i++) {
			short tag = readShort(fileChannel, isLittleEndian);
			/**Skip type and count*/
			readShort(fileChannel, isLittleEndian);
			readInt(fileChannel, isLittleEndian);
			switch (tag) {
			case MpImageIndex.TAG_FORMAT_VERSION_NUMBER:
				imageIndex.mMPFVersion = readString(fileChannel);
				break;
			case MpImageIndex.TAG_INDIVIDUAL_IMAGE_NUMBER:
				imageIndex.mIndividualNum = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_PAN_ORIENTATION:
				imageIndex.mPanOrientation = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_PAN_IVERLAP_H:
				imageIndex.mPanOverlapH = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_PAN_IVERLAP_V:
				imageIndex.mPanOverlapV = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_BASE_VIEWPOINT_NUM:
				imageIndex.mBaseViewpointNum = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_CONVERGENCE_ANGLE:
				imageIndex.mConvergenceAngle = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_BASELINE_LENGTH:
				imageIndex.mBaselineLength = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_VERTICAL_DIVERGENCE:
				imageIndex.mVerticalDivergence = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_AXIS_DISTANCE_X:
				imageIndex.mAxisDiatanceX = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_AXIS_DISTANCE_Y:
				imageIndex.mAxisDiatanceY = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_AXIS_DISTANCE_Z:
				imageIndex.mAxisDiatanceZ = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_YAW_ANGLE:
				imageIndex.mYawAngle = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_PITCH_ANGLE:
				imageIndex.mPitchAngle = readInt(fileChannel, isLittleEndian);
				break;
			case MpImageIndex.TAG_ROLL_ANGLE:
				imageIndex.mRollAngle = readInt(fileChannel, isLittleEndian);
				break;
			default:
				L.w(TAG, "Unknown tag:" + (int) tag + ":" + imageIndex.mNo);
				break;
			}
		}
		// The parsed attributes of each image are logged once its IFD is done.
		L.i(TAG, mFileName + ":" + imageIndex.toString());
	}
    
    private static final int DEFAULT_IMAGE_SIZE = 128;
    
	/**
	 * Log tag shared by every message in this class, the inner classes included.
	 */
	private static final String TAG = "MpoFileWrapper";

	/**
	 * Save mpo index image info
	 */
	private class MpImageIndex {
		
		/**Index of image*/
		public int mNo = -1;
		/**Individual image Attribute.*/
		public int mIndividualAttr = -1;
		/**Individual image size.*/
		public int mImageSize = -1;
		
		/**Individual image data offset.*/
		public int mDataOffset = -1;
		
		/**The dependent image first and second entry No.
		 * Dependent Image 1 and 2 Entry no.*/
		public int mFirstEntryNo = -1;
		/**
		 * Second dependent-image entry number, read as a short but stored in an int.
		 */
		public int mSecondEntryNo = -1;
		
		/**
		 * Default version text, replaced when the attribute IFD carries the version tag.
		 */
		public String mMPFVersion = "0100";
		/**
		 * Each tag constant below is paired with the field just above it that parseAttributeIfd
		 * fills.
		 */
		private static final short TAG_FORMAT_VERSION_NUMBER = (short)0xb000;
		public int mIndividualNum = -1;
		private static final short TAG_INDIVIDUAL_IMAGE_NUMBER = (short)0xb101;
		public int mPanOrientation = -1;
		private static final short TAG_PAN_ORIENTATION = (short)0xb201;
		public int mPanOverlapH = -1;
		private static final short TAG_PAN_IVERLAP_H = (short)0xb202;
		public int mPanOverlapV = -1;
		private static final short TAG_PAN_IVERLAP_V = (short)0xb203;
		public int mBaseViewpointNum = -1;
		private static final short TAG_BASE_VIEWPOINT_NUM = (short)0xb204;
		public int mConvergenceAngle = -1;
		private static final short TAG_CONVERGENCE_ANGLE = (short)0xb205;
		public int mBaselineLength = -1;
		private static final short TAG_BASELINE_LENGTH = (short)0xb206;
		public int mVerticalDivergence = -1;
		private static final short TAG_VERTICAL_DIVERGENCE = (short)0xb207;
		public int mAxisDiatanceX = -1;
		private static final short TAG_AXIS_DISTANCE_X = (short)0xb208;
		public int mAxisDiatanceY = -1;
		private static final short TAG_AXIS_DISTANCE_Y = (short)0xb209;
		public int mAxisDiatanceZ = -1;
		private static final short TAG_AXIS_DISTANCE_Z = (short)0xb20a;
		public int mYawAngle = -1;
		private static final short TAG_YAW_ANGLE = (short)0xb20b;
		public int mPitchAngle = -1;
		private static final short TAG_PITCH_ANGLE = (short)0xb20c;
		public int mRollAngle = -1;
		private static final short TAG_ROLL_ANGLE = (short)0xb20d;
		
		/**
		 * Full copy of this image's JPEG bytes, set by init and decoded by getBitmap.
		 */
		public byte[] mRawData;
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("mNo:" + mNo);
			// attr is the top five bits of the attribute word, and type the next three bits, found
			// by taking attr shifted back into place away from the top byte. For 0x83000001 the
			// top byte is 131, attr is 16 (binary 10000), type is 131 minus 128, so 3, and the low
			// 24 bits print as 000001.
			int attr = (mIndividualAttr & 0xf8000000) >>> 27;
			int type = ((mIndividualAttr & 0xff000000) >>> 24) - (attr << 3); 
			result.append(", IndividualAttr:" + String.format("%s ,%d, %06x", 
				Integer.toBinaryString(attr), type, (mIndividualAttr & 0xffffff)));
			result.append(", ImageSize:" + mImageSize);
			result.append(", DataOffset:" + mDataOffset);
			
			result.append(", BaseViewpointNum:" + mBaseViewpointNum);
			result.append(", ConvergenceAngle:" + mConvergenceAngle);
			result.append(", BaselineLength:" + mBaselineLength);
			result.append(", VerticalDivergence:" + mVerticalDivergence);
			result.append(", MPVersion:" + mMPFVersion);
			result.append(", IndividualImageNumber:" + mIndividualNum);
			return result.toString();
		}
	}
	
	/**
	 * Holds the values from the first image's MP Index IFD; each field stays at its default until
	 * its tag is read.
	 */
	private class MpIndexIfd {
		
		private static final short TAG_FORMAT_VERSION_NUMBER = (short)0xb000;
		
		private static final short TAG_NUMBER_IMAGES = (short)0xb001;
		
		private static final short TAG_ENTRY = (short)0xb002;
		
		private static final short TAG_INDIVIDUAL_IMAGE_UNIQUE_ID_LIST = (short)0xb003;
		
		private static final short TAG_TOTAL_CAPTURE_FRAMES = (short)0xb004;
				
		public String mMPFVersion = "0100";
		
		public int mNumberOfImages = -1;
		
		public int mMpEntry = -1;
		
		public int mImageUIDList = -1;
		
		public int mTotalFrames = -1;
		
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("mMPVersion:" + mMPFVersion);
			result.append(",mNumberOfImages:" + mNumberOfImages);
			result.append(",mMpEntry:" + mMpEntry);
			result.append(",mImageUIDList:" + mImageUIDList);
			result.append(",mTotalFrames:" + mTotalFrames);
			result.append(",isValid:" + isValid());
			return result.toString();
		}

		/**
		 * True when both the image-count and entry tags were found; called only from toString.
		 */
		public boolean isValid() {
			return mNumberOfImages != -1 && mMpEntry != -1;
		}

	}
	
	/**
	 * Receives integer percentages during init; see init for the values reported.
	 */
	public interface LoadingCallBack {
		
		public void onLoading(int progress);
	}
	
	/**
	 * Parses the maker-note focus map: a name, five single-byte header values, a grid of block
	 * image indexes packed two per byte, and one last-viewed index byte. As an inner class, it
	 * reads the outer mImageSize while it is constructed.
	 */
	private class FreeFocusWrapper {
		
		/* Minimum length of maker note data */
		private static final int MAKER_NOTE_MIN_LENGTH = 15;
		
	    private static final String MSG_DATA_LENGTH_EXCEPATION = "PARSE DATA LENGTH IS TOO LESS";
	    
	    private static final String MSG_DATA_NAME_EXCEPATION = "Can't find ACER_FREEFOCUS_NAME";
	    
		private static final String ACER_FREEFOCUS_NAME = "FREEFOCUS";
		
		private int mImageNum;
		
		private int mBlockWidth;
		
		private int mBlockHeight;
		
		private int mBlockHorNum;
		
		private int mBlockVerNum;
		
		private int[] mBestShotIndex;
		
		private int mFirstMaxIndexBlock = 0;
		
		private int mLastIndex = 0;
		
		
		public FreeFocusWrapper(byte[] date) throws ParseException {
			// Inputs shorter than the minimum length are rejected before any read.
			if(date.length < MAKER_NOTE_MIN_LENGTH) {
				throw new ParseException(MSG_DATA_LENGTH_EXCEPATION, date.length);
			}
			
			ByteBuffer buffer = ByteBuffer.wrap(date);
			byte[] nameBytes = new byte[ACER_FREEFOCUS_NAME.length()];
			// The first nine bytes must spell the name constant exactly.
			buffer.get(nameBytes);
			boolean isACER = ACER_FREEFOCUS_NAME.equals(new String(nameBytes));
			if(!isACER) {
				throw new ParseException(MSG_DATA_NAME_EXCEPATION, buffer.position());
			}
			
			// Header bytes are masked to 0..255 so values above 127 do not turn negative.
			mImageNum = buffer.get() & 0xFF;
			mBlockHorNum = buffer.get() & 0xFF;
			mBlockVerNum = buffer.get() & 0xFF;
			mBlockWidth = buffer.get() & 0xFF;
			mBlockHeight = buffer.get() & 0xFF;
			/** If BlockXNum, BlockYNum, BlockWidth, BlockHeight,don't match image_width and image_height,
			 *  overwrite the BlockWidth, BlockHeight from image_width and/or image_height.
			 */
			if(mBlockWidth * mBlockHorNum < mImageSize.x && mBlockHorNum != 0){
				// The block size is widened to cover the whole image when the stored size falls
				// short: a 4000-pixel-wide image with 10 columns of 200-pixel blocks covers only
				// 2000, so the width becomes 400. A zero count skips the division.
				mBlockWidth = (mImageSize.x/mBlockHorNum);
			}
			if(mBlockHeight * mBlockVerNum < mImageSize.y && mBlockVerNum != 0){
				mBlockHeight = (mImageSize.y/mBlockVerNum);
			}
			
			// The grid needs one byte per two blocks, rounded up: a 3x3 grid of 9 blocks needs 5
			// bytes, the last using only its high nibble.
			if(buffer.remaining() < (mBlockHorNum * mBlockVerNum + 1) / 2) {
				throw new ParseException(MSG_DATA_LENGTH_EXCEPATION, date.length);
			}
			
			mBestShotIndex = new int[mBlockHorNum * mBlockVerNum];
			int maxIndex = 0;
			// Each byte holds two blocks, high nibble first.
			for(int i = 0; i < mBestShotIndex.length; i+=2) {
				byte value = buffer.get();
				mBestShotIndex[i] = (value >> 4) & 0xF;
				if(i + 1 < mBestShotIndex.length) {
					mBestShotIndex[i + 1] = value & 0xF;
				}
				// Tracks the first block holding the highest index seen; the strict comparison
				// keeps the earliest block on ties, and updates stop once an index equal to
				// mImageNum - 1 has been found.
				if(maxIndex != mImageNum - 1) {
					/**
					 *  Not the last index.
					 */
					if(maxIndex < mBestShotIndex[i]) {
						maxIndex = mBestShotIndex[i];
						mFirstMaxIndexBlock = i;
					}
					
					if(i + 1 < mBestShotIndex.length && maxIndex < mBestShotIndex[i + 1]) {
						maxIndex = mBestShotIndex[i + 1];
						mFirstMaxIndexBlock = i + 1;
					}
				}
			}
			
			// The byte after the grid is the stored last-viewed index; wirteIndexToFreeFocusFile
			// writes to the same position.
			mLastIndex = buffer.get();
			L.d(TAG, "mLastIndex:" + mLastIndex);
			L.i(TAG, "find freefocus info:" + getFreeFocusInfo());
		}
		
		/**
		 * Returns the pixel center of that block: with 4 columns and 100x80 blocks, block 5 is
		 * column 1, row 1, giving (150, 120).
		 */
		private Point getFirstMaxIndexBlock() {
			int startX = mFirstMaxIndexBlock % mBlockHorNum;
			int startY = mFirstMaxIndexBlock / mBlockHorNum;
			return new Point((int)(mBlockWidth * (startX + 0.5)), (int)(mBlockHeight * (startY + 0.5)));
		}
		
		private int getBestShot(int x, int y) {
			// Coordinates are in the grid's pixel space. A point exactly on the right or bottom
			// edge passes this check but is caught below when its block number equals the count.
			if(x < 0 || x > mBlockWidth * mBlockHorNum) {
				return MPO_INVAILD_INDEX;
			}
			
			if(y < 0 || y > mBlockHeight * mBlockVerNum) {
				return MPO_INVAILD_INDEX;
			}
			
			int offsetX = x / mBlockWidth;
			int offsetY = y / mBlockHeight;
			if(offsetX >= mBlockHorNum || offsetY >= mBlockVerNum) {
				return MPO_INVAILD_INDEX;
			}
			
			// Blocks are stored row by row, so row offsetY begins at mBlockHorNum * offsetY;
			// stored values above mImageNum are reported as invalid.
			int index = mBestShotIndex[mBlockHorNum * offsetY + offsetX];
			return index > mImageNum ? MPO_INVAILD_INDEX : index;
		}

		private String getFreeFocusInfo() {
			StringBuffer result = new StringBuffer();
			result.append("mImageNum:" + mImageNum + "\n");
			result.append("mBlockWidth:" + mBlockWidth + "\n");
			result.append("mBlockHeight:" + mBlockHeight + "\n");
			result.append("mBlockHorNum:" + mBlockHorNum + "\n");
			result.append("mBlockVerNum:" + mBlockVerNum + "\n");
			for(int i = 0; i < mBestShotIndex.length; i++) {
				if(i % mBlockHorNum == 0) {
					result.append("\n");
				}
				result.append(mBestShotIndex[i] + " ");
			}
			return result.toString();
		}

		public int getLastIndex() {
			return mLastIndex;
		}

		/**
		 * Bytes taken by the packed grid, with the same rounding the constructor uses.
		 */
		public int getBestShotArraySize() {
			return (mBlockHorNum * mBlockVerNum + 1)/2;
		}
		
	}
	
	/**
	 * Method to get best shot frame from mpo images
	 * 
	 * @param x relative offset x of movie player control view
	 * @param y relative offset y of movie player control view
	 * @return index of target best shot frame
	 */
	public int getBestShot(int x, int y) {
		// Returns MPO_INVAILD_INDEX when the file has no focus map or the point lies outside the
		// grid.
		return mFocusWrapper != null ? mFocusWrapper.getBestShot(x, y) : MPO_INVAILD_INDEX;
	}

	/**
	 * @return whether the mpo support free focus feature or not.
	 */
	public boolean isSupportFreeFocus() {
		return mFocusWrapper != null;
	}

	/**
	 * @return the center point of max index block. So we can jump to the
	 *         postion in main UI.
	 */
	public Point getNotifyPoint() {
		// Null when the file has no focus map.
		return (mFocusWrapper == null ? null : mFocusWrapper.getFirstMaxIndexBlock());
	}

	/**
	 * Method is used to record the last fetched image index into the free focus data of the file.
	 */
	public void wirteIndexToFreeFocusFile() {
		// Scans the file one byte at a time for the name text, then steps past the header and the
		// packed grid to the last-index byte, and writes the fetched index there as a single byte.
		// For a 3x3 grid that byte sits 19 bytes after the name.
		File file = new File(mFileName);

		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(file, "rw");
			FileChannel fileChannel = rf.getChannel();
			String freeFocusTag = "FREEFOCUS";

			// The search buffer is exactly as long as the name, so each readString call compares
			// one window.
			ByteBuffer buf = ByteBuffer.allocateDirect(freeFocusTag.length());
			buf.clear();
			long lastPosition = fileChannel.position();
			long size = fileChannel.size();
			long position = 0;
			for (long offset = lastPosition; offset < size; offset++) {
				fileChannel.position(offset);
				String name = readString(fileChannel, buf);
				if (name.equals(freeFocusTag)) {
					position = offset;
					L.d(TAG, "get FREEFOCUS");
					break;
				}
			}
			// Skips the nine name bytes and the five header bytes.
			position += 14;
			position += mFocusWrapper.getBestShotArraySize();
			fileChannel.position(position);

			ByteBuffer indexByte = ByteBuffer.allocateDirect(1);
			indexByte.clear();
			// The index is narrowed to one byte, matching how the constructor reads it back.
			indexByte.put(((byte)mLastFetchIndex));
			indexByte.flip();
			int numberBytesWrite = 0;
			numberBytesWrite = fileChannel.write(indexByte);
			L.d(TAG, "position:" + fileChannel.position()
					+ ", Bytes writes: " + numberBytesWrite);
			rf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @return The index of last view frame, so user can restore view when he
	 *         enter the main UI next time.
	 */
	public int getStoreLastIndex() {
		// Returns the value read when the file was parsed, so a later write is not seen until the
		// file is parsed again; without a focus map it returns 0.
		if (mFocusWrapper == null) {
			L.e(TAG, "mFocusWrapper == null return 0");
			return 0;
		}
		return mFocusWrapper.getLastIndex();
	}

}
