<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.sun.example.Book" %>
<html>
<body>
	<h1>Books</h1>
	<ul>
	<% for (Book book : (List<Book>) request.getAttribute("books")) { %>
		<li><%= book.getTitle() %> (<%= book.getPrice() %>)</li>
	<% } %>
	</ul>
	<form method="post" action="add">
		Title <input name="title"> Price <input name="price"> <button>Add</button>
	</form>
</body>
</html>
