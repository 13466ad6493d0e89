/*
 * Mutable holder of one scene page's quiz result: its correct-answer count and total-question
 * count, each read and written through a getter/setter pair.
 */
package com.soltaren.hypermedia.data;

public class SceneCorrectMessage {
	
	private int ScenePage;
	private int CorrectAnswerCnt;
	private int TotalQuestionCnt;
	
	public int  getScenePage()
	{
		return ScenePage;
	}
	public void setScenePage(int value)
	{
		ScenePage = value;
	}
	public int  getCorrectAnswerCnt()
	{
		return CorrectAnswerCnt;
	}
	/**
	 * Setters store any int unchecked, so nothing keeps the correct count within the total.
	 */
	public void setCorrectAnswerCnt(int value)
	{
		CorrectAnswerCnt = value;
	}
	public int  getTotalQuestionCnt()
	{
		return TotalQuestionCnt;
	}
	public void setTotalQuestionCnt(int value)
	{
		TotalQuestionCnt = value;
	}
}
