/*
 * Builds MPO files from scratch and runs PhotoPlayer and MpoFragment on them, capturing drawing
 * instead of rendering it. mpo() writes three solid-colour 64 x 48 JPEG frames and splices an APP2
 * MPF segment into the first. Screen takes the place of the SurfaceView's holder and records the
 * centre colour of every bitmap drawn, and assertColour compares colours with a tolerance. One
 * test opens a multi-angle MPO from the device grid and drags to the next frame. The other opens a
 * free-focus MPO through a view intent, taps a block, saves the chosen frame, and checks the toast
 * and the saved JPEG.
 */
package com.galdador.c5photo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galdador.c5photo.R;
import com.galdador.c5photo.frag.uicmp.AdapterPhotoItem;
import com.galdador.c5photo.testutil.CloudPcFixtures;
import com.galdador.c5photo.testutil.InstantMediaScanner;
import com.galdador.cloudmediacorelib.utility.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** MPO files (multi-angle and free-focus) open in MpoFragment; the free-focus frame is saved as a JPEG. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstantMediaScanner.class)
public class MpoPlayerTest {

    /**
     * Frame i of every MPO is solid FRAMES[i]. The tests tell frames apart by these colours, and
     * the array length sets the image count.
     */
    private static final int[] FRAMES = { Color.RED, Color.GREEN, Color.BLUE };

    /**
     * An MPO of 64 x 48 frames of these colours: baseline JPEGs one after another, the first with
     * its EXIF (and this maker note), then the APP2 "MPF" segment with the MP index IFD listing each
     * image's size and offset and the first image's attribute IFD, in this byte order.
     */
    static File mpo(File dir, String name, String makerNote, ByteOrder order) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[][] jpegs = new byte[FRAMES.length][];
        for (int i = 0; i < FRAMES.length; i++) {
            // Each frame is compressed at quality 95, which keeps a solid colour within
            // assertColour's tolerance.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(FRAMES[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpegs[i] = out.toByteArray();
        }
        // The first frame is written alone so ExifInterface can add EXIF in place. Its bytes are
        // then reread, because the added APP1 changes their length.
        Files.write(file.toPath(), jpegs[0]);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
        if (makerNote != null) {
            exif.setAttribute("MakerNote", makerNote);
        }
        exif.saveAttributes();
        jpegs[0] = Files.readAllBytes(file.toPath());
        // End of the APP1 segment. After the 2-byte SOI and the 2-byte marker comes a big-endian
        // length at bytes 4-5 that counts itself but not the marker, so the segment ends at 4 +
        // length. This relies on APP1 directly following SOI in what saveAttributes wrote.
        int app1End = 4 + ((jpegs[0][4] & 0xff) << 8 | jpegs[0][5] & 0xff);

