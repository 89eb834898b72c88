/*
 * Wraps VideoView so that one listener hears each start and pause. The listener is called after
 * the playback call returns; with none set, the view behaves as a plain VideoView.
 */
package com.zendavel.qnote.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or pauses (from code or from the media
 * controller).
 */
public class CustomVideoView extends VideoView {
	private PlayPauseListener mListener = null;

	public interface PlayPauseListener {
		void onPlay();
		void onPause();
	}

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setPlayPauseListener(PlayPauseListener listener) {
		mListener = listener;
	}

	/**
	 * Fires on every call, even when playback was already running.
	 */
	@Override
	public void start() {
		super.start();
		if (mListener != null) {
			mListener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (mListener != null) {
			mListener.onPause();
		}
	}
}
