/*
 * Loads every .class file under a package directory and its subdirectories through the context
 * class loader. Each loaded class goes into one shared static set, which grows with every call and
 * is never cleared here.
 */
package com.sun.utils;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * 扫描包及其子包下的类
 * 
 */
public class ScannerClassUtil {
	// 扫描到的类集合
	public static Set<Class<?>> beanclasses = new HashSet<>();

	public static void getClasses(String packageName) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Enumeration<URL> urls = loader.getResources(packageName.replace('.', '/'));
		while (urls.hasMoreElements()) {
			addClasses(loader, packageName, new File(urls.nextElement().toURI()));
		}
	}

	private static void addClasses(ClassLoader loader, String packageName, File dir) throws ClassNotFoundException {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory()) {
				// Each subdirectory name adds one segment to the package name.
				addClasses(loader, packageName + "." + name, f);
			} else if (name.endsWith(".class")) {
				// Removing the six-character .class suffix turns Book.class under com.sun.example
				// into com.sun.example.Book.
				beanclasses.add(loader.loadClass(packageName + "." + name.substring(0, name.length() - 6)));
			}
		}
	}
}
