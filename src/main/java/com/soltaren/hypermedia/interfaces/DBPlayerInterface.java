package com.soltaren.hypermedia.interfaces;

import android.graphics.Bitmap;

public interface DBPlayerInterface {
	public int getCurrentPageIndex(); // 현재 미디어북의 인덱스
	public int getTotalNumberOfPages(); // 해당 문서의 전체 페이지
	public int getCurrentSceneIndex(); // 현재 씬의 인덱스
	public int getTotalNumberOfScene(); // 현재 씬의 전체 씬의 갯수
	public boolean isLastSence(); // 마지막 씬을 재생하였는지 알아 볼 수있음
	/**
	 * Takes both a page and a scene number; whether either counts from 0 or 1 is not fixed here.
	 */
	public void skipTo(int pageNo, int sceneNo); // 원하는 페이지로 이동시킬 수 있는 함수
	/**
	 * Each setter takes a single listener of its type.
	 */
	public void setOnCloseListener(OnCloseListener listener); // 닫기 버튼을 눌렀을때 호출되는 콜백 함수
	public void setOnPageChangeListener(OnPageChangeListener listener); //페이지 넘길때 이벤트 받는 콜백 함수
	public void setOnErrorListener(OnErrorListener listener); //에러 발생했을때 호출되는 콜백 함수
	public void setOnBookmarkChangeListener(OnBookmarkChangeListener listener); //북마크 추가/제거시 이벤트 받는 콜백 함수
	public void setOnShareListener(OnShareListener listener);//공유 버튼을 눌렀을때 호출되는 콜백 함수
	public Bitmap getScreenCaptrue(); // 현재 화면 캡쳐할 수있음 (공유할때 유용하게 쓰일듯)
}
