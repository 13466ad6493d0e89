/*
 * A title bar inflated from page_title_layout. Its back, search and refresh buttons forward clicks
 * to one OnButtonClickListener, and setTitle changes its text.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.activity.R;

/**
 * 书城的标题栏: 返回, 标题, 搜索, 刷新.
 */
public class TitleBarForBookStore extends LinearLayout {
    public interface OnButtonClickListener {
        void OnSearchButtonClicked();

        void OnRefreshButtonClicked();

        void OnBackButtonClicked();
    }

    /**
     * This is optional: until it is set, or while it is null, clicks do nothing.
     */
    private OnButtonClickListener onButtonClickListener;

    private final TextView titleTextView;

    /**
     * Only this two-argument constructor exists, which is the one layout inflation calls.
     */
    public TitleBarForBookStore(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 导入布局
        View view = View.inflate(context, R.layout.page_title_layout, this);
        // 关联控件
        this.titleTextView = (TextView) view.findViewById(R.id.title_TextView);
        // Each handler reads the field at click time, so a listener set after construction still
        // gets clicks.
        view.findViewById(R.id.back_Button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnBackButtonClicked();
                }
            }
        });
        view.findViewById(R.id.search_ImageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnSearchButtonClicked();
                }
            }
        });
        view.findViewById(R.id.refresh_ImageView).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onButtonClickListener != null) {
                    onButtonClickListener.OnRefreshButtonClicked();
                }
            }
        });
    }

    /**
     * Replaces the title text shown in the bar.
     */
    public void setTitle(String title) {
        this.titleTextView.setText(title);
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
