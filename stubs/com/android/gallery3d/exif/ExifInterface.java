// Stand-in for the Gallery3D EXIF library (com.android.gallery3d.exif): reads and writes EXIF tags by handing on to android.media.ExifInterface.
package com.android.gallery3d.exif;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A tag key holds the IFD in its upper 16 bits and the EXIF tag number in its lower 16 bits.
 * Only the tags listed in TAGS are read and written.
 */
public class ExifInterface {
    private static final int IFD_0 = 0;
    private static final int IFD_EXIF = 2;
    private static final int IFD_GPS = 4;

    private static final char ASCII = 'a';
    private static final char INTEGER = 'i';
    private static final char RATIONAL = 'r';
    private static final char BYTES = 'u';

    public static final int TAG_ORIENTATION = defineTag(IFD_0, (short) 0x0112);
    public static final int TAG_DATE_TIME = defineTag(IFD_0, (short) 0x0132);
    public static final int TAG_DATE_TIME_ORIGINAL = defineTag(IFD_EXIF, (short) 0x9003);
    public static final int TAG_DATE_TIME_DIGITIZED = defineTag(IFD_EXIF, (short) 0x9004);
    public static final int TAG_MAKER_NOTE = defineTag(IFD_EXIF, (short) 0x927C);

    /** Tag key, android.media.ExifInterface name, kind of value. */
    private static final Object[][] TAGS = {
            {defineTag(IFD_0, (short) 0x010F), "Make", ASCII},
            {defineTag(IFD_0, (short) 0x0110), "Model", ASCII},
            {TAG_ORIENTATION, "Orientation", INTEGER},
            {defineTag(IFD_0, (short) 0x0131), "Software", ASCII},
            {TAG_DATE_TIME, "DateTime", ASCII},
            {defineTag(IFD_0, (short) 0x013B), "Artist", ASCII},
            {defineTag(IFD_0, (short) 0x8298), "Copyright", ASCII},
            {defineTag(IFD_EXIF, (short) 0x829A), "ExposureTime", RATIONAL},
            {defineTag(IFD_EXIF, (short) 0x829D), "FNumber", RATIONAL},
            {defineTag(IFD_EXIF, (short) 0x8827), "ISOSpeedRatings", INTEGER},
            {TAG_DATE_TIME_ORIGINAL, "DateTimeOriginal", ASCII},
            {TAG_DATE_TIME_DIGITIZED, "DateTimeDigitized", ASCII},
            {defineTag(IFD_EXIF, (short) 0x9209), "Flash", INTEGER},
            {defineTag(IFD_EXIF, (short) 0x920A), "FocalLength", RATIONAL},
            {TAG_MAKER_NOTE, "MakerNote", BYTES},
            {defineTag(IFD_EXIF, (short) 0xA403), "WhiteBalance", INTEGER},
            {defineTag(IFD_GPS, (short) 0x0001), "GPSLatitudeRef", ASCII},
            {defineTag(IFD_GPS, (short) 0x0002), "GPSLatitude", RATIONAL},
            {defineTag(IFD_GPS, (short) 0x0003), "GPSLongitudeRef", ASCII},
            {defineTag(IFD_GPS, (short) 0x0004), "GPSLongitude", RATIONAL},
            {defineTag(IFD_GPS, (short) 0x0005), "GPSAltitudeRef", INTEGER},
            {defineTag(IFD_GPS, (short) 0x0006), "GPSAltitude", RATIONAL},
            {defineTag(IFD_GPS, (short) 0x0007), "GPSTimeStamp", RATIONAL},
            {defineTag(IFD_GPS, (short) 0x001D), "GPSDateStamp", ASCII},
    };

    private final List<ExifTag> mTags = new ArrayList<ExifTag>();

    public ExifInterface() {
    }

    private static int defineTag(int ifdId, short tagId) {
        return (ifdId << 16) | (tagId & 0xffff);
    }

    public static short getTrueTagKey(int tag) {
        return (short) tag;
    }

    public void readExif(String inFileName) throws FileNotFoundException, IOException {
        load(new android.media.ExifInterface(inFileName));
    }

    public void readExif(byte[] jpeg) throws IOException {
        load(new android.media.ExifInterface(new ByteArrayInputStream(jpeg)));
    }

    public void readExif(InputStream inStream) throws IOException {
        load(new android.media.ExifInterface(inStream));
    }

