/*
 * Stand-in for the jspSmartUpload library, which no registry serves: only the members that
 * com.sun.web.MultipartFile calls. The multipart request is parsed by commons-fileupload.
 */
package com.jspsmart.upload;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class SmartUpload {
	private HttpServletRequest request;
	private List<String> allowedFiles;
	// a limit below 1 means none
	private long maxFileSize;
	private long totalMaxFileSize;
	private Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public void setAllowedFilesList(String allowedFilesList) {
		allowedFiles = Arrays.asList(allowedFilesList.toLowerCase().split(","));
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void setTotalMaxFileSize(long totalMaxFileSize) {
		this.totalMaxFileSize = totalMaxFileSize;
	}

	/**
	 * Reads the request's files; one with a name whose extension is not allowed, or a request over a limit, is refused.
	 */
	public void upload() throws Exception {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setFileSizeMax(maxFileSize < 1 ? -1 : maxFileSize);
		upload.setSizeMax(totalMaxFileSize < 1 ? -1 : totalMaxFileSize);
		for (FileItem item : upload.parseRequest(request)) {
			if (!item.isFormField()) {
				File file = new File(item);
				if (!item.getName().isEmpty() && !allowedFiles.contains(file.getFileExt().toLowerCase())) {
					throw new SecurityException("file type not allowed: " + item.getName());
				}
				files.add(file);
			}
		}
	}

	public Files getFiles() {
		return files;
	}
}
