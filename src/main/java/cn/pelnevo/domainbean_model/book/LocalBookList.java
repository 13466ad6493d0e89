/*
 * Indexes local books by content ID and keeps them in insertion order.
 */
package cn.pelnevo.domainbean_model.book;

import java.util.LinkedHashMap;

/**
 * 本地书籍列表, 按 content_id 查找.
 */
public class LocalBookList {
    private final LinkedHashMap<String, Book> books = new LinkedHashMap<String, Book>();

    public void addBook(Book book) {
        // A second book with the same content ID replaces the first but keeps the first one's
        // position in iteration order.
        books.put(book.getInfo().getContent_id(), book);
    }

    /**
     * @return 本地的这本书, 不在本地时为 null
     */
    public Book getBookByContentID(String contentID) {
        return books.get(contentID);
    }
}
