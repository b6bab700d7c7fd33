/*
 * Feeds FCM bundles to BhaavSamadhiMessagingService, as Firebase would deliver them, and reads
 * back the notification it posts with id 101. For a notification message, the content intent
 * targets SplashScreenActivity. The splash then starts MainActivity, which opens the Search tab
 * queried with the notification_click_action data value. A data-only message has no
 * gcm.notification keys, so its title and body come from data fields. A new token is written to
 * the "firebase_token" preferences under "regId".
 */
package org.torneza.bhaavsamadhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torneza.bhaavsamadhi.services.BhaavSamadhiMessagingService;

import java.util.Arrays;

import host.StartApp;

/** A push message posts a notification that opens the app on a search for its click action; a new token is kept. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StartApp.Running running = new StartApp.Running();

    /** Hands a push message to the messaging service, as Firebase would, and returns the notification it posts. */
    private Notification post(Bundle fcm) {
        Robolectric.buildService(BhaavSamadhiMessagingService.class).create().get().onMessageReceived(new RemoteMessage(fcm));
        // The service posts under id 101, so a notification posted under any other id would not be
        // found here.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(101);
    }

    @Test
    public void notificationOpensTheAppOnASearchForItsClickAction() {
        Bundle fcm = new Bundle();
        // This key marks the bundle as carrying a notification payload, which RemoteMessage
        // exposes through getNotification.
        fcm.putString("gcm.notification.e", "1");
        fcm.putString("gcm.notification.title", "New aarti");
        fcm.putString("gcm.notification.body", "Listen to the evening aarti");
        fcm.putString("gcm.notification.click_action", "OPEN_SEARCH");
        // This data value, not the click action above, becomes the search query.
        fcm.putString("notification_click_action", "aarti");
        Notification posted = post(fcm);
        assertEquals("New aarti", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen to the evening aarti", posted.extras.getString(Notification.EXTRA_TEXT));
        // The pending intent's saved intent shows what a tap on the notification would start.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());

        // The splash activity is built from the notification's own intent, so any extras it
        // carries reach the splash.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, opened).setup().get();
        Intent[] next = new Intent[1];
        // The splash does not start MainActivity at once, so the looper runs until a next activity
        // appears. The one-slot array lets the lambda hand that intent out.
        StartApp.runUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // MainActivity switches to the SEARCH fragment only after setup, so the test waits for
        // that tag.
        StartApp.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("SEARCH") != null);
        View search = Screen.shown(main).getView();
        assertEquals("aarti", ((SearchView) search.findViewById(R.id.searchField)).getQuery().toString());
        // The query aarti matches both aarti tracks, in this order.
        assertEquals(Arrays.asList("Sandhya Aarti", "Mangal Aarti"), Screen.texts(search, R.id.searchResultsView, R.id.trackListTrackName));
    }

    @Test
    public void dataOnlyMessageIsShownFromItsData() {
        Bundle fcm = new Bundle();
        // Only data keys are set here, and the service takes the title and body from them.
        fcm.putString("notification_title", "Ekadashi");
        fcm.putString("notification_body", "Katha at seven");
        Notification posted = post(fcm);
        assertEquals("Ekadashi", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Katha at seven", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStored() {
        // No message is needed: onNewToken alone writes the token.
        Robolectric.buildService(BhaavSamadhiMessagingService.class).create().get().onNewToken("token-42");
        assertEquals("token-42", context.getSharedPreferences("firebase_token", 0).getString("regId", null));
    }
}
