/*
 * Front controller that routes each request to a controller bean taken from the "beans" context
 * attribute. The first path segment picks the controller. doRequestMapping then picks the method
 * whose RequestMapping value ends the path, builds its arguments from request parameters by type,
 * and invokes it. The result is either written as JSON or used as a redirect or forward target.
 * Request, response and model live in fields for one request, and the helper methods read them
 * there.
 */
package com.sun.web;

import com.alibaba.fastjson.JSON;
import com.sun.annotations.RequestMapping;
import com.sun.annotations.RequestParam;
import com.sun.annotations.ResponseBody;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SingleThreadModel makes the container run at most one request at a time through an instance, and
 * the per-request fields depend on that.
 */
public class DispatcherServlet extends HttpServlet implements SingleThreadModel {
	// 请求
	private HttpServletRequest req;
	// 响应
	private HttpServletResponse resp;
	// Model数据存储对象
	private Model model;
	Logger logger = Logger.getLogger("LoggingInfo");

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		this.req = req;
		this.resp = resp;
		this.model = null;
		// 访问控制器路径：http://localhost:8080/book3/book/manage
		System.out.println(req.getServletPath());
		String actionPath = "/" + this.req.getServletPath().split("\\/", -1)[1] + "/";
		// 所有bean容器
		Map<String, Object> beanContainer = (Map<String, Object>)req.getServletContext().getAttribute("beans");
		// 通过请求路径找到控制器对象
		Object action = beanContainer.get(actionPath);
		// 判断路径所对应控制器是否存在
		if (action == null) {
			logger.warning("the mapping  path  not exsist");
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
		} else {
			logger.warning("distributing  request...");
			// 路径所对应控制器存在，就分发请求
			doRequestMapping(action);
		}
	}

	protected void doRequestMapping(Object action) {
		Class<?> actionClass = action.getClass();
		// 获取请求路径
		String servletPath = req.getServletPath();
		// 根据请求路径，取得控制器类的所有的方法
		Method[] ms = actionClass.getDeclaredMethods();
		for (int i = 0; i < ms.length; i++) {
			// 根据method方法上的RequestMapping注解的路径匹配
			RequestMapping methodMapping = ms[i].getDeclaredAnnotation(RequestMapping.class);
			if (methodMapping != null) {
				// 取得请求方法上的注解路径
				String path = methodMapping.value();
				// A method matches when the path ends with "/" plus its mapping, e.g. "manage" for
				// "/book/manage". Declared methods come in no fixed order, and the first match
				// that completes returns.
				if (servletPath.endsWith("/" + path)) { // 匹配
					try {
						// 处理请求
						// 获得请求方法上的所有参数列表
						Parameter[] ps = ms[i].getParameters();
						// 定义一个Object类型的数组保存参数值
						Object[] params = new Object[ps.length];
						for (int j = 0; j < ps.length; j++) {
							// 获得参数的名称
							String pname = ps[j].getName();//形式参数
							// 获取参数类型
							String ptype = ps[j].getType().getSimpleName();
							Object pvalue = null;
							// 从请求中获取参数的值，根据参数名
							try {//实际参数
								// Types are chosen by simple name. For numbers and strings, a
								// missing parameter falls back to the RequestParam default, and
								// getDefaultValue throws when there is none, which ends the
								// request with 500.
								if ("double".equals(ptype) || "Double".equals(ptype)) {
									String value = req.getParameter(pname);
									pvalue = value == null ? Double.valueOf(getDefaultValue(ps[j])) : Double.valueOf(value);// 赋值
								} else if ("int".equals(ptype) || "Integer".equals(ptype)) {
									String value = req.getParameter(pname);
									pvalue = value == null ? Integer.valueOf(getDefaultValue(ps[j])) : Integer.valueOf(value);// 赋值
								} else if ("Date".equals(ptype)) {
									// Date has no default. A missing value, or one not in
									// yyyy-MM-dd form, throws something other than
									// NumberFormatException, so the request ends with 500.
									pvalue = new SimpleDateFormat("yyyy-MM-dd").parse(req.getParameter(pname));// 赋值
								} else if ("String".equals(ptype)) {
									String value = req.getParameter(pname);
									pvalue = value == null ? getDefaultValue(ps[j]) : value;// 赋值
								} else if ("String[]".equals(ptype)) {
								  // Arrays are read under the name with "[]" appended, e.g. ids[]
								  // for parameter ids. When absent, the default becomes a
								  // one-element array.
								  String[] value=req.getParameterValues(pname+"[]");
									pvalue = value == null ? new String[] { getDefaultValue(ps[j]) } : value;// 赋值
								} else if ("Long".equals(ptype)) {
									String value = req.getParameter(pname);
									pvalue = value == null ? Long.valueOf(getDefaultValue(ps[j])) : Long.valueOf(value);// 赋值
								} else if ("MultipartFile".equals(ptype)) {
									pvalue = new MultipartFile(req, resp, super.getServletConfig());// 赋值
								} else if ("HttpServletRequest".equals(ptype)) {
									// 请求对象
									pvalue = req;
								} else if ("HttpServletResponse".equals(ptype)) {
									// 回应对象
									pvalue = resp;
								} else if ("Model".equals(ptype)) {
									// 数据记录存储
									model = new Model();
									pvalue = model;
								} else {// 反射+设定对象
									// 自定义数据类型 Book b
									pvalue = initObj(ps[j].getType());
								}
							} catch (NumberFormatException e) {
								// 数字格式有误时参数值为null
							}
							// A null left for an int or double parameter after a bad number makes
							// invoke throw IllegalArgumentException, giving 500.
							params[j] = pvalue;
						}
						// 判断控制器类是否有响应注解,如果有，则直接响应
						if (actionClass.getDeclaredAnnotation(ResponseBody.class) != null) {
							// 反射调用方法
							print(JSON.toJSONString(ms[i].invoke(action, params)));
							return;
						}
						// 判断方法是否有响应注解，如果有，则直接响应
						if (ms[i].getDeclaredAnnotation(ResponseBody.class) != null) {
							// 反射调用方法
							print(JSON.toJSONString(ms[i].invoke(action, params)));
							return;
						}
						// 没有注解
						String result = (String) ms[i].invoke(action, params);
						if (result != null) {
							if (result.startsWith("redirect:")) {
								// 重定向，只能使用绝对路径
								resp.sendRedirect(result.substring("redirect:".length()));
							} else {
								// 转发 ,刷新导致提交表单
								// 判断数据模型是否存在，如果有，就封装到request中
								if (model != null) {
									// Model entries become request attributes before the forward,
									// so the target page can read them.
									Set<Map.Entry<String, Object>> entries = model.map.entrySet();
									Iterator<Map.Entry<String, Object>> iter = entries.iterator();
									while (iter.hasNext()) {
										Map.Entry<String, Object> entry = iter.next();
										req.setAttribute(entry.getKey(), entry.getValue());
									}
								}
								req.getRequestDispatcher(result).forward(req, resp);
							}
						}
						return;
					} catch (Exception e) {
						e.printStackTrace();
						// After a failure the loop continues, so another method whose mapping also
						// matches is tried. If no method matches at all, the response is left
						// untouched.
						resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				}
			}
		}
	}

	/**
	 * 参数为空时，从RequestParam注解获取默认值
	 */
	public String getDefaultValue(Parameter p) throws Exception {
		RequestParam requestParam = p.getDeclaredAnnotation(RequestParam.class);
		if (requestParam == null) {
			throw new Exception("client  number of parameters is Incorrect !");
		}
		return requestParam.value();
	}

	protected void print(Object msg) {
		// 解决响应为字符中文乱码设置
		resp.setContentType("text/html; charset=utf-8");
		PrintWriter out = null;
		try {
			out = resp.getWriter();
			out.print(msg);// 响应返回
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null)
				out.close();
		}
	}

	/**
	 * 创建对象并用同名请求参数设置字段值
	 */
	public <T> T initObj(Class<T> clz) {
		// Returns null if construction fails, or a partly filled object if a later field fails. In
		// both cases the error is only printed.
		T t = null;
		try {
			t = clz.newInstance();// 创建实例对象
			// 设置数据值
			Field[] fs = clz.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				fs[i].setAccessible(true);// 暴力反射，跳过验证
				String fname = fs[i].getName();
				// 假设参数来自于用户提交的表单
				String fvalue = req.getParameter(fname);
				if (fvalue != null) {
					// Conversion is by simple field type. Primitives and any other type get the
					// raw string, and a set that does not fit throws into the catch below.
					String ftype = fs[i].getType().getSimpleName();
					if ("Double".equals(ftype)) {// Double
						fs[i].set(t, Double.valueOf(fvalue));
					} else if ("Integer".equals(ftype)) {// Integer
						fs[i].set(t, Integer.parseInt(fvalue));
					} else if ("Date".equals(ftype)) {// Date
						fs[i].set(t, new SimpleDateFormat("yyyy-MM-dd").parse(fvalue));
					} else if ("Long".equals(ftype)) {// Long
						fs[i].set(t, Long.valueOf(fvalue));
					} else {// String
						fs[i].set(t, fvalue);
					}
				}
			}
			return t;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}

	public String initLowerCase(String str) {
		return str.substring(0, 1).toLowerCase() + str.substring(1);
	}

}
