/*
 * Endpoints under /store/. Because of the class-level @ResponseBody, each return value becomes the
 * response body: a price quote built as a map, and a batch restock through BookService.addAll.
 */
package com.sun.example;

import com.sun.annotations.Controller;
import com.sun.annotations.RequestMapping;
import com.sun.annotations.RequestParam;
import com.sun.annotations.Resource;
import com.sun.annotations.ResponseBody;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Controller
@ResponseBody
@RequestMapping("/store/*")
public class StoreController {
	@Resource
	private BookService bookService;

	/**
	 * 报价: 单价×数量,减去折扣百分比,加运费,再按汇率换算
	 */
	@RequestMapping("quote")
	public Map<String, Object> quote(Book book, int count, @RequestParam("0") Integer discount, double shipping,
			@RequestParam("1") Double rate, @RequestParam("CNY") String currency, Long customer, Date day) {
		Map<String, Object> quote = new HashMap<>();
		quote.put("title", book.getTitle());
		// Example: price 10, count 3, discount 10, shipping 5, rate 2 gives (10*3*90/100 + 5) * 2
		// = 64. The arithmetic is in double because the price is a Double.
		quote.put("total", (book.getPrice() * count * (100 - discount) / 100 + shipping) * rate);
		quote.put("currency", currency);
		quote.put("customer", customer);
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
		// must not be shared.
		quote.put("day", new SimpleDateFormat("yyyy-MM-dd").format(day));
		return quote;
	}

	/**
	 * 进货: 一次添加多本书
	 */
	@RequestMapping("restock")
	public Integer restock(String[] titles, @RequestParam("9.9") Double price) throws SQLException {
		return bookService.addAll(titles, price);
	}
}
