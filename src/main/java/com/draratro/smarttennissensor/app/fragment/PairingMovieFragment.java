/*
 * Plays a raw pairing video once on a SurfaceView drawn on top of the window with a transparent
 * background, then tells the host activity that it ended. The player's life follows the surface.
 * surfaceCreated creates and configures the player. surfaceChanged attaches the surface and starts
 * playback once the size is nonzero. surfaceDestroyed stops and releases the player. On completion
 * the surface is hidden and onMovieCompleted is called on the listener.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.util.AppLogger;

public class PairingMovieFragment extends Fragment implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/** ムービー終了時のリスナー */
	public static interface PairingMovieListener {
		void onMovieCompleted();
	}

	/** PairingMovieFragmentの表示をするルートView */
	private View rootView = null;

	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed.
	 */
	private MediaPlayer player = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean ready = false;
	private PairingMovieListener listener;

	/** SurfaceViewの描画領域の縦幅 */
	int videoHeight;
	/** SurfaceViewの描画領域の横幅 */
	int videoWidth;

	/**
	 * rootViewの表示域を更新する.
	 * @param visibility
	 */
	public void setRootVisibility(int visibility) {
		// Requires onCreateView to have run, since rootView is set there.
		rootView.setVisibility(visibility);
	}

	/**
	 * PairingMovieListenerの参照を保持.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof PairingMovieListener) {
			listener = (PairingMovieListener) activity;
		}
	}

	/**
	 * ムービー終了時の処理.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		AppLogger.logDebug("Intro", "test onCompletion");
		player.stop();
		surfaceView.setVisibility(View.GONE);
		listener.onMovieCompleted();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * PairingMovieFragmentの表示描画を行う.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.setup_pairing_movie, null);

		surfaceView = (SurfaceView) rootView.findViewById(R.id.setup_pairing_movie);

		surfaceHolder = surfaceView.getHolder();


		//サーフェイスの前面化と透過
		surfaceView.setZOrderOnTop(true);
		// An RGBA format keeps the alpha channel, so with the surface on top its transparent parts
		// show the views beneath.
		surfaceHolder.setFormat(PixelFormat.RGBA_8888);
		surfaceHolder.addCallback(this);

		//サーフェイスの背景を透明に（黒くなるのを防ぐ）
		surfaceView.setBackgroundResource(android.R.color.transparent);

		// These two sizes are only logged in this class.
		videoHeight = rootView.getHeight();
		videoWidth = rootView.getWidth();

		AppLogger.logDebug("Intro", "onCreateView. width:" + videoWidth + " height:" + videoHeight);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		synchronized (surfaceHolder) {
			surfaceHolder = null;
		}
	}

	/**
	 * ムービー開始時の処理.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		AppLogger.logDebug("Intro", "test onPrepared");
		// Sets the application flag to the type01_sound resource id; surfaceCreated calls this
		// directly as well.
		AriakeApplication.setFlag(R.raw.type01_sound);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 大きさが変わったときの処理. ログを吐くのみ.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		AppLogger.logDebug("Intro", "tese onVideoSizeChanged. width:" + width + " height:" + height);
	}

	/**
	 * サーフェイス変更時の処理.
	 * 
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		AppLogger.logDebug("Intro", "test surfaceChanged");
		// Surface changes with a zero width or height are ignored; a nonzero size attaches the
		// surface and starts playback.
		if (width != 0 && height != 0) {

			player.setSurface(holder.getSurface());
			player.start();
		}

	}

	/**
	 * サーフェイス生成時の処理.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLogger.logDebug("Intro", "test surfaceCreated");

		player = MediaPlayer.create(getActivity(), R.raw.sensor_pairing_anime);
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
		// create() returns a player that is already prepared, so the prepared handling runs here.
		onPrepared(player);
		player.setOnVideoSizeChangedListener(this);
		// Scales the video to fill the surface, cropping it to keep its aspect ratio.
		player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		player.setScreenOnWhilePlaying(true);
		
		AppLogger.logDebug("Intro", "surfaceCreated. width:" + videoWidth + " height:" + videoHeight);
	}

	/**
	 * サーフェイス削除時の処理.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The null check keeps a second destroy callback from touching a released player.
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
}
