/*
 * Collects named values in a package-visible map that the web layer reads.
 */
package com.sun.web;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据模型,转发时其中的数据存入request域
 * 
 */
public class Model {
	// 数据记录
	Map<String, Object> map = new HashMap<>();

	public void addAttribute(String name, Object value) {
		map.put(name, value);
	}
}
