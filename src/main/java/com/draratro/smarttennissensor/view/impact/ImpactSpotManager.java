/*
 * Keeps a list of ImpactSpotAnime views playing in step from one shared frame counter. Each added
 * anime gets its own FrameAdvanceListener, stored at the same index in a parallel list, so a
 * listener finds its anime by position. When a visible anime reports a drawn frame, the counter
 * rises by one, and every anime is set to that frame and scheduled again. Playback keeps running
 * this way until frame 11, and reset() returns all animes to frame 0.
 */
package com.draratro.smarttennissensor.view.impact;

import android.view.View;

import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.view.parts.ImpactSpotAnime;
import com.draratro.smarttennissensor.view.util.ShotDataUtil;

import java.util.ArrayList;

/**
 * ImpactSpotAnimeのリスト管理と自動再生を管理
 */
public class ImpactSpotManager {
	/**
	 * Shared by all animes; it stays between 0 and 11 because it only grows in onFrameDrawn under
	 * the cap and is zeroed in reset().
	 */
	private int frameIndex = 0;
	private ArrayList<ImpactSpotAnime> animes = new ArrayList<ImpactSpotAnime>();
	/**
	 * Index i here pairs with index i in animes; addAnime appends to both lists together.
	 */
	private ArrayList<ImpactSpotAnime.FrameListener> listeners = new ArrayList<ImpactSpotAnime.FrameListener>();

	/**
	 * フレームを先頭に戻して更新する
	 */
	public void reset() {
		frameIndex = 0;
		updateFrames();
	}

	/**
	 * 全アニメの表示状態をセット
	 * @param isVisible
	 */
	public void setAllVisibility(int isVisible) {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) anime.setVisibility(isVisible);
		}
	}

	/**
	 * ショットデータをセット
	 * @param shot
	 */
	public void setAllShotData(ShotData shot) {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) anime.setShotData(shot);
		}
	}

	/**
	 * ショットデータをセット
	 * @param shot
	 */
	public void setAllShotDataSource(ShotDataUtil.ViewShotData shot) {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) anime.setShotData(shot);
		}
	}
	/**
	 * 利き腕をセット
	 * @param isLeft
	 */
	public void setAllDominantArm(boolean isLeft) {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) anime.setDominantArm(isLeft);
		}
	}

	/**
	 * 再生群に加える
	 * @param anime
	 * @return
	 */
	public boolean addAnime(ImpactSpotAnime anime) {
		if (animes == null) return false;
		listeners.add(new FrameAdvanceListener());
		anime.setListener(listeners.get(listeners.size() - 1));
		animes.add(anime);
		return true;
	}

	/**
	 * フレームを更新する
	 */
	public void updateFrames() {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) {
				anime.setAnimeFrameIndex(frameIndex);
				anime.scheduleFrame(60);
			}
		}
	}

	/**
	 * リソースの解放
	 */
	public void playAll() {
		for (ImpactSpotAnime anime : animes) {
			if (anime != null) anime.recycleBitmaps();
		}
	}

	/**
	 * Impactの自動再生のために、フレームの送りを更新するクラス
	 */
	private class FrameAdvanceListener implements ImpactSpotAnime.FrameListener {

		@Override
		public void onFrameDrawn() {
			for (int i = 0; i < listeners.size(); i++) {
				if (this == listeners.get(i) && animes.get(i).getVisibility() == View.VISIBLE) {
					// Once the counter reaches 11 no further update is made, so playback stops on
					// that frame until reset() is called.
					if (frameIndex < 11) {
						frameIndex++;
						updateFrames();
					}
				}
			}
		}
	}
}
