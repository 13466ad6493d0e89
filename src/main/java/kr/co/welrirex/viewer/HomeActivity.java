/*
 * Lists the contents named in an XML catalogue and lets the user download each one's zip, resume
 * or cancel it, open it in Player4UxActivity or delete it; a test mode lists folders already on
 * local storage instead. ContentsListLoadingTask downloads the catalogue, or reuses a cached copy,
 * and parses each book entry into ContentsData held by the application object. It then sets each
 * entry's status from the files in that entry's folder and starts thumbnail downloads for the
 * first five entries. ContentsListAdapter draws rows from that shared list and shows the buttons
 * that match each download status. DownloadFile tasks register themselves with the application,
 * report progress and rename the finished file. Server URLs are kept most recent first and saved
 * to shared preferences in onPause.
 */
package kr.co.welrirex.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import kr.co.welrirex.playercore.ContentsData;
import kr.co.welrirex.playercore.ContentsData.DOWNLOAD_STATUS;
import kr.co.welrirex.playercore.network.LoadXmlData;
import kr.co.welrirex.playercore.network.NetworkExceptionProcessor;

public class HomeActivity extends Activity
{
	/**
	 * Request code used when opening a content for a result; onActivityResult only shows results
	 * that come back with this code.
	 */
	static final int REQUEST_CODE 				= 1000;
	/**
	 * Name of the thumbnail file kept inside each content folder; deleteFile(int) skips it, so
	 * deleting a download leaves the thumbnail in place.
	 */
	static final String THUMBNAIL_FILENAME 		= "thumbnail_player4ux.image";
	/**
	 * Test-mode adapter: one row per folder name in localContentsList, each with only a view
	 * button and a delete button.
	 */
	public class LocalContentsListAdapter extends BaseAdapter 
	{
		/**
		 * Reassigned on every getView call, so it always refers to the row bound most recently.
		 */
		private ViewHolder holder;

		@Override
		public int getCount()
		{
			// The count follows localContentsList, which LocalContentsListLoadingTask has finished
			// filling before this adapter is created.
			return localContentsList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// The item is the position itself, not the folder name stored at that position.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	
			// A new row is inflated once, its child views are cached in a ViewHolder stored as the
			// view's tag, and the row is scaled; a recycled row takes its holder back from the
			// tag.
			if(convertView == null)
			{	
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.local_contents_list_row, null);

				holder = new ViewHolder();
				
				holder.list_back 	= convertView.findViewById(R.id.list_back);
				holder.name 		= (TextView)convertView.findViewById(R.id.name);
				holder.view 			= convertView.findViewById(R.id.view);
				holder.delete 			= convertView.findViewById(R.id.delete);
				holder.line 			= convertView.findViewById(R.id.line);
				convertView.setTag(holder);
				
				// Scaling runs only when the row is inflated, so a recycled row keeps the sizes it
				// was given when it was created.
				applyLocalListRowResolution(holder);
				
			}
			else
			{
				holder = (ViewHolder)convertView.getTag(); 
			}
			
