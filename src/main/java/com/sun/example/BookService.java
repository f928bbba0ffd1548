/*
 * Lists books by title and adds one or many; the batch add carries @Transactional.
 */
package com.sun.example;

import com.sun.annotations.Transactional;

import java.sql.SQLException;
import java.util.List;

public interface BookService {
	List<Book> list(String title) throws SQLException;

	Integer add(Book book) throws SQLException;

	/**
	 * 批量添加,全部成功或全部回滚
	 */
	@Transactional
	Integer addAll(String[] titles, Double price) throws SQLException;
}
