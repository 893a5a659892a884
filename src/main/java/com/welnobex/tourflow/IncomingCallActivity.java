/*
 * Shows a full-screen incoming voice call over the lock screen and hands the user's answer or
 * decline to MainActivity. readCall is the shared entry for onCreate and onNewIntent: it validates
 * the intent, stores the call fields, rebuilds the whole view and arms the expire timer at the
 * earlier of the intent's expiry or 60 seconds. respond blocks double taps with the responding
 * flag, and for an answer on a locked device it waits for the keyguard to be dismissed.
 * launchResponse then starts MainActivity with a per-call action, URL and extras. A CALL_ENDED
 * broadcast for the same call id closes the screen.
 */
package com.welnobex.tourflow;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    /**
     * Runs on the main looper and carries the expire timer and the deferred auto-answer; onDestroy
     * clears both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks in readCall can cancel the previous call's
     * timer.
     */
    private final Runnable expire = () -> finish();
    private String callId;
    private String fileId;
    /**
     * An absolute wall-clock deadline; launchResponse refuses to act once it has passed, even if
     * the timer has not fired yet.
     */
    private long expiresAt;
    private boolean group;
    /**
     * Set by the first respond call and then blocks repeated taps; it is reset only when a
     * keyguard dismissal is cancelled or fails, or when a new call is read.
     */
    private boolean responding;
    /**
     * The chosen audio route, sent as the output parameter of the call URL; the two route options
     * set only "speaker" or "earpiece".
     */
    private String output = "speaker";
    private TextView status;
    private TextView speakerOption;
    private TextView earpieceOption;

    private final BroadcastReceiver ended = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes only for the call currently shown, so an end broadcast for an earlier call
            // that was replaced through onNewIntent leaves the screen open.
            if (callId != null && callId.equals(intent.getStringExtra("callId"))) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 the activity methods are used; older releases need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // An invalid intent finishes before the receiver is registered; the catch in onDestroy
        // covers unregistering a receiver that was never registered.
        if (!readCall(getIntent())) { finish(); return; }
        IntentFilter filter = new IntentFilter("com.welnobex.tourflow.CALL_ENDED");
        // On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
        // inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(ended, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(ended, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, such as reading the caller in launchResponse, see
        // the newest call.
        super.onNewIntent(intent); setIntent(intent);
        if (!readCall(intent)) finish();
    }

    private boolean readCall(Intent intent) {
        // The old timer is cancelled before validation, so a rejected intent leaves no pending
        // expiry behind.
        handler.removeCallbacks(expire);
        String newCallId = intent.getStringExtra("callId");
        String newFileId = intent.getStringExtra("fileId");
        // A missing expiresAt reads as 0, which makes remaining negative, and the intent is then
        // rejected.
        long remaining = intent.getLongExtra("expiresAt", 0L) - System.currentTimeMillis();
        // callId must be 32 lowercase hex characters, and fileId must be 1 to 10 digits with no
        // leading zero: "42" passes, while "042" and "0" fail. Both values go into the action
        // string and the URL.
        if (newCallId == null || !newCallId.matches("[a-f0-9]{32}") || newFileId == null || !newFileId.matches("[1-9][0-9]{0,9}") || remaining <= 0) return false;
        callId = newCallId; fileId = newFileId; responding = false;
        // The window is capped at 60 s. An expiry 5 minutes away gives a deadline 60 000 ms from
        // now, and one 20 s away keeps 20 000 ms.
        expiresAt = System.currentTimeMillis() + Math.min(60_000, remaining);
        group = intent.getBooleanExtra("group", false);
        // Replaces the whole view and reassigns the status and route-option fields to the new
        // widgets.
        setContentView(buildView(intent.getStringExtra("caller")));
        handler.postDelayed(expire, Math.min(60_000, remaining));
        // The flag is removed so that reading this intent again does not answer a second time. The
        // answer is posted so that it runs after the new view is in place.
        if (intent.getBooleanExtra("answerFromNotification", false)) {
            intent.removeExtra("answerFromNotification");
            handler.post(() -> respond("answer"));
        }
        return true;
    }

    /**
     * Converts dp to pixels: at density 2.0, dp(24) returns 48.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Stacks, top to bottom, the label, avatar, name, app name, status line, a flexible spacer,
     * the audio-route pill and the decline/answer row.
     */
    private View buildView(String caller) {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(29,43,79), Color.rgb(11,17,32)});
        root.setBackground(background); root.setPadding(dp(24),dp(80),dp(24),dp(56));
        TextView eyebrow = text("مكالمة صوتية واردة · Incoming voice call", 15, Color.rgb(190,201,216), false); root.addView(eyebrow);
        TextView avatar = text(initials(caller), 44, Color.rgb(11,17,32), true);
        GradientDrawable gold = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(217,154,25), Color.rgb(241,193,90)}); gold.setShape(GradientDrawable.OVAL); avatar.setBackground(gold);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(128),dp(128)); avatarParams.topMargin = dp(40); root.addView(avatar, avatarParams);
        TextView name = text(caller == null ? "TourFlow" : caller, 30, Color.WHITE, true);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); nameParams.topMargin = dp(28); root.addView(name, nameParams);
        TextView app = text("TourFlow", 14, Color.rgb(217,154,25), false);
        LinearLayout.LayoutParams appParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); appParams.topMargin = dp(10); root.addView(app, appParams);
        status = text("", 16, Color.rgb(190,201,216), false); root.addView(status);
        // A zero height with weight 1 absorbs the leftover height, which pushes the route pill and
        // the buttons to the bottom.
        View spacer = new View(this); root.addView(spacer, new LinearLayout.LayoutParams(1,0,1));
        // Allow the operator to choose the audio route before answering.
        LinearLayout outputRow = new LinearLayout(this); outputRow.setOrientation(LinearLayout.HORIZONTAL); outputRow.setGravity(Gravity.CENTER);
        GradientDrawable outputBackground = new GradientDrawable(); outputBackground.setColor(Color.argb(40,255,255,255)); outputBackground.setCornerRadius(dp(40)); outputRow.setBackground(outputBackground); outputRow.setPadding(dp(5),dp(5),dp(5),dp(5));
        speakerOption = text("مكبّر الصوت · Speaker", 14, Color.WHITE, false); earpieceOption = text("سماعة الأذن · Earpiece", 14, Color.WHITE, false);
        speakerOption.setPadding(dp(16),dp(10),dp(16),dp(10)); earpieceOption.setPadding(dp(16),dp(10),dp(16),dp(10));
        speakerOption.setOnClickListener(v -> { output = "speaker"; paintOutput(); });
        earpieceOption.setOnClickListener(v -> { output = "earpiece"; paintOutput(); });
        // paintOutput styles both options, so it must run after both exist.
        outputRow.addView(speakerOption); outputRow.addView(earpieceOption); paintOutput();
        LinearLayout.LayoutParams outputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); outputParams.bottomMargin = dp(36); root.addView(outputRow, outputParams);
        LinearLayout buttons = new LinearLayout(this); buttons.setOrientation(LinearLayout.HORIZONTAL); buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("رفض · Decline", Color.rgb(220,38,38), "decline"));
        buttons.addView(button("رد · Answer", Color.rgb(22,163,74), "answer"));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Exactly one option is highlighted; any value other than "speaker" highlights the earpiece.
     */
    private void paintOutput() { boolean speaker = "speaker".equals(output); styleOption(speakerOption, speaker); styleOption(earpieceOption, !speaker); }
    private void styleOption(TextView option, boolean selected) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setCornerRadius(dp(40)); drawable.setColor(selected ? Color.WHITE : Color.TRANSPARENT);
        option.setBackground(drawable); option.setTextColor(selected ? Color.rgb(11,17,32) : Color.rgb(190,201,216)); option.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * "alpha beta gamma" gives "AB", "alpha" gives "A", and a null or blank caller gives "T".
     */
    private String initials(String caller) {
        if (caller == null || caller.trim().isEmpty()) return "T";
        // Trimming first keeps leading spaces from producing an empty first part, whose
        // substring(0, 1) would throw.
        String[] parts = caller.trim().split("\\s+");
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1 ? parts[1].substring(0, 1) : "";
        return (first + last).toUpperCase();
    }

    /**
     * Back is ignored, so the screen closes only through the buttons, the timer, a matching
     * CALL_ENDED broadcast or a failed launch.
     */
    @Override
    public void onBackPressed() { /* A call must be explicitly answered or declined. */ }

    /**
     * The int size is applied through setTextSize, which treats it as sp.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER); if (bold) view.setTypeface(Typeface.DEFAULT_BOLD); return view;
    }
    /**
     * A zero width with weight 1 gives the decline and answer buttons equal shares of the row.
     */
    private TextView button(String label, int color, String action) {
        TextView button = text(label, 18, Color.WHITE, true); GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(40)); button.setBackground(background); button.setPadding(dp(20),dp(18),dp(20),dp(18));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); params.setMargins(dp(8),0,dp(8),0); button.setLayoutParams(params); button.setOnClickListener(v -> respond(action)); return button;
    }

    private void respond(String action) {
        if (responding) return; responding = true;
        // Only an answer asks for an unlock, and only on API 26 and later, where
        // requestDismissKeyguard exists. A decline goes straight through.
        if ("answer".equals(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguard != null && keyguard.isKeyguardLocked()) {
                // Captures the id so that if a newer call replaces this one while unlocking, the
                // success callback does not answer the new call.
                String expectedCall = callId;
                status.setText("افتح قفل الهاتف للرد على المكالمة");
                keyguard.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() { if (expectedCall.equals(callId) && !isFinishing()) launchResponse(action); }
                    // Clearing responding lets the user tap Answer again after cancelling the
                    // unlock.
                    @Override public void onDismissCancelled() { responding = false; status.setText("لم يُفتح القفل. اضغط رد للمحاولة مجددًا."); }
                    @Override public void onDismissError() { responding = false; status.setText("افتح قفل الهاتف ثم اضغط رد."); }
                }); return;
            }
        }
        launchResponse(action);
    }

    private void launchResponse(String action) {
        // Past the deadline or while finishing, the screen just closes and MainActivity is not
        // started.
        if (isFinishing() || System.currentTimeMillis() >= expiresAt) { finish(); return; }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification whose id is callId.hashCode().
        if (manager != null) manager.cancel(callId.hashCode());
        Intent launch = new Intent(this, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The action string carries both the call id and the choice, for example CALL.<id>.answer.
        launch.setAction("com.welnobex.tourflow.CALL." + callId + "." + action);
        // Built from the validated fileId and callId; group adds group=1, and output reports the
        // chosen route.
        launch.putExtra("tourflow_call_url", "https://callportal.example/Chat/Index?contactId=" + fileId + "&callId=" + callId + (group ? "&group=1" : "") + "&callAction=" + action + "&output=" + output);
        launch.putExtra("tourflow_call_id", callId);
        launch.putExtra("tourflow_call_caller", getIntent().getStringExtra("caller"));
        startActivity(launch); finish();
    }

    /**
     * Removes the timer and any pending auto-answer. Unregistering is wrapped because an early
     * finish in onCreate skips registration.
     */
    @Override
    protected void onDestroy() { handler.removeCallbacksAndMessages(null); try { unregisterReceiver(ended); } catch (IllegalArgumentException ignored) {} super.onDestroy(); }
}
