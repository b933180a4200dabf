/*
 * Runs a small host activity and recording screen under Robolectric to check the shared screen
 * base classes: permission checks, callback order, the rationale dialog, re-checks on resume and
 * back-press handling. HostActivity passes its intent extras to a RecorderScreen, which writes
 * every callback into one shared events list that the tests compare in order. host() grants
 * permissions and builds the activity, screen() finds the attached fragment, and answer() replies
 * to the last permission request the way the system would. Permissions granted on the shadow
 * application affect later checks, so tests grant them before building or resuming the activity.
 */
package com.syrovik.androidsdk.ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.callbacks.IPermissionsCallback;
import com.syrovik.androidsdk.ui.activities.BaseActivity;
import com.syrovik.androidsdk.ui.fragments.BaseActionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bases' rules through a screen hosted as an app's SDK screen is: a BaseActivity that hands its
 * extras to a BaseActionFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /**
     * Attaches the screen after super.onCreate, so the fragment's arguments are copied from this
     * activity's intent extras, including "consumeBack".
     */
    public static class HostActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Syrovik);
            super.onCreate(savedInstanceState);
            // With "fallbackContainer" the screen goes into a FrameLayout created here with id
            // R.id.content; otherwise the base class chooses the container.
            if (getIntent().getBooleanExtra("fallbackContainer", false)) {
                FrameLayout container = new FrameLayout(this);
                container.setId(R.id.content);
                setContentView(container);
                attachFragmentWithActivityArgs(R.id.content, new RecorderScreen());
            } else {
                attachFragmentWithActivityArgs(new RecorderScreen());
            }
        }
    }

    /** Needs camera, microphone and storage writing, as the video recorder does. */
    public static class RecorderScreen extends BaseActionFragment<EventsCallback> {
        /**
         * The callback writes into this same list, so callback events and the "started" step of
         * onPermissionsGranted appear in one ordered sequence.
         */
        final List<String> events = new ArrayList<>();
        private final EventsCallback callback = new EventsCallback(events);

        @Override
        protected EventsCallback getCallback() {
            return callback;
        }

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected String[] getNeededPermissionsList() {
            // The base class checks these three permissions; the tests grant only camera and
            // microphone, yet the screen starts.
            return new String[] {CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE};
        }

        @Override
        protected int getRationaleMessageId() {
            return R.string.ui_stop_recording_message;
        }

        @Override
        protected void onPermissionsGranted() {
            // The base call runs first, which is why "granted" comes before "started" in the
            // expected lists.
            super.onPermissionsGranted();
            events.add("started");
        }

        @Override
        public boolean onBackPressed() {
            // Returns false when "consumeBack" is set, and the back-press test shows the host then
            // stays open; returning true lets the host finish.
            return !requireArguments().getBoolean("consumeBack");
        }
    }

    /**
     * Turns each callback into a short string such as "forbidden [" + CAMERA + "]", which the
     * assertions compare exactly.
     */
    static class EventsCallback implements ICommonCallback, IPermissionsCallback {
        final List<String> events;

        EventsCallback(List<String> events) {
            this.events = events;
        }

        @Override
        public void accessForbidden(@NonNull List<String> permissions) {
            events.add("forbidden " + permissions);
        }

        @Override
        public void accessGranted() {
            events.add("granted");
        }

        @Override
        public void canceledByUser() {
            events.add("canceled");
        }

        @Override
        public void loaded() {
            events.add("loaded");
        }

        @Override
        public void error(@NonNull Throwable throwable) {
            events.add("error");
        }
    }

    /**
     * Grants the permissions before the activity is built, so the check made during setup()
     * already sees them; "consumeBack" is true, so back presses never close these hosts.
     */
    private static ActivityController<HostActivity> host(String... grantedPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grantedPermissions);
        return Robolectric.buildActivity(HostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                        .putExtra("consumeBack", true)).setup();
    }

    private static RecorderScreen screen(HostActivity activity) {
        // Depends on attachFragmentWithActivityArgs without an id placing the fragment in
        // android.R.id.content.
        return (RecorderScreen) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void answer(HostActivity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Gives every requested permission the same result, so one call either grants all of them
        // or denies all of them.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // as the system answers: also ends the activity's pending request
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode),
                ClassParameter.from(Intent.class, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)));
        // Runs the work that the result dispatch posted, such as showing the rationale or starting
        // the screen, before the test makes its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsTellCallbackThenStartTheScreen() {
        // storage writing is never granted from Android 13 on and is not waited for
        HostActivity activity = host(CAMERA, RECORD_AUDIO).get();

        // "loaded" comes first, and no request is recorded, because the base class does not ask
        // for permissions that are already granted.
        assertEquals(Arrays.asList("loaded", "granted", "started"), screen(activity).events);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deniedPermissionsAreToldAndRationaleAsksAgain() {
        // Only the microphone is granted, so the request asks for CAMERA alone.
        HostActivity activity = host(RECORD_AUDIO).get();
        RecorderScreen screen = screen(activity);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList("loaded", "forbidden [" + CAMERA + "]"), screen.events);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertEquals(activity.getString(R.string.ui_stop_recording_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());

        // The positive button leads to a new request; the camera is granted before that request is
        // answered, so the screen starts.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        // The first denial stays in the list, and "granted" and "started" are added after it.
        assertEquals(Arrays.asList("loaded", "forbidden [" + CAMERA + "]", "granted", "started"), screen.events);
    }

    @Test
    public void permissionsAreCheckedAgainOnEveryResume() {
        ActivityController<HostActivity> controller = host();
        HostActivity activity = controller.get();
        // Nothing is granted, so this denial opens the rationale dialog.
        answer(activity, PackageManager.PERMISSION_DENIED);
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        // while the rationale is open a resume asks nothing
        controller.pause().resume();
        // The same request object shows that no new request was made while the dialog was open.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());

        // granted in the settings meanwhile: the next resume starts the screen, and so does each one after
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The grants are made on the application, not through answer(), so only the resume checks
        // can notice them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        controller.pause().resume();
        controller.pause().resume();
        List<String> events = screen(activity).events;
        // Skips the first two entries, "loaded" and the denial, and expects one "granted" and
        // "started" pair for each of the two resumes.
        assertEquals(Arrays.asList("granted", "started", "granted", "started"), events.subList(2, events.size()));
    }

    @Test
    public void backPressIsConsumedByTheScreenOrPassedOnToTheHost() {
        // With camera and microphone granted up front, no permission request or dialog gets in the
        // way of the back presses.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        // consumed: found in the fallback container too
        HostActivity consuming = Robolectric.buildActivity(HostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                        .putExtra("consumeBack", true).putExtra("fallbackContainer", true)).setup().get();
        consuming.onBackPressed();
        // The screen returned false, so the host did not finish.
        assertFalse(consuming.isFinishing());

        HostActivity passing = Robolectric.buildActivity(HostActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                        .putExtra("consumeBack", false)).setup().get();
        passing.onBackPressed();
        // The screen returned true, so the host went ahead with its own back handling and
        // finished.
        assertTrue(passing.isFinishing());
    }
}
