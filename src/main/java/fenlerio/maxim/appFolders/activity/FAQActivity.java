package fenlerio.maxim.appFolders.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.common.dialog.DialogUtil;

/**
 * Lists the questions in order; pressing a question shows its answer under it.
 */
public class FAQActivity extends BaseAFActivity {

    private static final int[] QUESTIONS = {
        R.string.question_1, R.string.question_2, R.string.question_3, R.string.question_4,
        R.string.question_5, R.string.question_6, R.string.question_7, R.string.question_8,
        R.string.question_9, R.string.question_10, R.string.question_11, R.string.question_12,
        R.string.question_13, R.string.question_14, R.string.question_15, R.string.question_last
    };

    /**
     * Same length and order as QUESTIONS.
     */
    private static final int[] ANSWERS = {
        R.string.answer_1, R.string.answer_2, R.string.answer_3, R.string.answer_4,
        R.string.answer_5, R.string.answer_6, R.string.answer_7, R.string.answer_8,
        R.string.answer_9, R.string.answer_10, R.string.answer_11, R.string.answer_12,
        R.string.answer_13, R.string.answer_14, R.string.answer_15, R.string.answer_last
    };

    /**
     * What is tracked when a question is pressed; same length and order as QUESTIONS.
     */
    private static final int[] LABELS = {
        R.string.label_1, R.string.label_2, R.string.label_3, R.string.label_4,
        R.string.label_5, R.string.label_6, R.string.label_7, R.string.label_8,
        R.string.label_9, R.string.label_10, R.string.label_11, R.string.label_12,
        R.string.label_13, R.string.label_14, R.string.label_15, R.string.label_last
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faq);

        final int padding = getResources().getDimensionPixelSize(R.dimen.faqQuestionPadding);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < QUESTIONS.length; i++) {
            final TextView answer = DialogUtil.createTextView(this, getString(ANSWERS[i]));
            answer.setPadding(padding, 0, padding, padding);
            answer.setVisibility(View.GONE);

            final TextView question = DialogUtil.createTextView(this, getString(QUESTIONS[i]));
            question.setPadding(padding, padding, padding, padding);
            final String label = getString(LABELS[i]);
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackEvent("question", label, 0);
                    answer.setVisibility(View.VISIBLE);
                }
            });

            layout.addView(question);
            layout.addView(answer);
        }

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        onLoaded(new Runnable() {
            @Override
            public void run() {
                if (AFPreferences.mustShowHints()) {
                    Toast.makeText(FAQActivity.this, R.string.press_the_question_to_see_the_answer, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected String getPageName() {
        return "faq";
    }
}