        int n = FRAMES.length;
        // 88 + 16n bytes: 8 for the marker, the length and MPF\0, 50 from the byte-order mark to
        // the MP entries, 16 per entry, and 30 for the attribute IFD (count, two 12-byte entries,
        // next offset). For n = 3 this is 136.
        ByteBuffer mpf = ByteBuffer.allocate(88 + 16 * n);
        // The segment length excludes the 2-byte marker. These fields stay big-endian, as JPEG
        // markers are, because the buffer's order is switched only after the byte-order mark.
        mpf.putShort((short) 0xffe2).putShort((short) (mpf.capacity() - 2)).put("MPF\0".getBytes("US-ASCII"));
        // MPF offsets are measured from the byte-order mark, which lies 8 bytes into the APP2
        // segment inserted at app1End.
        int mpoStart = app1End + 8;
        // the byte order mark, the index IFD at 8: version, number of images, MP entries at 50
        mpf.put((order == ByteOrder.BIG_ENDIAN ? "MM\0*" : "II*\0").getBytes("US-ASCII")).order(order);
        // Offset 8 points to the index IFD, which has 3 entries. Each 12-byte entry holds a tag, a
        // type, a count, and a 4-byte value or offset.
        mpf.putInt(8).putShort((short) 3);
        mpf.putShort((short) 0xb000).putShort((short) 7).putInt(4).put("0100".getBytes("US-ASCII"));
        mpf.putShort((short) 0xb001).putShort((short) 4).putInt(1).putInt(n);
        mpf.putShort((short) 0xb002).putShort((short) 7).putInt(16 * n).putInt(50);
        // Offset of the next IFD, the attribute IFD, placed right after the 16n bytes of entries.
        mpf.putInt(50 + 16 * n);
        // The first image's size includes the MPF segment spliced into it.
        int firstSize = jpegs[0].length + mpf.capacity();
        int position = firstSize;
        for (int i = 0; i < n; i++) {
            // The first entry's offset is 0, and each later one is its file position minus
            // mpoStart. With n = 3, the second image starts at firstSize and the third at
            // firstSize plus the second's length.
            mpf.putInt(i == 0 ? 0x20020002 : 0x00020002).putInt(i == 0 ? firstSize : jpegs[i].length)
                    .putInt(i == 0 ? 0 : position - mpoStart).putShort((short) 0).putShort((short) 0);
            // position already equals firstSize at i = 0, so it advances only after a later image
            // has been listed.
            position += i == 0 ? 0 : jpegs[i].length;
        }
        // the first image's attribute IFD: version, individual image number
        mpf.putShort((short) 2);
        mpf.putShort((short) 0xb000).putShort((short) 7).putInt(4).put("0100".getBytes("US-ASCII"));
        // Individual image number 1, followed by a zero next-IFD offset that ends the chain.
        mpf.putShort((short) 0xb101).putShort((short) 4).putInt(1).putInt(1).putInt(0);

