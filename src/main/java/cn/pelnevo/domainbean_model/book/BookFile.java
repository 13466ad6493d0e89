/*
 * Models a bookshelf tree where a node with a content ID is a book and a node with a null content
 * ID is a directory. Nodes are made only through the two factory methods, and the whole tree is
 * serializable so the root can be saved as one object.
 */
package cn.pelnevo.domainbean_model.book;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 书架上的一项: 一本书(contentID) 或一个文件夹(listFiles). 根目录是一个文件夹.
 */
public class BookFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 书籍的 content_id, 文件夹为 null
     */
    private final String contentID;
    /**
     * Every node gets this list, books included; getListFiles returns the live list, so children
     * are added or removed by changing it directly.
     */
    private final ArrayList<BookFile> listFiles = new ArrayList<BookFile>();

    private BookFile(String contentID) {
        this.contentID = contentID;
    }

    public static BookFile createFileWithContentID(String contentID) {
        return new BookFile(contentID);
    }

    public static BookFile createDirectory() {
        return new BookFile(null);
    }

    public String getContentID() {
        return contentID;
    }

    public List<BookFile> getListFiles() {
        return listFiles;
    }
}
