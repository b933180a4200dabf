/*
 * Checks deep-link handling end to end under Robolectric. Each test builds a browsable VIEW intent
 * for a link, confirms the package manager resolves it to UriParserActivity, and launches that
 * activity. It then inspects the next activity the parser started and the state left on the
 * Syrovik instance. The helpers run in that order: open resolves and launches, started takes the
 * launched screen's intent and checks its class, and args builds the expected map of extra query
 * parameters. Token and extra-arg assertions read the instance from syrovik(), so they see
 * whatever the parser wrote during launch.
 */
package com.syrovik.androidsdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.ui.activities.UriParserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Deep links as a browser opens them: the manifest routes the link to UriParserActivity, which starts the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Looked up again for each assertion from the Robolectric application rather than kept in a
     * field.
     */
    private static Syrovik syrovik() {
        return Syrovik.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the expected extra-args map from alternating keys and values, so args("x", "1", "y",
     * "2") gives x→1 and y→2. With no arguments it returns an empty map. An odd count makes the
     * last key read past the array and throw ArrayIndexOutOfBoundsException, so callers must pass
     * pairs.
     */
    private static HashMap<String, String> args(String... keysAndValues) {
        HashMap<String, String> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return args;
    }

    private static Activity open(String link) {
        // CATEGORY_BROWSABLE is added as a browser adds it. Resolving with MATCH_DEFAULT_ONLY also
        // requires the manifest filter to carry CATEGORY_DEFAULT.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Fails if another activity claims the link. If nothing matches, resolveActivity gives
        // null and this line throws NullPointerException instead of an assertion failure.
        assertEquals(UriParserActivity.class.getName(), info.activityInfo.name);
        // setup() drives the activity through create, start and resume, so whatever it does with
        // the link at launch has happened before this returns.
        return Robolectric.buildActivity(UriParserActivity.class, intent).setup().get();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // Robolectric hands back the oldest recorded start and drops it from its queue. If nothing
        // was started it returns null, and getComponent then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void playLinkSetsTheAppTokenAndPlaysTheVideoWithTheExtraArgs() {
        // The link carries the media token in v, the app token in app and two more parameters. The
        // extra-args assertion below expects only x and y, so v and app must not be passed
        // through.
        Intent player = started(open("syrovik://play?v=vid1&app=appTok&x=1&y=2"), PlayerActivity.class);
        // The player receives the media token as a one-element string array under ARG_TOKEN.
        assertArrayEquals(new String[]{"vid1"}, player.getStringArrayExtra("ARG_TOKEN"));
        assertEquals("appTok", syrovik().getAppToken());
        assertEquals(args("x", "1", "y", "2"), syrovik().getPlayerConfig().getExtraArgs());
    }

    @Test
    public void recordLinkStartsTheCameraRecorderWithTheExtraArgs() {
        Intent recorder = started(open("syrovik://record?v=1&app=appTok&x=1"), CameraRecorderActivity.class);
        // With a default of true, assertFalse passes only if the extra is present and set to
        // false; an absent extra would read true.
        assertFalse(recorder.getBooleanExtra("ARG_IMAGE_MODE_ONLY", true));
        assertEquals("appTok", syrovik().getAppToken());
        assertEquals(args("x", "1"), syrovik().getRecorderConfig().getExtraArgs());
    }

    @Test
    public void screenLinkStartsTheScreenRecorderWithTheExtraArgs() {
        // The same record path that v=1 sends to the camera recorder goes to the screen recorder
        // when s=1 is given. No app parameter is needed for it.
        started(open("syrovik://record?s=1&x=2"), ScreenRecorderActivity.class);
        assertEquals(args("x", "2"), syrovik().getRecorderConfig().getExtraArgs());
    }

    @Test
    public void playLinkWithNoTokenFinishes() {
        // An empty v value and a link with no query at all are both treated as having no token:
        // the parser finishes and starts nothing.
        Activity activity = open("syrovik://play?v=&app=appTok");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity = open("syrovik://play");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** "a" and "i" are media keys too, and sort before "v" by hash: the first parameter must still win. */
    @Test
    public void mediaKeyIsTheFirstQueryParameterWhenExtraArgsFollowIt() {
        // v comes first in the link, so the token is vid1 and both a and i land in the extra args,
        // whatever order a hash set would give the keys.
        Intent player = started(open("syrovik://play?v=vid1&a=1&i=2"), PlayerActivity.class);
        assertArrayEquals(new String[]{"vid1"}, player.getStringArrayExtra("ARG_TOKEN"));
        assertEquals(args("a", "1", "i", "2"), syrovik().getPlayerConfig().getExtraArgs());
    }
}
