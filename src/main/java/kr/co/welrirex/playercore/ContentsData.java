/*
 * A bean for one entry of the contents list plus the row's download state. A new entry starts at
 * INIT with progress 0 and its thumbnail not yet fetched. Every setter stores its value as given,
 * with no checks.
 */
package kr.co.welrirex.playercore;

/**
 * One <book> of the contents list, with the state of its row: whether its thumbnail was fetched,
 * and how far its zip download has come.
 */
public class ContentsData {

	/**
	 * The stages a row's zip download can be in; a new entry starts at INIT.
	 */
	public enum DOWNLOAD_STATUS { INIT, PROGRESS, FAIL, SUCCESS }

	private String name;
	private String thumbnail;
	private String id;
	private String zipurl;
	/**
	 * Has a setter but no getter here.
	 */
	private String icon;
	private String trackerID;
	private boolean downloadThumbnail = false;
	private DOWNLOAD_STATUS downloadStatus = DOWNLOAD_STATUS.INIT;
	private int downloadProgress = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getZipurl() {
		return zipurl;
	}

	public void setZipurl(String zipurl) {
		this.zipurl = zipurl;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String gettrackerID() {
		return trackerID;
	}

	public void settrackerID(String trackerID) {
		this.trackerID = trackerID;
	}

	public boolean isDownloadThumbnail() {
		return downloadThumbnail;
	}

	public void setDownloadThumbnail(boolean downloadThumbnail) {
		this.downloadThumbnail = downloadThumbnail;
	}

	public DOWNLOAD_STATUS getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DOWNLOAD_STATUS downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/** Percent of the zip received, 0 to 100. */
	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
}
