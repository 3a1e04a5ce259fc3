// Stand-in for the question store behind the app's REST API and multiplayer server: loads the
// sample questions from /questions.json on the class path and hands them out as the app parses them.
package stubs;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QuestionBank {
    public static final String IMAGE_PATH = "/images/question-image.png";
    public static final int CATEGORY_ALL = 1;

    static class Answer {
        int answerId;
        String answerText;
    }

    static class Question {
        int questionId;
        int categoryId;
        String questionText;
        int difficulty;
        String image;
        String imageAttribution;
        int answerId;
        List<Answer> answers;
    }

    static class Bank {
        List<Question> questions;
    }

    private final List<Question> mQuestions;

    public QuestionBank() {
        try (Reader reader = new InputStreamReader(
                QuestionBank.class.getResourceAsStream("/questions.json"), StandardCharsets.UTF_8)) {
            mQuestions = new Gson().fromJson(reader, Bank.class).questions;
        } catch (Exception e) {
            throw new IllegalStateException("Can't read /questions.json", e);
        }
    }

    /**
     * Picks count questions of the category (1 = any) at random, without repeats unless the pool
     * is smaller than count. Image URLs point at apiBaseUrl (e.g. http://localhost:8090/api).
     */
    public synchronized List<Map<String, Object>> pick(int categoryId, int count, boolean images, String apiBaseUrl) {
        List<Question> pool = new ArrayList<>();
        for (Question q : mQuestions) {
            if ((categoryId == CATEGORY_ALL || q.categoryId == categoryId) && (images || q.image == null)) {
                pool.add(q);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        while (result.size() < count && !pool.isEmpty()) {
            Collections.shuffle(pool);
            for (int i = 0; i < pool.size() && result.size() < count; i++) {
                result.add(toMap(pool.get(i), apiBaseUrl));
            }
        }
        return result;
    }

    private static Map<String, Object> toMap(Question q, String apiBaseUrl) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("questionId", q.questionId);
        map.put("questionText", q.questionText);
        map.put("difficulty", q.difficulty);
        map.put("image", q.image == null ? null : apiBaseUrl + IMAGE_PATH);
        map.put("imageAttribution", q.imageAttribution);
        map.put("answerId", q.answerId);
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Answer a : q.answers) {
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("answerId", a.answerId);
            answer.put("answerText", a.answerText);
            answers.add(answer);
        }
        map.put("answers", answers);
        return map;
    }
}
