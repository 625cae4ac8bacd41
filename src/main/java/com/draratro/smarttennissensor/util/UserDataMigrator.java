package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;

import java.io.File;
import java.io.IOException;

/**
 * <code>UserDataMigrator</code> is a class for migrate one user data to another user's.
 */
public class UserDataMigrator {
	
	
	private Context context;
	
	public UserDataMigrator(Context context) {
		this.context = context;
	}

	/**
	 * Migrates the data of the given account hash to the currently stored user.
	 */
	public void migrate2(String androidId) {
		AppLogger.logDebug("UserDataMigrationTool", "called migrate(), hash:" + androidId);
		// With no stored user id, the default literal is used as the target hash.
		String localAccountHash = AppPreferences.getStringPref(
				context, AppPreferences.PreferenceKey.PreferencesUserId, "0123456");
		migrateUserFiles(androidId, localAccountHash);
	}

	/**
	 * Migrates user data.
	 * 
	 * @param fromHash
	 *            from account hash code.
	 * @param toHash
	 *            to account hash code.
	 */
	public synchronized void migrateUserFiles(String fromHash, String toHash) {
		AppLogger.logDebug("UserDataMigrationTool", "[migrateUserFile] called.");

		// create user directory.
		String destHash = toHash;
		// The target directory is created even when there is nothing to migrate.
		String destDirPath = AppPaths.getUserDir(context, toHash);
		ensureDirectory(destDirPath);

		// Checked after the directory work, so a null toHash still reaches getUserDir.
		if (fromHash == null || toHash == null) {
			// no user data to migrate.
			return;
		}

		// Steps run in order and the first IOException stops the rest; the source dir is deleted
		// only if every step succeeds, so files already moved stay in the target.
		try {
			migrateMediaFiles(fromHash, destHash);
			
			migrateSettingsFiles(fromHash, destHash);
			
			migrateCacheFiles(fromHash, toHash);
			
			migrateLogFiles(fromHash, toHash);
			
			File deleteFile = new File(AppPaths.getUserDir(context, fromHash));
			deleteRecursively(deleteFile);
			
		} catch (IOException e) {
			// compensating migration.
		}
	}

