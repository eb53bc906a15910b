/*
 * Loads the native library "filelib" when the class is first initialised and declares three native
 * methods, each returning a long, for summary building, counting and deleting files.
 */
package com.selrovio.chizroid;

public class FileLib{
	static{
		System.loadLibrary("filelib");
	}

	public native long createSummaryByName(String dirPath, int dirId
			, int startNo16, int endNo16
			, int thumSizeW4, String suffixOrig, String suffixSmall, String cancelPath);
	public native long countFileRecursive(String dirPath, int dirId, String suffix);
	public native long deleteFileInSummaryXy(String dirPath, String regexp, int xdiv, int ydiv, int xy, int leafWorkSize, String suffixOrig, String suffixSmall);
}
