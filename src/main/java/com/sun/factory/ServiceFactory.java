/*
 * Wraps a service in a JDK dynamic proxy whose calls go through ServiceProxy. The proxy implements
 * only the interfaces the object's own class declares, and getInstance returns null on failure.
 */
package com.sun.factory;

import com.sun.proxy.ServiceProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ServiceFactory {
  
  public static  <T> Object getInstance(Object o){
    try{
      InvocationHandler handler = new ServiceProxy(o);
      return Proxy.newProxyInstance(handler.getClass().getClassLoader(), o.getClass().getInterfaces(), handler);
    }catch(Exception e){
      e.printStackTrace();
    }
    return null;
  }
}