    private void load(android.media.ExifInterface exif) {
        mTags.clear();
        for (Object[] definition : TAGS) {
            String name = (String) definition[1];
            if ((Character) definition[2] == BYTES) {
                byte[] bytes = exif.getAttributeBytes(name);
                if (bytes != null) {
                    mTags.add(new ExifTag((Integer) definition[0], name, null, bytes));
                }
            } else {
                String value = exif.getAttribute(name);
                // android.media.ExifInterface reports a missing orientation as 0 (undefined).
                if (value != null && !((Integer) definition[0] == TAG_ORIENTATION && "0".equals(value))) {
                    mTags.add(new ExifTag((Integer) definition[0], name, value, null));
                }
            }
        }
    }

    /** Null when the image has none of the known tags. */
    public List<ExifTag> getAllTags() {
        return mTags.isEmpty() ? null : new ArrayList<ExifTag>(mTags);
    }

    private ExifTag getTag(int tagId) {
        for (ExifTag tag : mTags) {
            if (tag.getTagKey() == tagId) {
                return tag;
            }
        }
        return null;
    }

    private static Object[] getDefinition(int tagId) {
        for (Object[] definition : TAGS) {
            if ((Integer) definition[0] == tagId) {
                return definition;
            }
        }
        return null;
    }

    /**
     * long[] for an integer tag, byte[] for a byte-valued one, else the text; null when absent.
     */
    public Object getTagValue(int tagId) {
        ExifTag tag = getTag(tagId);
        if (tag == null) {
            return null;
        }
        if (tag.mBytes != null) {
            return tag.mBytes;
        }
        if ((Character) getDefinition(tagId)[2] == INTEGER) {
            long[] values = parseIntegers(tag.mValue);
            if (values != null) {
                return values;
            }
        }
        return tag.mValue;
    }

    public byte[] getTagByteValues(int tagId) {
        ExifTag tag = getTag(tagId);
        return tag == null ? null : tag.mBytes;
    }

    /**
     * The tag's (first) value; null when the image does not have the tag or its value is not a
     * whole number.
     */
    public Integer getTagIntValue(int tagId) {
        ExifTag tag = getTag(tagId);
        if (tag == null) {
            return null;
        }
        long[] values = tag.mValue == null ? null : parseIntegers(tag.mValue);
        return values == null || values.length == 0 ? null : (int) values[0];
    }

    private static long[] parseIntegers(String text) {
        String[] parts = text.split(",");
        long[] values = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Long.parseLong(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return values;
    }

    /**
     * A tag with a value of the kind it holds (text, or whole numbers for an integer tag); null
     * for an unknown tag, a byte-valued one, or a value of the wrong kind.
     */
    public ExifTag buildTag(int tagId, Object val) {
        Object[] definition = getDefinition(tagId);
        if (definition == null || val == null) {
            return null;
        }
        char kind = (Character) definition[2];
        String value = null;
        if ((kind == ASCII || kind == RATIONAL) && val instanceof String) {
            value = (String) val;
        } else if (kind == INTEGER && (val instanceof Integer || val instanceof Long || val instanceof Short)) {
            value = String.valueOf(((Number) val).longValue());
        } else if (kind == INTEGER && val instanceof long[] && ((long[]) val).length > 0) {
            StringBuilder sb = new StringBuilder();
            for (long v : (long[]) val) {
                sb.append(sb.length() == 0 ? "" : ",").append(v);
            }
            value = sb.toString();
        }
        return value == null ? null : new ExifTag(tagId, (String) definition[1], value, null);
    }

    /** Each tag replaces the one with the same key. */
    public void setTags(Collection<ExifTag> tags) {
        for (ExifTag tag : tags) {
            ExifTag old = getTag(tag.getTagKey());
            if (old != null) {
                mTags.remove(old);
            }
            mTags.add(tag);
        }
    }

    /**
     * Writes the JPEG to the file, then this interface's tags into it. Byte-valued tags (the maker
     * note) cannot be written through android.media.ExifInterface and are left out.
     */
    public void writeExif(byte[] jpeg, String exifOutFileName) throws FileNotFoundException, IOException {
        FileOutputStream out = new FileOutputStream(exifOutFileName);
        try {
            out.write(jpeg);
        } finally {
            out.close();
        }
        android.media.ExifInterface exif = new android.media.ExifInterface(exifOutFileName);
        for (ExifTag tag : mTags) {
            if (tag.mValue != null) {
                exif.setAttribute(tag.mName, tag.mValue);
            }
        }
        exif.saveAttributes();
    }
}
