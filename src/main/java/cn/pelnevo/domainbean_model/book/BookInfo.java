/*
 * Holds one bookstore entry's fixed data, as filled from the server's JSON by the network engine's
 * book parser; it is serializable so a local book can be written to disk.
 */
package cn.pelnevo.domainbean_model.book;

import java.io.Serializable;

/**
 * 书城给出的图书信息
 */
public class BookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key of LocalBookList and the file name of the book's save file, so it must be unique per
     * book and usable as a file name.
     */
    private final String content_id;
    private final String name;
    private final String author;
    /**
     * 价格(元), 0 为免费
     */
    private final int price;
    private final String thumbnail;

    public BookInfo(String content_id, String name, String author, int price, String thumbnail) {
        this.content_id = content_id;
        this.name = name;
        this.author = author;
        this.price = price;
        this.thumbnail = thumbnail;
    }

    public String getContent_id() {
        return content_id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public int getPrice() {
        return price;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
