/*
 * Writes per-shot metadata into an existing MP4 file through a native library loaded when the
 * class is initialized. concatShotDataToMp4 checks its inputs and calls nativeInit once with the
 * path and shot count. It then calls nativeSetShotData1Shot once per shot, in list order, with the
 * index, and calls nativeFinalize last. It returns the finalize result; the init result is only
 * logged and the per-shot results are ignored.
 */
package com.draratro.smarttennissensor.util;

import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.data.ShotData;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

public final class PmhMeta {
	static {
		System.loadLibrary( "mp4concat_jni" );
	}

	public static int concatShotDataToMp4(
			String mp4Path,
			long startTimeInMilliSec,
			List<ShotData> shotDataList,
			PlayerProfile playerProfile
	) {
		// Null arguments and a missing file throw InvalidParameterException before any native
		// call.
		if( mp4Path == null || shotDataList == null || playerProfile == null ){
			throw new InvalidParameterException();
		}

		long startTime = System.currentTimeMillis();
		AppLogger.logDebug( "PmhMeta", "concatShotdataToMp4 start. path:" + mp4Path + " shots num:" + shotDataList.size() );
		File file = new File( mp4Path );
		if( !file.exists() ){
			throw new InvalidParameterException( "file not exist. path:" + mp4Path );
		}

		AppLogger.logDebug( "PmhMeta", "path:" + mp4Path
				+ " startTime:" + startTimeInMilliSec
				+ " shot num:" + shotDataList.size() );

		// init
		int ret = PmhMeta.nativeInit( mp4Path, mp4Path.length(), startTimeInMilliSec, shotDataList.size() );

		AppLogger.logDebug( "PmhMeta", "nativeInit(), ret=" + ret );

		String strA, strB, strJ, strM, strN, strO, strQ;

		// set metadata 1shot by 1shot
		for(int i = 0; i < shotDataList.size(); ++i){

			// Each shot becomes a block of lettered tags, one per line, holding numbers in Java's
			// toString form. The Q tag repeats the player's dominant-hand code for every shot.
			strA = "<A>" + Long.toString(shotDataList.get( i ).getImpactId()) + "</A>\n";
			strB = "<B>" + Long.toString(shotDataList.get( i ).getSwingId()) + "</B>\n";
			strJ = "<J>" + Long.toString(shotDataList.get( i ).getImpactPoint()) + "</J>\n";
			strM = "<M>" + Double.toString(shotDataList.get( i ).getHitballSpeed()) + "</M>\n";
			strN = "<N>" + Double.toString(shotDataList.get( i ).getSpin()) + "</N>\n";
			strO = "<O>" + Double.toString(shotDataList.get( i ).getSwingSpeed()) + "</O>\n";
			strQ = "<Q>" + Integer.toString(playerProfile.getDominantHand().getCode()) + "</Q>\n";

			StringBuilder sb = new StringBuilder();
			sb.append(strA);
			sb.append(strB);
			sb.append(strJ);
			sb.append(strM);
			sb.append(strN);
			sb.append(strO);
			sb.append(strQ);

			PmhMeta.nativeSetShotData1Shot( sb.toString(), sb.length(), i );
		}

		// finalize
		ret = PmhMeta.nativeFinalize();
		AppLogger.logDebug( "PmhMeta", "nativeFinalize(), ret:" + ret );

		AppLogger.logDebug( "PmhMeta", "concatShotdataToMp4 end. time:" + (System.currentTimeMillis() - startTime) );
		return ret;
	}

	private static native int nativeInit(
			String path,
			int pathLen,
			long startTime,
			long numShots );

	private static native int nativeSetShotData1Shot(
			String metaStr,
			int len,
			long shotId );

	private static native int nativeFinalize();
}