			// A null entry leaves the row as it came in, with no new text or listeners.
			if(localContentsList.get(position) != null)
			{
				// Final so that both click listeners below capture this row's folder name.
				final String contentsName = localContentsList.get(position);
				
				if(holder.name != null)
				{
					holder.name.setText(contentsName);
				}
				
				if(holder.view != null)
				{
					holder.view.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Intent i = new Intent(HomeActivity.this, Player4UxActivity.class);
							
							// The player gets the full path of the folder under contentsDir_, not
							// just its name.
							i.putExtra("contents_path", contentsDir_ + "/" + contentsName);
							
							startActivity(i);
						}
					});	
				}
				if(holder.delete != null)
				{
					holder.delete.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// Check confirm dialog
							AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);

							alert.setIcon(R.drawable.icon);
							alert.setTitle(R.string.notification);
							alert.setMessage(R.string.delete_contents_message);
							alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									// Resolves to this adapter's deleteFile(String), the innermost
									// method with that name, not the Context method of the same
									// name.
									deleteFile(contentsName);
								}
							});
							alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							alert.setCancelable(false);
							// The dialog is shown only while the activity is not finishing, so no
							// dialog is attached to a closing window.
							if(!isFinishing())
								alert.show();
						}
					});	
				}
				
			}			
			return convertView;
		}
		/**
		 * Deletes each file directly inside the content folder, then the folder itself, and
		 * removes the name from the list so the row disappears. File.delete does not remove a
		 * folder that still has entries, so a folder with subfolders stays on disk.
		 */
		private void deleteFile(String contentsName)
		{
			File contentsDir = new File(contentsDir_, contentsName);
			String fileList[] = contentsDir.list();
			for(String strFile : fileList)
			{
				File file = new File(contentsDir, strFile);
				if(file.exists()) file.delete();
			}
			contentsDir.delete();
			// remove(Object) drops only the first entry equal to the name.
			localContentsList.remove(contentsName);
			notifyDataSetChanged();
		}
	
		/**
		 * Cached child views of one test-mode row.
		 */
		class ViewHolder
		{
			View 		list_back;
			TextView 	name;
			View 		view;	
			View 		delete;
			View 		line;
		}
	}
	
	
	
	/**
	 * Adapter for the catalogue list; row n shows entry n of the application's content list and
	 * switches its buttons by that entry's download status.
	 */
	public class ContentsListAdapter extends BaseAdapter 
	{
		/**
		 * Set in getView and then read by setVisibility and every register method, so those calls
		 * must follow the assignment within the same getView call.
		 */
		private ViewHolder holder;

		@Override
		public int getCount()
		{
			// The count comes from the application's content data, which ContentsListLoadingTask
			// replaces on every successful load.
			return app_.sizeContentsData();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	
			// Same inflate-once pattern as the test-mode adapter; applyListRowResolution runs only
			// for newly inflated rows.
			if(convertView == null)
			{	
				LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.contents_list_row, null);

				holder = new ViewHolder();
				
				holder.list_back 	= convertView.findViewById(R.id.list_back);
				holder.thumbnail 	= (ImageView)convertView.findViewById(R.id.thumbnail);
				holder.name 		= (TextView)convertView.findViewById(R.id.name);
				holder.download 			= convertView.findViewById(R.id.download);
				holder.download_progress_frame 		= (FrameLayout)convertView.findViewById(R.id.download_progress_frame);
				holder.download_progress 	= (ProgressBar)convertView.findViewById(R.id.download_progress);
				holder.download_progress_text 	= (TextView)convertView.findViewById(R.id.download_progress_text);
				holder.download_continue 		= convertView.findViewById(R.id.download_continue);
				holder.view 			= convertView.findViewById(R.id.view);
				holder.delete 			= convertView.findViewById(R.id.delete);
				holder.cancel 			= convertView.findViewById(R.id.cancel);
				holder.line 			= convertView.findViewById(R.id.line);
				convertView.setTag(holder);
				
				applyListRowResolution(holder);
				
			}
			else
			{
				holder = (ViewHolder)convertView.getTag(); 
			}
			
			// The bounds check leaves data null when the position is past the end of the current
			// list; the row is then returned as it came in.
			ContentsData data = null;
			ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
			if(contentsDataList.size() > position) data = contentsDataList.get(position);
			
			if(data != null)
			{	
				// While the list is flinging, no bitmaps are decoded and every row shows the
				// placeholder; when scrolling stops, the idle handler refreshes the list so real
				// thumbnails appear.
				if(isBusy_ == false)
				{
					if(data.isDownloadThumbnail())
					{
						// Same folder that getCurrentContentsDir builds: contentsDir_ plus the
						// entry id, holding the thumbnail file.
						String filename = contentsDir_.getPath() + "/" + data.getId() + "/" + THUMBNAIL_FILENAME;
						File file = new File(filename);
						if(file.exists() == true)
							holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(filename));
						else
							holder.thumbnail.setImageResource(R.drawable.thumbnail_back);
					}
					else
						holder.thumbnail.setImageResource(R.drawable.thumbnail_back);
				}
				else
				{
					holder.thumbnail.setImageResource(R.drawable.thumbnail_back);
				}
				holder.name.setText(data.getName());
				
				// Buttons are shown first and their listeners rebound each time, because a
				// recycled row may have shown another entry in another state.
				setVisibility(data.getDownloadStatus());
				registerViewButton(position);
				registerDeleteButton(position);
				registerDownloadContinueButton(position);
				registerCancelButton(position);
				registerDownloadButton(position);
				
				// Only PROGRESS needs values pushed on each bind; the other states are fully
				// described by setVisibility.
				if(data.getDownloadStatus() == DOWNLOAD_STATUS.SUCCESS || data.getDownloadStatus() == DOWNLOAD_STATUS.FAIL)
				{
					// Do nothing 
				}
				else if(data.getDownloadStatus() == DOWNLOAD_STATUS.PROGRESS)
				{
					{
						// For example, a stored progress of 42 moves the bar to 42 and shows the
						// text "42%".
						holder.download_progress.setProgress(data.getDownloadProgress());
						holder.download_progress_text.setText(data.getDownloadProgress() + "%");
					}
				}
				else if(data.getDownloadStatus() == DOWNLOAD_STATUS.INIT)
				{
					// Do nothing 
				}
			}
			return convertView;
		}
		/**
		 * The download and continue buttons both start a new DownloadFile; continuing resumes
		 * because DownloadFile asks for a byte range when content.zip_ already exists.
		 */
		private void registerDownloadButton(final int position)
		{
			holder.download.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					downloadFile(position);
				}
			});		
		}
		/**
		 * Shown only in the FAIL state, where a partial content.zip_ may still be on disk.
		 */
		private void registerDownloadContinueButton(final int position)
		{
			holder.download_continue.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					downloadFile(position);
				}
			});		
		}
		/**
		 * The entry is looked up again at click time, so the click uses whatever entry holds this
		 * position when the button is pressed.
		 */
		private void registerViewButton(final int position)
		{
			holder.view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ContentsData data = null;
					ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
					if(contentsDataList.size() > position) data = contentsDataList.get(position);
					
					if(data != null)
					{
						File currentContentsDir = getCurrentContentsDir(data);
						File zipFile = new File(currentContentsDir, "content.zip");
						
						Intent i = new Intent(HomeActivity.this, Player4UxActivity.class);
						Log.e("test", "path = " + zipFile);
						i.putExtra("contents_path", currentContentsDir.getPath());
						
						// The player also receives the zip URL with its last path segment removed;
						// see getRemoteReadServer.
						i.putExtra("remote_read_server", getRemoteReadServer(data.getZipurl()) );
						Bundle bundle = new Bundle();
						
						// The player starts at scene "0", passed inside a bundle under the key
						// "xml_config".
						bundle.putString("lastScene", "0");
						i.putExtra("xml_config", bundle);
						
						// The tracker id is added only when analytics is switched on.
						if(isUseAnalytics)
							i.putExtra("tracker_id", data.gettrackerID());
						
						// Started for a result so that onActivityResult can show any text, XML or
						// JSON result the player returns.
						startActivityForResult(i, REQUEST_CODE);
					}
				}
			});			
		}
		/**
		 * After confirmation, the running task is found through the application's download map by
		 * entry id and told to stop; the task then sets the FAIL state in onCancelled and keeps
		 * the partial file for a later resume.
		 */
		private void registerCancelButton(final int position)
		{
			holder.cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Check confirm dialog
					AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);

					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.notification);
					alert.setMessage(R.string.stop_download_message);
					alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							ContentsData data = null;
							ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
							if(contentsDataList.size() > position) data = contentsDataList.get(position);
							
							if(data != null)
							{
								DownloadFile downloadFile = app_.getDownloadFile(data.getId());
								// No task is registered for this id once a download has finished,
								// so confirming then only closes the dialog.
								if(downloadFile != null) downloadFile.cancelDownloadFile();
							}
							
							dialog.dismiss();
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					alert.setCancelable(false);
					
					if(!isFinishing())
						alert.show();
				}
			});			
		}
		/**
		 * Confirming the dialog calls this adapter's deleteFile(int) for the row's position.
		 */
		private void registerDeleteButton(final int position)
		{
			holder.delete.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Check confirm dialog
					AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);

					alert.setIcon(R.drawable.icon);
					alert.setTitle(R.string.notification);
					alert.setMessage(R.string.delete_contents_message);
					alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							deleteFile(position);
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					alert.setCancelable(false);
					if(!isFinishing())
						alert.show();
				}
			});			
		}
		/**
		 * Maps each status to its controls: INIT shows download only; PROGRESS shows the bar, text
		 * and cancel; FAIL shows the bar, text, continue and delete; SUCCESS shows view and
		 * delete. Every control is set in each branch so that a recycled row keeps none of an
		 * earlier row's buttons.
		 */
		private void setVisibility(DOWNLOAD_STATUS downloadStatus)
		{
			if(downloadStatus == DOWNLOAD_STATUS.INIT)
			{
				holder.download.setVisibility(View.VISIBLE);
				holder.download_progress_frame.setVisibility(View.GONE);
				holder.download_progress.setVisibility(View.GONE);
				holder.download_progress_text.setVisibility(View.GONE);
				holder.download_continue.setVisibility(View.GONE);
				holder.view.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.GONE);
			}
			else if(downloadStatus == DOWNLOAD_STATUS.PROGRESS)
			{
				holder.download.setVisibility(View.GONE);
				holder.download_progress_frame.setVisibility(View.VISIBLE);
				holder.download_progress.setVisibility(View.VISIBLE);
				holder.download_progress_text.setVisibility(View.VISIBLE);
				holder.download_continue.setVisibility(View.GONE);
				holder.view.setVisibility(View.GONE);
				holder.delete.setVisibility(View.GONE);
				holder.cancel.setVisibility(View.VISIBLE);
			}
			else if(downloadStatus == DOWNLOAD_STATUS.FAIL)
			{
				holder.download.setVisibility(View.GONE);
				holder.download_progress_frame.setVisibility(View.VISIBLE);
				holder.download_progress.setVisibility(View.VISIBLE);
				holder.download_progress_text.setVisibility(View.VISIBLE);
				holder.download_continue.setVisibility(View.VISIBLE);
				holder.view.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
				holder.cancel.setVisibility(View.GONE);
			}
			else if(downloadStatus == DOWNLOAD_STATUS.SUCCESS)
			{
				holder.download.setVisibility(View.GONE);
				holder.download_progress_frame.setVisibility(View.GONE);
				holder.download_progress.setVisibility(View.GONE);
				holder.download_progress_text.setVisibility(View.GONE);
				holder.download_continue.setVisibility(View.GONE);
				holder.view.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
				holder.cancel.setVisibility(View.GONE);
			}
		}
		/**
		 * The constructor of DownloadFile marks the entry PROGRESS and registers the task with the
		 * application; execute then starts the transfer in the background.
		 */
		private void downloadFile(int position)
		{
			ContentsData data = null;
			ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
			if(contentsDataList.size() > position) data = contentsDataList.get(position);
			
			if(data != null)
			{
				File currentContentsDir = getCurrentContentsDir(data);
				DownloadFile downloadFile = new DownloadFile(data.getZipurl(), data.getId(), currentContentsDir);
				downloadFile.execute();	
			}
		}
		/**
		 * Removes every file in the entry's folder except the thumbnail, both a finished
		 * content.zip and a partial content.zip_, then resets the status to INIT so the row offers
		 * the download button again.
		 */
		private void deleteFile(int position)
		{
			ContentsData data = null;
			ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
			if(contentsDataList.size() > position) data = contentsDataList.get(position);
			
			if(data != null)
			{
				File currentContentsDir = getCurrentContentsDir(data);
				String fileList[] = currentContentsDir.list();
				// list() gives null when the folder cannot be read; the files are then left alone
				// but the status is still reset.
				if(fileList != null)
				{
					for(String strFile : fileList)
					{
						// Keeping the thumbnail means the row still shows it, since the entry's
						// thumbnail flag stays set.
						if(strFile.contentEquals(THUMBNAIL_FILENAME) == true) continue;
						
						File file = new File(currentContentsDir, strFile);
						if(file.exists()) file.delete();
					}
				}
				data.setDownloadStatus(DOWNLOAD_STATUS.INIT);
				notifyDataSetChanged();
			}
		}
		/**
		 * Cached child views of one catalogue row.
		 */
		class ViewHolder
		{
			View 			list_back;
			View 			download;
			FrameLayout 	download_progress_frame;
			ProgressBar 	download_progress;
			TextView 		download_progress_text;
			View 			download_continue;
			ImageView 		thumbnail;
			TextView 		name;
			View 			view;	
			View 			delete;
			View 			cancel;
			View 			line;
		}
	}
	
	/**
	 * Builds contentsDir_ plus the entry id and creates the folder if it is missing, so every
	 * caller, including list reloads and the scroll handler, may create folders as a side effect.
	 */
	private File getCurrentContentsDir(ContentsData data)
	{
		String contentsPath = contentsDir_.getPath() + "/" + data.getId(); 
		File currentContentsDir = new File(contentsPath);
		currentContentsDir.mkdirs();
		return currentContentsDir;
	}
	/**
	 * True only when the id, after resolving links and dot segments, names a path strictly below
	 * contentsDir_; for example "abc" passes, while "." or "../x" resolve to the base itself or
	 * outside it and fail. Catalogue entries failing this check are never added.
	 */
	private boolean isInsideContentsDir(String id)
	{
		try
		{
			String basePath = contentsDir_.getCanonicalPath();
			String targetPath = new File(contentsDir_, id).getCanonicalPath();
			// The trailing separator stops a sibling whose name only starts with the base folder's
			// name from passing the prefix test.
			return targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside the base folder.
			return false;
		}
	}
	private String getRemoteReadServer(String zipUrl)
	{
		String[] split = zipUrl.split("\\/");
		int last_segment_length = split[split.length - 1].length();
		int path_length = zipUrl.length();
		return zipUrl.substring(0, path_length - last_segment_length);
	}
	
	/**
	 * Sizes the top bar and list frame through ViewLayout; the 51 given for the list frame matches
	 * the height given to the top bar on the line before.
	 */
	private void applyMainResolution()
	{
		ViewLayout.setLayoutParam(this, findViewById(R.id.top_bar), 720, 51, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, findViewById(R.id.list_frame), ViewLayout.NONE, ViewLayout.NONE, ViewLayout.NONE, 51);
	}
	/**
	 * Places every control of a catalogue row through ViewLayout; view and continue share one
	 * spot, as do download and cancel, and setVisibility never shows both members of a pair.
	 */
	public void applyListRowResolution(ContentsListAdapter.ViewHolder holder)
	{
		ViewLayout.setLayoutParam(this, holder.list_back, 720, 204, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, holder.thumbnail, 151, 152, 51, 24);
		ViewLayout.setLayoutParam(this, holder.name, 300, ViewLayout.NONE, 222, ViewLayout.NONE);
		// The name's text size is 16 scaled by ViewLayout's height rate, so it grows with the
		// screen the same way as the layout values.
		holder.name.setTextSize(ViewLayout.getHeightRate() * 16);
		
		ViewLayout.setLayoutParam(this, holder.download_progress_frame, 250, 27, 430, 155);
		float progress_text_size = 10;
		// Screen size classes are tested from largest down; a small or undefined size keeps the
		// default of 10 for the progress text.
		int screenLayout = getResources().getConfiguration().screenLayout;
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			progress_text_size = 20;
		}
		else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			progress_text_size = 15;
		}
		else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			progress_text_size = 10;
		}
		holder.download_progress_text.setTextSize(progress_text_size);
		
		
		ViewLayout.setLayoutParam(this, holder.view, 94, 92, 512, 52);
		ViewLayout.setLayoutParam(this, holder.delete, 66, 67, 616, 62);
		ViewLayout.setLayoutParam(this, holder.download, 94, 92, 590, 52);
		ViewLayout.setLayoutParam(this, holder.download_continue, 94, 92, 512, 52);
		ViewLayout.setLayoutParam(this, holder.cancel, 94, 92, 590, 52);
		ViewLayout.setLayoutParam(this, holder.line, 720, 4, ViewLayout.NONE, 200);
	}
	/**
	 * Test-mode rows get a wider name with larger text and no thumbnail or download controls.
	 */
	public void applyLocalListRowResolution(LocalContentsListAdapter.ViewHolder holder)
	{
		ViewLayout.setLayoutParam(this, holder.list_back, 720, 204, ViewLayout.NONE, ViewLayout.NONE);
		ViewLayout.setLayoutParam(this, holder.name, 500, ViewLayout.NONE, 30, 70);
		holder.name.setTextSize(ViewLayout.getHeightRate() * 25);
		ViewLayout.setLayoutParam(this, holder.view, 94, 92, 512, 52);
		ViewLayout.setLayoutParam(this, holder.delete, 66, 67, 616, 62);
		ViewLayout.setLayoutParam(this, holder.line, 720, 4, ViewLayout.NONE, 200);
	}
	
	// for test
	private boolean isLocalTestMode = false;
	/**
	 * When true, the catalogue URL comes from the editable server list and the server menu is
	 * offered; when false, the fixed Server.URL is always used.
	 */
	private boolean isAccessibleSeverList = true;
	// ~for test
	private boolean isUseAnalytics = true;
	
	
	/**
	 * Adapter for the server list in the menu dialog, rebuilt each time the dialog opens.
	 */
	private ServerListAdapter serverListAdapter;
	/**
	 * Used both as the preferences file name and as the key prefix: entry i is stored under this
	 * prefix followed by i.
	 */
	private static final String PREF_SERVER_URL = "server_url";
	private static final String PREF_SERVER_URL_SIZE = "server_url_size";
	/**
	 * Catalogue URL in use; the ContentsListLoadingTask constructor overwrites it with the first
	 * entry of serverList.
	 */
	private String mServerUrl = "";
	/**
	 * Most recent first; entry 0 is always the one the next catalogue load uses. Null when
	 * onCreate stopped early.
	 */
	private ArrayList<String> serverList;
	/**
	 * Folder names found by LocalContentsListLoadingTask; used only in test mode.
	 */
	private ArrayList<String> localContentsList;
	/**
	 * Holds the shared content list, the map of running downloads and the adapter reference that
	 * DownloadFile tasks refresh.
	 */
	ViewerApplication app_;
	
	ListView listView_;
	/**
	 * Root folder on external storage: each content lives in a subfolder named by its id, and the
	 * catalogue XML is cached here under the URL's last segment.
	 */
	File contentsDir_;
	LocalContentsListAdapter localContentsListAdapter_;
	ContentsListAdapter contentsListAdapter_;
	/**
	 * True only while the list is flinging; getView then skips decoding thumbnails.
	 */
	boolean isBusy_ = false;
	/**
	 * Only the most recently started thumbnail task is kept here; earlier tasks keep running.
	 */
	DownloadThumbnailXML downloadThumbnailXML_;
	ContentsListLoadingTask contentsListLoadingTask_;
	/**
	 * Created on the UI thread with the activity and passed to every NetworkExceptionProcessor
	 * call made from background tasks.
	 */
	Handler networkAlertHandler_ = new Handler();
	/**
	 * Static, so all DownloadFile tasks share one throttle and together refresh the list at most
	 * once per 500 ms.
	 */
	static long lastNotifyTime;
	
	@Override
	protected void onCreate(Bundle icicle)
	{	
		super.onCreate(icicle);
		Window window = getWindow();
		// The full-screen flag and requestWindowFeature must come before setContentView;
		// requesting a window feature after content is set throws.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		setContentView(R.layout.new_home);
		
		// Needs the layout set on the line above, since it looks views up by id.
		applyMainResolution();

		app_ = (ViewerApplication)getApplication();
		
		// Without mounted external storage, the activity shows a notice and returns before any
		// list or server setup; confirming the notice finishes the activity.
		if(Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED) == false)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setIcon(R.drawable.icon);
			alert.setTitle(R.string.notification);
			alert.setMessage(R.string.sdcard_not_available);
			alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					finish();
				}
			});
			alert.setCancelable(false);
			alert.show();
			return;
		}
		
		getIntent().getData();
		// Test mode lists local folders only and installs no scroll listener or server list.
		if(isLocalTestMode)
		{
			listView_ = (ListView)findViewById(R.id.contents_list);

			localContentsList = new ArrayList<String>();
			new LocalContentsListLoadingTask().execute();
		}
		else
		{
			listView_ = (ListView)findViewById(R.id.contents_list);
			contentsListAdapter_ = new ContentsListAdapter();
			app_.setContentsListAdapter(contentsListAdapter_);
			listView_.setAdapter(contentsListAdapter_);	
			
			// The scroll listener drives thumbnail loading: fetching is deferred while flinging
			// and done for the visible rows once the list comes to rest.
			listView_.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{	
					// When scrolling stops, each visible row either triggers a list refresh, if
					// its thumbnail is already on disk, or starts a DownloadThumbnailXML for its
					// index.
					if(scrollState == SCROLL_STATE_IDLE)
					{	
						int i = view.getFirstVisiblePosition();
						ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
						for(; i <= view.getLastVisiblePosition(); i++)
						{
							// List positions are used directly as indexes into the application's
							// content list.
							ContentsData data = contentsDataList.get(i);
							
							if(data.isDownloadThumbnail())
							{
								if(contentsListAdapter_ != null) contentsListAdapter_.notifyDataSetChanged();
							}
							else
							{
								File currentContentsDir = getCurrentContentsDir(data);
								downloadThumbnailXML_ = new DownloadThumbnailXML(data.getThumbnail(), i, currentContentsDir);
								downloadThumbnailXML_.execute();
							}
						}

						// Clearing the flag on idle and on touch scrolling lets getView decode
						// thumbnails again.
						isBusy_ = false;
					}
					else if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
					{
						isBusy_ = false;
					}
					else if(scrollState == SCROLL_STATE_FLING)
					{
						isBusy_ = true;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					
				}
			});
			
			// Restores the saved server list: the stored count first, then each URL under prefix
			// plus index; with nothing saved, the list starts with Server.URL alone.
			if (isAccessibleSeverList)
			{
				serverList = new ArrayList<String>();
				SharedPreferences pref = getSharedPreferences(PREF_SERVER_URL, MODE_PRIVATE);
				
				int size = pref.getInt(PREF_SERVER_URL_SIZE, 0);
				Log.i("test","size: " + size);
				if(size==0)
				{
					serverList.add(Server.URL);
				}
				else if(size>0)
				{
					
					for(int i=0;i<size;i++)
					{
						serverList.add(pref.getString(PREF_SERVER_URL + i, ""));
					}
				}
			}
			
			// contentsDir_ must be set before ContentsListLoadingTask is built, because its
			// constructor derives the cached catalogue path from it.
			contentsDir_ = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Player4UX");
			// Both branches start the same load; only the missing-folder branch creates the folder
			// first.
			if(contentsDir_.exists() == true)
			{
				{
					contentsListLoadingTask_ = new ContentsListLoadingTask(false);
					contentsListLoadingTask_.execute();
				}
			}
			else
			{
				contentsDir_.mkdirs();
				
					contentsListLoadingTask_ = new ContentsListLoadingTask(false);
					contentsListLoadingTask_.execute();
			}
			
			// create .nomedia file
			File file = new File(contentsDir_, ".nomedia");
			// The .nomedia marker keeps the Android media scanner from indexing the thumbnails and
			// other files in this folder.
			if(file.exists() == false)
			{
				try
				{
					file.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	protected void onPause()
	{
		// Once finishing, the activity's own adapter reference is cleared, so its null checks in
		// later task callbacks skip list refreshes.
		if(isFinishing())
			contentsListAdapter_ = null;
		
		if(!isLocalTestMode)
		{
			// serverList is null when onCreate stopped at the storage notice
			if(isAccessibleSeverList && serverList != null)
			{
				SharedPreferences sp = getSharedPreferences(PREF_SERVER_URL, MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				int size = serverList.size();
				spe.putInt(PREF_SERVER_URL_SIZE, size);
				for(int i=0;i<size;i++)
				{
					spe.putString(PREF_SERVER_URL + i, serverList.get(i));
				}
				// commit writes the preferences synchronously before the pause completes.
				spe.commit();
			}
		}
		
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each of the three result codes is checked on its own; a matching, non-empty "result"
		// extra is shown in a dialog titled with its format.
		if(requestCode == REQUEST_CODE)
		{
			if(resultCode == Player4UxActivity.RESULT_CODE_TEXT)
			{
				String result 	= data.getStringExtra("result");
				if(result.equals("") != true)
				{
	            	AlertDialog.Builder alert = new AlertDialog.Builder(this);

				    alert.setTitle("Result (TEXT)");
				    alert.setMessage(result);
				    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});alert.show();
				}
			}
			if(resultCode == Player4UxActivity.RESULT_CODE_XML)
			{
				String result 	= data.getStringExtra("result");
				
				if(result.equals("") != true)
				{
	            	AlertDialog.Builder alert = new AlertDialog.Builder(this);

				    alert.setTitle("Result (XML)");
				    alert.setMessage(result);
				    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});alert.show();
				}
			}
			if(resultCode == Player4UxActivity.RESULT_CODE_JSON)
			{
				String result 	= data.getStringExtra("result");
			
				if(result.equals("") != true)
				{
		        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
				    alert.setTitle("Result (JSON)");
				    alert.setMessage(result);
				    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				    {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});alert.show();
				}
			}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Returning true shows the menu; it is only filled when not in test mode and the server
		// list is enabled.
		if(!isLocalTestMode)
		{
			if(isAccessibleSeverList)
			{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_home, menu);
			}
		}
		
		return true;
	
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(!isLocalTestMode)
		{
			if(isAccessibleSeverList){
				int id =item.getItemId();
				// Builds the server dialog: a text field for a URL, an OK button and the saved
				// URLs, tapping one of which copies it into the field.
				if(id == R.id.serverUrl){
				final Dialog dlg = new Dialog(this);
				dlg.setContentView(R.layout.server_dlg);
				dlg.setTitle("Server");
				dlg.setCancelable(true);
				
				final EditText etUrl = (EditText)dlg.findViewById(R.id.etUrl);
				Button btnOK = (Button)dlg.findViewById(R.id.btnOK);
				// With a non-empty URL, OK cancels every running download, moves the URL to the
				// front of the list and reloads the catalogue; with empty text nothing happens and
				// the dialog stays open.
				btnOK.setOnClickListener( new View.OnClickListener() {
					public void onClick(View v) {
						
						ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
						
						for (ContentsData data : contentsDataList) 
						{
							// The text check is inside the loop, so empty text cancels nothing.
							if(data != null && !etUrl.getText().toString().equals(""))
							{
								DownloadFile downloadFile = app_.getDownloadFile(data.getId());
								if(downloadFile != null) downloadFile.cancelDownloadFile();
							}
						}
					
						mServerUrl = etUrl.getText().toString();
						if (!mServerUrl.equals("")) {
							// Any earlier copy is removed first, so the list has no duplicates:
							// [A, B, C] with B entered becomes [B, A, C].
							if(serverList.contains(mServerUrl)){
								serverList.remove(serverList.indexOf(mServerUrl));
							}
							serverList.add(0,mServerUrl);
							
							// The new task's constructor reads serverList's first entry, which is
							// the URL just added.
							contentsListLoadingTask_ = new ContentsListLoadingTask(false);
							contentsListLoadingTask_.execute();
							
							dlg.cancel();
						}
					}
				});
				
				ListView lvServer = (ListView)dlg.findViewById(R.id.listServer);
				serverListAdapter = new ServerListAdapter(HomeActivity.this,R.layout.server_list_row,serverList);
				lvServer.setAdapter(serverListAdapter);
				
				lvServer.setOnItemClickListener(new ListView.OnItemClickListener(){
		    		  public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		    			  
		    				  // Only fills the text field and puts the cursor at its end; nothing
		    				  // is loaded until OK is pressed.
		    				  etUrl.setText(serverList.get(position));
		    				  etUrl.setSelection(etUrl.length());
		    			  
		    		  
		    		  }
		    	  });
				dlg.show();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Cached views of one server row: the URL text and its delete button.
	 */
	static class ServerListHolder{
		TextView textUrl;
		Button btnDel;
	};
	
	/**
	 * items is the very list passed in, serverList here, so removing through serverList changes
	 * what this adapter shows.
	 */
	private class ServerListAdapter extends ArrayAdapter<String> {
		ArrayList<String> items;

		public ServerListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context,textViewResourceId,items);
			this.items = items;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ServerListHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.server_list_row, null);
				holder = new ServerListHolder();
				holder.textUrl = (TextView) v.findViewById(R.id.textUrl);
				holder.btnDel = (Button) v.findViewById(R.id.btnDel);
				v.setTag(holder);
				
			}
			// The tag is read back in both cases, so a newly inflated row and a recycled row are
			// handled alike.
			holder = (ServerListHolder)v.getTag();
			if (holder.textUrl != null) {
				
				holder.textUrl.setText(items.get(position));
			}
			if(holder.btnDel != null){
				// The listener captures the position bound at this time and is replaced on every
				// bind, so it removes the entry currently shown in the row.
				holder.btnDel.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						serverList.remove(position);
						ServerListAdapter.this.notifyDataSetChanged();
					}
				});
			}
			
			return v;
		}
		
	}

	
	/**
	 * Downloads one thumbnail into its content folder, marks the entry at index_ as having it and
	 * refreshes the list; any failure deletes what was written.
	 */
	private class DownloadThumbnailXML extends AsyncTask<URL, String, String>
	{
		private File file_ = null;
		
		private File currentContentsDir_ = null;
			private String url_;
			private int index_;
			
		public DownloadThumbnailXML(String url, int index, File currentContentsDir)
		{
			url_ = url;
			index_ = index;
			currentContentsDir_ = currentContentsDir;
		}
		@Override
		protected String doInBackground(URL... params)
		{	
			try
			{
				// Set in the background and read in onPostExecute to delete a failed download.
				file_ = new File(currentContentsDir_, THUMBNAIL_FILENAME);
				
				// A false result from NetworkExceptionProcessor.getFile ends the task with "Fail".
				if(NetworkExceptionProcessor.getFile(HomeActivity.this, new URL(url_), networkAlertHandler_, NetworkExceptionProcessor.ALERT_DIALOG, file_, R.drawable.icon) == false)
					return "Fail";
				
				
				ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
				// The entry is looked up by the index given at creation; if the list has shrunk
				// since, get throws and the exception handler returns "Fail".
				ContentsData data = contentsDataList.get(index_);
				if(data != null)
				{
					data.setDownloadThumbnail(true);
				}
			}
			catch (MalformedURLException e)
			{
				Log.e("Net", "(MalformedURLException)Failed in parsing ProductThumbnailXML", e);
				return "Fail";
			}
			catch (Exception e)
			{
				Log.e("Net", "(Exception)Failed in parsing ProductThumbnailXML", e);
				return "Fail";
			}
			
			return "Complete";
		}

		@Override
		protected void onPostExecute(String result)
		{	
			// Anything other than "Complete" removes the thumbnail file, so getView falls back to
			// the placeholder.
			if(result.contentEquals("Complete") == false)
			{
				deleteFile();
			}
			else
			{	
				if(contentsListAdapter_ != null) contentsListAdapter_.notifyDataSetChanged();
				super.onPostExecute(result);
				
			}
			
			
			
		}
		
		private void deleteFile()
		{
			if(file_ != null && file_.exists()) file_.delete();
		}
	}
	
	/**
	 * Downloads an entry's zip into content.zip_ in its folder, resuming from any bytes already
	 * there, and renames it to content.zip on success. The constructor runs on the UI thread and
	 * marks the entry PROGRESS; onPostExecute or onCancelled removes the task from the
	 * application's map and sets the final status.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String>
	{
		private File file_ = null;
		
		private File currentContentsDir_ = null;
		
	    PendingIntent contentIntent;
	    Context context;
	    CharSequence contentTitle;
	    CharSequence contentText;
	    
	    private String url_;
		private String filename_;
		
		/**
		 * Every notification step is guarded by this flag.
		 */
		boolean isNotificationSupported = false;
		/**
		 * Set by cancelDownloadFile and checked on every pass of the read loop.
		 */
		private boolean bCanceled_ = false;
		
		NotificationManager notificationManager;
		
		int icon;
		Notification notification;
		CharSequence tickerText;
		long time;
		
		/**
		 * filename is the entry id: it keys the application's content data and download map, and
		 * names the notification.
		 */
		public DownloadFile(String url, String filename, File currentContentsDir)
		{
			url_ = url;
			filename_ = filename;
			currentContentsDir_ = currentContentsDir;
			if(currentContentsDir_.exists() == false) currentContentsDir_.mkdirs();
			
			ContentsData data = app_.getContentsData(filename_);
			data.setDownloadStatus(DOWNLOAD_STATUS.PROGRESS);
			data.setDownloadProgress(0);
			// Refreshes through the adapter held by the application, so the row switches to the
			// progress view at once.
			if(app_.getContentsListAdapter() != null) app_.getContentsListAdapter().notifyDataSetChanged();
			
			if(isNotificationSupported) downloadNotification();
			
			// Registered in the constructor so that a list reload started before the transfer ends
			// reports PROGRESS for this entry.
			app_.putDownloadFile(data.getId(), this);
		}
		/**
		 * cancel(false) does not interrupt the worker thread; the flag makes the loop stop at its
		 * next read, and because the task is marked cancelled, onCancelled runs instead of
		 * onPostExecute. The partial file stays on disk.
		 */
		public void cancelDownloadFile()
		{
			cancel(false);
			bCanceled_ = true;
		}
		/**
		 * Builds a notification whose id is the hash of the entry id; later updates use the same
		 * id, so each replaces the previous one. Tapping it sends a VIEW intent whose URI carries
		 * the entry id under a custom scheme.
		 */
		public void downloadNotification()
		{
	        notificationManager = (NotificationManager) HomeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        icon = R.drawable.icon;
	        tickerText = HomeActivity.this.getString(R.string.downloading_contents);
	        time = System.currentTimeMillis();

	        notification = new Notification(icon, tickerText, time);

	        context = HomeActivity.this.getApplicationContext();
	        ContentsData data = app_.getContentsData(filename_);
	        contentTitle = data.getName();
	        contentText = "0% complete";

	        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
	        Uri uri = Uri.parse("p4ux://" + filename_);
	        notificationIntent.setData(uri);
	        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        
	        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
	
	        
	        notificationManager.notify(filename_.hashCode(), notification);

		}

		@Override
		protected String doInBackground(String... url)
		{	
			try
			{
				app_.getContentsData(filename_);
				
				// The trailing underscore marks an unfinished download; ContentsListLoadingTask
				// reads it as PROGRESS or FAIL depending on whether a task is registered.
				file_ = new File(currentContentsDir_, "content.zip_");
				
				URLConnection conexion = new URL(url_).openConnection();
				
				
				// A connect or read stall beyond 4 seconds throws, ending the task with "Fail"
				// while keeping the bytes already written.
				conexion.setConnectTimeout(4000);
				conexion.setReadTimeout(4000);

				long currentBytes = 0;
				boolean appendMode = false;
				
				// resume a partial download
				if(file_.exists() == true)
				{
					// For example, 3,000,000 bytes already on disk sends "bytes=3000000-".
					appendMode = true;
					currentBytes = file_.length();
					conexion.addRequestProperty("Range", "bytes=" + currentBytes + "-");
				}
				
				conexion.connect();
				// a server that leaves out the range sends the whole file: write it from the start
				if(appendMode == true && !(conexion instanceof HttpURLConnection && ((HttpURLConnection)conexion).getResponseCode() == HttpURLConnection.HTTP_PARTIAL))
				{
					// With append mode off, FileOutputStream truncates the old partial file and
					// the body is written from the start.
					appendMode = false;
					currentBytes = 0;
				}
				// When a range was granted, this is the number of bytes still to come, not the
				// size of the whole file.
				int lenghtOfFile = conexion.getContentLength();
				
				InputStream input = new BufferedInputStream(conexion.getInputStream());
				OutputStream output = new FileOutputStream(file_, appendMode);
				
				byte buffer[] = new byte[4096];
				long total = currentBytes;
				int count;
				int prev_percent = 0;
				// Total size is what remains plus what is on disk: 3,000,000 on disk and 7,000,000
				// remaining gives 10,000,000, so after the first 4,096-byte chunk the progress is
				// 3,004,096 × 100 / 10,000,000 = 30.
				long contentsBytes = lenghtOfFile + currentBytes;
				while((count = input.read(buffer)) != -1)
			    {
					// The flag is checked before the chunk is counted or written, so a chunk read
					// after cancelling is dropped.
					if(bCanceled_ == true) break;
					total += count;
			        
			        int percent = (int) ((total * 100) / (contentsBytes));
			        // Progress is published only when the whole percentage changes, so at most
			        // about a hundred updates are sent.
			        if(percent != prev_percent) 
			        {
			        	publishProgress(percent);
			        	prev_percent = percent;
			        	
			        }
			        
			        output.write(buffer, 0, count);
			    }

				output.flush();

				output.close();
				input.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "Fail";
			}

			// "Cancel" reaches no callback here, since a cancelled task is routed to onCancelled;
			// onPostExecute only sees "Complete" or "Fail".
			return bCanceled_ ? "Cancel" : "Complete";
		}
		@Override
		protected void onProgressUpdate(Integer...progress)
		{	
			// Runs on the UI thread: the progress is always stored in the entry, but list
			// refreshes are throttled.
			ContentsData data = app_.getContentsData(filename_);
			data.setDownloadProgress(progress[0]);
			if(app_.getContentsListAdapter() != null) 
			{
				long current = System.currentTimeMillis();
				// With updates at 0, 300 and 600 ms and the last refresh long ago, only those at 0
				// and 600 ms refresh the list.
				if(current - lastNotifyTime > 500) 
				{
					app_.getContentsListAdapter().notifyDataSetChanged();
					lastNotifyTime = current;
				}
			}
			
			if(isNotificationSupported)
			{
				contentText = progress[0] + "% " + context.getString(R.string.downloading);;
				notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		        notificationManager.notify(filename_.hashCode(), notification);
			}
		}

		@Override
		protected void onPostExecute(String result)
		{	
			// Removed from the map first, so from here on a list reload reports a leftover partial
			// file as FAIL.
			app_.removeDownloadfile(filename_);
			ContentsData data = app_.getContentsData(filename_);
			
			// Lets the final notification close itself when tapped.
			if(isNotificationSupported) notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			// On failure the status becomes FAIL and content.zip_ stays, so the continue button
			// resumes from its length.
			if(result.contentEquals("Complete") == false)
			{
				data.setDownloadStatus(DOWNLOAD_STATUS.FAIL);
				if(app_.getContentsListAdapter() != null) app_.getContentsListAdapter().notifyDataSetChanged();
				
				if(isNotificationSupported) 
				{
					contentText = context.getString(R.string.contents_download_error);
			        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			        notificationManager.notify(filename_.hashCode(), notification);
				}

				return;
			}
			else
			{
				// The rename makes content.zip exist, which is what ContentsListLoadingTask reads
				// as SUCCESS on later loads.
				File newFile = new File(currentContentsDir_, "content.zip");
				file_.renameTo(newFile);
				data.setDownloadStatus(DOWNLOAD_STATUS.SUCCESS);
				if(app_.getContentsListAdapter() != null) app_.getContentsListAdapter().notifyDataSetChanged();
				
				if(isNotificationSupported)
				{
					contentText = context.getString(R.string.contents_download_complete);
			        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
			        notificationManager.notify(filename_.hashCode(), notification);
				
				}
				super.onPostExecute(result);
			}
		}
		/**
		 * The cleanup matches the failure path, with the stop message in the notification.
		 */
		@Override
		protected void onCancelled()
		{
			app_.removeDownloadfile(filename_);
			ContentsData data = app_.getContentsData(filename_);
			data.setDownloadStatus(DOWNLOAD_STATUS.FAIL);
			if(app_.getContentsListAdapter() != null) app_.getContentsListAdapter().notifyDataSetChanged();
			
			if(isNotificationSupported)
			{
				contentText = context.getString(R.string.contents_download_stop);
		        notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		        notificationManager.notify(filename_.hashCode(), notification);
			}
			
			super.onCancelled();
		}
		
	}
	
	/**
	 * Loads the catalogue from the network or its cached copy, parses the book entries and, on
	 * success, replaces the application's content list and sets each entry's status. The
	 * constructor runs on the UI thread and shows the loading spinner.
	 */
	private class ContentsListLoadingTask extends AsyncTask<URL, String, String>
	{
		private URL url_;
		ArrayList<ContentsData> tempContentsDataList = new ArrayList<ContentsData>();
		File file_;
		boolean isLocal_ = false;
		public ContentsListLoadingTask(boolean isLocal)
		{	
			// The first server list entry becomes the URL to load.
			if (isAccessibleSeverList && serverList.size() > 0) {
				mServerUrl = serverList.get(0);
			}
			
			findViewById(R.id.load_progress).setVisibility(View.VISIBLE);
			
			isLocal_ = isLocal;
			// With neither Wi-Fi nor mobile connected, the cached file is read instead of
			// downloading.
			if(checkNetworkStatus() == false)
				isLocal_ = true;

			String temp[] = null;
			if (isAccessibleSeverList) {
				temp = mServerUrl.split("\\/");
			} else {
				temp = Server.URL.split("\\/");
			}
			String fileName = temp[temp.length-1];
			file_ = new File(contentsDir_.getPath() + "/" + fileName);
			
			// A malformed URL is only logged, leaving url_ null.
			try
			{
				if (isAccessibleSeverList) {
					url_ = new URL(mServerUrl);
				} else {
					url_ = new URL(Server.URL);
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			
			// Checks the constructor argument, not isLocal_: a requested local load without a
			// cached file falls back to the network, while a switch to local caused by having no
			// network stays local even without the file.
			if(isLocal == true)
			{
				if(file_.exists() == false)
					isLocal_ = false;
			}
		}
		@Override
		protected String doInBackground(URL... params)
		{	
			try
			{
				// A start tag with a known name sets its flag; the next text event stores its text
				// in the matching field and clears the flag.
				boolean isName = false, isThumbnail = false,  isId = false, isZipurl = false, isIcon = false, isTrackerID = false;
				String name = "", thumbnail = "", id= "", zipurl= "", icon= "", trackerID= "";
				
				LoadXmlData loadXmldata= new LoadXmlData();
				

				// Local mode parses the cached file directly; otherwise the catalogue is
				// downloaded over the cached file first. A failed download gives "NetworkFail", a
				// failed parse gives "LocalFail".
				if(isLocal_ == true || NetworkExceptionProcessor.getFile(HomeActivity.this, url_, networkAlertHandler_, NetworkExceptionProcessor.ALERT_DIALOG, file_, R.drawable.icon) == true)
				{
					if(NetworkExceptionProcessor.processXmlInLocal(HomeActivity.this, file_, loadXmldata, networkAlertHandler_, NetworkExceptionProcessor.ALERT_DIALOG) == false)
					{
						return "LocalFail";
					}
				}
				else
				{
					return "NetworkFail";
				}

				int eventType= loadXmldata.parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					switch (eventType)
					{
					case XmlPullParser.START_DOCUMENT:

						break;

					case XmlPullParser.START_TAG:
						String tagName = loadXmldata.parser.getName();

						if (tagName.compareTo("name")== 0)
							isName = true;
						else if (tagName.compareTo("thumbnail")== 0)
							isThumbnail = true;
						else if (tagName.compareTo("id")== 0)
							isId = true;
						else if (tagName.compareTo("zipurl")== 0)
							isZipurl = true;
						else if (tagName.compareTo("icon")== 0)
							isIcon = true;
						else if (tagName.compareTo("trackingID")== 0)
							isTrackerID = true;
											
						break;

					case XmlPullParser.TEXT:
						if (isName)
						{
							isName = false;
							name = loadXmldata.parser.getText();
							name.getBytes("UTF-8");
							// A literal backslash-n in the name becomes a real line break; only
							// the text up to the second such pair is kept, so a, pair, b, pair, c
							// becomes a, line break, b.
							if(name.contains("\\n")){
								String temp1 = name.split("\\\\n")[0]+"\n";
								String temp2 = name.split("\\\\n", -1)[1];
								name = temp1+temp2;
							}
						} else if (isThumbnail)
						{
							isThumbnail = false;
							thumbnail = loadXmldata.parser.getText();
						} else if (isId)
						{
							isId = false;
							id = loadXmldata.parser.getText();
						} else if (isZipurl)
						{
							isZipurl = false;
							zipurl = loadXmldata.parser.getText();
						} else if (isIcon)
						{
							isIcon = false;
							icon = loadXmldata.parser.getText();
						} else if (isTrackerID)
						{
							isTrackerID = false;
							trackerID = loadXmldata.parser.getText();
						}
						
						break;

					case XmlPullParser.END_TAG:

						String endTagName = loadXmldata.parser.getName();
						// Each closing book tag turns the collected fields into one entry, kept
						// only if its id stays inside contentsDir_. The fields are then reset, so
						// a tag missing from the next book does not inherit this book's value.
						if (endTagName.compareTo("book") == 0)
						{
							ContentsData contentsData = new ContentsData();
							
							contentsData.setName(name);
							contentsData.setThumbnail(thumbnail);
							contentsData.setId(id);
							contentsData.setZipurl(zipurl);
							contentsData.setIcon(icon);
							contentsData.settrackerID(trackerID);
							
							if(isInsideContentsDir(id))
								tempContentsDataList.add(contentsData);
							
							name 		= "";
							thumbnail 	= "";
							id = "";
							zipurl = "";
							icon = "";
							trackerID = "";
						}
						break;
					}
					// A parse error throws here and the task ends with "Fail".
					eventType = loadXmldata.parser.next();
				}

			}
			catch (Exception e)
			{
				Log.e("Net", "(Exception)Failed in parsing ContentsListLoadingTask", e);
				return "Fail";
			}

			return "Complete";
		}

		@Override
		protected void onPostExecute(String result)
		{
			findViewById(R.id.load_progress).setVisibility(View.GONE);
			
			if (result.contentEquals("Complete") == false)
			{
				// A network failure with a cached catalogue on disk retries once in local mode;
				// any other failure is only logged and the current list stays as it was.
				if(result.equals("NetworkFail") && file_.exists())
				{
					contentsListLoadingTask_ = new ContentsListLoadingTask(true);
					contentsListLoadingTask_.execute();
				}
				Log.w("Net", "Failed in ContentsListLoadingTask");
			}
			else
			{
				// Replaces the whole shared list, so positions from before the reload may now
				// refer to other entries.
				app_.clearContentsData();
				app_.putAllContentsData(tempContentsDataList);
				
				if(contentsListAdapter_ != null) contentsListAdapter_.notifyDataSetChanged();
				ArrayList<ContentsData> contentsDataList = app_.valuesContentsData();
				
				int size = contentsDataList.size();
				// Only the first five entries get thumbnail handling now: with 12 entries, indexes
				// 0 to 4; the rest wait for the scroll handler.
				int downloadSize = size > 5 ? 5 : size;
				
				for(int i = 0; i < size; i++)
				{
					ContentsData data = contentsDataList.get(i);
					if(data != null)
					{
						File currentContentsDir = getCurrentContentsDir(data);
						if(i < downloadSize)
						{	
							// In local mode no thumbnail is fetched; an existing thumbnail file on
							// disk is simply marked as present.
							if(isLocal_ == true)
							{
								File file = new File(currentContentsDir, THUMBNAIL_FILENAME);
								if(file.exists() == true)
								{
									data.setDownloadThumbnail(true);
								}
							}
							else
							{
								downloadThumbnailXML_ = new DownloadThumbnailXML(data.getThumbnail(), i, currentContentsDir);
								downloadThumbnailXML_.execute();
							}
						}
						
						// Status comes from the folder: content.zip gives SUCCESS; otherwise
						// content.zip_ gives PROGRESS when a task for the id is registered and
						// FAIL when none is; with neither file, INIT.
						File zipFile = new File(currentContentsDir, "content.zip");
						File downloadingFile = new File(currentContentsDir, "content.zip_");
						if(zipFile.exists() == true)
						{
							data.setDownloadStatus(DOWNLOAD_STATUS.SUCCESS);
						}
						else if(downloadingFile.exists() == true)
						{
							if(app_.containsKeyInDownloadMap(data.getId()) == true)
							{
								data.setDownloadStatus(DOWNLOAD_STATUS.PROGRESS);
							}
							else
							{
								data.setDownloadStatus(DOWNLOAD_STATUS.FAIL);
							}
						}
						else
						{
							data.setDownloadStatus(DOWNLOAD_STATUS.INIT);
						}
					}
				}
				
				// A second refresh shows the statuses just set, and the list is made visible.
				if(contentsListAdapter_ != null) contentsListAdapter_.notifyDataSetChanged();
				listView_.setVisibility(View.VISIBLE);

				super.onPostExecute(result);
			}
		}
	}
	/**
	 * Test-mode loader: scans a separate folder for subfolders holding document.dbx or document.st
	 * and lists their names, behind a modal spinner.
	 */
	private class LocalContentsListLoadingTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		@Override
		protected Void doInBackground(Void... params)
		{
			// contentsDir_ is replaced here, so in test mode the view buttons open folders from
			// this one.
			contentsDir_ = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Player4UX_test");
			contentsDir_.mkdirs();
			// create .nomedia file
			File file = new File(contentsDir_, ".nomedia");
			if(file.exists() == false)
			{
				try
				{
					file.createNewFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			String contentsDirectory[] = contentsDir_.list();
			// list() gives null when the folder cannot be read, and this loop expects an array.
			for(String dir : contentsDirectory)
			{
				if(new File(contentsDir_, dir).isDirectory() == true && new File(contentsDir_ + "/" + dir, "document.dbx").exists() == true)
				{
					localContentsList.add(dir);
				} else if(new File(contentsDir_, dir).isDirectory() == true && new File(contentsDir_ + "/" + dir, "document.st").exists() == true) {
					localContentsList.add(dir);
				}
			}
			return null;
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(HomeActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			// The adapter is created only after the scan, so its getCount sees the filled list.
			localContentsListAdapter_ = new LocalContentsListAdapter();
			listView_.setVisibility(View.VISIBLE);
			listView_.setAdapter(localContentsListAdapter_);
		}
	}
	
	/**
	 * True when either Wi-Fi or mobile data reports connected; a missing network type counts as
	 * not connected, and other network types are not checked.
	 */
	private boolean checkNetworkStatus()
	{
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo ni = null;
		boolean isWifiConn = false;
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if(ni != null)
		{
			isWifiConn = ni.isConnected();
		}

		boolean isMobileConn = false;
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(ni != null)
		{
			isMobileConn = ni.isConnected();
		}

		if(isWifiConn || isMobileConn)
			return true;
		else
			return false;
	}
}
