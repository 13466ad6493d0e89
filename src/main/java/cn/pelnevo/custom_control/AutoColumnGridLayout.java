/*
 * Builds grid cells from a BaseAdapter and rebuilds them whenever the adapter reports a change or
 * invalidation. Each rebuild clears the children, sets the column count and side margins from the
 * screen width, then adds one view per adapter item with the shared click listener. Every added
 * child is forced to wrap content and take the computed margin. After layout, a grid holding more
 * items than a device-dependent threshold but shorter than the screen stretches its own height to
 * the screen height through its parent.
 */
package cn.pelnevo.custom_control;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.activity.R;
import cn.pelnevo.toolutils.DeviceInfoUtils;
import cn.pelnevo.toolutils.ToolsFunctionForThisProgect;

public class AutoColumnGridLayout extends MyGridLayout {

    protected int margin;
    protected BaseAdapter adapter;
    protected View.OnClickListener onItemClickListener;

    private DataSetObserver dataSetObserver;
    private Context ctx;


    private int getMaxRowCellNumber() {
        // Landscape always gives 6 columns; otherwise the count is parsed from a string resource,
        // which throws NumberFormatException if it is not an integer.
        return (ToolsFunctionForThisProgect.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) ?
                6 :
                Integer.parseInt(getResources().getString(R.string.eachColumnBookNumber));
    }

    public AutoColumnGridLayout(Context context) {
        super(context);
        init();
        ctx = context;
    }

    public AutoColumnGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        ctx = context;
    }

    public AutoColumnGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        ctx = context;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        super.addView(child, index, params);
        // The cast only works after super.addView has given the child its layout params.
        LayoutParams layoutParams = (MyGridLayout.LayoutParams) child.getLayoutParams();
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;

    }

    //    设置适配器
    public void setAdapter(BaseAdapter adapter) {
        // Dropping the observer from the old adapter stops its later changes from rebuilding this
        // grid.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        // A null adapter fails here with a NullPointerException.
        this.adapter.registerDataSetObserver(dataSetObserver);
        this.updateData();
    }

    //    设置点击事件
    public void setOnItemClickListener(View.OnClickListener l) {
        this.onItemClickListener = l;
    }

    //    根据书和文件夹图标的宽度计算list选项的边距宽度
    public void calculateParmenters() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels; // 屏幕宽（像素）
        // Example: a 1080 px wide screen, 160 px cells and 6 columns give (1080 - 960) / 12 = 10
        // px per side. Integer division truncates, and cells wider than the screen in total make
        // the margin negative.
        int cellWidth = (int) getResources().getDimension(R.dimen.book_folder_width);
        Integer.parseInt(getResources().getString(R.string.eachColumnBookNumber));

        // 计算  总边距 = 屏幕宽 - 最大列数 * cell宽度
        // 边距 = 总边距 / (最大列数 * 2)
        margin = (screenWidth - getMaxRowCellNumber() * cellWidth) / (getMaxRowCellNumber() * 2);
        this.setColumnCount(getMaxRowCellNumber());
    }

    public void updateData() {
        if (this.adapter != null) {
            // Clearing first keeps repeated updates from stacking duplicate cells, and margins are
            // recomputed before any view is added.
            removeAllViews();
            calculateParmenters();
            for (int i = 0; i < this.adapter.getCount(); i++) {
                // A null convertView means every item view is built fresh on each rebuild.
                View view = adapter.getView(i, null, this);
                if (this.onItemClickListener != null) {
                    view.setOnClickListener(this.onItemClickListener);
                }
                this.addView(view);
            }
        }
    }

    private void init() {
        // Animates cells leaving and arriving during each rebuild.
        setLayoutTransition(new LayoutTransition());
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateData();
            }

            @Override
            public void onInvalidated() {
                updateData();
            }
        };
    }

    // 当布局大小发生变化时，会调用这个方法
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
//        当前页书刊数量超过一定行数时， 需让MyGridLayout的高度覆盖其父容器（LinearLayout）的剩余高度
//        或者需要完全覆盖其父容器
        int bookOrFolderNum;
        // The item threshold is 9 on phones and 12 on other devices.
        if (DeviceInfoUtils.isPhone(ctx)) {
            bookOrFolderNum = 3 * 3;
        }
        else {
            bookOrFolderNum = 3 * 4;
        }
        int screenHeight = getResources().getDisplayMetrics().heightPixels; // 屏幕高（像素）
        if (getHeight() < screenHeight) {
            // Only a change of height asks for a new layout; asking on every pass would run layout endlessly.
            if (adapter != null && adapter.getCount() > bookOrFolderNum && getLayoutParams().height != screenHeight) {
                getLayoutParams().height = screenHeight;
                ((ViewGroup) getParent()).updateViewLayout(this, getLayoutParams());
            }
        }
    }
}
