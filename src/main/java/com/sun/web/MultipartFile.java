/*
 * Handles one request's multipart upload for a controller. saveFile accepts the first uploaded
 * file, stores it under a random name in a folder of the web app, and writes its relative path to
 * the response. removeFile deletes a file given by a path relative to the app root.
 */
package com.sun.web;

import com.jspsmart.upload.SmartUpload;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传下载类
 * 
 */
public class MultipartFile {
	private HttpServletRequest req;
	private HttpServletResponse resp;
	// 上传组件
	private SmartUpload smart;
	// 文件的新文件名
	private String newFileName;
	// 解决upload需要使用ServletConfig对象
	private ServletConfig config;

	public MultipartFile() {
	}

	public MultipartFile(HttpServletRequest req, HttpServletResponse resp, ServletConfig config) {
		this.req = req;
		this.resp = resp;
		this.config = config;
	}

	/**
	 * 文件上传
	 * @param dir 上传后保存路径
	 */
	public void saveFile(String dir) {
		smart = new SmartUpload();
		try {
			// 初始化
			smart.initialize(config, req, resp);
			//设置允许的后缀名
			smart.setAllowedFilesList("jpg,png,gif");
			// 设置上传文件的大小
			smart.setMaxFileSize(1024 * 1024 * 1024);
			// 设置请求体的上限
			smart.setTotalMaxFileSize(1024 * 1024 * 1024 * 2L);
			// 上传
			smart.upload();
			// 文件真实路径
			String filepath = this.req.getServletContext().getRealPath("/" + dir);
			File file = new File(filepath);
			if (!file.exists())
				file.mkdirs();
			// Only the first file is used, and an empty one ends in a RuntimeException.
			if (smart.getFiles().getFile(0).getSize() > 0) {
				// 得到后缀名
				String ext = smart.getFiles().getFile(0).getFileExt();
				// 产生新的文件名 UUID+文件后缀名
				String fileName = UUID.randomUUID().toString().replaceAll("-", "");
				// 保存到数据库的文件路径格式
				newFileName = dir + fileName + "." + ext;
				// 保存上传文件
				smart.getFiles().getFile(0).saveAs(filepath + fileName + "." + ext);
				// 响应新文件名
				PrintWriter writer = this.resp.getWriter();
				writer.print(this.newFileName);
				writer.close();
			} else {
				throw new Exception("文件为空");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	/**
	 * 文件移除
	 * @param fileName 相对于应用根目录的文件路径
	 */
	 public void removeFile(String fileName){
	    String rootPath=req.getServletContext().getRealPath("/");
	    String filePath=rootPath+fileName;
	    try{
	      File root=new File(rootPath).getCanonicalFile();
	      File file=new File(filePath).getCanonicalFile();
	      // Canonical paths resolve .. and symbolic links, so a name that lands outside the app
	      // root is ignored without error.
	      if(!file.toPath().startsWith(root.toPath())){
	        return;
	      }
	      if(file.exists()){
	        file.delete();
	      }
	    }catch(IOException e){
	      e.printStackTrace();
	    }
	    
	  }

}
