/*
 * Lays out a BaseAdapter's item views as a vertical stack of MyRowLinearLayout rows, each holding
 * up to 6 items in landscape or otherwise the eachColumnBookNumber resource value. setAdapter
 * registers a DataSetObserver, so any change or invalidation of the adapter calls updateData,
 * which removes every child and rebuilds all rows. Clicks and long clicks are forwarded to the
 * AdapterView listeners with the item's position and id.
 */
package cn.pelnevo.custom_control;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.pelnevo.activity.R;
import cn.pelnevo.toolutils.ToolsFunctionForThisProgect;

public class MyGridView extends LinearLayout {
	private int eachColumnBookNumber = 0;
	

	private Context mContext;
	protected int margin ;
	
	/**
	 * Called for each item during a rebuild, so orientation is read again each time; the portrait
	 * value must parse as an integer.
	 */
	private  int getMaxRowCellNumber(){
		Configuration config =ToolsFunctionForThisProgect.getConfiguration();
		
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){
			return 6;
		}else{
			return Integer.parseInt(getResources().getString(
					R.string.eachColumnBookNumber));
		}
	}
	
	private void init(Context context){
		mContext = context;
		eachColumnBookNumber = Integer.parseInt(getResources().getString(
				R.string.eachColumnBookNumber));
		setOrientation(LinearLayout.VERTICAL);
		// Both notifications rebuild the whole grid rather than updating single rows.
		dataSetObserver = new DataSetObserver() {
			public void onChanged() {
				updateData();
			}

			public void onInvalidated() {
				updateData();
			}
		};

	}
	
	public MyGridView(Context context) {
		super(context);
		init(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	
	
	
	public void updateData() {
		if (adapter != null) {
			this.removeAllViews();

			// Starts above any row capacity so the first item opens a new row
			int count = 100;
			MyRowLinearLayout rllayout = null;
			for (int i = 0; i < adapter.getCount(); i++) {
				// Passing null as convertView means each rebuild creates new item views with no
				// recycling.
				final View view = adapter.getView(i, null, this);
				final int position = i;
				final long id = adapter.getItemId(i);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onItemClickListener != null) {
							// The AdapterView argument is null, so listeners must not rely on it.
							onItemClickListener.onItemClick(null, view,
									position, id);
						}
					}
				});
				view.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View arg0) {
						if (onItemLongClickListener != null) {
							onItemLongClickListener.onItemLongClick(null,
									view, position, id);
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

				// count is one more than the items in the current row: with capacity 6, items one
				// to six raise count from 2 to 7, so the seventh item opens a new row.
				if (count > getMaxRowCellNumber()) {
					rllayout = new MyRowLinearLayout(mContext,getMaxRowCellNumber());
					this.addView(rllayout, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					count = 1;
				}

				rllayout.addView(view);
				count++;
			}
		}

	}

	protected AdapterView.OnItemLongClickListener onItemLongClickListener;
	protected BaseAdapter adapter;
	protected AdapterView.OnItemClickListener onItemClickListener;
	private DataSetObserver dataSetObserver;

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;

	}

	public void setAdapter(BaseAdapter adapter) {
		// Unhooks the previous adapter so its later changes no longer rebuild this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataSetObserver);
		updateData();

	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

}
