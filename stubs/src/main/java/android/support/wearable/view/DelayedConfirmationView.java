// Stand-in for the Wear support library's confirmation view: no watch device exists here (see README).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Countdown view: tells its listener when the time runs out or when it is tapped. No drawing. */
public class DelayedConfirmationView extends View {
    private long totalTimeMs;
    private DelayedConfirmationListener listener;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimerSelected(DelayedConfirmationView.this);
                }
            }
        });
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    /** Starts the countdown. */
    public void start() {
        postDelayed(finish, totalTimeMs);
    }

    /** Cancels a pending countdown. */
    public void reset() {
        removeCallbacks(finish);
    }

    /** Told when the countdown ends or the view is tapped. */
    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
