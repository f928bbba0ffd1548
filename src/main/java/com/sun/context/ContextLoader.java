/*
 * Builds the bean container at startup from an XML file named by the contextConfigLocation init
 * parameter. component-scan elements collect classes through ScannerClassUtil, and dataSource
 * elements set up ConnectionManager. createBeans then instantiates the annotated classes and wires
 * their Resource fields. The resulting map is stored as the servlet context attribute "beans",
 * where DispatcherServlet looks up controllers by path. createBeans runs only after every config
 * element is processed, so it sees all scanned packages.
 */
package com.sun.context;

import com.sun.annotations.Component;
import com.sun.annotations.Controller;
import com.sun.annotations.RequestMapping;
import com.sun.annotations.Resource;
import com.sun.annotations.Service;
import com.sun.factory.ServiceFactory;
import com.sun.utils.ConnectionManager;
import com.sun.utils.ScannerClassUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ContextLoader {
	// bean容器
	private Map<String, Object> beanContainer;
	private String poolPath;

	public void initWebApplicationContext(ServletContext servletContext) {
		beanContainer = new HashMap<>();
		String initParam = servletContext.getInitParameter("contextConfigLocation");
		// A value such as "app.xml" is looked up as the classpath resource "/app.xml". Passing the
		// URL through URI gives a plain file path with escapes like %20 decoded.
		String xmlPath = URI.create(this.getClass().getResource("/" + initParam).toString()).getPath();
		// 创建Reader
		SAXReader reader = new SAXReader();
		// 配置文件
		File f = new File(xmlPath);
		try {
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// 文档对象
			Document document = reader.read(f);
			// 获取文档的根标签节点
			Element root = document.getRootElement();
			List<Element> childElements = root.elements();
			for (Element child : childElements) {
				if ("component-scan".equals(child.getName())) {
					// 获取包名
					String scanPackage = child.attributeValue("base-package");
					// 扫描包下面的类存储到类集合中
					ScannerClassUtil.getClasses(scanPackage);
				} else if ("dataSource".equals(child.getName())) {
					poolPath = child.attributeValue("poolPath");
					// 创建连接池
					ConnectionManager.init(poolPath);
				}
			}
			// 创建对象
			createBeans(ScannerClassUtil.beanclasses);
			// 存入application域中
			servletContext.setAttribute("beans", beanContainer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/*
	 * 创建对象
	 */
	public void createBeans(Set<Class<?>> clses) throws Exception {
		Iterator<Class<?>> iter = clses.iterator();
		while (iter.hasNext()) {
			Class<?> clz = iter.next();
			// The first pass only creates instances, each through an accessible no-arg
			// constructor. Component and Service beans are keyed by simple class name, so a later
			// class with the same simple name replaces an earlier one.
			if (clz.getDeclaredAnnotation(Component.class) != null || clz.getDeclaredAnnotation(Service.class) != null) {
				System.out.println("Component  or  Service " + clz.getSimpleName());
				beanContainer.put(clz.getSimpleName(), clz.newInstance());
			} else if (clz.getDeclaredAnnotation(Controller.class) != null) {
				String mappingPath = clz.getDeclaredAnnotation(RequestMapping.class).value();
				mappingPath = mappingPath.replaceAll("\\*", "");
				System.out.println("Controller " + mappingPath);
				if (beanContainer.containsKey(mappingPath))
					throw new Exception(mappingPath + " Already exist in  the action  container ");
				beanContainer.put(mappingPath, clz.newInstance());
			}
		}
		// 装配
		Set<Map.Entry<String, Object>> entries = beanContainer.entrySet();
		Iterator<Map.Entry<String, Object>> eiter = entries.iterator();
		while (eiter.hasNext()) {
			Object bean = eiter.next().getValue();
			for (Field f : bean.getClass().getDeclaredFields()) {
				if (f.getDeclaredAnnotation(Resource.class) != null) {
					// 遍历所有bean对象，具体的注入实现对象
					Iterator<Map.Entry<String, Object>> eiter1 = entries.iterator();
					while (eiter1.hasNext()) {
						Object fbean = eiter1.next().getValue();
						// A bean is injected when the simple name of its first interface equals
						// the simple name of the field type. Packages and further interfaces are
						// ignored, and when several beans match, the last in HashMap iteration
						// order wins.
						if (fbean.getClass().getInterfaces().length > 0) {
							// Controller fields get a ServiceFactory proxy, so their calls pass
							// through ServiceProxy's connection and transaction handling. Fields
							// of other beans get the plain instance.
							if (fbean.getClass().getInterfaces()[0].getSimpleName().equals(f.getType().getSimpleName())) {
								// 查找到注入实例的对象
								f.setAccessible(true);
								// 判断bean对象是Action即控制器对象，则返回带有事物处理的对象
								if (bean.getClass().getDeclaredAnnotation(Controller.class) != null) {
									// 通过服务工厂获取对象
									f.set(bean, ServiceFactory.getInstance(fbean));
								} else {
									// 注入fbean对象
									f.set(bean, fbean);
								}
							}
						}
					}

				}
			}
		}
	}

}
