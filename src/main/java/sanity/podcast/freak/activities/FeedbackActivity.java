package sanity.podcast.freak.activities;

import android.content.Intent;
import android.os.Bundle;

import sanity.podcast.freak.databinding.FeedbackActivityBinding;

/**
 * Feedback form opened from the rate dialog: the text written is handed to a mail or messaging
 * app chosen by the user.
 */
public class FeedbackActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedbackActivityBinding binding = FeedbackActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btFeedback.setOnClickListener(v -> {
            String text = binding.etFeedback.getText().toString().trim();
            if (text.isEmpty())
                return;
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, getTitle())
                    .putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(send, getTitle()));
            finish();
        });
    }
}
