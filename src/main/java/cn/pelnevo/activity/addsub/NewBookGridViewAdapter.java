/*
 * Feeds a GridView from one mixed list in which each element is a Book or a BookCategory.
 * changeDataSource swaps in a new list and asks the grid to redraw. getView builds a fresh
 * BookStoreBookCell or FolderCell for each element, binds it and returns it. Both cell types are
 * created with the application context.
 */
package cn.pelnevo.activity.addsub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.activity.MyApplication;
import cn.pelnevo.custom_control.BookStoreBookCell;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * 新书 GridView 适配器, 显示书籍和分类
 */
public class NewBookGridViewAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount returns 0 until data arrives.
     */
    private List<Object> dataSource = new ArrayList<Object>();

    /**
     * 改变数据源, 通知 GridView 更新.
     *
     * @param newDataSource
     */
    public void changeDataSource (Object newDataSource) {
        // A null argument keeps the current list. The assert reports it only when assertions are
        // enabled.
        if (newDataSource == null)
            assert false: "入参 newDataSource 为空. ";
        else {
            // The caller's list is stored by reference, not copied.
            dataSource = (List) newDataSource;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change meaning after each changeDataSource.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        Object dataObject = getItem(position);
        if (dataObject instanceof Book) {
            Book book = (Book) dataObject;
            BookStoreBookCell bookStoreBookCell = new BookStoreBookCell(MyApplication.getApplication());
            bookStoreBookCell.bind(book);
            result = bookStoreBookCell;
        } else {
            // Every element that is not a Book lands here and is cast, so it must be a
            // BookCategory or the cast throws ClassCastException.
            BookCategory bookCategory = (BookCategory) dataObject;
            FolderCell folderCell = new FolderCell(MyApplication.getApplication());
            folderCell.bind(bookCategory);
            result = folderCell;
        }

        return result;
    }
}
