/*
 * Passes reads and single inserts straight to the injected BookDao, and builds one Book per title
 * for a batch insert.
 */
package com.sun.example;

import com.sun.annotations.Resource;
import com.sun.annotations.Service;
import com.sun.example.dao.BookDao;

import java.sql.SQLException;
import java.util.List;

@Service
public class BookServiceImpl implements BookService {
	@Resource
	private BookDao bookDao;

	@Override
	public List<Book> list(String title) throws SQLException {
		return bookDao.findByTitle(title);
	}

	@Override
	public Integer add(Book book) throws SQLException {
		return bookDao.insert(book);
	}

	@Override
	public Integer addAll(String[] titles, Double price) throws SQLException {
		for (String title : titles) {
			Book book = new Book();
			book.setTitle(title);
			book.setPrice(price);
			bookDao.insert(book);
		}
		// Returns the number of titles, not the summed row counts; if any insert throws, the loop
		// stops there.
		return titles.length;
	}
}
