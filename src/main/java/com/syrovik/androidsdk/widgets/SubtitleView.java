package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.syrovik.androidsdk.net.models.videos.SubtitleModel;
import com.syrovik.androidsdk.net.models.videos.SubtitlesModel;

/**
 * While attached, it polls the player position every 50 ms and shows, in lower case, the subtitle
 * word whose time window covers it.
 */
public class SubtitleView extends AppCompatTextView implements Runnable {

    private SimpleExoPlayer player;
    private SubtitlesModel subtitles;
    /**
     * Start time of the last word shown, so repeated ticks inside one word's window don't append
     * it again; -1 before any, so a word starting at 0 is shown.
     */
    long lastStartTime = -1;
    String currentText = "";


    public SubtitleView(Context context) {
        super(context);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(this, 50);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(this);
    }

    @Override
    public void run() {
        long startTime;
        long endTime;
        String word;

        if (this.player != null && this.subtitles !=null && this.subtitles.getItemModels()!=null) {

            for (SubtitleModel subItem : this.subtitles.getItemModels()) {

                startTime = subItem.getStartTime();
                endTime = subItem.getEndTime();
                word = subItem.getWord();
                // Matches within 30 ms of either end. For example, a word from 1000 to 1200
                // matches at positions 970 to 1230.
                if (player.getCurrentPosition() >= startTime && player.getCurrentPosition() <= endTime
                        || player.getCurrentPosition() - 30 >= startTime && player.getCurrentPosition() - 30 <= endTime
                        || player.getCurrentPosition() + 30 >= startTime && player.getCurrentPosition() + 30 <= endTime) {

                    // A new word is appended only if the text stays under 60 characters and the
                    // word starts within 1500 ms after the last shown word. Otherwise (also after a
                    // seek back) the text restarts with this word alone.
                    if (startTime > lastStartTime && getText().length() + word.length() < 60 && startTime - lastStartTime <= 1500) {
                        // the last word appeared at most 1.5 sec ago
                        if (getText().length() + word.length() > 20 && !currentText.contains("\n")) {
                            // in case the length exceeds 20 characters with the next word, we want to move the word to a new line
                            currentText = getText() + word + "\n";
                        } else if (currentText.contains("\n")) {
                            currentText = getText() + word + " ";
                        } else {
                            currentText = getText() + word + " ";
                        }
                        lastStartTime = startTime;
                        setText(currentText.toLowerCase());
                    } else if (startTime != lastStartTime) {
                        currentText = word + " ";
                        lastStartTime = startTime;
                        setText(currentText.toLowerCase());
                    }
                    // Only the first matching item is handled per tick.
                    break;
                }
            }
        }
        // Rescheduled even when nothing matched, so a player or subtitles set after attaching
        // still take effect.
        postDelayed(this, 50);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setSubSource(@Nullable SubtitlesModel subtitles) {
        this.subtitles = subtitles;
    }

}
