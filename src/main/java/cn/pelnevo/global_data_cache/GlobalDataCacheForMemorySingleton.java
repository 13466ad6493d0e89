/*
 * Keeps the app's shared in-memory state in a single enum instance: the credentials of the last
 * successful login, the bookshelf root and the local book list.
 * GlobalDataCacheForNeedSaveToFileSystem replaces all of them through the setters at startup and
 * sets the login fields on each successful login. Setting a value here never writes it to disk;
 * the save methods there do that.
 */
package cn.pelnevo.global_data_cache;

import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book.LocalBookList;

/**
 * 内存中的全局数据. GlobalDataCacheForNeedSaveToFileSystem 启动时从文件系统读回它们.
 */
public enum GlobalDataCacheForMemorySingleton {
    getInstance;

    /**
     * 最后一次登录成功的用户名和密码, 没有时为 null
     */
    private String usernameForLastSuccessfulLogon;
    /**
     * Set together with the username, and from the same saved LogonNetRespondBean.
     */
    private String passwordForLastSuccessfulLogon;

    /**
     * 书架的根目录
     */
    private BookFile rootDirectory = BookFile.createDirectory();

    /**
     * 本地书籍列表
     */
    private LocalBookList localBookList = new LocalBookList();

    public String getUsernameForLastSuccessfulLogon() {
        return usernameForLastSuccessfulLogon;
    }

    public void setUsernameForLastSuccessfulLogon(String usernameForLastSuccessfulLogon) {
        this.usernameForLastSuccessfulLogon = usernameForLastSuccessfulLogon;
    }

    public String getPasswordForLastSuccessfulLogon() {
        return passwordForLastSuccessfulLogon;
    }

    public void setPasswordForLastSuccessfulLogon(String passwordForLastSuccessfulLogon) {
        this.passwordForLastSuccessfulLogon = passwordForLastSuccessfulLogon;
    }

    public BookFile getRootDirectory() {
        return rootDirectory;
    }

    /**
     * Replaces the reference only; nodes obtained from the old root are not part of the new tree.
     */
    public void setRootDirectory(BookFile rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    public LocalBookList getLocalBookList() {
        return localBookList;
    }

    public void setLocalBookList(LocalBookList localBookList) {
        this.localBookList = localBookList;
    }
}
