/*
 * Robolectric tests of three things: the photo flow from SettingsActivity through CropActivity to
 * the server, CropActivity's touch handling and refusal rules, and UpgradeActivity paying through
 * IabHelper. Pictures come from the app's assets, served either through a content URI registered
 * on the shadow content resolver or saved first with ImageUtils. touch() builds multi-pointer
 * MotionEvents that drag() and the crop test send straight to the crop box view. Activity results
 * are delivered with shadowOf(...).receiveResult.
 */
package com.pelriren.pop.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.iap.IabHelper;
import com.pelriren.pop.app.activity.CropActivity;
import com.pelriren.pop.app.activity.SettingsActivity;
import com.pelriren.pop.app.activity.UpgradeActivity;
import com.pelriren.pop.app.base.Global;
import com.pelriren.pop.app.base.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PhotoUpgradeTest extends AppTestBase {

    @Before
    public void deviceHasAGallery() {
        // Each test starts with a DCIM folder under the emulated external storage; mkdirs simply
        // returns false when the folder is already there.
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
    }

    @Test
    public void aPickedPhotoIsCroppedShownAndStored() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, R.id.user_photo);
        // Tapping the photo starts a gallery pick on the external images URI.
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The picked URI is served from the asset guys_3.jpg; the supplier cannot throw a checked
        // exception, so an IOException is wrapped.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return app.getAssets().open("guys_3.jpg");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = started(CropActivity.class);
        // The crop screen gets "42", the last path segment of the picked URI, as its input name.
        assertEquals("42", crop.getStringExtra(CropActivity.CROP_INPUT_FILENAME));
        CropActivity cropper = open(crop);
        click(cropper, R.id.txtCrop);
        assertTrue(cropper.isFinishing());

        // The crop result arrives as RESULT_CANCELED with no data. The assertions below still
        // expect a square cropped photo on screen, the warning hidden, the same width stored on
        // the server and a non-empty USER_PHOTO.
        shadowOf(settings).receiveResult(crop, Activity.RESULT_CANCELED, null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.user_photo)).getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());
        assertEquals(View.GONE, settings.findViewById(R.id.warning_picture).getVisibility());
        waitFor("the stored photo", () -> userOnServer().getParseFile("photo") != null);
        byte[] stored = userOnServer().getParseFile("photo").getData();
        assertEquals(shown.getWidth(), BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        waitFor("the cached photo", () -> !Global.isEmptyString(Global.UserInfo[Global.USER_PHOTO]));
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds one x, y pair per pointer, so count is half its length and an odd last value is
        // dropped. Pointers get ids 0 to count - 1. The event has no meta or button state,
        // precision 1, and device, edge flags, source and flags all 0.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void drag(View view, Rect rect, float dx) {
        // A down at the rect's centre and an up dx to the right, with no move between them.
        touch(view, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
        touch(view, MotionEvent.ACTION_UP, rect.centerX() + dx, rect.centerY());
    }

    @Test
    public void theBoxFollowsOneFingerAndACropOffThePictureIsRefused() throws Exception {
        String input = ImageUtils.saveImageToFile("input", BitmapFactory.decodeStream(app.getAssets().open("girls_9.jpg")), true, true);
        CropActivity cropper = open(new Intent(app, CropActivity.class).putExtra(CropActivity.CROP_INPUT_FILENAME, input));
        View box = ((ViewGroup) cropper.findViewById(R.id.layoutCropContent)).getChildAt(0);
        // A copy is kept to compare against crop_rect after the gestures.
        Rect rect = new Rect(cropper.crop_rect);
        assertTrue(rect.width() > 0);

        float x = rect.centerX(), y = rect.centerY();
        touch(box, MotionEvent.ACTION_DOWN, x, y);
        // A second finger joins 50 px to the right, with pointer index 1 packed into the action's
        // index bits; both fingers move 20 px and lift, and the box must not move, so only a
        // one-finger drag moves it.
        touch(box, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 50, y);
        touch(box, MotionEvent.ACTION_MOVE, x + 20, y, x + 70, y);
        touch(box, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 20, y, x + 70, y);
        touch(box, MotionEvent.ACTION_UP, x + 20, y);
        assertEquals(rect, cropper.crop_rect);

        // dx puts the left edge 3 px short of the box view's right edge; with width 300 and left
        // 40, dx is 257 and the new left is 297. The move is not clamped, and cropping there is
        // refused with the too-small toast.
        float dx = box.getWidth() - rect.left - 3;
        drag(box, rect, dx);
        assertEquals(rect.left + (int) dx, cropper.crop_rect.left);
        click(cropper, R.id.txtCrop);
        assertEquals(cropper.getString(R.string.cropedit_toast_imagetoosmall), ShadowToast.getTextOfLatestToast());

        // A drag by the full width pushes the rect off the picture; the second crop is refused too
        // (two toasts in all) and the screen stays open.
        drag(box, new Rect(cropper.crop_rect), box.getWidth());
        click(cropper, R.id.txtCrop);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(cropper.isFinishing());
    }

    @Test
    public void upgradeIsUnpaidUntilATestPays() throws Exception {
        signedUser(Global.GENDER_MALE, Global.GENDER_FEMALE);
        // Partner id 3 gives "AquaFoxy, 24" and a photo; partner id 0, at the end, gives an empty
        // line.
        UpgradeActivity upgrade = open(new Intent(app, UpgradeActivity.class).putExtra("partner_id", 3));
        assertEquals("AquaFoxy, 24", text(upgrade.getWindow().getDecorView(), R.id.user_info));
        assertNotNull(((BitmapDrawable) ((ImageView) upgrade.findViewById(R.id.user_photo)).getDrawable()).getBitmap());

        // IabHelper answers the first purchase unpaid, and succeedNextPurchase lets the second
        // through. Confirming the success dialog then sets IsPurchased, saves it and closes the
        // screen, after which the server has it too.
        click(upgrade, R.id.button_upgrade);
        assertFalse(Global.IsPurchased);
        assertFalse(upgrade.isFinishing());

        IabHelper.succeedNextPurchase();
        click(upgrade, R.id.button_upgrade);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Congratulations! You have upgraded your account.", shadowOf(success).getMessage().toString());
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Global.IsPurchased);
        assertTrue(Global.Preferences.getBoolean(Global.PREF_ISPURCHASED, false));
        waitFor("the closed upgrade screen", upgrade::isFinishing);
        assertTrue(userOnServer().getBoolean("isPurchased"));

        UpgradeActivity noPartner = open(new Intent(app, UpgradeActivity.class).putExtra("partner_id", 0));
        assertEquals("", text(noPartner.getWindow().getDecorView(), R.id.user_info));
    }
}