	/**
	 * copy profile picture files.
	 * @param fromHash from account hash code.
	 * @param toHash to account hash code.
	 */
	private void migrateLogFiles(String fromHash, String toHash)
			throws IOException {

		// user profile picture dir
		String fromDirPath = AppPaths.getUserProfilePictureDir(context, fromHash);
		String destDirPath = AppPaths.getUserProfilePictureDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);
	}

	/**
	 * copy picture files to another account.
	 * 
	 * @param fromHash
	 * @param toHash
	 */
	private void migrateCacheFiles(String fromHash, String toHash) throws IOException {
		// picture dir.
		String fromDirPath = AppPaths.getUserPictureDir(context, fromHash);
		String destDirPath = AppPaths.getUserPictureDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);
	}

	/**
	 * copy settings file to another account.
	 * @param fromHash fromHash
	 * @param toHash toHash
	 * @throws IOException Exception.
	 */
	private void migrateSettingsFiles(String fromHash, String toHash) throws IOException {
		// movie dir.
		String fromDirPath = AppPaths.getUserMovieDir(context, fromHash);
		String destDirPath = AppPaths.getUserMovieDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);

		// thumbnail and meta dirs.
		fromDirPath = AppPaths.getUserThumbDir(context, fromHash);
		destDirPath = AppPaths.getUserThumbDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);
		
		fromDirPath = AppPaths.getUserMetaDir(context, fromHash);
		destDirPath = AppPaths.getUserMetaDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);
	}

	/**
	 * copy media files to another account.
	 * @param fromHash  from hash code
	 * @param toHash  to hash code.
	 * @throws IOException Exception  in copying files.
	 */
	private void migrateMediaFiles(String fromHash, String toHash) throws IOException {
		// user motion shot dir
		String  fromDirPath = AppPaths.getUserMotionShotDir(context, fromHash);
		String destDirPath = AppPaths.getUserMotionShotDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);

		// motion shot meta dir.
		fromDirPath = AppPaths.getUserMotionShotMetaDir(context, fromHash);
		destDirPath = AppPaths.getUserMotionShotMetaDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);

		// motion shot images and their metas move into the motion shot dirs.
		fromDirPath = AppPaths.getUserMotionShotImageDir(context, fromHash);
		// Motion shot images and their metas merge into the target's motion shot dirs rather than
		// separate ones.
		destDirPath = AppPaths.getUserMotionShotDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);
		
		fromDirPath = AppPaths.getUserMotionShotImageMetaDir(context, fromHash);
		destDirPath = AppPaths.getUserMotionShotMetaDir(context, toHash);
		copyFiles(fromDirPath, destDirPath);

	}

	/**
	 * <p>
	 * moves the files of the source directory that do not exist in the destination directory.
	 * </p>
	 * 
	 * @param fromDirPath
	 *            path which contained file and directories.
	 * @param destDirPath
	 *            if not exists directory, called mkdir().
	 */
	private void copyFiles(String fromDirPath, String destDirPath) throws IOException {
		// A missing source dir counts as nothing to move, not as an error.
		File fromDir = new File(fromDirPath);
		if (!fromDir.exists() || !fromDir.isDirectory()) {
			AppLogger.logDebug("UserDataMigrationTool", "no exists source directory , path:" + fromDirPath);
			return;
		}

		ensureDirectory(destDirPath);

		File[] childList = fromDir.listFiles();
		// listFiles returns null on an I/O error; that is handled like an empty directory.
		if (childList == null || childList.length <= 0) {
			return;
		}
		for (File fileEntity : childList) {
			String destFilePath = joinPath(destDirPath, fileEntity.getName());
			File destFile = new File(destFilePath);

			// target is a file not yet in the destination
			if (fileEntity.exists() && fileEntity.isFile() && !destFile.exists()) {
				// move file
				try {
					moveFile(fileEntity, destDirPath);
				} catch (IOException e) {
					AppLogger.logDebug("UserDataMigrationTool", "failed copy file, destFilePath:" + destFilePath);
					// compensating migration.
					deleteRecursively(destFile);
					throw e;
				}
			}
		}
	}

	/**
	 * ensure directory, if not exists create new one directory.<br>
	 * (not create parent dirs.)
	 * 
	 * @param dirPath
	 *            directory path.
	 */
	private void ensureDirectory(String dirPath) {
		File dirInst = new File(dirPath);
		if (!dirInst.exists()) {
			// mkdir does not create parents, so the parent dir has to exist already; failure is
			// not reported.
			dirInst.mkdir();
		}
	}

	/**
	 * move file to target destDir
	 * @param fileEntity fileEntity
	 * @param destDirPath destDirPath
	 */
	private void moveFile(File fileEntity, String destDirPath) throws IOException {
		File destFile = new File(destDirPath, fileEntity.getName());
		// renameTo only works within one filesystem and returns false instead of throwing.
		if(!fileEntity.renameTo(destFile)) {
			throw new IOException("failed rename file.");
		}
		// Tells the media scanner the old path is gone and the new one exists.
		MediaScanUtil.scanRename(context, fileEntity.getPath(), destFile.getPath());
	}

	/**
	 * 既存のファイルとディレクトリを再帰帰指定削除します。
	 * 
	 * @param baseFile delete target
	 */
	private void deleteRecursively(File baseFile) {
		if (!baseFile.exists()) {
			return;
		}
		if (baseFile.isDirectory()) {
			File[] childList = baseFile.listFiles();
			if (childList != null) {
				for (File child : childList) {
					deleteRecursively(child);
				}
			}
		}
		// A directory is deleted only after its children, since a non-empty one cannot be deleted.
		baseFile.delete();
	}
	
	/**
	 * join path using string buffer.
	 * @param path1 path1
	 * @param path2 path2
	 * @return joined path.
	 */
	private String joinPath(String path1, String path2) {
		StringBuilder sb = new StringBuilder();
		sb.append(path1);
		// Adds a separator unless path1 already ends with "/", e.g. "a" + "b" gives "a/b", "a/" +
		// "b" gives "a/b".
		if(path1.lastIndexOf("/") != path1.length() - 1) {
			// not include '/' on last position.
			sb.append("/");
		}
		sb.append(path2);
		return sb.toString();
	}
}
