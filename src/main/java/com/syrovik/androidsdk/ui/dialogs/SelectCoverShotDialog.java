/*
 * Lets the user pick a cover image for a video file. It loads frames at the start, quarter, half
 * and end of the video off the main thread and shows them in a two-column grid. On a tap it saves
 * the chosen bitmap into the recorder cache and hands the saved file to the listener. onStart
 * loads only after initViews has read the file from ARG_PATH, and the dialog stays non-cancelable
 * until loading ends.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;

public class SelectCoverShotDialog extends BaseNoFrameDialog {
	public static final String TAG = SelectCoverShotDialog.class.getSimpleName();
	private File file;
	private CoverShotAdapter adapter;
	private Disposable disposable;
	private OnCoverSelectedListener listener;

	private void loadThumbnails() {
		Uri uri = Uri.fromFile(file);

		Context context = getContext();
		if (context != null) {
			// For example, a 10000 ms video yields frames at 0, 2500, 5000 and 10000 ms.
			long duration = FileUtils.getDurationMillis(uri, context);
			// a restart loads the thumbnails again, in place of those shown
			adapter.setData(Collections.emptyList());

			// The loads run on an IO thread, and each bitmap is added on the main thread as it
			// arrives. An error ends the stream and is logged. doFinally makes the dialog
			// cancelable after completion, error or disposal.
			disposable = Observable.fromCallable(() -> FileUtils.loadVideoThumbAtTime(uri, 0L, context))
					.mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumbAtTime(uri, duration / 4L, context)))
					.mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumbAtTime(uri, duration / 2L, context)))
					.mergeWith(Observable.fromCallable(() -> FileUtils.loadVideoThumbAtTime(uri, duration, context)))
					.doFinally(() -> setCancelable(true))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(adapter::addItem, ZLog::e);
		}
	}

	/**
	 * Builds the dialog with its listener set directly and the video file stored as a serializable
	 * ARG_PATH argument.
	 */
	public static SelectCoverShotDialog getInstance(@NonNull OnCoverSelectedListener listener, @NonNull File file) {
		SelectCoverShotDialog dialog = new SelectCoverShotDialog();
		dialog.setOnCoverSelectedListener(listener);
		Bundle args = new Bundle();
		args.putSerializable("ARG_PATH", file);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public int getLayoutId() {
		return R.layout.dialog_select_cover_shot;
	}

	@Override
	public void initViews() {
		super.initViews();
		// Sizes the window as a square, using the same dimension for width and height.
		getDialog().getWindow().setLayout(
				getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size),
				getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size));

		RecyclerView rvThumbnails = root.findViewById(R.id.rv_thumbnails);
		rvThumbnails.setLayoutManager(new GridLayoutManager(getContext(), 2));
		rvThumbnails.setAdapter(adapter = new CoverShotAdapter());
		adapter.setOnItemClickListener((item, position) -> {
			CacheConfig cacheConfig = Syrovik.getInstance(getContext()).getRecorderConfig().getCacheConfig();
			File coverFile = new File(cacheConfig.getCacheRoot(),
									  FileUtils.getSnapshotFileName());
			// The bitmap is recycled and the listener is called only after a successful save; the
			// dialog is dismissed in either case.
			if (FileUtils.saveImage(item, coverFile.getAbsolutePath())) {
				item.recycle();
				listener.onCoverSelected(coverFile);
			}
			dismiss();
		});

		Bundle args = getArguments();
		if (!ValidationHelper.isNullOrEmpty(args)) {
			file = (File) args.getSerializable("ARG_PATH");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (file != null) {
			loadThumbnails();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Disposing cancels pending loads when the dialog stops; a later onStart clears the grid
		// and loads again.
		if (disposable != null) {
			disposable.dispose();
		}
	}

	public void setOnCoverSelectedListener(OnCoverSelectedListener listener) {
		this.listener = listener;
	}

	public interface OnCoverSelectedListener {
		void onCoverSelected(@NonNull File thumb);
	}
}
