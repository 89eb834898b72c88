/*
 * Plays an audio file or URL in a non-cancelable dialog with a play/pause toggle and elapsed and
 * total times. playAudio requests transient audio focus, adds the session id to http URLs, shows
 * the dialog, and prepares and starts a MediaPlayer. A Handler runnable refreshes the elapsed time
 * every 500 ms. The toggle and the confirm button pause or free the player and abandon focus.
 * requestAudioFocus and releaseAudioFocus share one static listener, so each abandon call names
 * the same listener as the request.
 */
package com.zendavel.qnote.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.tablet.R;

import java.io.IOException;

public class AudioUtility {

    /**
     * Focus changes are ignored, and this same instance is passed to both the request and the
     * abandon calls.
     */
    static AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    public static void playAudio(final Context context, String url) {
        requestAudioFocus(context);

        GlobalSettingsApplication loginInfo;
        // The context must be an Activity or else a Service; for any other Context type the second
        // cast throws ClassCastException.
        try{
            loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication)((Service) context).getApplication();
        }

        // Only URLs starting with http get the session id added as a ?sid= query; local paths are
        // used unchanged.
        if (url.startsWith("http")) {
            url += "?sid=" + loginInfo.getUser_2().getSid();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        LayoutInflater inflater    = LayoutInflater.from(context);
        final RelativeLayout contentView  = (RelativeLayout)inflater.inflate(R.layout.qnote_editor_player, null, false);

        final TextView current_time = (TextView) contentView.findViewById(R.id.current_time);
        final TextView total_time = (TextView) contentView.findViewById(R.id.total_time);
        final ToggleButton btnPlay = (ToggleButton) contentView.findViewById(R.id.btn_play);
        final MediaPlayer mp = new MediaPlayer();
        final Handler handler = new Handler();
        // Formats the position as MM : SS. For example, 75500 ms gives 75 s, shown as 01 : 15. It
        // then reposts itself every 500 ms until removeCallbacks is called.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {

                int curTime = mp.getCurrentPosition();
                int cSec = curTime / 1000 % 60;
                int cMin = curTime / 1000 / 60;

                String cSecDisplay = String.valueOf(cSec);

                if (cSecDisplay.length() == 1)
                    cSecDisplay = "0" + cSecDisplay;

                String cMinDisplay = String.valueOf(cMin);

                if (cMinDisplay.length() == 1)
                    cMinDisplay = "0" + cMinDisplay;

                current_time.setText(cMinDisplay + " : " + cSecDisplay);

                handler.postDelayed(this, 500);
            }
        };

        current_time.setText("00 : 00");
        total_time.setText("00 : 00");
        dialog.setTitle(url);
        dialog.setView(contentView);
        // The dialog can't be cancelled, so this button is the only way to close it: it frees the
        // player, stops the timer and abandons focus.
        dialog.setPositiveButton(R.string.voice_record_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mp.reset();
                mp.release();
                handler.removeCallbacks(runnable);
                releaseAudioFocus(context);
            }
        });
        dialog.setCancelable(false);
        dialog.show();


        try {
            mp.setDataSource(url);
            // prepare() is synchronous and returns only once the source is ready; any failure here
            // or in setDataSource goes to the toast below.
            mp.prepare();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A checked toggle means paused, as in the click listener below, so at the end
                    // of playback the button offers play again.
                    btnPlay.setChecked(true);
                }
            });

            // Same MM : SS formatting as the runnable, applied once to the total duration.
            int duration = mp.getDuration();
            int tSec = duration / 1000 % 60;
            int tMin = duration / 1000 / 60;

            String tSecDisplay = String.valueOf(tSec);

            if (tSecDisplay.length() == 1)
                tSecDisplay = "0" + tSecDisplay;

            String tMinDisplay = String.valueOf(tMin);

            if (tMinDisplay.length() == 1)
                tMinDisplay = "0" + tMinDisplay;

            total_time.setText(tMinDisplay + " : " + tSecDisplay);

            btnPlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mp != null) {
                        // The click has already flipped the toggle, so checked means the user just
                        // asked to pause; focus is released while paused and requested again on
                        // resume.
                        if (btnPlay.isChecked()) {
                            mp.pause();
                            handler.removeCallbacks(runnable);
                            releaseAudioFocus(context);
                        } else {
                            requestAudioFocus(context);
                            mp.start();
                            handler.post(runnable);
                        }
                    }
                }
            });

            // Playback starts at once, with the toggle left unchecked to match the playing state.
            mp.start();
            handler.post(runnable);

        } catch(IllegalArgumentException|SecurityException|IllegalStateException|IOException e) {

            Toast.makeText(context, context.getResources().getString(R.string.media_error), Toast.LENGTH_LONG).show();
        }
    }

    public static void requestAudioFocus(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN_TRANSIENT on STREAM_MUSIC asks for focus for a short time only; the
        // granted or denied result is ignored.
        am.requestAudioFocus(
                mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        );
    }

    public static void releaseAudioFocus(Context context) {
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if(am != null && mOnAudioFocusChangeListener != null){
            am.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }
}
