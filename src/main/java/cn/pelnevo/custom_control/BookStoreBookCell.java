/*
 * Shows one Book in a bookstore cell. The cover is loaded from the thumbnail URL by ImageLoader,
 * and the name and author are set once. The state label is refreshed each time the bound Book
 * reports a change. bind registers the cell as a state listener, and Book keeps its listeners in a
 * WeakHashMap, so the registration does not keep the cell alive.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.domainbean_model.book.Book;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 书城 "书籍" Cell: 封面, 书名, 作者, 状态.
 */
public class BookStoreBookCell extends LinearLayout implements Book.OnStateChangedListener {
    /**
     * Covers are cached in memory only and decoded as RGB_565, which uses two bytes per pixel
     * instead of four. These options are used instead of the loader's defaults for this cell's
     * loads.
     */
    DisplayImageOptions optionsOfDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * 控件列表
     */
    private final ImageView bookImageView;
    private final TextView booknameTextView;
    private final TextView authorTextView;
    private final TextView stateTextView;

    public BookStoreBookCell(Context context) {
        super(context);
        // 导入布局
        View view = View.inflate(context, R.layout.book_store_bookcell_layout, this);
        // 关联控件
        this.bookImageView = (ImageView) view.findViewById(R.id.book_imageView);
        this.booknameTextView = (TextView) view.findViewById(R.id.bookname_textView);
        this.authorTextView = (TextView) view.findViewById(R.id.author_textView);
        this.stateTextView = (TextView) view.findViewById(R.id.state_text);
    }

    /**
     * 显示这本书, 并跟随它的状态变化.
     */
    public void bind(Book book) {
        // 通过网络图片地址
        ImageLoader.getInstance().displayImage(book.getInfo().getThumbnail(), this.bookImageView, optionsOfDisplayImageOptions);

        this.booknameTextView.setText(book.getInfo().getName());
        this.authorTextView.setText(book.getInfo().getAuthor());
        showState(book);
        // The listener is registered after showState, so the label is right now and keeps
        // following later changes from Book's callbacks.
        book.addOnStateChangedListener(this);
    }

    @Override
    public void onStateChanged(Book book) {
        showState(book);
    }

    private void showState(Book book) {
        String text = "";
        switch (book.getState()) {
            case kBookStateEnum_Unpaid:
                // An unpaid book shows its price. For example, a price of 12 shows "¥12".
                text = "¥" + book.getInfo().getPrice();
                break;
            case kBookStateEnum_Free:
                text = "免费";
                break;
            // Waiting for the URL and waiting for the first data show the same label.
            case kBookStateEnum_GetBookDownloadUrl:
            case kBookStateEnum_WaitForDownload:
                text = "等待下载";
                break;
            case kBookStateEnum_Downloading:
                // Progress runs from 0 to 100. For example, 42 shows "正在下载 42%".
                text = "正在下载 " + book.getProgress() + "%";
                break;
            case kBookStateEnum_Pause:
                text = "暂停";
                break;
            case kBookStateEnum_NotInstalled:
                text = "未安装";
                break;
            case kBookStateEnum_Unziping:
                text = "正在安装";
                break;
            case kBookStateEnum_Installed:
                text = "已安装";
                break;
        }
        this.stateTextView.setText(text);
    }
}
