/*
 * Its content ID is posted by the network engine as the content_id form field of the download_url
 * API.
 */
package cn.pelnevo.domainbean_model.book_download_url;

/**
 * 请求一本书的下载地址
 */
public final class GetBookDownloadUrlNetRequestBean {
    private final String contentID;

    public GetBookDownloadUrlNetRequestBean(String contentID) {
        this.contentID = contentID;
    }

    public String getContentID() {
        return contentID;
    }
}
