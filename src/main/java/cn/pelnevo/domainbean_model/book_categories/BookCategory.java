/*
 * Fixed category entry built from one element of the category API's categories array; its
 * identifier is what a BookCategoryNetRequestBean sends to fetch that category's own subcategories
 * and books.
 */
package cn.pelnevo.domainbean_model.book_categories;

/**
 * 图书分类
 */
public class BookCategory {
    private final String identifier;
    private final String name;
    private final String thumbnailUrl;

    public BookCategory(String identifier, String name, String thumbnailUrl) {
        this.identifier = identifier;
        this.name = name;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
