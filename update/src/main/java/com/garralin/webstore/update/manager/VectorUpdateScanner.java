/*
 * Walks a directory tree from the given root and passes the absolute path of each file geodatabase
 * folder to a callback. A folder counts when it is a directory whose extension equals ".gdb" and
 * it contains an entry named "gdb".
 */
package com.garralin.webstore.update.manager;

import com.garralin.adf.dms.common.util.FileUtil;
import com.github.pagehelper.util.StringUtil;

import java.io.File;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检测给定目录下是否有空间库如果有则回调
 *
 */
public class VectorUpdateScanner {

	protected Logger log = LoggerFactory.getLogger(getClass());
	private String path;
	/**
	 * Stays null when no name pattern was given, and then every geodatabase folder is reported.
	 */
	private Pattern fileNamePattern;

	public VectorUpdateScanner(String path, String namePattern) {
		this.path = path;
		if (StringUtil.isNotEmpty(namePattern)) {
			fileNamePattern = Pattern.compile(namePattern);
		}
	}

	/**
	 * 扫描指定的文件夹，进行处理
	 *
	 * @param scannedOneData 找到空间库时的回调，参数为空间库绝对路径
	 * @return 固定返回1
	 */
	public int scan(Consumer<String> scannedOneData) {
		File parentFolder = new File(path);
		scanFileGDB(parentFolder, scannedOneData);
		// The result carries no count of what was found.
		return 1;
	}

	/**
	 * 递归扫描目录，找到文件型空间库时回调
	 *
	 * @param path          当前扫描的目录
	 * @param scannedOneData 找到空间库时的回调
	 */
	private void scanFileGDB(File path, Consumer<String> scannedOneData) {
		// A matching folder is reported without being searched further, so geodatabases nested
		// inside it are never visited.
		if (path.isDirectory() && FileUtil.getExtension(path.getName()).equalsIgnoreCase(".gdb")
				&& new File(path, "gdb").exists()) {
			// matches() needs the whole name without extension to fit the pattern.
			if (fileNamePattern == null || fileNamePattern
					.matcher(FileUtil.getFileNameWithoutExtension(path.getName())).matches()) {
				scannedOneData.accept(path.getAbsolutePath());
			}
		} else {
			File[] subFiles = path.listFiles();
			// 路径不存在或无法读取时没有子项
			if (subFiles == null) {
				return;
			}
			for (final File file : subFiles) {
				// Only entries that are not regular files are descended into.
				if (!file.isFile()) {
					scanFileGDB(file, scannedOneData);
				}
			}
		}
	}
}
