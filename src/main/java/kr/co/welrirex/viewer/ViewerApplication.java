/*
 * Holds state at application level so that several activities can share it: downloads keyed by
 * file name, the loaded list of contents data, and the home screen's list adapter. The methods are
 * thin wrappers over one HashMap and one ArrayList.
 */
package kr.co.welrirex.viewer;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import kr.co.welrirex.playercore.ContentsData;
import kr.co.welrirex.viewer.HomeActivity.ContentsListAdapter;
import kr.co.welrirex.viewer.HomeActivity.DownloadFile;

public class ViewerApplication extends Application {
	
	/**
	 * Keys are file names; putDownloadFile replaces any entry with the same name and returns the
	 * old one, or null.
	 */
	HashMap<String, DownloadFile> downloadMap = new HashMap<String, DownloadFile>();
	private ArrayList<ContentsData> contentsList = new ArrayList<ContentsData>();
	
	private ContentsListAdapter contentsListAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	public boolean containsKeyInDownloadMap(String fileName) {
		return downloadMap.containsKey(fileName);
	}
	
	public DownloadFile getDownloadFile(String fileName) {
		return downloadMap.get(fileName);
	}
	
	public DownloadFile putDownloadFile(String fileName, DownloadFile downloadFile) {
		return downloadMap.put(fileName, downloadFile);
	}
	
	public DownloadFile removeDownloadfile(String fileName) {
		return downloadMap.remove(fileName);
	}
	
	/**
	 * Returns the map's own values view, so later puts and removes show through it.
	 */
	public Collection<DownloadFile> valuesDownloadFile() {
		return downloadMap.values();
	}

	/**
	 * Scans linearly and returns the first entry whose getId() matches contentsName exactly and
	 * case for case, or null if none does.
	 */
	public ContentsData getContentsData(String contentsName) {
		ContentsData contentsData=null;
		for (ContentsData data : contentsList) {
			if (data.getId().contentEquals(contentsName)) {
				contentsData = data;
				break;
			}
		}
		return contentsData;
	}
	
	public ArrayList<ContentsData> valuesContentsData() {
		// Returns the stored list itself, so changes made by callers alter the shared contents.
		return contentsList;
	}
	
	public void clearContentsData() {
		contentsList.clear();
	}
	
	public void putAllContentsData(ArrayList<ContentsData> dataList) {
		// Appends without dropping duplicates; call clearContentsData first to replace the list
		// rather than grow it.
		contentsList.addAll(dataList);
	}
	
	public int sizeContentsData() {
		return contentsList.size();
	}
	
	public void setContentsListAdapter(ContentsListAdapter adapter) {
		contentsListAdapter = adapter;
	}

	public ContentsListAdapter getContentsListAdapter() {
		return contentsListAdapter;
	}
}
