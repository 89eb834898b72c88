/*
 * Shows one video attachment inside a fragment, streaming or opening the path passed in its
 * arguments. onCreate reads the path, name and an auto-prepare flag, adding a session id to http
 * paths. onCreateView builds the views. Playback is wired up in prepareVideo, either on the first
 * onResume or when a caller invokes it. releaseVideo undoes it when the view is destroyed.
 * Playback errors and exceptions show one of two placeholder layouts. One placeholder hands the
 * path to an external player when tapped. Views and the media controller are shared fields, so
 * prepareVideo needs onCreateView to have run first.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

public class VideoFragment extends Fragment {
    CustomVideoView videoView;
    ProgressBar progressBar;
    MediaController mediaController;
    GlobalSettingsApplication loginInfo;

    RelativeLayout web_null_layout;
    RelativeLayout file_null_layout;
    Context m_context;
    TextView name_textview;
    String path;
    String name;

    /**
     * Set from the "attach_prepare" argument; onResume clears it after one use, so the video is
     * prepared on the first resume only.
     */
    boolean doPrepare = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_context = getActivity();
        try{
            // The Service cast is tried first; when the context is not a Service, the
            // ClassCastException falls through to the Activity cast, which supplies the
            // application.
            loginInfo = (GlobalSettingsApplication)((Service)(m_context)).getApplication();
        } catch (ClassCastException e) {
            loginInfo = (GlobalSettingsApplication)((Activity)(m_context)).getApplication();
        }
        Bundle bundle = this.getArguments();

        // Empty string defaults keep path and name non-null for the startsWith and contains checks
        // below.
        path = bundle.getString("attach_url","");
        name = bundle.getString("attach_name","");
        doPrepare = bundle.getBoolean("attach_prepare",false);

        // The session id is appended only to paths starting with "http" that do not already carry
        // "?sid=", and only when a user is present. A path is never tagged twice.
        if ( path.startsWith("http") && !(path.contains("?sid=")) && loginInfo != null && loginInfo.getUser_2() != null) {
            path = path+"?sid="+loginInfo.getUser_2().getSid();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        View contentView = inflater.inflate(R.layout.layout_video_fragment, container, false);
        name_textview = (TextView) contentView.findViewById(R.id.name);
        name_textview.setText(name);

        videoView = (CustomVideoView) contentView.findViewById(R.id.videoView1);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar1);
        web_null_layout=(RelativeLayout)contentView.findViewById(R.id.webview_null);
        file_null_layout = (RelativeLayout)contentView.findViewById(R.id.file_null);
        file_null_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path), "video/*");
                m_context.startActivity(intent);
            }
        });

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback whenever the view goes away, since the VideoView and controller belong to
        // that view.
        releaseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( doPrepare ) {
            prepareVideo();
            doPrepare = false;
        }
    }

    public void prepareVideo () {
        Log.d("VideoFragment","prepareVideo:"+ name);
        // The spinner stays visible until onPrepared or an error hides it; the network placeholder
        // is reset in case a previous attempt showed it.
        progressBar.setVisibility(View.VISIBLE);
        web_null_layout.setVisibility(View.GONE);
        try {
            mediaController = new MediaController(m_context);
            mediaController.setAnchorView(videoView);

            Uri video = Uri.parse(path);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            // Once the stream is prepared, the spinner is removed and the controls are shown.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    if ( mediaController != null )
                        mediaController.show();
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progressBar.setVisibility(View.GONE);
                    // When the app is not a trial version and either connectivity check reports
                    // offline, the network placeholder is shown. Otherwise the file placeholder is
                    // shown, so the user can open the video externally. Returning true marks the
                    // error handled, so VideoView shows no default error dialog.
                    if ( !loginInfo.getIsTrialVersion() && (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()) ) {
                        web_null_layout.setVisibility(View.VISIBLE);
                    } else {
                        file_null_layout.setVisibility(View.VISIBLE);
                    }
                    if ( mediaController != null )
                        mediaController.hide();
                    return true;
                }
            });

            videoView.setPlayPauseListener(new com.zendavel.qnote.utility.CustomVideoView.PlayPauseListener() {

                @Override
                public void onPlay() {
                    // Clears the black background set by releaseVideo so the video frame becomes
                    // visible once playing.
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onPause() {

                }
            });

            // Setting the URI starts the asynchronous prepare that ends in onPrepared or onError.
            videoView.setVideoURI(video);
        }
        catch(Exception e) {
            progressBar.setVisibility(View.GONE);
            if ( !loginInfo.getIsTrialVersion() && (!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable()) ) {
                web_null_layout.setVisibility(View.VISIBLE);
            } else {
                file_null_layout.setVisibility(View.VISIBLE);
            }
            mediaController.hide();
        }
    }

    public void releaseVideo() {
        // A null controller means prepareVideo never ran or the video was already released, so
        // repeated calls do nothing.
        if ( mediaController != null ) {
            mediaController.hide();
            if (videoView != null) {
                Log.d("VideoFragment", "releaseVideo:"+ name);
                videoView.stopPlayback();
                videoView.setBackgroundColor(Color.BLACK);
            }

            // Dropping the controller makes the next prepareVideo build a fresh one.
            mediaController = null;
        }
    }
}
