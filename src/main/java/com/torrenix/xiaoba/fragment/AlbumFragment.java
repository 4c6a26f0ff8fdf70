/*
 * Shows the album list in a RecyclerView and keeps it in step with the server. A worker thread
 * waits for a login token, asks TopicUtils for albums changed since the lastUpdateTime watermark,
 * and writes each one into the local table through AlbumDAO. It then re-reads the whole table and
 * hands it to the UI thread through the Handler. Swipe-to-refresh starts the same fetch.
 * isRefreshing keeps fetches from overlapping, and isRunning from BaseFragment stops work once the
 * fragment is destroyed.
 */
package com.torrenix.xiaoba.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrenix.xiaoba.MiaoApplication;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.adapter.AlbumAdapter;
import com.torrenix.xiaoba.dao.AlbumDAO;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.network.TopicUtils;
import com.torrenix.xiaoba.util.MiaoUtils;

import java.util.Date;
import java.util.List;

public class AlbumFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private View loadingView;
    private AlbumAdapter mAdapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Since-time passed to getTopic. It starts at the epoch, so the first request covers
     * everything. After a batch or a local load it becomes the newest update time (or create time)
     * plus one second; an album updated at 10:00:00.000 makes the next request use 10:00:01.000.
     */
    private Date lastUpdateTime = new Date(0);
    private Handler handler;

    /**
     * The application-wide list, which the adapter also holds. It is refilled in place on the UI
     * thread, so the adapter keeps the same reference.
     */
    private List<AlbumItem> albums;

    /**
     * Volatile because worker threads read and write it. While it is true, a second fetch runnable
     * returns at once without doing anything.
     */
    private volatile boolean isRefreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MiaoApplication miaoApp = (MiaoApplication) getActivity().getApplication();
        albums = miaoApp.getAlbums();
        mAdapter = new AlbumAdapter(albums);

        // Created on the main thread, so it posts to the main looper; view and adapter changes
        // from the worker threads go through it.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.album_main, container, false);

        swipeLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.album_swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        RecyclerView albumRV = (RecyclerView) fragView.findViewById(R.id.album_list);
        albumRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        albumRV.setAdapter(mAdapter);

        loadingView = fragView.findViewById(R.id.loading);

        // Server fetch runs first; local records are shown only if the fetch brought no albums
        // (the watermark is still at the epoch), for example when not logged in or on network
        // failure.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                new fetchServerAlbumRunnable().run();
                if (lastUpdateTime.getTime() == 0)
                    new loadLocalAlbumRunnable().run();
            }
        });

        return fragView;
    }

    @Override
    public void onRefresh() {
        // Runs on a worker thread because the fetch sleeps and does network and database work.
        MiaoUtils.execute(new fetchServerAlbumRunnable());
    }

    /**
     * Clears the flag on the calling worker thread right away, but hides the spinner through the
     * Handler because views may only be touched on the UI thread.
     */
    private void onRefreshCompleted() {
        isRefreshing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
            }
        });
    }

    private class fetchServerAlbumRunnable implements Runnable {
        @Override
        public void run() {
            if (!isRefreshing) {
                isRefreshing = true;

                // Polls for the token 20 times every 500 ms, about 10 seconds, and stops early if
                // the fragment is destroyed.
                int loop = 20;

                while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && loop > 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    loop--;
                }

                if (isRunning) {
                    if (TextUtils.isEmpty(loginResult.getToken())) {
                        Log.w(LOG_TAG, "请求专辑数据时，未登录成功");
                        onRefreshCompleted();
                        return;
                    }

                    BaseResult result;

                    // Up to 4 attempts. A null result counts as a network timeout, and every
                    // failed attempt, the last one included, is followed by a 500 ms pause.
                    loop = 4;
                    do {
                        result = TopicUtils.getTopic(loginResult.getToken(), lastUpdateTime);
                        if (result == null || result.getErrorCode() != 0) {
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
                        // An empty batch leaves the watermark unchanged. On the first load it is
                        // still at the epoch, so the local records are shown.
                        if (result.getDataList() == null || result.getDataList().size() == 0) {
                            onRefreshCompleted();
                            return;
                        }

                        List<AlbumItem> data = (List<AlbumItem>) result.getDataList();
                        // The watermark moves to the newest time in the batch. When updateTime is
                        // null, createTime is used, so it must not be null.
                        for (AlbumItem album : data) {
                            if (album.getUpdateTime() != null) {
                                if (album.getUpdateTime().compareTo(lastUpdateTime) > 0)
                                    lastUpdateTime = album.getUpdateTime();
                            } else {
                                if (album.getCreateTime().compareTo(lastUpdateTime) > 0)
                                    lastUpdateTime = album.getCreateTime();
                            }
                            // Makes sure the stored row always has an update time, which the local
                            // load relies on.
                            if (album.getUpdateTime() == null)
                                album.setUpdateTime(album.getCreateTime());
                            album.setToReload(1);
                            // Rows are matched by uuid: a deletion flag removes the local copy, an
                            // unknown uuid is inserted, and a known one overwrites the row with
                            // the existing id.
                            if (album.getToDelete() == 1) {
                                AlbumDAO.removeAlbum(album.getUuid());
                            } else {
                                AlbumItem albumDB = AlbumDAO.getAlbum(album.getUuid());
                                if (albumDB == null) {
                                    album.save();
                                } else {
                                    album.update(albumDB.getId());
                                }
                            }
                        }

                        // The extra second keeps the newest album from being sent again, as the
                        // request seems to use an inclusive bound.
                        lastUpdateTime = new Date(lastUpdateTime.getTime() + 1000);
                        // The whole table is read, not just the batch, so the list shows all
                        // stored albums with the deletions applied.
                        final List<AlbumItem> albumsDB = AlbumDAO.getAlbums();

                        // When the fragment has been destroyed, neither the UI update nor
                        // onRefreshCompleted runs, so isRefreshing stays true. The list is
                        // refilled on the UI thread, where the adapter reads it.
                        if (isRunning) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    albums.clear();
                                    albums.addAll(albumsDB);
                                    if (loadingView != null)
                                        loadingView.setVisibility(View.GONE);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            onRefreshCompleted();
                        }
                    } else {
                        Log.e(LOG_TAG, "请求专辑数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                        onRefreshCompleted();
                    }
                }
            }
        }
    }

    private class loadLocalAlbumRunnable implements Runnable {
        @Override
        public void run() {
            // Builds the same watermark as the server path from the stored rows. On an empty table
            // the loop changes nothing, and the watermark ends at one second past the epoch.
            final List<AlbumItem> albumsDB = AlbumDAO.getAlbums();

            for (AlbumItem item : albumsDB) {
                if (item.getUpdateTime() != null) {
                    if (item.getUpdateTime().compareTo(lastUpdateTime) > 0)
                        lastUpdateTime = item.getUpdateTime();
                } else {
                    if (item.getCreateTime().compareTo(lastUpdateTime) > 0)
                        lastUpdateTime = item.getCreateTime();
                }
            }

            lastUpdateTime = new Date(lastUpdateTime.getTime() + 1000);

            // Skips the UI update once the fragment is destroyed, because the views and the
            // Handler target may be gone.
            if (isRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        albums.clear();
                        albums.addAll(albumsDB);
                        if (loadingView != null)
                            loadingView.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
