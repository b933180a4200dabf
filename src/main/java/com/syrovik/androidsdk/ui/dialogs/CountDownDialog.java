/*
 * Shows a countdown from the ARG_INITIAL_TIME argument and updates a text view on each tick of a
 * CountDownHandler. When the count reaches zero, it notifies the listener and dismisses itself.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;
import android.widget.TextView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.recorder.CountDownHandler;

public class CountDownDialog extends BaseNoFrameDialog {
	public static final String ARG_INITIAL_TIME = "ARG_INITIAL_TIME";
	private CountDownHandler countDownHandler;
	private Listener listener;

	@Override
	public int getLayoutId() {
		return R.layout.dialog_countdown;
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if (args != null && args.containsKey(ARG_INITIAL_TIME)) {
			final TextView countDownView = root.findViewById(R.id.tv_countdown);
			int initialTime = args.getInt(ARG_INITIAL_TIME);
			// A zero or negative time dismisses the dialog at once without calling the listener; a
			// missing argument leaves the dialog open.
			if (initialTime > 0) {
				countDownHandler = new CountDownHandler();
				countDownHandler.addListener(time -> {
					countDownView.setText(String.valueOf(time));
					if (time == 0) {
						if (listener != null) {
							listener.finished();
						}
						dismiss();
					}
				});
				countDownHandler.start(initialTime);
			} else {
				dismiss();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the handler halts ticks while the dialog is off screen; onStart builds a new
		// handler, so the count restarts from the initial time.
		if (countDownHandler != null) {
			countDownHandler.stop();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		void finished();
	}
}
