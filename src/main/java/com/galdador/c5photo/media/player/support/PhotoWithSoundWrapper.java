/*
 * Detects JPEG files with an appended 3GP sound clip and plays that clip. A file qualifies when
 * its last bytes equal the tag constant. The constructor then scans backwards for the EOI marker
 * immediately followed by the 3GP header, copies every byte after the marker to a temporary file
 * beside the photo, and prepares a MediaPlayer on it. The caller's handler receives MSG_PARSE_END
 * once prepare returns and MSG_PLAY_END when playback completes. Playback methods act only after
 * the prepared callback sets the loading flag, and reset releases the player and deletes the
 * temporary file.
 */
package com.galdador.c5photo.media.player.support;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.galdador.aop.debug.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PhotoWithSoundWrapper {
    
    private static final String PHOTO_WITH_SOUND_TAG = "acerSP";
    
    /**
     * Compared with the short read at each scan position, which is two bytes in big-endian order,
     * ByteBuffer's default.
     */
    private static final short EOI = (short)0xffd9;

    /**
     * Compared byte by byte right after the EOI marker. Only these eleven bytes are checked, not
     * the rest of the box.
     */
    private static final byte[] TAG_FTYPE_3gp4 = {0x00, 0x00, 0x00, 0x18, // ftyp box with size=24
        0x66, 0x74, 0x79, 0x70, // ftyp
        0x33, 0x67, 0x70}; // 3gp
    
    /**
     * Sent as message what codes to the handler passed to the constructor.
     */
    public static final int MSG_PLAY_END = 9785;
    public static final int MSG_PARSE_END = 7333;
    
    private Handler mHandler;
    
    private File tempSoundFile;
    private MediaPlayer mediaPlayer;
    /**
     * Set true only by the prepared callback and reset to false on a player error. Every playback
     * method checks it.
     */
    private boolean mIsLoadingEnd = false;
    
    public PhotoWithSoundWrapper(String inputPath, Handler testHandler) {
        
        // All parsing, copying and prepare run synchronously inside the constructor, on the
        // calling thread.
        mHandler = testHandler;
        RandomAccessFile input = null;
            try {
                input = new RandomAccessFile(inputPath, "r");
                FileChannel channel = input.getChannel();
                
                // The tag is read from the very end of the file. A file shorter than the tag gives
                // a negative position, which the channel rejects with an IllegalArgumentException
                // that is caught below.
                channel.position(input.length() - PHOTO_WITH_SOUND_TAG.length());
                ByteBuffer buffer = ByteBuffer.allocate(PHOTO_WITH_SOUND_TAG.length());
                int bytesRead = channel.read(buffer);
                
                // The string is built from only the bytes actually read, using the platform
                // default charset.
                String tag = new String(buffer.array(), buffer.arrayOffset(), bytesRead);
                if (tag.equals(PHOTO_WITH_SOUND_TAG)) {
                    
                    // scan backwards for the JPEG end marker followed by the 3GP header
                    long eoi = 0;
                    long position = input.length() - PHOTO_WITH_SOUND_TAG.length();
                    
                    // The scan steps back one byte at a time, so the matching marker nearest the
                    // end of the file wins and earlier EOI values are never reached.
                    while (position >= 0) {
                        channel.position(position);
                        if (read(channel) == EOI) {
                            // The header is checked at position + 2, just past the two-byte
                            // marker.
                            if (is3GPHeader(channel, position + 2)) {
                                eoi = position;
                                L.i(PHOTO_WITH_SOUND_TAG, "find TAG eoi:"+eoi);
                                break;
                            }
                        }
                        position--;
                    }
                    
                    // When no marker is found, the constructor returns without creating a player,
                    // so isLoadingEnd stays false and the handler receives no message.
                    if (eoi == 0) {
                        return;
                    }
                    
                    channel.position(eoi + 2);
                    L.i(PHOTO_WITH_SOUND_TAG, "position:"+channel.position());
                    // Example: a 10,000-byte file with the marker at 6,000 copies bytes 6,002
                    // through 9,999, which is 3,998 bytes including the trailing tag.
                    if (input.length() > channel.position()) {
                        
                        // The temporary file is the photo path plus .tmp, and only reset deletes
                        // it.
                        tempSoundFile = new File(inputPath + ".tmp");
                        final FileOutputStream output = new FileOutputStream(tempSoundFile);
                        try {
                            // The whole clip is read into one buffer sized to the remaining
                            // length.
                            ByteBuffer byteBufferArray = ByteBuffer.allocate((int)(input.length() - channel.position()));
                            
                            bytesRead = channel.read(byteBufferArray);
                            byteBufferArray.flip();
                            output.write(byteBufferArray.array(), byteBufferArray.arrayOffset(), bytesRead);
                        } finally {
                            output.close();
                        }
                        
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                L.i(PHOTO_WITH_SOUND_TAG, "play  photo with sound end!");
                                // Completion is only reported to the handler. The player is not
                                // released here.
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAY_END));
                            }
                        });
                        
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                L.i(PHOTO_WITH_SOUND_TAG, "loading photo with sound success!");
                                mIsLoadingEnd = true;
                            }
                        });
                        
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                L.w(PHOTO_WITH_SOUND_TAG, "loading photo with sound error!");
                                mIsLoadingEnd = false;
                                // Returning false makes MediaPlayer also call the completion
                                // listener, so the handler can still receive MSG_PLAY_END after an
                                // error.
                                return false;
                            }
                        });
                        
                        mediaPlayer.setDataSource(inputPath + ".tmp");
                        mediaPlayer.prepare();
                        
                        // Sent right after prepare returns. If prepare throws an IOException, this
                        // is skipped and the exception is caught below.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_PARSE_END));
                        
                    }
                } else {
                    Log.e(PHOTO_WITH_SOUND_TAG, "check acerSP fail: tag:"+tag+ "buffer offset:"+buffer.arrayOffset() +" BytesRead:"+bytesRead);
                }
                
            } catch (FileNotFoundException e ) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }
    
    /**
     * Reused by both read helpers on every scan step.
     */
    private ByteBuffer shortBuffer = ByteBuffer.allocate(2);
    private short read(FileChannel channel) {
        
        shortBuffer.clear();
        try {
            channel.read(shortBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        shortBuffer.flip();
        // Reads two bytes as a big-endian short, and the channel position advances by the bytes
        // read.
        return shortBuffer.getShort();
    }

    /**
     * Returns only the first of the two bytes read. is3GPHeader sets the position before every
     * call, so the extra byte read does not shift its comparison.
     */
    private byte readByte(FileChannel channel) {
        
        shortBuffer.clear();
        try {
            channel.read(shortBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        shortBuffer.flip();
        return shortBuffer.get();
    }
    
    /**
     * Positions the channel at position + i for each header byte and returns false at the first
     * mismatch. It returns true only when all eleven bytes match.
     */
    private boolean is3GPHeader(FileChannel channel, long position) throws IOException {

        for (int i = 0; i < TAG_FTYPE_3gp4.length; i++) {
            channel.position(position + i);
            byte value = readByte(channel);
            if (value != TAG_FTYPE_3gp4[i]) {
                return false;
            }
        }

        return true;
    }
    
    
    /**
     * Checks only the trailing tag, not the marker or the header, so true does not guarantee that
     * the constructor finds a clip. A null path, an empty, missing or unreadable file, or a file
     * shorter than the tag all give false.
     */
    public static boolean isPhotoWithSound(String photoPath) {
        boolean isPhotoWithSound = false;
        
        if (photoPath == null) {
            return isPhotoWithSound;
        }
        
        RandomAccessFile input = null;
        long fileLength = 0;
        
        try {
            input = new RandomAccessFile(photoPath, "r");
            FileChannel channel = input.getChannel();

            fileLength = input.length();
            if (fileLength != 0) {
                channel.position(input.length() - PHOTO_WITH_SOUND_TAG.length());
                ByteBuffer buffer = ByteBuffer.allocate(PHOTO_WITH_SOUND_TAG.length());
                int bytesRead = channel.read(buffer);

                String tag = new String(buffer.array(), buffer.arrayOffset(), bytesRead);
                if (tag.equals(PHOTO_WITH_SOUND_TAG)) {
                    isPhotoWithSound = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            
            L.e(PHOTO_WITH_SOUND_TAG, "Image path = " + photoPath + ", file length = " + fileLength);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isPhotoWithSound;
    }
    
    public boolean isLoadingEnd() {
        return mIsLoadingEnd;
    }

    /**
     * Releases the player and deletes the temporary clip. Neither field is cleared, and the
     * loading flag is left as it was.
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        
        if (tempSoundFile != null && tempSoundFile.exists()) {
            tempSoundFile.delete();
        }
    }
    
    public void pause() {
        if (mIsLoadingEnd && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        if (mIsLoadingEnd && mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }
    
    /**
     * Pauses when playing. Otherwise it starts, or resumes from the current position.
     */
    public void playPause() {
        if (mIsLoadingEnd && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        }
    }
    
    /**
     * Returns the played fraction; for example, 1,500 ms of 6,000 ms gives 0.25. It returns -1
     * when no clip has been prepared.
     */
    public float getPercentage() {
        if (mIsLoadingEnd && mediaPlayer != null) {
            return (float)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        }
        
        return -1;
    }
}
