package org.lantetor.taomobile.models;

/**
 * One question of a log entry with its stored answer.
 */
public class QuestionAnswerTuple {

    /**
     * Plain holder; both fields stay null until set.
     */
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
