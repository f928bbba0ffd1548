package com.sun.example;

import java.sql.SQLException;
import java.util.List;

public interface BookDao {
	List<Book> findByTitle(String title) throws SQLException;

	int insert(Book book) throws SQLException;
}
