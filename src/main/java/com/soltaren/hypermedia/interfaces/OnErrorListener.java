package com.soltaren.hypermedia.interfaces;

public interface OnErrorListener {
	/**
	 * Fields in an interface are implicitly public static final. Each hex value equals the decimal
	 * in its comment, e.g. 0x7d1 = 7*256 + 13*16 + 1 = 2001.
	 */
	public final int ERROR_NOT_FOUND_FILE = 0x7d1;  //2001, 파일을 찾을 수 없습니다.
	public final int ERROR_NOT_LOAD_FILE = 0x7d2; //2002, 파일을 불러 오는데 실패했습니다.
	public final int ERROR_NOT_APPLAUNCHURL = 0x7d3; //2003, APPLaunchURL 토큰이 존재하지 않습니다.
	public final int ERROR_NOT_OPEN_URL = 0x7d4; //2004, URL을 열수 없습니다.
	public final int ERROR_OBJECT_VERSION_MISSMATCH = 0x7d5; //2005, 오브젝트 버전이 맞지 않습니다.
	public final int ERROR_NOT_OBJECT_LOAD = 0x7d6; //2006, 오브젝트를 불러오는데 실패 하였습니다.
	public final int ERROR_ACTION_VERSION_MISSMATCH = 0x7d7; //2007, 불러들일 액션 버전이 맞지 않습니다.
	public final int ERROR_CONTENTS_VERSION_LATER = 0x7d8; //2008, 발행된 컨텐츠의 버전이 더 높습니다. APP을 업데이트해주세요.
	
	/**
	 * Codes are grouped by hundreds: 20xx file and content, 21xx GL, 22xx video, 23xx audio, from
	 * 2350 recording, 26xx device and camera.
	 */
	public final int ERROR_NOT_GL_VIEW = 0x834; //2100, GL 객체가 존재하지 않습니다.
	public final int ERROR_NOT_GL_VIEW_INIT = 0x835; //2101, GL 객체의 초기화를 실패 하였습니다.
	public final int ERROR_NOT_LOAD_GL_VIEW = 0x836; //2102, GL 객체를 불러 오는데 실패했습니다.
	
	public final int ERROR_NOT_VIDEO = 0x898; //2200, 비디오 플레이어가 존재하지 않습니다.
	public final int ERROR_NOT_VIDEO_LOAD = 0x899; //2201, 비디오 오브젝트를 불러오는데 실패 하였습니다.
	public final int ERROR_NOT_FOUND_VIDEO_PATH = 0x89a; //2202, 동영상을 찾을 수 없습니다.
	public final int ERROR_NOT_VIDEO_FRAME_INIT = 0x89b; //2203, 동영상의 기본 정보를 불러오는데 실패 하였습니다. \n(타이틀,제목 등)
	
	public final int ERROR_NOT_AUDIO = 0x8fc; //2300, 오디오 플레이어가 존재하지 않습니다.
	public final int ERROR_NOT_AUDIO_LOAD = 0x8fd; //2301, 오디오 오브젝트를 가져오는데 실패 하였습니다.
	public final int ERROR_NOT_FOUND_AUDIO_PATH = 0x8fe; //2302, 오디오 파일을 열수 없습니다.
	public final int ERROR_NOT_AUDIO_PLAY = 0x8ff; //2303, 오디오 오브젝트를 플레이하는데 실패 하였습니다.
	public final int ERROR_NOT_AUDIO_SAVE = 0x900; //2304, 오디오 파일을 저장하는데 실패 하였습니다.
	
	public final int ERROR_NOT_AUDIO_RECORD = 0x92e; //2350, 오디오 레코더가 존재하지 않습니다.
	public final int ERROR_NOT_AUDIO_RECORD_LOAD = 0x92f; //2351, 오디오 레코딩 오브젝트를 가져오는데 실패 하였습니다.
	public final int ERROR_NOT_FOUND_AUDIO_RECORD_PATH = 0x930; //2352, 오디오 레코딩 파일을 저장할 수 없습니다.
	public final int ERROR_NOT_AUDIO_RECORD_PLAY = 0x931; //2353, 오디오 레코딩을 재생하는데 실패 하였습니다.
	
	public final int ERROR_NOT_DIVCE_HARDWERE = 0xa28; //2600, 장치의 하드웨어에 문제가 발생 하였습니다.
	public final int ERROR_NOT_FOUND_CAMERA = 0xa33; //2611, 카메라를 찾을 수 없습니다.
	public final int ERROR_NOT_TAKEPICTURE_CAMERA = 0xa34; //2612, 사진을 찍는데 실패했습니다.
	public final int ERROR_NOT_OPEN_CAMERA = 0xa35; //2613, 카메라를 열수 없습니다.
	public final int ERROR_NOT_ACTIVE_CAMERA = 0xa36; //2614, 6카메라가 활성되 되지 않았습니다.
	
	/**
	 * 2041 and 2042 fall inside the 20xx file range, not in a block of their own.
	 */
	public final int ERROR_CAPTURE_FAULT = 0x7f9; //2041, 캡쳐를 실패 하였습니다.
	public final int ERROR_WALLPAPER_FAULT = 0x7fa; //2042, 월페이퍼 설정에 실패 하였습니다.
	
	public final int ERROR_ETC = 0xb54; //2900, 기타 오류가 발생 하였습니다.
	
	public final int ERROR_SYSTEM = 0xbb8; //3000, 시스템 오류가 발생 하였습니다.
	
	
	/**
	 * The code is a plain int, so a value outside this list still compiles and can arrive here.
	 */
	public void onError(int error_code);
}
