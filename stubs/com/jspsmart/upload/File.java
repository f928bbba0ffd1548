/*
 * Stand-in for the jspSmartUpload library (see SmartUpload): one uploaded file, held by commons-fileupload.
 */
package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;

public class File {
	private FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	public int getSize() {
		return (int) item.getSize();
	}

	public String getFileExt() {
		String name = item.getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Stores the file at the given path of the file system.
	 */
	public void saveAs(String path) throws Exception {
		item.write(new java.io.File(path));
	}
}
