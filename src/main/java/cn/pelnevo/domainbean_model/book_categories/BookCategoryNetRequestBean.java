/*
 * Its identifier is posted by the network engine as the identifier form field of the category API.
 */
package cn.pelnevo.domainbean_model.book_categories;

/**
 * 请求一个分类下的子分类和图书
 */
public final class BookCategoryNetRequestBean {
    private final String identifier;

    public BookCategoryNetRequestBean(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
