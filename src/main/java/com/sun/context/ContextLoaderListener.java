/*
 * Hooks ContextLoader into servlet startup: when the container fires contextInitialized, the bean
 * container is built, and shutdown does nothing.
 */
package com.sun.context;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 上下文监听器,用来初始化容器上下文
 * 
 */
public class ContextLoaderListener extends ContextLoader implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		super.initWebApplicationContext(event.getServletContext());
	}

}
