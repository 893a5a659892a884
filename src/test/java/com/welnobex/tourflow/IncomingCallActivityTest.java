/*
 * Tests IncomingCallActivity. Answer or Decline starts MainActivity with a call page URL built
 * from callId and fileId plus callAction and output. Malformed or expired intents close the screen
 * at once. The screen closes after at most 60 s or when its own call ends. On a locked phone it
 * waits for an unlock before answering.
 */
package com.welnobex.tourflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private static final String CALL = "0123456789abcdef0123456789abcdef";
    /**
     * The contactId of 42 comes from the fileId extra; each expected URL appends parameters to
     * this base.
     */
    private static final String PAGE = "https://callportal.example/Chat/Index?contactId=42&callId=" + CALL;

    /**
     * expiresAt is an absolute wall-clock time, so a negative expiresIn gives a call that has
     * already expired.
     */
    private static Intent call(String callId, String fileId, long expiresIn) {
        return new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class)
                .putExtra("callId", callId).putExtra("fileId", fileId)
                .putExtra("expiresAt", System.currentTimeMillis() + expiresIn).putExtra("caller", "ali veli kaya");
    }

    @Test
    public void answeringOnTheEarpieceOpensTheCallPageInTheApp() {
        IncomingCallActivity activity = Launch.start(IncomingCallActivity.class, call(CALL, "42", 60_000));
        View screen = activity.getWindow().getDecorView();
        // The second text holds the initials of the caller name's first two words, in uppercase.
        assertTrue(Launch.texts(screen).containsAll(List.of("ali veli kaya", "AV")));
        // Choosing the earpiece sets output=earpiece; without a choice the later cases show
        // output=speaker.
        Launch.tap(screen, "Earpiece");
        Launch.tap(screen, "Answer");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // SINGLE_TOP lets a MainActivity already on top take the call without opening a second
        // copy.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        assertEquals(PAGE + "&callAction=answer&output=earpiece", started.getStringExtra("tourflow_call_url"));
        assertEquals(CALL, started.getStringExtra("tourflow_call_id"));
        assertEquals("ali veli kaya", started.getStringExtra("tourflow_call_caller"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void intentRules() {
        // Rejected in turn: an uppercase id, a 31-character id, fileId "0" and an expiry in the
        // past; each must finish during setup.
        for (Intent rejected : new Intent[] {
                call(CALL.toUpperCase(), "42", 60_000), call(CALL.substring(1), "42", 60_000),
                call(CALL, "0", 60_000), call(CALL, "42", -1)}) {
            assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, rejected).setup().get().isFinishing());
        }

        IncomingCallActivity declined = Launch.start(IncomingCallActivity.class, call(CALL, "42", 60_000).putExtra("group", true));
        Launch.tap(declined.getWindow().getDecorView(), "Decline");
        // The group extra adds group=1 before callAction, and Decline still opens the page, with
        // callAction=decline.
        assertEquals(PAGE + "&group=1&callAction=decline&output=speaker",
                shadowOf(declined).getNextStartedActivity().getStringExtra("tourflow_call_url"));

        IncomingCallActivity fromNotification = Launch.start(IncomingCallActivity.class,
                call(CALL, "42", 60_000).putExtra("answerFromNotification", true));
        // A call answered from the notification starts MainActivity at once, with no tap.
        assertTrue(shadowOf(fromNotification).getNextStartedActivity().getStringExtra("tourflow_call_url").contains("callAction=answer"));

        // The call expires in 90 s, but the 60 s limit still applies.
        IncomingCallActivity capped = Launch.start(IncomingCallActivity.class, call(CALL, "42", 90_000));
        capped.onBackPressed();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.welnobex.tourflow.CALL_ENDED").putExtra("callId", CALL.replace('0', '1')));
        Launch.idle(59_000);
        // The checks at 59 s and then 60 s place the close at exactly 60 s; Back and another
        // call's CALL_ENDED both leave it open.
        assertFalse("Back and another call's end leave the screen up", capped.isFinishing());
        Launch.idle(1_000);
        assertTrue("the screen stays at most 60 s", capped.isFinishing());

        IncomingCallActivity ended = Launch.start(IncomingCallActivity.class, call(CALL, "42", 60_000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.welnobex.tourflow.CALL_ENDED").putExtra("callId", CALL));
        // idle(0) delivers the broadcast, and an end for this screen's own call closes it.
        Launch.idle(0);
        assertTrue(ended.isFinishing());
    }

    @Test
    public void answeringOnALockedPhoneAsksToUnlockFirst() {
        IncomingCallActivity activity = Launch.start(IncomingCallActivity.class, call(CALL, "42", 60_000));
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        View screen = activity.getWindow().getDecorView();
        shadowOf(keyguard).setKeyguardLocked(true);
        // A locked keyguard makes Answer ask for an unlock instead of starting MainActivity.
        Launch.tap(screen, "Answer");
        assertTrue(Launch.texts(screen).contains("افتح قفل الهاتف للرد على المكالمة"));
        // Locking again while the unlock request is pending reports the request as cancelled, so
        // the screen offers to try again.
        shadowOf(keyguard).setKeyguardLocked(true);
        assertTrue("the user cancelled the unlock", Launch.texts(screen).contains("لم يُفتح القفل. اضغط رد للمحاولة مجددًا."));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Launch.tap(screen, "Answer");
        // This time the unlock succeeds, and the answer goes on with the default speaker output.
        shadowOf(keyguard).setKeyguardLocked(false);
        assertEquals(PAGE + "&callAction=answer&output=speaker",
                shadowOf(activity).getNextStartedActivity().getStringExtra("tourflow_call_url"));
    }
}
