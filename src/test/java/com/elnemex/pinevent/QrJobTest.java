/*
 * Drives two user journeys under Robolectric: the drawer's QR item showing a chart of the user's
 * id, and checking in to an event by scanning its code. The chart test renders with native
 * graphics, reads the bitmap's pixels and decodes them with ZXing, so it checks the encoded text
 * and not just that an image was drawn. The check-in test opens QRCodeActivity from the event
 * card, grants the camera permission between a pause and a resume, and runs the camera thread's
 * looper so the shadowed Camera.open records one camera. It then feeds decoded texts through scan;
 * only the matching event code sends a check-in and finishes the scanner, and that result is
 * handed back to MainActivity to update the card.
 */
package com.elnemex.pinevent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** J31: my QR code, and checking in by scanning the event's code. */
@RunWith(RobolectricTestRunner.class)
public class QrJobTest extends AppTestSupport {

    /**
     * Looks only at fields declared on c itself, not inherited ones, and makes the field
     * accessible so non-public library fields such as the scanner's result handler can be read and
     * written.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Robolectric's camera, keeping the cameras opened. */
    @Implements(Camera.class)
    public static class OpenedCameras extends ShadowCamera {
        /**
         * Static, so it outlives a single test; the check-in test clears it first. A
         * CopyOnWriteArrayList because open runs on the scanner's camera thread while the test
         * thread reads the size.
         */
        static final List<Camera> opened = new CopyOnWriteArrayList<>();

        /**
         * The no-argument overload goes through open(0), so cameras opened either way are
         * recorded.
         */
        @Implementation
        protected static Camera open() {
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            // The camera still comes from Robolectric's own shadow; this override only records it.
            Camera c = ShadowCamera.open(id);
            opened.add(c);
            return c;
        }
    }

    /**
     * The drawer item and the QR image in the fragment share the id R.id.qrcode; here it is looked
     * up in the navigation menu.
     */
    static boolean qrItemVisible(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.qrcode).isVisible();
    }

    /** The Digital Summit's card in the event list, or null. */
    static View summit(RecyclerView list) {
        // Only rows the RecyclerView has laid out as children are searched, so a card that is not
        // bound yet gives null and callers poll with waitFor until it appears.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.event_row1)).getText().toString().equals("Digital Summit"))
                return list.getChildAt(i);
        return null;
    }

    static String summitState(RecyclerView list) {
        View card = summit(list);
        // Null while the card is absent, which lets waitFor treat the card appearing and its label
        // changing as one condition.
        return card == null ? null : ((TextView) card.findViewById(R.id.agenda_checkin)).getText().toString();
    }

    /** A decoded code handed over as ZXingScannerView does: it takes its result handler off, stops the preview, calls the handler. */
    static void scan(QRCodeActivity qr, String text) throws Exception {
        // The handler is read afresh on every call, so after a refused text the activity must have
        // set it again; otherwise the next scan would call a null handler. Idling the main looper
        // at the end runs whatever the activity posted (toast, request, finish) before the test
        // asserts.
        ZXingScannerView view = qr.findViewById(R.id.cameraQrCode);
        Field handler = field(ZXingScannerView.class, "mResultHandler");
        ZXingScannerView.ResultHandler h = (ZXingScannerView.ResultHandler) handler.get(view);
        handler.set(view, null);
        view.stopCameraPreview();
        h.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myQrCodeShowsTheChartOfTheUsersId() throws Exception {
        MainActivity a = PeopleJobsTest.mario(this);
        assertTrue(qrItemVisible(a));
        PeopleJobsTest.tapDrawer(a, R.id.qrcode);
        assertTrue(content(a) instanceof QrcodeFragment);
        assertEquals(a.getString(R.string.title_tab_qrcode), a.title.getText().toString());
        ImageView image = a.findViewById(R.id.qrcode);
        // The chart may arrive after the fragment shows, so the test waits for the drawable before
        // reading pixels.
        waitFor("the QR image", () -> image.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(540, b.getWidth());
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
        // The decoded text is the logged-in user's id, "1" for this account.
        assertEquals("1", new QRCodeReader().decode(code).getText());
    }

    @Test
    @Config(shadows = OpenedCameras.class)
    public void scanningTheEventsCodeChecksInAndOtherTextIsRefused() throws Exception {
        // Cleared so cameras opened by earlier tests in the same run don't count toward the single
        // open asserted below.
        OpenedCameras.opened.clear();
        MainActivity a = PeopleJobsTest.loggedIn(this, "anna.neri@example.com", "anna123", new Intent());
        waitFor("the event list", () -> content(a) instanceof ListEventsFragment);
        RecyclerView list = a.findViewById(R.id.listView);
        waitFor("the Digital Summit card", () -> summitState(list) != null);
        assertEquals(a.getString(R.string.checkin_maiuscolo), summitState(list));
        // The card's bookmark button starts the scanner for a result with request code 123; the
        // same started intent is reused later to route the result back.
        summit(list).findViewById(R.id.imageButtonBookmark).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QRCodeActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(123, scan.requestCode);

        ActivityController<QRCodeActivity> scanner = Robolectric.buildActivity(QRCodeActivity.class, scan.intent).setup();
        QRCodeActivity qr = scanner.get();
        ShadowActivity.PermissionsRequest ask = shadowOf(qr).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        // The pause stands for the permission dialog covering the activity: the grant and its
        // callback arrive while paused, and the resume then starts the camera.
        scanner.pause(); // under the system's permission dialog, which answers before the resume
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        qr.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        scanner.resume();
        // The scanner opens the camera on its own HandlerThread; idling that thread's looper runs
        // the queued open, after which exactly one camera is recorded.
        Thread cameraThread = (Thread) field(me.dm7.barcodescanner.core.BarcodeScannerView.class, "mCameraHandlerThread").get(qr.findViewById(R.id.cameraQrCode));
        shadowOf(((android.os.HandlerThread) cameraThread).getLooper()).idle();
        assertEquals(1, OpenedCameras.opened.size());
        // Another event's code and a plain address are both refused: the scanner stays open and
        // nothing reaches checkin.php.
        scan(qr, "event_102");
        scan(qr, "www.example.com");
        assertFalse(qr.isFinishing());
        assertTrue(requests("/checkin.php").isEmpty());
        // The matching code sends eid 101 with the logged-in user's uid 4, shows the success toast
        // and finishes with RESULT_OK.
        scan(qr, "event_101");
        waitFor("the check-in", qr::isFinishing);
        assertEquals(qr.getString(R.string.checkin_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("101", requests("/checkin.php").get(0).get("eid"));
        assertEquals("4", requests("/checkin.php").get(0).get("uid"));
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());

        // Only once MainActivity receives the scanner's result does the card switch to the checked
        // label.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        waitFor("the card checked", () -> a.getString(R.string.checked).equals(summitState(list)));
    }
}
