/*
 * Finds books whose title contains some text, and inserts one book.
 */
package com.sun.example.dao;

import com.sun.example.Book;

import java.sql.SQLException;
import java.util.List;

public interface BookDao {
	List<Book> findByTitle(String title) throws SQLException;

	int insert(Book book) throws SQLException;
}
