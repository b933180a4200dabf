/*
 * Shows one image named by a token from the arguments. It fetches the session, then the image URL,
 * downloads and decodes the bitmap on an IO thread, and displays it on the main thread.
 * getCallback always returns null, so a failure is only logged and shown in a dialog.
 */
package com.syrovik.androidsdk.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.ICommonCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;

public class ImageViewFragment extends BaseFragment {

    ImageView imageView;

    @Nullable
    @Override
    protected ICommonCallback getCallback() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_image_view;
    }

    @Override
    protected void initViews() {
        super.initViews();

        imageView = root.findViewById(R.id.iv_image);
        Bundle bundle = getArguments();
        // Nothing is loaded unless the arguments carry the token key.
        if (null != bundle && bundle.containsKey("ARG_TOKEN")) {
            loadImage(bundle.getString("ARG_TOKEN"));
        }
    }

    private void loadImage(final String token) {
        if (null != token) {
            // The session is fetched first, so the image URL request only runs after it resolves.
            // A late answer, after the view is gone, is dropped. The load is not disposed: disposing
            // interrupts the blocking call, and its error would then reach no one and crash the app.
            syrovik.getAuthRepository().getSession().toObservable()
                    .flatMap((SessionModel sessionModel) -> syrovik.apiRx().images().getImageUrl(token).toObservable())
                    .map((String imageUrl) -> {
                        // Try-with-resources closes the connection stream after decoding. If
                        // decodeStream returns null for data it cannot decode, RxJava's map turns
                        // that null into an error, so an unreadable image ends in the error
                        // dialog.
                        try (InputStream in = new URL(imageUrl).openConnection().getInputStream()) {
                            return BitmapFactory.decodeStream(in);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Bitmap result) -> {
                        if (getView() == null) {
                            return;
                        }
                        imageView.setImageBitmap(result);
                        hideProgress();
                    }, (Throwable err) -> {
                        if (getView() == null) {
                            return;
                        }
                        ZLog.e(err);
                        if (getCallback() != null) {
                            getCallback().error(err);
                        }
                        // The dialog only offers OK, which dismisses it. The progress is hidden
                        // afterwards, as on success.
                        new AlertDialog.Builder(getContext()).setMessage(R.string.image_error).setPositiveButton(android.R.string.ok, (DialogInterface dialogInterface, int which) -> {
                            dialogInterface.dismiss();
                        }).show();
                        hideProgress();
                    });
        }
    }
}
