/*
 * Result of the category API: the subcategories and books parsed from the categories and books
 * arrays of the server's JSON. Both lists are kept as given and returned as held, without copying.
 */
package cn.pelnevo.domainbean_model.book_categories;

import java.util.List;

import cn.pelnevo.domainbean_model.book.Book;

/**
 * 一个分类下的子分类和图书
 */
public class BookCategoryNetRespondBean {
    private final List<BookCategory> categories;
    private final List<Book> books;

    public BookCategoryNetRespondBean(List<BookCategory> categories, List<Book> books) {
        this.categories = categories;
        this.books = books;
    }

    public List<BookCategory> getCategories() {
        return categories;
    }

    public List<Book> getBooks() {
        return books;
    }
}
