/*
 * Stand-in for the jspSmartUpload library (see SmartUpload): the uploaded files in request order.
 */
package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.List;

public class Files {
	private List<File> files = new ArrayList<>();

	void add(File file) {
		files.add(file);
	}

	public File getFile(int index) {
		return files.get(index);
	}
}
