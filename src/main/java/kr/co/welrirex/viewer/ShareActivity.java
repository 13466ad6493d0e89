/*
 * Offers a chooser dialog of installed activities that accept ACTION_SEND, then forwards a message
 * to the one picked. onCreate reads "shareMsg" and "shareMsgtype" from the launching intent and
 * asks PackageManager which activities handle a send of that type. Each match becomes one
 * Hashtable row in data, which runListAdapter draws and the click handler reads by list position.
 * Picking a row builds a send intent aimed at that exact package and activity. Cancelling,
 * dismissing or pausing all finish the activity.
 */
package kr.co.welrirex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ShareActivity extends Activity{

	Intent intent;
	String shareMsg="test_massage";
	int shareMsgtype=-1;
	/**
	 * One row per resolved activity, with String values under "activity", "package" and "appname"
	 * and the icon Drawable under "res"; a list position is an index into it.
	 */
	ArrayList<Hashtable<String, Object>> data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(new TextView(this));
		
		Intent getintent=getIntent();
		shareMsg=getintent.getStringExtra("shareMsg");
		// Defaults to -1 when the extra is absent; 0 means shareMsg is plain text and 1 means it
		// is an image file path.
		shareMsgtype=getintent.getIntExtra("shareMsgtype", -1);
		
		Log.e("test", "shareMsg =" +shareMsg);
		Log.e("test", "shareMsgtype =" +shareMsgtype);
		
		intent = new Intent(Intent.ACTION_SEND);
		if(shareMsgtype==0){
			intent.setType("text/plain");
		}else if(shareMsgtype==1){
    		intent.setType("image/*");
    	}else{
			// With an unknown type the intent gets no type, and the query below still runs on it.
			Toast.makeText(this, getString(R.string.sharing_unknowtype), Toast.LENGTH_LONG).show();
    	}

		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);

		data = new ArrayList<Hashtable<String, Object>>();
		for (ResolveInfo ri : list) {
			// A match that throws while its label or icon loads is skipped, so data holds only the
			// rows that loaded fully.
			try {		
				Hashtable<String, Object> tmp = new Hashtable<String, Object>();
				tmp.put("activity",ri.activityInfo.name);
				tmp.put("package",ri.activityInfo.packageName);		
				tmp.put("appname",pm.getApplicationLabel(ri.activityInfo.applicationInfo).toString());
				tmp.put("res",ri.activityInfo.loadIcon(pm));		
				Log.i("LUR",tmp.toString());
				data.add(tmp);
			} catch (Exception e) {
			}
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.sharing));
		final ListView listView = new ListView(this);
		alert.setView(listView);
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// The adapter is attached after the dialog is shown; the list fills once setAdapter runs.
		final Dialog dial = alert.show(); 
		listView.setAdapter(new runListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dial.dismiss();
				// Position indexes data directly because the adapter draws row n from data.get(n).
				ComponentName cm = new ComponentName((String) data.get(position).get("package"),(String) data.get(position).get("activity"));					
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setComponent(cm);
				if(shareMsgtype==0){
					intent.setType("text/plain");
		        	intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		        }else if(shareMsgtype==1){
		        	File imagefile = new File(shareMsg);
		        	MimeTypeMap type = MimeTypeMap.getSingleton();
		        	// The MIME type comes from the path's extension, for example "/sdcard/a.png"
		        	// gives "png" and then "image/png".
		        	intent.setType(type.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(shareMsg)));
		        	intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imagefile));
		        }else{
		        	Log.e("test","shareMsgtype = -1");
		        }
				startActivity(intent);
				finish();
			}
		});
		
		// Dismissal by row click, Cancel or Back all end here, so the activity never stays open
		// behind a closed dialog.
		dial.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen, as when the chosen app comes to the front, ends this activity
		// instead of keeping it on the back stack.
		finish();
		super.onPause();
	}
	
	class runListAdapter extends BaseAdapter implements ListAdapter{

		@Override
		public int getCount() {
			return data.size();
		}
		
		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			
			 // Every row reports id 0; the click handler relies on position alone.
			 return 0;
		}
		public String getPkgActivity(int position) {
			return (String) data.get(position).get("activity");
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			View listItem = getLayoutInflater().inflate(R.layout.target_item, null);
	    	ImageView img =(ImageView)listItem.findViewById(R.id.launchIcon);
	    	TextView tx =(TextView)listItem.findViewById(R.id.launchLabel);
	    	
	    	tx.setText((CharSequence) data.get(position).get("appname"));
	    	img.setImageDrawable((Drawable)data.get(position).get("res"));
			return listItem;
		}
	}
}
