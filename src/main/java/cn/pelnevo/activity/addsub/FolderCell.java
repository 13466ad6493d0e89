/*
 * Shows one book category as a grid cell. The constructor inflates the cell layout into this
 * LinearLayout and keeps its text and image views. bind then stores the category, starts loading
 * its thumbnail URL through the shared Universal Image Loader instance and sets the name text.
 * getBookCategory returns the last bound category, or null before any bind.
 */
package cn.pelnevo.activity.addsub;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 首页 "文件夹" Cell
 */
public class FolderCell extends LinearLayout {
    private BookCategory bookCategory;

    /**
     * Built once for each cell. Loaded bitmaps stay in the memory cache and are decoded as
     * RGB_565, which uses two bytes per pixel and no alpha. The folder drawable is shown if the
     * load fails.
     */
    DisplayImageOptions optionsOfDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnFail(R.drawable.bg_folder_subcata)
            .build();

    /**
     * 控件列表
     */
    private TextView categorynameTextView;
    // 此处的图片, 是可以从网络得到的
    private ImageView categorynameImageView;

    public BookCategory getBookCategory() {
        return bookCategory;
    }

    public FolderCell(Context context) {
        super(context);
        // 导入布局
        View view = View.inflate(context, R.layout.cell_of_folder_gridview_layout, this);
        // 关联控件
        this.categorynameTextView = (TextView) view.findViewById(R.id.categoryname_textView);
        this.categorynameImageView = (ImageView) view.findViewById(R.id.catagoryname_imageview);
    }

    /**
     * Calling bind again replaces the stored category and the text. The image view then shows
     * whatever the new load delivers, or the fail drawable.
     */
    public void bind(BookCategory bookCategory) {
        this.bookCategory = bookCategory;

        // 通过网络图片地址
        ImageLoader.getInstance().displayImage(bookCategory.getThumbnailUrl(), this.categorynameImageView, optionsOfDisplayImageOptions);

        this.categorynameTextView.setText(bookCategory.getName());
    }

}
