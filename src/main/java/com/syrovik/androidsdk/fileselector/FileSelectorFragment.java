/*
 * Lets the user browse media folders, open one to list its files, sort them by date, name or size,
 * switch between grid and list layouts, and pick files to upload. Folders load on an I/O thread
 * once storage permission is granted and arrive through FolderLoadObserver, which calls
 * setFolders. Tapping a folder reads its files' durations and swaps the RecyclerView to the file
 * adapter. Whether the files list is empty is the shared state that decides which adapter is
 * attached, which list is sorted and what the back button does. Picked files go to the uploading
 * handler, are reported to the callback, and the host activity is finished.
 */
package com.syrovik.androidsdk.fileselector;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.IFileSelectorCallback;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;
import com.syrovik.androidsdk.fileselector.filter.FilterBottomSheet;
import com.syrovik.androidsdk.fileselector.filter.FilterType;
import com.syrovik.androidsdk.fileselector.filter.OnFilterSelectedListener;
import com.syrovik.androidsdk.fileselector.items.BaseItem;
import com.syrovik.androidsdk.fileselector.items.FileItem;
import com.syrovik.androidsdk.fileselector.items.FolderItem;
import com.syrovik.androidsdk.fileselector.items.ItemLoader;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.ui.fragments.BaseActionFragment;
import com.syrovik.androidsdk.ui.fragments.BaseCameraRecorderFragment;
import com.syrovik.androidsdk.ui.fragments.VideoPlayerFragment;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.FileUtils;
import com.syrovik.androidsdk.widgets.EnablingFab;
import com.syrovik.androidsdk.widgets.recyclerview.GridSpacingItemDecoration;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileSelectorFragment extends BaseActionFragment<IFileSelectorCallback>
    implements OnFileSelectedListener, OnFilterSelectedListener {

  /**
   * Used by loadConfigs when no saved state holds a filter or view mode.
   */
  private static final FilterType defaultFilter = FilterType.RECENT;
  private static final ViewMode defaultViewMode = ViewMode.GRID;

  private FilterType filterType;
  private ViewMode viewMode;

  // main
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private TextView filterNameView;
  private ImageView filterIconView;
  private ImageView viewModeButton;
  private EnablingFab confirmButton;
  /**
   * Package-private so FolderLoadObserver can show or hide it.
   */
  TextView emptyView;
  // others
  private FileSelectorConfig config;
  // for uploading
  private HashMap<String, String> extraArgs;

  // adapters and items ->
  private SwipeRefreshLayout.OnRefreshListener refreshListener;
  private FolderAdapter folderAdapter;
  private FileAdapter fileAdapter;
  /**
   * Package-private because FolderLoadObserver assigns it directly before calling setFolders.
   */
  List<FolderItem> folders;
  /**
   * Its emptiness is read as the folder list being on screen by onBackPressed, sortItems,
   * refreshViewMode and the scroll listener.
   */
  private List<FileItem> files;
  // layout managers
  private RecyclerView.LayoutManager listLayoutManager;
  private RecyclerView.LayoutManager gridLayoutManager;
  private GridSpacingItemDecoration gridDecoration;
  // comparators
  private Comparator<BaseItem> modifiedAscComparator;
  private Comparator<BaseItem> modifiedDescComparator;
  private Comparator<BaseItem> nameAscComparator;
  private Comparator<BaseItem> nameDescComparator;
  private Comparator<BaseItem> sizeAscComparator;
  private Comparator<BaseItem> sizeDescComparator;
  // <- adapters and items

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_file_selector;
  }

  @Override
  protected String[] getNeededPermissionsList() {
    return new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
  }

  @Override
  protected int getRationaleMessageId() {
    return R.string.fs_rationale;
  }

  @Override
  protected void initViews() {
    super.initViews();

    refreshLayout = root.findViewById(R.id.pull_to_refresh);
    // Loads folders for the configured media type on an I/O thread and delivers them on the main
    // thread to FolderLoadObserver. The spinner is shown on subscribe and hidden in doFinally, so
    // it clears after success and after an error alike.
    refreshListener = () ->
            Single.fromCallable(() -> ItemLoader.prepareFolders(config.getMediaType()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> showRefreshing())
                    .doFinally(this::hideRefreshing)
                    .subscribe(new FolderLoadObserver(this));
    refreshLayout.setOnRefreshListener(refreshListener);

    emptyView = root.findViewById(R.id.tv_empty);

    filterNameView = root.findViewById(R.id.tv_name);
    filterIconView = root.findViewById(R.id.iv_icon);
    viewModeButton = root.findViewById(R.id.iv_view_mode);

    // Each tap flips the mode, then the layout manager, decoration, button icon and adapters are
    // rebuilt to match.
    viewModeButton.setOnClickListener(view -> {
      viewMode = viewMode == ViewMode.GRID ? ViewMode.LIST : ViewMode.GRID;
      refreshViewMode();
    });

    root.findViewById(R.id.cl_filter).setOnClickListener(view -> showFilterSheet());

    confirmButton = root.findViewById(R.id.fab_confirm);
    // Reads config, so loadConfigs must already have run; the button is enabled only when multiple
    // selection is allowed.
    confirmButton.setEnabled(config.getShouldAllowMultipleSelection());

    confirmButton.setOnClickListener(
            view -> uploadSelected(((FileAdapter) recyclerView.getAdapter()).getSelectedItems()));

    // Creates the RecyclerView, adapters, lists and comparators that the listeners above use when
    // they later fire.
    setupViews();
  }

  @Override
  protected void loadConfigs(@Nullable Bundle savedInstanceState) {
    super.loadConfigs(savedInstanceState);

    this.config = syrovik.getFileSelectorConfig();
    this.extraArgs = config.getExtraArgs();

    // Restores the filter and view mode written by onSaveInstanceState, falling back to RECENT and
    // GRID on a first launch.
    if (savedInstanceState != null && savedInstanceState.containsKey("ARG_SELECTED_FILTER")) {
      filterType = (FilterType) savedInstanceState.getSerializable("ARG_SELECTED_FILTER");
    } else {
      filterType = defaultFilter;
    }

    if (savedInstanceState != null && savedInstanceState.containsKey("ARG_SELECTED_VIEW_MODE")) {
      viewMode = (ViewMode) savedInstanceState.getSerializable("ARG_SELECTED_VIEW_MODE");
    } else {
      viewMode = defaultViewMode;
    }
  }

  @Override
  public boolean onBackPressed() {
    final boolean foldersShown = super.onBackPressed();
    final Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.fs_content);

    // A video opened from the file list sits on the child back stack; back only pops it and the
    // screen stays open.
    if (contentFragment instanceof VideoPlayerFragment) {
      getChildFragmentManager().popBackStack();
      return false;
    }

    // The screen may close only when the superclass allows it and no folder's files are listed.
    final boolean canBeClosed = foldersShown && files.isEmpty();

    // With files listed, back returns to the kept folder list instead of closing; setFolders
    // empties files again.
    if (!files.isEmpty()) {
      setFolders(folders);
    }

    // Cancellation is reported only when the screen closes, not when stepping back from a folder's
    // files.
    if (canBeClosed && getCallback() != null) {
      getCallback().canceledByUser();
    }

    return canBeClosed;
  }

  @Override
  public void onFileSelected(@NonNull FileItem item) {
    uploadSelected(Collections.singletonList(item));
  }

  @Override
  public void onFilterSelected(@NonNull FilterType filterType) {
    // Called by the filter bottom sheet; the shown list is re-sorted and the label is updated once
    // the sort finishes.
    this.filterType = filterType;
    sortItems();
  }

  @Override
  protected void onPermissionsGranted() {
    super.onPermissionsGranted();
    // Storage can be read now, so the first folder load runs through the same listener
    // pull-to-refresh uses.
    refreshListener.onRefresh();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putSerializable("ARG_SELECTED_FILTER", filterType);
    outState.putSerializable("ARG_SELECTED_VIEW_MODE", viewMode);
  }

  @Override
  protected IFileSelectorCallback getCallback() {
    // Read from the config on each call and may be null; every caller here checks before using it.
    return syrovik.getFileSelectorConfig().getCallback();
  }

  @SuppressLint("CheckResult")
  private void loadFolderFiles(@NonNull FolderItem folderItem) {
    // The map step needs a Context to read durations, so nothing loads once the fragment is
    // detached.
    if (getContext() == null) {
      return;
    }

    // pass through all files of the folder getting their actual `duration`,
    // then apply duration limit if needed to show an info message under the view
    Observable.fromIterable(folderItem.getFiles())
            .map(it -> {
              // Runs on the I/O thread for each file; the duration and any info message are set on
              // the item itself.
              it.setDurationMillis(FileUtils.getDurationMillis(it.getUri(), getContext()));
              applyDurationLimit(it);
              return it;
            })
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> showRefreshing())
            .doFinally(this::hideRefreshing)
            .subscribe(new SingleObserver<List<FileItem>>() {
              @Override
              public void onSubscribe(@NonNull Disposable disposable) {}

              @Override
              public void onSuccess(@NonNull List<FileItem> fileItems) {
                // files is taken from the folder rather than from the emitted list; once it is
                // non-empty the screen counts as showing files.
                files = folderItem.getFiles();
                confirmButton.show();

                fileAdapter.setData(files);
                fileAdapter.setShouldAllowMultipleSelection(config.getShouldAllowMultipleSelection());
                recyclerView.setAdapter(fileAdapter);
              }

              @Override
              public void onError(Throwable t) {
                // On failure the folder list stays on screen, and doFinally still hides the
                // spinner.
                ZLog.e(t);
              }
            });
  }

  private void showFilterSheet() {
    final FilterBottomSheet bottomSheet = new FilterBottomSheet();
    final Bundle arguments = new Bundle();
    // The current filter is passed so the sheet can mark it; the new choice comes back through
    // onFilterSelected.
    arguments.putSerializable("ARG_SELECTED_FILTER", filterType);
    bottomSheet.setArguments(arguments);
    bottomSheet.show(getChildFragmentManager(), null);
  }

  /**
   * Returns to the folder view: files is cleared first so sortItems sorts the folders and
   * refreshViewMode attaches the folder adapter. Called with fresh data by FolderLoadObserver and
   * with the kept list by onBackPressed.
   */
  final void setFolders(@NonNull List<FolderItem> folders) {
    this.files.clear();
    this.folders = folders;

    sortItems();
    refreshViewMode();

    folderAdapter.setData(folders);

    confirmButton.hide();
  }

  private void showRefreshing() {
    refreshLayout.setRefreshing(true);
  }

  private void hideRefreshing() {
    refreshLayout.setRefreshing(false);
  }

  private void playVideo(@NonNull FileItem fileToPlay) {
    final Fragment videoPlayerFragment = VideoPlayerFragment.getInstance(Uri.fromFile(fileToPlay.getFile()));
    final Bundle arguments = videoPlayerFragment.getArguments();
    // The player is asked to show a confirmation for this file, and is added to the child back
    // stack so onBackPressed can pop it.
    arguments.putBoolean("ARG_SHOW_CONFIRMATION_ON_PLAYER", true);
    arguments.putSerializable("ARG_FILE_TO_CONFIRM", fileToPlay);

    getChildFragmentManager()
            .beginTransaction()
            .add(R.id.fs_content, videoPlayerFragment, VideoPlayerFragment.TAG)
            .addToBackStack(BaseCameraRecorderFragment.TAG)
            .commit();
  }

  private void uploadSelected(@NonNull Collection<FileItem> selectedItems) {
    // An empty selection only shows a toast and keeps the screen open.
    if (selectedItems.isEmpty()) {
      Toast.makeText(getContext(), getString(R.string.fs_nothing_selected_error_message),
              Toast.LENGTH_SHORT).show();
    } else {
      final List<RecordingInfo> recordingInfos = new ArrayList<>(selectedItems.size());
      final List<String> filePaths = new ArrayList<>(selectedItems.size());

      for (FileItem fileItem : selectedItems) {
        // Each file becomes a RecordingInfo carrying the shared extra args from the config and
        // its own file type.
        recordingInfos.add(new RecordingInfo(fileItem.getFile(), null, extraArgs, fileItem.getFileType()));
        filePaths.add(fileItem.getPath());
      }

      // Uploading starts before the callback receives the paths and before the host activity
      // finishes.
      syrovik.getUploadingHandler().uploadNow(recordingInfos);

      if (getCallback() != null) {
        getCallback().uploadSelected(filePaths);
      }

      getActivity().finish();
    }
  }

  private void updateFilterLabel(@NonNull FilterType selectedFilterType) {
    filterNameView.setText(selectedFilterType.getNameRes());
    filterIconView.setImageResource(selectedFilterType.getIconRes());
  }

  @SuppressLint("CheckResult")
  private void sortItems() {
    // Apply chosen sorting model for the items.
    // Files are sorted while they are shown, otherwise the folders are sorted.
    Completable.fromAction(() -> {
      // Each filter has two orders chosen by isReversed: not reversed gives newest first, Z to A
      // by name, and largest first; reversed flips each of them.
      final Comparator<BaseItem> comparator;

      if (filterType == FilterType.RECENT) {
        comparator = filterType.isReversed() ? modifiedAscComparator : modifiedDescComparator;
      } else if (filterType == FilterType.NAME) {
        comparator = filterType.isReversed() ? nameAscComparator : nameDescComparator;
      } else if (filterType == FilterType.SIZE) {
        comparator = filterType.isReversed() ? sizeAscComparator : sizeDescComparator;
      } else {
        comparator = null;
      }

      // Sorts in place on a computation thread; the adapters get the reordered lists back on the
      // main thread.
      if (files.isEmpty()) {
        Collections.sort(folders, comparator);
      } else {
        Collections.sort(files, comparator);
      }
    }).subscribeOn(Schedulers.computation())
    .observeOn(AndroidSchedulers.mainThread())
    .doOnSubscribe(disposable -> showRefreshing())
    .doFinally(this::hideRefreshing)
    .subscribe(() -> {
      // Both adapters receive their list so either one shows the new order when it is next
      // attached.
      folderAdapter.setData(folders);
      fileAdapter.setData(files);

      updateFilterLabel(filterType);
    });
  }

  private void refreshViewMode() {
    // Removed in both modes so switching to grid repeatedly never stacks the spacing, and list
    // mode has none.
    recyclerView.removeItemDecoration(gridDecoration);

    if (viewMode == ViewMode.GRID) {
      recyclerView.setLayoutManager(gridLayoutManager);
      recyclerView.addItemDecoration(gridDecoration);
      viewModeButton.setImageResource(R.drawable.ic_view_grid);
    } else {
      recyclerView.setLayoutManager(listLayoutManager);
      viewModeButton.setImageResource(R.drawable.ic_view_list);
    }

    folderAdapter.setViewMode(viewMode);
    fileAdapter.setViewMode(viewMode);

    // The adapter is chosen from whether files are listed, so a mode change keeps the current
    // view.
    if (files.isEmpty()) {
      recyclerView.setAdapter(folderAdapter);
    } else {
      recyclerView.setAdapter(fileAdapter);
    }
  }

  private void applyDurationLimit(@NonNull FileItem fileItem) {
    final long maxDuration = syrovik.getFileSelectorConfig().getMaxDuration();

    // Zero or less means no limit. Example: a 60000 ms limit and a 90000 ms file give a message
    // with both durations formatted; the file still stays in the list.
    if (maxDuration > 0 && maxDuration < fileItem.getDurationMillis()) {
      fileItem.setInfoMessage(
              getString(R.string.fs_duration_exceeded,
                      DateTimeUtils.formatDuration(maxDuration),
                      DateTimeUtils.formatDuration(fileItem.getDurationMillis()))
      );
    }
  }

  private void openWithExternalApp(@NonNull File file) {
    // From Android 7.0 a file URI passed to another app is rejected, so a FileProvider content URI
    // under the package's .provider authority is used there; the read grant lets the chosen viewer
    // open it.
    final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider",
            file)
            : Uri.fromFile(file);

    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "video/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    startActivity(Intent.createChooser(intent, getString(R.string.view_with)));
  }

  private void setupViews() {
    recyclerView = root.findViewById(R.id.rv_file_items);
    recyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener() {
              @Override
              public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the confirm button, scrolling up shows it again while a
                // folder is open, and dy == 0 leaves it as it is.
                if (dy > 0) {
                  confirmButton.hide();
                } else if (dy < 0 && !files.isEmpty()) {
                  confirmButton.show();
                }
              }
            }
    );

    // Spacing for the two-column grid, added only in grid mode by refreshViewMode.
    gridDecoration = new GridSpacingItemDecoration(
            2, getContext().getResources().getDimensionPixelOffset(R.dimen.small_padding),
            true);

    folderAdapter = new FolderAdapter();
    folderAdapter.setOnItemClickListener((item, position) -> {
      // Indexes the fragment's folders list, which must be the one the adapter shows; setFolders
      // and sortItems pass that same list to the adapter.
      final FolderItem folder = folders.get(position);
      loadFolderFiles(folder);
    });

    fileAdapter = new FileAdapter();
    fileAdapter.setOnItemClickListener((item, position) -> {
      final FileItem clickedFileItem = files.get(position);
      // A video plays inside this screen; any other type is handed to an external viewer.
      if (clickedFileItem.getFileType() == FileUtils.TYPE_VIDEO) {
        playVideo(clickedFileItem);
      } else {
        openWithExternalApp(clickedFileItem.getFile());
      }
    });

    // Uploads every checked item of the attached adapter, not just the item passed in.
    fileAdapter.setOnFileSelectedListener(item -> uploadSelected(
            ((FileAdapter) recyclerView.getAdapter()).getSelectedItems()));

    // Checking a file reveals the confirm button; unchecking leaves it as it is.
    fileAdapter.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        confirmButton.show();
      }
    });

    // Both lists must exist before any load or sort, since their emptiness decides what is shown.
    folders = new ArrayList<>();
    files = new ArrayList<>();

    listLayoutManager = new LinearLayoutManager(getContext());
    gridLayoutManager = new GridLayoutManager(getContext(), 2);

    // Collections.sort is stable, so items with equal dates, sizes or names keep their previous
    // relative order.
    modifiedAscComparator = (o1, o2) ->
            Long.compare(o1.getLastModified(), o2.getLastModified());
    modifiedDescComparator = (o1, o2) ->
            Long.compare(o2.getLastModified(), o1.getLastModified());
    sizeDescComparator = (o1, o2) ->
            Long.compare(o2.getSize(), o1.getSize());
    sizeAscComparator = (o1, o2) ->
            Long.compare(o1.getSize(), o2.getSize());
    nameDescComparator = (o1, o2) ->
            o2.getFile().getName().compareToIgnoreCase(o1.getFile().getName());
    nameAscComparator = (o1, o2) ->
            o1.getFile().getName().compareToIgnoreCase(o2.getFile().getName());
  }
}