        FileOutputStream out = new FileOutputStream(file);
        // SOI and APP1 come first, then the MPF segment, then the rest of the first JPEG, so the
        // MPF lies inside the first image and firstSize holds.
        out.write(jpegs[0], 0, app1End);
        out.write(mpf.array());
        out.write(jpegs[0], app1End, jpegs[0].length - app1End);
        // The later frames follow unchanged, at the offsets listed in the entries.
        for (int i = 1; i < n; i++) {
            out.write(jpegs[i]);
        }
        out.close();
        return file;
    }

    /** The surface MpoFragment draws on: each frame drawn is recorded by its centre colour. */
    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Centre colours in draw order. Adds and reads take the same lock.
         */
        final List<Integer> drawn = new ArrayList<Integer>();

        @Override
        public Canvas lockCanvas() {
            // A new recording Canvas is returned per lock. Only drawBitmap with a Matrix is
            // captured, so other draw calls leave no record.
            return new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                    synchronized (drawn) {
                        drawn.add(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                    }
                }
            };
        }

        /** The surface of the player's SurfaceView appears (640 x 480) as the platform reports it. */
        static Screen show(PhotoPlayer player) throws Exception {
            Screen screen = new Screen();
            SurfaceView view = (SurfaceView) player.findViewById(R.id.surfaceView);
            // Every callback registered on the view's own holder is handed the Screen instead, so
            // the player draws on it at 640 x 480.
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(screen);
                callback.surfaceChanged(screen, 0, 640, 480);
            }
            // Idling lets the first frame be drawn before a test calls last().
            CloudPcFixtures.idle(50);
            return screen;
        }

        int last() {
            synchronized (drawn) {
                // Throws when nothing has been drawn yet, because get(-1) is out of range.
                return drawn.get(drawn.size() - 1);
            }
        }
    }

    private static void assertColour(int expected, int actual) {
        // Each channel must be within 15 of the expected value, since JPEG compression shifts
        // solid colours slightly. On failure the message is the actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** A finger on the surface: down at (x, y), moved to (toX, y), lifted. */
    private static void touch(SurfaceView view, float x, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tap sends only down and up. A drag adds one move, and the events are 20 ms apart.
        if (toX != x) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void multiAngleMpoFromTheGridShowsItsFramesInMpoFragment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.device(app);
        // Written to the default camera album so it shows in the device grid, with no maker note
        // and big-endian MPF.
        CloudPcFixtures.onDevice(app, mpo(new File(Product.getDefaultCameraAlbumPath()), "DSC_0001.jpg", null,
                ByteOrder.BIG_ENDIAN));
        PhotoPlayer player = CloudPcFixtures.openPlayer(CloudPcFixtures.openMain(), "DSC_0001");
        assertEquals(AdapterPhotoItem.IMG_TYPE_MULTE_ANGLE_VIEW, player.getCurrentItem().mPhotoType);

        // The launch button must replace the main layout with MpoFragment.
        player.findViewById(R.id.btn_player_launch_video).performClick();
        CloudPcFixtures.idle(5);
        assertTrue(player.getSupportFragmentManager().findFragmentById(R.id.photos_player_main_layout)
                instanceof MpoFragment);
        Screen screen = Screen.show(player);
        // The first frame shown is frame 0, red.
        assertColour(FRAMES[0], screen.last());

        // dragging left across half the screen steps to the next angle
        touch((SurfaceView) player.findViewById(R.id.surfaceView), 400, 200, 240);
        CloudPcFixtures.idle(20);
        assertColour(FRAMES[1], screen.last());
    }

    @Test
    public void freeFocusFrameChosenByATapIsSavedAsAJpeg() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.device(app);
        // FREEFOCUS, 3 images, 2 x 2 blocks of 32 x 24, best shots 0 1 / 2 2, last viewed frame 1
        File photo = mpo(app.getExternalFilesDir(null), "focus.mpo",
                "FREEFOCUS\3\2\2\40\30\1\42\1", ByteOrder.LITTLE_ENDIAN);
        // Only created at first, so onCreateOptionsMenu can fill a RoboMenu the test keeps. The
        // save-as item's visibility is read from that menu later.
        ActivityController<PhotoPlayer> controller = Robolectric.buildActivity(PhotoPlayer.class,
                new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(photo))).create();
        PhotoPlayer player = controller.get();
        Menu menu = new RoboMenu(player);
        player.onCreateOptionsMenu(menu);
        controller.start().postCreate(null).resume().visible();
        CloudPcFixtures.idle(50);

        player.findViewById(R.id.btn_player_launch_video).performClick();
        CloudPcFixtures.idle(5);
        MpoFragment fragment = (MpoFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.photos_player_main_layout);
        Screen screen = Screen.show(player);
        // Opens on frame 1, green.
        assertColour(FRAMES[1], screen.last());

        // a tap on the top-left block picks its best-focused frame, 0
        touch((SurfaceView) player.findViewById(R.id.surfaceView), 120, 120, 100);
        // Polls up to 300 idle steps. The assert below reports the index if it never reaches 0.
        for (int i = 0; i < 300 && fragment.getLastMpoIndex() != 0; i++) {
            CloudPcFixtures.idle(1);
        }
        assertEquals(0, fragment.getLastMpoIndex());
        // Back is pressed before saving, and the save-as item is then checked on the kept menu.
        player.onBackPressed();
        CloudPcFixtures.idle(5);

        assertTrue(menu.findItem(R.id.action_save_as).isVisible());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_as));
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/abPhoto");
        // Waits until the latest toast ends in .jpg. String.valueOf keeps the check from throwing
        // while no toast exists yet.
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".jpg"); i++) {
            CloudPcFixtures.idle(1);
        }
        File[] saved = dir.listFiles();
        // Exactly one file lands in DCIM/abPhoto, and the toast names it after save_file_ok and a
        // colon.
        assertEquals(1, saved.length);
        assertEquals(player.getString(R.string.save_file_ok) + ":" + saved[0].getName(),
                ShadowToast.getTextOfLatestToast());
        Bitmap frame = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image is the full 64 pixels wide, and its centre pixel (32, 24) has frame 0's
        // colour, the frame the tap picked.
        assertEquals(64, frame.getWidth());
        assertColour(FRAMES[0], frame.getPixel(32, 24));
    }
}
