package com.syrovik.androidsdk.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.callbacks.ICommonCallback;

/**
 * Base of the SDK screens: inflates {@link #getLayoutId()}, loads the configs, then lets the
 * subclass bind its views.
 */
public abstract class BaseFragment extends Fragment {

    protected View root;
    protected FragmentActivity activity;
    protected Syrovik syrovik;
    protected IAnalyticsManager analyticsManager;

    /**
     * Layout of the screen. Read before the configs and views, so a subclass may set its mode here.
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Callback of the screen, or null when the app set none.
     */
    @Nullable
    protected abstract ICommonCallback getCallback();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = requireActivity();
        syrovik = Syrovik.getInstance(context);
        analyticsManager = syrovik.analyticsManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(getLayoutId(), container, false);
        loadConfigs(savedInstanceState);
        initViews();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getCallback() != null) {
            getCallback().loaded();
        }
    }

    /**
     * Reads the configs, with the saved state when the screen is recreated. Runs before {@link #initViews()}.
     */
    protected void loadConfigs(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Binds the views of {@link #root}.
     */
    protected void initViews() {
    }

    /**
     * Hides the loading indicator ({@code pb_progress}) of the layout, if it has one.
     */
    protected void hideProgress() {
        View progress = root != null ? root.findViewById(R.id.pb_progress) : null;
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the host activity on a back press.
     *
     * @return true when the host may go on and close the screen, false when the press was consumed
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Receives a new intent forwarded by the host activity.
     */
    public void onNewIntent(@NonNull Intent intent) {
    }
}
