package com.galdador.c5photo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.galdador.c5photo.service.PlayToService;

/**
 * Media button receiver of the play-to session: PlayToServiceNotificationManager registers it
 * with the AudioManager and as the target of its remote control client. A key press becomes a
 * command: "togglepause", "next", "previous", "stop", or the fast-forward / backward commands.
 * The command goes to PlayToService as its command broadcast (the same actions and category the
 * notification buttons send) and to the open player as MEDIA_KEY_INTENT, whose "command" extra
 * PhotoPlayer turns back into a key code for the video it shows.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "MediaButtonIntentReceiver";

    private static final String ACTION_MEDIA_KEY = "com.galdador.c5photo.MEDIA_KEY_INTENT";
    private static final String EXTRA_COMMAND = "command";
    private static final String CMD_TOGGLE_PAUSE = "togglepause";
    private static final String CMD_NEXT = "next";
    private static final String CMD_PREVIOUS = "previous";
    private static final String CMD_STOP = "stop";
    private static final String CMD_FAST_FORWARD = "com.galdador.c5photo.EXTRA_CMD_FAST_FORWARD";
    private static final String CMD_BACKWARD = "com.galdador.c5photo.EXTRA_CMD_BACKWARD";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Keys come as a DOWN and an UP; only the first DOWN of a press acts, so one press is
        // one command.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }

        String command = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = CMD_TOGGLE_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = CMD_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = CMD_PREVIOUS;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = CMD_STOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                command = CMD_FAST_FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                command = CMD_BACKWARD;
                break;
            default:
                break;
        }
        if (command == null) {
            return;
        }
        Log.d(TAG, "media key " + event.getKeyCode() + " -> " + command);

        // PlayToService knows the four transport commands only.
        if (CMD_TOGGLE_PAUSE.equals(command) || CMD_NEXT.equals(command)
                || CMD_PREVIOUS.equals(command) || CMD_STOP.equals(command)) {
            Intent serviceCmd = new Intent(command);
            serviceCmd.addCategory(PlayToService.class.getName());
            serviceCmd.setPackage(context.getPackageName());
            context.sendBroadcast(serviceCmd);
        }

        Intent playerCmd = new Intent(ACTION_MEDIA_KEY);
        playerCmd.putExtra(EXTRA_COMMAND, command);
        playerCmd.setPackage(context.getPackageName());
        context.sendBroadcast(playerCmd);

        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
