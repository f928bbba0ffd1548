/*
 * Mutable holder for one book row: an id, a title and a price, each a boxed value that can be
 * null.
 */
package com.sun.example;

/**
 * 图书
 * 
 */
public class Book {
	private Integer id;
	private String title;
	private Double price;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}
}
