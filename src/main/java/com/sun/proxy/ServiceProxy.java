/*
 * Invocation handler that runs each proxied service call on a pooled database connection. Before
 * calling the target, it puts that connection into the conn field of every object held in the
 * service's declared fields, so they share it. Transactional calls also turn off auto-commit and
 * commit after success. A failure rolls back and rethrows, and the finally block hands the
 * connection back through ConnectionManager.closeConnection.
 */
package com.sun.proxy;

import com.sun.annotations.Transactional;
import com.sun.utils.ConnectionManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

    /**
     * 事务处理代理类
     * 
     */
    public class ServiceProxy implements InvocationHandler {
        // 被代理对象
        private Object obj;

        public ServiceProxy() {

        }

        public ServiceProxy(Object obj) {
            this.obj = obj;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // 从连接池中获取数据库连接
            Connection conn = ConnectionManager.getConnection();
            Object result = null;
            // 判断业务处理方法上是否有注解
            Transactional transactional = method.getDeclaredAnnotation(Transactional.class);
            System.out.println("注解信息是：" + transactional);
            System.out.println("取得连接：" + conn);
            // 获取代理类的Class类对象
            Class<?> cls = obj.getClass();
            try {
                if (transactional == null) {// 不需要事务处理
                    System.out.println("没有事务处理");
                    // 先将conn中的数据库连接设置到dao中(即服务实现类)
                    for (Field fdaoimpl : cls.getDeclaredFields()) {
                        // 获取服务实现类的对象
                        fdaoimpl.setAccessible(true);
                        // 传递dao实例对象
                        Object fdao = fdaoimpl.get(obj);
                        // Every declared field of the service must hold a non-null object whose
                        // class declares a field named conn. Otherwise this throws, and the call
                        // is rolled back and fails before the target runs.
                        Field fconn = fdao.getClass().getDeclaredField("conn");
                        fconn.setAccessible(true);
                        fconn.set(fdao, conn);
                    }
                    // 调用被代理类的methodName方法
                    result = method.invoke(obj, args);
                } else {// 需要事务处理
                    System.out.println("有事务处理");
                    // 1.setAutoCommit false
                    conn.setAutoCommit(false);
                    // 2.将conn中的数据库连接设置到dao中
                    for (Field fdaoimpl : cls.getDeclaredFields()) {
                        // 获取服务实现类的对象
                        fdaoimpl.setAccessible(true);
                        // 传递dao实例对象
                        Object fdao = fdaoimpl.get(obj);
                        Field fconn = fdao.getClass().getDeclaredField("conn");
                        fconn.setAccessible(true);
                        fconn.set(fdao, conn);
                    }
                    // 调用被代理类的methodName方法
                    result = method.invoke(obj, args);
                    conn.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 3rollback
                conn.rollback();
                // Unwrapping InvocationTargetException lets the caller see the exception the
                // service method itself threw. Rollback runs on the non-transactional path as
                // well.
                throw e instanceof InvocationTargetException ? e.getCause() : e;
            } finally {
                // 4.关闭数据库连接，数据库连接池自动回收连接
                ConnectionManager.closeConnection();

            }
            System.out.println("关闭连接：" + conn);
            return result;
        }

    }
