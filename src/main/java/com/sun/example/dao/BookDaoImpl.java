/*
 * Reads and writes the book table through JDBC over the conn field, which this class never opens
 * or closes. Try-with-resources releases each statement and result set even when a call throws.
 */
package com.sun.example.dao;

import com.sun.annotations.Component;
import com.sun.example.Book;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@Component
public class BookDaoImpl implements BookDao {
	// 由ServiceProxy设置的数据库连接
	private Connection conn;

	@Override
	public List<Book> findByTitle(String title) throws SQLException {
		List<Book> books = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement("SELECT id, title, price FROM book WHERE title LIKE ? ORDER BY id")) {
			// The % on both sides lets LIKE match the text anywhere in the title; a null title
			// becomes the pattern %null%.
			ps.setString(1, "%" + title + "%");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Book book = new Book();
					book.setId(rs.getInt("id"));
					book.setTitle(rs.getString("title"));
					// getObject keeps a NULL price as null, where getDouble would return 0.
					book.setPrice((Double) rs.getObject("price"));
					books.add(book);
				}
			}
		}
		return books;
	}

	@Override
	public int insert(Book book) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO book (title, price) VALUES (?, ?)")) {
			ps.setString(1, book.getTitle());
			ps.setObject(2, book.getPrice());
			return ps.executeUpdate();
		}
	}
}
