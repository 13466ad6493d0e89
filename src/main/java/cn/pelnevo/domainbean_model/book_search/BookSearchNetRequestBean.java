/*
 * Its keyword is posted as the keyword field of the search API; a null keyword is sent as an empty
 * value.
 */
package cn.pelnevo.domainbean_model.book_search;

/**
 * 在书城中按关键字搜索图书
 */
public final class BookSearchNetRequestBean {
    private final String keyword;

    public BookSearchNetRequestBean(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
