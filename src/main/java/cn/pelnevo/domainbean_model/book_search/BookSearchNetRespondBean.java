/*
 * Books parsed from the books array of the search API's reply, in the server's order; the list is
 * returned as held.
 */
package cn.pelnevo.domainbean_model.book_search;

import java.util.List;

import cn.pelnevo.domainbean_model.book.Book;

/**
 * 搜索到的图书
 */
public class BookSearchNetRespondBean {
    private final List<Book> books;

    public BookSearchNetRespondBean(List<Book> books) {
        this.books = books;
    }

    public List<Book> getBooks() {
        return books;
    }
}
