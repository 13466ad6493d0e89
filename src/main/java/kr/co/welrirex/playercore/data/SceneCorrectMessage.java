/*
 * Holds three integer tallies for one scene: its page, the number of correct answers and the
 * number of questions, each read and written through a plain getter and setter pair.
 */
package kr.co.welrirex.playercore.data;

public class SceneCorrectMessage {

    /**
     * All three default to zero until set, and the setters store any int without checking that the
     * correct count stays within the total.
     */
    private int CorrectAnswerCnt;
    private int ScenePage;
    private int TotalQuestionCnt;

    public int getScenePage() {
        return ScenePage;
    }

    public void setScenePage(int scenePage) {
        ScenePage = scenePage;
    }

    public int getCorrectAnswerCnt() {
        return CorrectAnswerCnt;
    }

    public void setCorrectAnswerCnt(int correctAnswerCnt) {
        CorrectAnswerCnt = correctAnswerCnt;
    }

    public int getTotalQuestionCnt() {
        return TotalQuestionCnt;
    }

    public void setTotalQuestionCnt(int totalQuestionCnt) {
        TotalQuestionCnt = totalQuestionCnt;
    }
}
