/*
 * Shows discover items in a two-column staggered grid, backed by a list held on the application
 * object and a local LitePal store kept in step with the server. Background runnables run through
 * MiaoUtils.execute. A sync pulls items changed since lastUpdateTime, writes them into the store
 * flagged for reload and clears the shown list. A page loader then reads up to 10 stored rows past
 * the last shown item, refetches flagged rows and appends them, and scrolling to the bottom asks
 * for the next page. The isLoading flag guards the loader, view updates are posted through
 * handler, and photo pick or capture results go on to cropping.
 */
package com.torrenix.xiaoba.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrenix.xiaoba.CameraActivity;
import com.torrenix.xiaoba.ClipPhotoActivity;
import com.torrenix.xiaoba.DiscoverDetailActivity;
import com.torrenix.xiaoba.MiaoApplication;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.adapter.DiscoverAdapter;
import com.torrenix.xiaoba.dao.DiscoverDAO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;
import com.torrenix.xiaoba.view.DividerItemDecoration;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * A simple {@link Fragment} subclass.
 */
public class DiscoverFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * The same list instance is handed to the adapter, so appends and clears made here on worker
     * threads show once a notify call runs on the main thread.
     */
    private List<DiscoverDTO> discovers;

    private DiscoverAdapter mAdapter;
    private View loadingView;
    private SwipeRefreshLayout swipeLayout;
    private StaggeredGridLayoutManager layoutManager;
    private Handler handler;
    /**
     * One slot per span of the two-span layout manager, filled by onScrolled and read when
     * scrolling stops.
     */
    private int[] lastCompletelyVisibleItemOfSpan = new int[2];
    /**
     * Sync cursor sent with each list request; it is saved in settings after every sync that
     * returns at least one item.
     */
    private Date lastUpdateTime;
    /**
     * Set by the page loader while it runs; clearing it from another thread (the sync or
     * onDestroy) makes the loader and getDiscoverPage stop at their next check.
     */
    private volatile boolean isLoading;

    // 用于启动拍照
    private String imagePath;

    /**
     * Distinct codes let onActivityResult route each returning activity; crop results fall through
     * to the base class.
     */
    private final int REQUEST_SELECT = 1;
    private final int REQUEST_CAPTURE = 2;
    private final int REQUEST_CROP_PHOTO = 4;
    private final int REQUEST_DISCOVER_DETAIL = 0;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no saved cursor, every local row is deleted one by one by id and the cursor starts
        // at the epoch, so the first sync asks for the full list and refills the store.
        lastUpdateTime =  SettingUtils.getSettingDate(getActivity(), SettingUtils.DISCOVER_UPDATE_TIME);
        if (lastUpdateTime == null) {
            lastUpdateTime = new Date(0);

            List<DiscoverDTO> all = DataSupport.findAll(DiscoverDTO.class);
            for(DiscoverDTO discoverDTO: all){
                DataSupport.delete(DiscoverDTO.class, discoverDTO.getId());
            }
        }

        MiaoApplication miaoApp = (MiaoApplication) getActivity().getApplication();
        // Taken from the application object, so the items shown outlive this fragment instance.
        discovers = miaoApp.getDiscovers();
        handler = new Handler();
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mAdapter = new DiscoverAdapter(discovers);
        mAdapter.setDiscoverClickListener(discoverClickListener);
        mAdapter.setDiscoverLongClickListener(discoverLongClickListener);
    }

    /**
     * Opens the detail screen for the tapped item; its result returns under
     * REQUEST_DISCOVER_DETAIL.
     */
    private DiscoverAdapter.OnDiscoverClickListener discoverClickListener = new DiscoverAdapter.OnDiscoverClickListener() {
        @Override
        public void onClick(View v, int position, String puuid) {
            Intent intent = new Intent(getActivity(),DiscoverDetailActivity.class);
            intent.putExtra("puuid",puuid);
            startActivityForResult(intent,REQUEST_DISCOVER_DETAIL);
        }
    };

    private DiscoverAdapter.OnDiscoverLongClickListener discoverLongClickListener = new DiscoverAdapter.OnDiscoverLongClickListener() {
        @Override
        public boolean onLongClick(View v, int position, String puuid) {
            // Position indexes the shown list; only an item whose uuuid equals the stored user id
            // gets the delete dialog, and the delete then runs off the main thread.
            final DiscoverDTO discover = discovers.get(position);
           if(discover.getUuuid().equals(SettingUtils.getUserUUID(getActivity()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete);
                builder.setMessage("相关的气泡与评论也会一并删除。确认删除？");
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MiaoUtils.execute(new DeletePhotoRunnable(discover.getPuuid()));
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            } else {
                mToast(R.string.insufficient_privileges_to_delete);
            }
            // Returning true consumes the long press, even when the user only gets the privileges
            // toast.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.discover_main, container, false);
        initBtnCamera(fragView);

        loadingView = fragView.findViewById(R.id.discover_loading);
            swipeLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.swipeLayout);
            swipeLayout.setOnRefreshListener(this);

        RecyclerView discoverRV = (RecyclerView)fragView.findViewById(R.id.discover_list);

            discoverRV.setLayoutManager(layoutManager);
            discoverRV.setAdapter(mAdapter);
        discoverRV.addItemDecoration(new DividerItemDecoration(getActivity()));
            // Drives paging: reaching the last item loads the next page.
            discoverRV.setOnScrollListener(new OnScrollToBottomListener());

            // Sync and first page run in order on one worker thread, so the page load reads rows
            // the sync has just written; if nothing could be shown the user is asked to refresh.
            MiaoUtils.execute(new Runnable() {
                @Override
                public void run() {
                    new getDiscoverListRunnable().run();
                    new loadDiscoverRunnable().run();
                    if (discovers.size() == 0) {
                        mToast("请求数据失败，请刷新重试");
                    }
                }
            });


        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops a page load that is still looping on the network.
        isLoading = false;
    }

    /**
     * Waits for a token in 500 ms steps, then retries the page fetch every 500 ms with no cap
     * until errorCode is 0; only isRunning or isLoading turning false ends the wait early. Returns
     * the first item of the data list, or null when stopped or when the list is empty.
     */
    private DiscoverDTO getDiscoverPage(String puuid) {
        BaseResult result = null;
        DiscoverDTO discover = null;
        while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && isLoading) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(isRunning && isLoading) {
            do {
                result = DiscoverUtils.fetchDiscoverPage(loginResult.getToken(), puuid);
                // Success leaves this branch empty; the loop condition ends the retries.
                if(result != null && result.getErrorCode() == 0)  {

                } else {
                    Log.e(LOG_TAG, "获取数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while ((result == null || result.getErrorCode() != 0) && isRunning && isLoading);

            // The flags are checked again because a fetch may finish after the load was stopped.
            if(isRunning && isLoading &&  result != null && result.getDataList() != null && result.getDataList().size() != 0) {
                discover = (DiscoverDTO)result.getDataList().get(0);
            }
        }
        return discover;
    }

    public void initBtnCamera(View fragView) {
        fragView.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogToChoosePic();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The sync clears the shown list only when the server sent changes, so the first page is
        // reloaded only when the list is empty afterwards; otherwise the items already shown stay.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                new getDiscoverListRunnable().run();
                if (discovers.size() == 0) {
                    new loadDiscoverRunnable().run();
                }
            }
        });
    }

    /**
     * Posted to the main thread because it is called from workers; hides the first-load view and
     * stops the pull spinner.
     */
    private void onRefreshCompleted() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingView.getVisibility() == View.VISIBLE) loadingView.setVisibility(View.GONE);
                if (swipeLayout != null) swipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Waits up to 20 × 500 ms = 10 s for a token, then makes at most 4 list requests 500 ms apart;
     * every exit path calls onRefreshCompleted.
     */
    private class getDiscoverListRunnable implements Runnable {
        @Override
        public void run() {
            BaseResult result = null;
            int loop = 20;
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && loop > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                loop--;
            }

            if(isRunning) {

                if (TextUtils.isEmpty(loginResult.getToken())) {
                    Log.w(LOG_TAG, "请求发现项数据时，未登录成功");
                    onRefreshCompleted();
                } else {
                    // Clearing the flag makes a running page load stop at its next check, since
                    // the list it appends to is cleared below when changes arrive.
                    isLoading = false;
                    loop = 4;
                    do {
                        result = DiscoverUtils.fetchDiscoverList(loginResult.getToken(), lastUpdateTime);
                        if (result != null && result.getErrorCode() == 0) {

                        } else {
                            Log.e(LOG_TAG, "获取数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        loop--;
                    } while ((result == null || result.getErrorCode() != 0) && isRunning && loop > 0);

                    if (!isRunning) {
                        onRefreshCompleted();
                        return;
                    }

                    if (result != null && result.getErrorCode() == 0) {
                        if (result.getDataList() != null) {
                            if (result.getDataList().size() == 0) {
                                onRefreshCompleted();
                                return;
                            } else {
                                // The new cursor is the local time the reply was handled; an empty
                                // reply leaves the cursor and the shown list as they were.
                                lastUpdateTime = new Date();
                                SettingUtils.setSettingDate(getActivity(), SettingUtils.DISCOVER_UPDATE_TIME, lastUpdateTime);
                            }
                        } else {
                            onRefreshCompleted();
                            return;
                        }

                        List<DiscoverDTO> data = (List<DiscoverDTO>) result.getDataList();
                        for(DiscoverDTO dstDTO: data) {
                            // Rows flagged toDelete are removed from the store; every other row is
                            // flagged so the next page load fetches it again from the server.
                            if (dstDTO.getToDelete() == 1) {
                                DiscoverDAO.removeDiscover(dstDTO.getPuuid());
                                continue;
                            }

                            dstDTO.setToReload(1);
                            dstDTO.setToReloadDetail(1);

                            // New items are saved whole; known items keep their store id and get
                            // only the new update time and both reload flags, so the loader
                            // refetches their content.
                            DiscoverDTO srcDTO = DiscoverDAO.getDiscover(dstDTO.getPuuid());
                            if (srcDTO == null) {
                                dstDTO.save();
                                continue;
                            } else {
                                ContentValues content = new ContentValues();
                                content.put("updatetime", dstDTO.getUpdateTime().getTime());
                                content.put("toreload", 1);
                                content.put("toreloaddetail", 1);
                                DiscoverDAO.updateDiscover(content, srcDTO.getId());
                            }
                        }

                        // Emptying the shown list makes the next page load start over from the
                        // current time.
                        discovers.clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        onRefreshCompleted();
                    } else {
                        Log.e(LOG_TAG, "请求发现项数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                        onRefreshCompleted();
                    }
                }
            }
        }
    }

    /**
     * Loads one page of up to 10 stored rows chosen by DiscoverDAO.getDiscovers for a time: now
     * when nothing is shown, otherwise the update time of the last shown item.
     */
    private class loadDiscoverRunnable implements Runnable {

        @Override
        public void run() {
            // Returns at once when another load already holds the flag.
            if (isLoading) {
                return;
            }
            isLoading = true;

            Date since = new Date();
            if (discovers.size() > 0) {
                since = discovers.get(discovers.size() - 1).getUpdateTime();
            }

            List<DiscoverDTO> data = DiscoverDAO.getDiscovers(since, 10);
            for(DiscoverDTO srcDTO: data) {
                if (!isRunning || !isLoading) {
                    return;
                }

                // Rows with toreload 0 are shown straight from the local store. Others are fetched
                // again from the server, and the store row is rewritten under its old id.
                // A layout may show a row added here before the posted notice runs, so the notice
                // is a full change: an insert notice would shift rows already shown.
                if (srcDTO.getToReload() == 0) {
                    discovers.add(srcDTO);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // May block, retrying until the page arrives or the load is stopped; the
                    // fetched item takes over the old store id, is marked as not needing a reload
                    // while its detail still does, and the stored row is rewritten by puuid.
                    DiscoverDTO dstDTO = getDiscoverPage(srcDTO.getPuuid());
                    if (isRunning && isLoading) {
                        if (dstDTO != null) {
                            dstDTO.setId(srcDTO.getId());
                            dstDTO.setToReload(0);
                            dstDTO.setToReloadDetail(1);
                            discovers.add(dstDTO);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            DiscoverDAO.updateDiscover(srcDTO.getPuuid(), dstDTO);
                        }
                    } else {
                        // A stop leaves isLoading as the stopper set it.
                        return;
                    }
                }
            }

            // The loading view is hidden only once at least one item is shown.
            if (discovers.size() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }

            isLoading = false;
        }
    }

    /**
     * For example, with 10 items and spans reporting last complete positions 8 and 9, the larger
     * value 9 plus one equals 10, so when scrolling stops and no load is running, the next page is
     * loaded.
     */
    private class OnScrollToBottomListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastCompletelyVisibleItem = lastCompletelyVisibleItemOfSpan[0];
                if (lastCompletelyVisibleItem < lastCompletelyVisibleItemOfSpan[1]) {
                    lastCompletelyVisibleItem = lastCompletelyVisibleItemOfSpan[1];
                }
                if (lastCompletelyVisibleItem + 1 == discovers.size() && !isLoading) {
                    MiaoUtils.execute(new loadDiscoverRunnable());
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Called on every scroll step, so the array holds the latest positions by the time the
            // state turns idle.
            layoutManager.findLastCompletelyVisibleItemPositions(lastCompletelyVisibleItemOfSpan);
        }
    }

    /**
     * Choice 0 picks from the gallery, 1 uses the in-app camera and 2 uses the system camera, in
     * the order of R.array.showup_picture_source.
     */
    private void showDialogToChoosePic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.showup_picture_source, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent select = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        select.setType("image/*");
                        startActivityForResult(select, REQUEST_SELECT);
                        break;
                    case 1:
                        takePictureCustom();
                        break;
                    case 2:
                        takePictureDefault();
                        break;
                }
            }
        });
        builder.show();
    }

    private void takePictureCustom() {
        // Asks for a new target path until one is returned, with no cap on attempts.
        do {
            imagePath = ImageUtils.nextCapturedImagePath();
        } while (imagePath == null);

        File file = new File(imagePath);

        Intent intent = new Intent(getActivity(), CameraActivity.class);
        // The camera writes to the file at imagePath, which onActivityResult later passes on for
        // cropping.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void takePictureDefault() {
        do {
            imagePath = ImageUtils.nextCapturedImagePath();
        } while (imagePath == null);

        File file = new File(imagePath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        // The capture screen is started only if some activity can handle the intent; otherwise the
        // user is told there is no camera.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
        else {
            mToast(R.string.lack_camera);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_DISCOVER_DETAIL:
                if(resultCode == Activity.RESULT_OK) {
                    // Only the first row with the returned puuid is rebound.
                    String puuid = data.getStringExtra("puuid");
                    for(int i=0; i<discovers.size();i++) {
                        if(puuid.equals(discovers.get(i).getPuuid())) {
                            mAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
                break;

            case REQUEST_SELECT: {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    ContentResolver resolver = getActivity().getContentResolver();
                    // Closed below on every path where the query returned a cursor.
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    // The file path comes from the DATA column of the first row of the picked
                    // image; a provider without one gives nothing to crop.
                    if (cursor != null && cursor.moveToFirst()
                            && cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA) >= 0) {
                        imagePath = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        );

                        Intent intent = new Intent(getActivity(), ClipPhotoActivity.class);
                        // The extra key is the decimal text of the resource id number, not the
                        // text of that string.
                        intent.putExtra(R.string.activityResultPath + "", imagePath);
                        startActivityForResult(intent, REQUEST_CROP_PHOTO);
                    }
                    if (cursor != null) cursor.close();
                }
                break;
            }
            case REQUEST_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), ClipPhotoActivity.class);
                    // The capture reply carries no path, so the crop screen gets the path stored
                    // in imagePath before launch.
                    intent.putExtra(R.string.activityResultPath + "", imagePath);
                    startActivityForResult(intent, REQUEST_CROP_PHOTO);
                }
                break;
            default:
                // REQUEST_CROP_PHOTO and any other code go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Waits with no cap for a token while the fragment runs, asks the server to delete the photo,
     * then runs a sync and reloads the first page if the list was emptied, so the shown list is
     * rebuilt from the server's changes.
     */
    private class DeletePhotoRunnable implements Runnable {
        private String puuid;
        public DeletePhotoRunnable(String puuid) {
            this.puuid = puuid;
        }
        @Override
        public void run() {
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(isRunning) {

                BaseResult result = DiscoverUtils.deletePhoto(loginResult.getToken(), puuid);
                if (result != null && result.getErrorCode() == 0) {
                    new getDiscoverListRunnable().run();
                    //重新刷新数据
                    if (discovers.size() == 0) {
                        new loadDiscoverRunnable().run();
                    }
                } else {
                    Log.e(LOG_TAG, "请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
                    // The same message is logged and shown to the user.
                    mToast("请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
                }
            }
        }
    }
}
