/*
 * Shows and plays one audio attachment whose location, display name and prepare-on-resume flag
 * arrive as fragment arguments. onCreate builds the playback path, and onCreateView starts the
 * view with only the spinner showing. prepareAudio creates a MediaPlayer and wires the play
 * toggle, the prepared and error callbacks, and a handler-driven runnable that refreshes the
 * elapsed time while playing. It then prepares asynchronously. The prepareOk flag, set only by the
 * prepared callback, gates playback clicks and stop(). releaseAudio, run from onDestroyView, stops
 * and frees the player and removes pending ticks.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.media.AudioUtility;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.tablet.R;

public class AudioFragment extends Fragment {

	/**
	 * Null until prepareAudio runs and again after releaseAudio; the click handler checks it
	 * before touching the player.
	 */
	MediaPlayer mp = null;
	ToggleButton btnPlay;

	TextView current_time;
	TextView total_time;
	TextView name;

	ProgressBar progressBar;
	RelativeLayout playLayout, web_null_layout, file_null_layout;

    Context m_context;

	String path;
	/**
	 * True only after onPrepared and until the next error or re-prepare; playback clicks and
	 * stop() require it.
	 */
	boolean prepareOk = false;
	/**
	 * Read once from the arguments and cleared after the first onResume prepares, so later resumes
	 * do not prepare again.
	 */
	boolean doPrepare = false;
	
	String fileName;
	GlobalSettingsApplication loginInfo;

	Handler handler;
	Runnable runnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this.getActivity();
		try{
			// When the host is not a Service this cast throws, and the catch falls back to the
			// Activity's application.
			loginInfo = (GlobalSettingsApplication)((Service)m_context).getApplication();
		}
		catch(ClassCastException e){
			loginInfo = (GlobalSettingsApplication)((Activity)m_context).getApplication();
		}
		Bundle bundle = getArguments();
		// Missing arguments default to an empty path and name, and to not preparing on resume.
		path = bundle.getString("attach_url", "");
		fileName = bundle.getString("attach_name", "");
		doPrepare = bundle.getBoolean("attach_prepare", false);
		
		// remote attachments need the session id
		if(!path.startsWith("/")){
			if(loginInfo.getUser_2() != null&& loginInfo.getUser_2().getSid()!=null){
				path = path + "?sid=" + loginInfo.getUser_2().getSid();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_audio_fragment, container,
				false);
		playLayout = (RelativeLayout) view.findViewById(R.id.play_layout);
		// The play controls stay hidden and the spinner visible until onPrepared reports the
		// duration.
		playLayout.setVisibility(View.GONE);

		current_time = (TextView) view.findViewById(R.id.current_time);
		total_time = (TextView) view.findViewById(R.id.total_time);
		btnPlay = (ToggleButton) view.findViewById(R.id.btn_play);

		name = (TextView) view.findViewById(R.id.name);
		name.setText(fileName);

		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.VISIBLE);

		web_null_layout = (RelativeLayout) view
				.findViewById(R.id.webview_null);
		file_null_layout = (RelativeLayout) view.findViewById(R.id.file_null);

		return view;
	}

	public void prepareAudio() {
		Log.v("AudioFragment", "prepareAudio:" + fileName);
		// Resets the view to the loading state, so a repeated call also hides any earlier error
		// panel.
		playLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		web_null_layout.setVisibility(View.GONE);
		file_null_layout.setVisibility(View.GONE);
		prepareOk = false;
		mp = new MediaPlayer();

		handler = new Handler();

		// Ticks while playing: converts the position to mm:ss, for example 65400 ms gives 65 s, so
		// 01:05, and reschedules itself every 500 ms. Once the player is no longer playing, it
		// shows the total time, sets the toggle back to checked and stops rescheduling.
		runnable = new Runnable() {
			@Override
			public void run() {
				int curTime = mp.getCurrentPosition();

				int cSec = (curTime / 1000) % 60;
				int cMin = (curTime / 1000) / 60;
				
				String cSecDisplay = String.valueOf(cSec);
				if (cSecDisplay.length() == 1) {
					cSecDisplay = "0"+cSecDisplay;
				}
				String cMinDisplay = String.valueOf(cMin);
				// Only single digits get a leading zero, so 100 minutes or more print with three
				// digits.
				if (cMinDisplay.length() == 1) {
					cMinDisplay = "0"+cMinDisplay;
				}

				if (!mp.isPlaying()) {
					current_time.setText(total_time.getText());
					btnPlay.setChecked(true);
				} else {
					String finalTime = cMinDisplay + ":" + cSecDisplay;
					current_time.setText(finalTime);
					handler.postDelayed(this, 500);
				}
			}
		};
		
		current_time.setText("00:00");
		total_time.setText("00:00");
		try {
			
			// The toggle is checked in the paused state. A click that leaves it checked pauses,
			// releases audio focus and stops the ticks; one that unchecks it requests focus,
			// starts playback and begins ticking. Clicks before preparation finishes show the
			// media error toast instead.
			btnPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mp != null && prepareOk) {
						if (btnPlay.isChecked()) {
							mp.pause();
							AudioUtility.releaseAudioFocus(m_context);
							handler.removeCallbacks(runnable);

						} else {
							AudioUtility.requestAudioFocus(m_context);							
							mp.start();
							handler.post(runnable);
						}
					} else {
						Toast.makeText(m_context, m_context.getString(R.string.media_error), Toast.LENGTH_SHORT).show();
					}
				}
			});

			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					
				}
			});
			
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {

					// Formats the duration with the same mm:ss rule as the ticker, for example
					// 185000 ms gives 03:05, then marks the player ready and swaps the spinner for
					// the controls.
					int duration = mp.getDuration();
					Log.d("12", "duration --> " + duration);

					int tSec = (duration / 1000) % 60;
					int tMin = (duration / 1000) / 60;
					
					String tSecDisplay = String.valueOf(tSec);
					if (tSecDisplay.length() == 1) {
						tSecDisplay = "0"+tSecDisplay;
					}
					String tMinDisplay = String.valueOf(tMin);
					if (tMinDisplay.length() == 1) {
						tMinDisplay = "0"+tMinDisplay;
					}
					
					total_time.setText(tMinDisplay + ":" + tSecDisplay);

					prepareOk = true;
					progressBar.setVisibility(View.GONE);
					playLayout.setVisibility(View.VISIBLE);

				}
			});
			mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.v("AudioFragment", "onError:" + fileName);
					prepareOk = false;
					progressBar.setVisibility(View.GONE);
					// Outside the trial version, a missing connection shows the network panel.
					// Otherwise, including every trial case, the file panel is shown.
					if (loginInfo.getIsTrialVersion() == false &&
						(!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable())) {
						web_null_layout.setVisibility(View.VISIBLE);					
					} else {
						file_null_layout.setVisibility(View.VISIBLE);										
					}
					// Returning false makes MediaPlayer go on to call the completion listener,
					// which does nothing here.
					return false;
				}
			});
			// Exceptions thrown while setting the source or starting preparation land in the catch
			// below, which shows the same panels as onError.
			mp.setDataSource(path);
			mp.prepareAsync();
		} catch (Exception e) {
			prepareOk = false;
			progressBar.setVisibility(View.GONE);
			if (loginInfo.getIsTrialVersion() == false &&
					(!Connectivity.isConnected(m_context) || !SyncService2.isNetworkAvailable())) {
					web_null_layout.setVisibility(View.VISIBLE);					
				} else {
					file_null_layout.setVisibility(View.VISIBLE);										
				}				
		}
	}

	public void releaseAudio() {
		if (mp != null) {
			Log.v("AudioFragment", "pauseAudio:" + fileName);
			// stop() is only called after a successful prepare; otherwise the player is released
			// directly. Audio focus is released and ticks removed in both cases.
			if (prepareOk) {
				mp.stop();
			}
			mp.release();
			AudioUtility.releaseAudioFocus(m_context);
			handler.removeCallbacks(runnable);
			// Clearing the reference makes a second call do nothing.
			mp = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		releaseAudio();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Prepares only on the first resume, and only when the arguments asked for it; otherwise
		// preparing is left to whoever calls prepareAudio.
		if(doPrepare){
			prepareAudio();
			doPrepare = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Puts the toggle in its checked, paused-looking state without pausing the player; setChecked
	 * does not fire the click listener.
	 */
	public void setBtnPlayUnCheck(){
		btnPlay.setChecked(true);
	}
}
