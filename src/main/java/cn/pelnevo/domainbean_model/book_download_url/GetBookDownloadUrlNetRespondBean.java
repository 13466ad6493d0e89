/*
 * Holds the url string from the download_url API's JSON reply as it came; it is not parsed or
 * checked as a URL here.
 */
package cn.pelnevo.domainbean_model.book_download_url;

/**
 * 一本书的下载地址
 */
public class GetBookDownloadUrlNetRespondBean {
    private final String bookDownloadUrl;

    public GetBookDownloadUrlNetRespondBean(String bookDownloadUrl) {
        this.bookDownloadUrl = bookDownloadUrl;
    }

    public String getBookDownloadUrl() {
        return bookDownloadUrl;
    }
}
