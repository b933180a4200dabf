/*
 * Holds playback options for the player, together with the cache config and extra arguments
 * inherited from BaseConfig, and is filled in through its nested Builder. The constructor is
 * private, so instances come from a Builder or getDefault. A new config starts with every flag
 * false, a default PlayerStyle, and no callback or ads Uri. The Builder writes straight into one
 * config object and build returns that same object, so a Builder made from an existing config
 * changes it in place.
 */
package com.syrovik.androidsdk.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.CacheConfig;
import com.syrovik.androidsdk.callbacks.IPlayerCallback;
import com.syrovik.androidsdk.ui.theming.PlayerStyle;

import java.util.HashMap;

public class PlayerConfig extends BaseConfig {

	private boolean preload;
	private boolean showSubtitles;
	private boolean muted;
	private boolean cachingEnabled;

	private PlayerStyle style;
	private IPlayerCallback callback;

	/**
	 * hasAds is true exactly when this is non-null.
	 */
	private Uri adsUri;

	public boolean getShouldPreload() {
		return preload;
	}

	public boolean getShouldShowSubtitles() {
		return this.showSubtitles;
	}

	public boolean isMuted() {
		return this.muted;
	}

	private PlayerConfig(@NonNull Context context) {
		super(context);
		style = new PlayerStyle.Builder().build();
	}

	public PlayerStyle getStyle() {
		return style;
	}

	@Nullable
	public IPlayerCallback getCallback() {
		return callback;
	}

	@Nullable
	public Uri getAdsUri() {
		return adsUri;
	}

	public void setStyle(PlayerStyle style) {
		this.style = style;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public void setShouldShowSubtitles(boolean showSubtitles) {
		this.showSubtitles = showSubtitles;
	}

	public void setCallback(@Nullable IPlayerCallback callback) {
		this.callback = callback;
	}

	public void setAdsUri(@Nullable Uri adsUri) {
		this.adsUri = adsUri;
	}

	public boolean hasAds() {
		return adsUri != null;
	}

	public static class Builder {

		PlayerConfig config;

		/**
		 * Wraps the given config without copying it, so every setter call edits the caller's
		 * object.
		 */
		public Builder(@NonNull PlayerConfig config) {
			this.config = config;
		}

		public Builder(@NonNull Context context) {
			config = new PlayerConfig(context);
		}

		public Builder showSubtitles(boolean show) {
			config.showSubtitles = show;
			return this;
		}

		public Builder preload(boolean preload) {
			config.preload = preload;
			return this;
		}

		public Builder isMuted(boolean muted) {
			config.muted = muted;
			return this;
		}

		public Builder enableCaching(boolean isEnabled) {
			config.cachingEnabled = isEnabled;
			return this;
		}

		public Builder cacheConfig(@Nullable CacheConfig cacheConfig) {
			config.cacheConfig = cacheConfig;
			return this;
		}

		public Builder extraArgs(@Nullable HashMap<String, String> extraArgs) {
			config.extraArgs = extraArgs;
			return this;
		}

		/**
		 * Unlike the constructor's default, this can set style to null, in which case getStyle
		 * returns null.
		 */
		public Builder style(@Nullable PlayerStyle style) {
			config.style = style;
			return this;
		}

		public Builder callback(@Nullable IPlayerCallback callback) {
			config.callback = callback;
			return this;
		}

		public Builder adsUri(@Nullable Uri adsUri) {
			config.adsUri = adsUri;
			return this;
		}

		/**
		 * Returns the same instance on every call; Builder calls made after build still change it.
		 */
		public PlayerConfig build() {
			return config;
		}
	}

	@NonNull
	public static PlayerConfig getDefault(@NonNull final Context context) {
		return new Builder(context).build();
	}

	public boolean isCachingEnabled() {
		return cachingEnabled;
	}
}
