/*
 * Handles requests under /book/. It lists books into a Model for a JSP view, adds a book and then
 * redirects, returns title-search results as the response body, and saves or deletes uploaded
 * files. All book data goes through the injected BookService.
 */
package com.sun.example;

import com.sun.annotations.Controller;
import com.sun.annotations.RequestMapping;
import com.sun.annotations.RequestParam;
import com.sun.annotations.Resource;
import com.sun.annotations.ResponseBody;
import com.sun.web.Model;
import com.sun.web.MultipartFile;

import java.sql.SQLException;
import java.util.List;

@Controller
@RequestMapping("/book/*")
public class BookController {
	@Resource
	private BookService bookService;

	@RequestMapping("manage")
	public String manage(Model model) throws SQLException {
		// An empty title gives the DAO the pattern %%, which matches every book whose title is not
		// null.
		model.addAttribute("books", bookService.list(""));
		return "/WEB-INF/manage.jsp";
	}

	@RequestMapping("add")
	public String add(Book book) throws SQLException {
		bookService.add(book);
		return "redirect:/book3/book/manage";
	}

	@ResponseBody
	@RequestMapping("find")
	public List<Book> find(@RequestParam("") String title) throws SQLException {
		return bookService.list(title);
	}

	@RequestMapping("upload")
	public void upload(MultipartFile file) {
		file.saveFile("upload/");
	}

	@RequestMapping("remove")
	public void remove(MultipartFile file, String path) {
		file.removeFile(path);
	}
}
