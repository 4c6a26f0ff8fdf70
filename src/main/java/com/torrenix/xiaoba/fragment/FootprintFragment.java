/*
 * Shows the signed-in user's footprint timeline, grouped by calendar day under a profile header,
 * and lets the user pick or take a photo to crop. onCreate hands the adapter the shared user
 * object and the two parallel lists, which later code fills in place. A background job waits for a
 * login token, fetches the profile and every footprint newer than lastUpdateTime, and stores both
 * in the local database. It then reloads footprints from the database and posts buildDataSet plus
 * a redraw to the UI thread. Swipe-to-refresh reruns that job, and isRefreshing keeps two runs
 * from overlapping.
 */
package com.torrenix.xiaoba.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.torrenix.xiaoba.UserInfoActivity;
import com.torrenix.xiaoba.adapter.FootprintAdapter;
import com.torrenix.xiaoba.dao.UserInfoDAO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.FootprintDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.network.UserInfoUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FootprintFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private Handler handler;
    /**
     * Starts at epoch zero, so the first list request asks for every footprint. Each load then
     * moves it forward to one second past the first stored footprint's time.
     */
    private Date lastUpdateTime = new Date(0);
    /**
     * The application-wide user object, also held by the adapter. Background code fills it with
     * copyValuesFrom instead of replacing it, so the adapter's reference stays valid.
     */
    private UserInfoDTO globalUserInfo;
    private SwipeRefreshLayout swipeLayout;
    private FootprintAdapter mAdapter;
    /**
     * Set at the start of a server pass and cleared in onRefreshCompleted. It is volatile because
     * the UI thread and worker threads both read it.
     */
    private volatile boolean isRefreshing;
    /**
     * Parallel to categorizedFootprints: index i holds the newest time of day i, and
     * categorizedFootprints at i holds that day's footprints. The adapter reads both lists
     * directly, so they are changed only on the UI thread.
     */
    private final List<Date> times = new ArrayList<>();
    private final List<List<FootprintDTO>> categorizedFootprints = new ArrayList<>();
    /**
     * Opens the profile screen for a result; onActivityResult redraws the header row when it
     * returns RESULT_OK.
     */
    private View.OnClickListener userInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), UserInfoActivity.class);
            startActivityForResult(intent, REQUEST_USER_INFO);
        }
    };
    /**
     * Opens the detail screen for the tapped footprint, passing its puuid as the "puuid" extra.
     */
    private FootprintAdapter.OnFootprintImageClickListener imageClickListener = new FootprintAdapter.OnFootprintImageClickListener() {
        @Override
        public void onClick(String puuid) {
            Intent intent = new Intent(getActivity(), DiscoverDetailActivity.class);
            intent.putExtra("puuid", puuid);
            startActivity(intent);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
        MiaoApplication miaoApp = (MiaoApplication) getActivity().getApplication();
        globalUserInfo = miaoApp.getUserInfo();
        // The adapter is built once over the same list objects that buildDataSet clears and
        // refills. Replacing those lists instead would cut the adapter off from new data.
        mAdapter = new FootprintAdapter(getActivity(), globalUserInfo, times, categorizedFootprints,
                userInfoClickListener, imageClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.footprint_main, container, false);
        initBtnCamera(fragView);

        swipeLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.fp_swipe_layout);
        swipeLayout.setOnRefreshListener(this);

        RecyclerView footprintRV = (RecyclerView) fragView.findViewById(R.id.fp_main_list);
        footprintRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        footprintRV.setAdapter(mAdapter);

        // Network and database work runs off the UI thread. Results reach the views only through
        // handler posts.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                // Called with run() on the same worker thread, so the database fallback below
                // starts only after the server pass ends or gives up.
                new getUserInfoRunnable().run();

                // An id of 0 after the server pass means the shared user object was never filled,
                // so the profile and footprints are loaded from the local database instead.
                if (globalUserInfo.getId() == 0) {
                    new loadUserInfoRunnable().run();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        return fragView;
    }


    /**
     * Loads the profile and footprints from the local database alone, without using the network.
     */
    private class loadUserInfoRunnable implements Runnable {

        @SuppressLint("DefaultLocale")
        public void run() {
            String userUUID;
            // Polls every 500 ms for the stored user uuid, with no cap on attempts, until one
            // exists or isRunning turns false.
            do {
                userUUID = SettingUtils.getUserUUID(getActivity());

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } while (userUUID == null && isRunning);

            UserInfoDTO userInfoDB = UserInfoDAO.getUserInfoWithAvatars(userUUID);
            globalUserInfo.copyValuesFrom(userInfoDB);

            final List<FootprintDTO> footprints = UserInfoDAO.getFootprints(userUUID);
            if (footprints.size() > 0) {
                // Example: if the first stored footprint is at 12:00:00.000, the next list request
                // asks from 12:00:01.000.
                lastUpdateTime = new Date(footprints.get(0).getTime().getTime() + 1000);
            }

            if (isRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        buildDataSet(footprints);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * One full server pass: fetch the profile, save it, fetch new footprints, save them, then
     * rebuild the list from the database. Each exit after the token check calls
     * onRefreshCompleted, except the one taken when isRunning is false right after the token wait.
     */
    private class getUserInfoRunnable implements Runnable {

        public void run() {
            // A second pass started during a running one returns at once, leaving the first pass
            // to hide the spinner.
            if (isRefreshing) {
                return;
            }
            isRefreshing = true;

            // Waits at most 20 × 500 ms, about 10 seconds, for a login token before logging and
            // giving up.
            int loop = 20;
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && loop > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loop--;
            }

            if (!isRunning) {
                return;
            } else if (TextUtils.isEmpty(loginResult.getToken())) {
                Log.w(LOG_TAG, "请求用户数据时，未登录成功");
                onRefreshCompleted();
                return;
            }

            // At most 4 fetch attempts. A failed attempt means a null result (the log text reads
            // it as a network timeout) or a nonzero error code, and each failure sleeps 500 ms
            // before the next try.
            loop = 4;
            BaseResult result;
            do {
                result = UserInfoUtils.fetchUserInfo(loginResult.getToken());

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

            if (result == null || result.getErrorCode() != 0) {
                Log.e(LOG_TAG, "请求用户数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                onRefreshCompleted();
                return;
            } else if (result.getData() == null) {
                onRefreshCompleted();
                return;
            }

            UserInfoDTO serverUserInfo = (UserInfoDTO) result.getData();
            // The server profile is stamped with the login uuid, which is the key used to find and
            // save the database row.
            serverUserInfo.setUuid(loginResult.getUUID());

            //保存到数据库中
            UserInfoDTO storedUserInfo = UserInfoDAO.getUserInfoWithAvatars(loginResult.getUUID());
            // An existing row is updated by its database id, and a missing one is saved by uuid.
            // Either way the avatar list is merged through incrementUpdateUserAvatars.
            if (storedUserInfo != null) {
                serverUserInfo.update(storedUserInfo.getId());
                UserInfoDAO.incrementUpdateUserAvatars(storedUserInfo.getUuid(), serverUserInfo.getAvatarDTOs());
            } else {
                serverUserInfo.saveOrUpdate("uuid = ?", loginResult.getUUID());
                UserInfoDAO.incrementUpdateUserAvatars(serverUserInfo.getUuid(), serverUserInfo.getAvatarDTOs());
            }

            globalUserInfo.copyValuesFrom(serverUserInfo);
            if (isRunning) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the header row is redrawn here; the footprint list is redrawn after
                        // the second fetch below.
                        mAdapter.notifyItemChanged(0);
                    }
                });
            }

            loop = 4;
            do {
                // Asks only for footprints after lastUpdateTime, so a refresh fetches just the new
                // ones, using the same 4-attempt retry as the profile fetch.
                result = UserInfoUtils.getMainList(loginResult.getToken(), lastUpdateTime);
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

            if (result == null || result.getErrorCode() != 0) {
                Log.e(LOG_TAG, "请求用户数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                onRefreshCompleted();
                return;
            } else if (result.getDataList() == null) {
                onRefreshCompleted();
                return;
            }

            List<FootprintDTO> fpDataList = (List<FootprintDTO>) result.getDataList();
            //保存到数据库中
            for (FootprintDTO fp : fpDataList) {
                // Each footprint is tagged with its owner's uuid before lookup. The pair (puuid,
                // uuuid) finds an existing row, which is updated in place, so fetching the same
                // footprint twice leaves one row.
                fp.setUuuid(loginResult.getUUID());
                FootprintDTO fpDB = UserInfoDAO.getFootPrint(fp.getPuuid(), fp.getUuuid());
                if (fpDB == null) {
                    fp.save();
                } else {
                    fp.update(fpDB.getId());
                }
            }

            // The list is rebuilt from every stored footprint, not just the fetched ones, so older
            // days stay visible after an incremental fetch.
            final List<FootprintDTO> footprints = UserInfoDAO.getFootprints(loginResult.getUUID());
            if (footprints.size() > 0) {
                lastUpdateTime = new Date(footprints.get(0).getTime().getTime() + 1000);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    buildDataSet(footprints);
                    mAdapter.notifyDataSetChanged();
                }
            });

            onRefreshCompleted();
        }
    }

    /**
     * Rebuilds times and categorizedFootprints, the lists shared with the adapter, as parallel
     * lists. Each entry in times is the newest time of one calendar day, and the entry at the same
     * index holds that day's footprints. Called on the UI thread, where the adapter reads them.
     * With empty or null input, both lists are left empty.
     */
    private void buildDataSet(List<FootprintDTO> fps) {
        times.clear();
        categorizedFootprints.clear();

        if (fps == null || fps.size() == 0) return;

        // Sorts the caller's list in place, newest first. Grouping then only has to compare each
        // footprint's day with the one before it.
        Collections.sort(fps, new Comparator<FootprintDTO>() {
            @Override
            public int compare(FootprintDTO lhs, FootprintDTO rhs) {
                return rhs.getTime().compareTo(lhs.getTime());
            }
        });
        // Days are compared by year, month and day-of-month using Calendar.getInstance(), so the
        // device time zone decides where a day ends.
        Calendar prevTime = Calendar.getInstance();
        prevTime.setTime(fps.get(0).getTime());
        int prevYear = prevTime.get(Calendar.YEAR);
        int prevMonth = prevTime.get(Calendar.MONTH);
        int prevDay = prevTime.get(Calendar.DAY_OF_MONTH);
        times.add(fps.get(0).getTime());
        categorizedFootprints.add(new LinkedList<FootprintDTO>());
        categorizedFootprints.get(0).add(fps.get(0));
        // Always equals categorizedFootprints.size(), so listSize - 1 is the index of the day
        // group being filled.
        int listSize = 1;

        Calendar curTime = Calendar.getInstance();
        for (int i = 1; i < fps.size(); i++) {
            curTime.setTime(fps.get(i).getTime());
            int curYear = curTime.get(Calendar.YEAR);
            int curMonth = curTime.get(Calendar.MONTH);
            int curDay = curTime.get(Calendar.DAY_OF_MONTH);

            // Example: sorted times of 20:00 and 09:00 on day D and 23:00 on day D-1 give times [D
            // 20:00, D-1 23:00] and groups of two and one.
            if (curYear == prevYear && curMonth == prevMonth && curDay == prevDay) {
                categorizedFootprints.get(listSize - 1).add(fps.get(i));
            } else {
                prevYear = curYear;
                prevMonth = curMonth;
                prevDay = curDay;
                times.add(fps.get(i).getTime());
                List<FootprintDTO> newList = new LinkedList<FootprintDTO>();
                newList.add(fps.get(i));
                categorizedFootprints.add(newList);
                listSize++;
            }
        }
    }

    @Override
    public void onRefresh() {
        MiaoUtils.execute(new getUserInfoRunnable());
    }

    /**
     * Clears the flag on the calling thread at once so the next pass can start. Stopping the
     * spinner is posted to the UI thread, and skipped if the view was never created.
     */
    private void onRefreshCompleted() {
        isRefreshing = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
            }
        });
    }


    /**
     * Request codes for startActivityForResult. REQUEST_CROP_PHOTO is not handled in the switch
     * below and falls through to the superclass.
     */
    private final int REQUEST_USER_INFO = 0;
    private final int REQUEST_SELECT = 1;
    private final int REQUEST_CAPTURE = 2;
    private final int REQUEST_CROP_PHOTO = 5;
    /**
     * Path of the photo being captured or picked. It is kept between launching the camera and its
     * result, which reads it to start cropping.
     */
    private String imagePath;

    public void initBtnCamera(View fragView){
        fragView.findViewById(R.id.fp_main_camera_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogToChoosePic();
            }
        });
    }

    private void showDialogToChoosePic() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Dialog items map by position in the showup_picture_source array: 0 opens the gallery, 1
        // the in-app camera, and 2 the system camera. Item 3 and any other index do nothing.
        builder.setItems(R.array.showup_picture_source, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_SELECT);
                        break;
                    case 1:
                        takePictureCustom();
                        break;
                    case 2:
                        takePictureDefault();
                        break;
                    case 3:
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * Calls nextCapturedImagePath until it returns a non-null path, then points the in-app
     * camera's output at that file.
     */
    private void takePictureCustom(){
        while ((imagePath = ImageUtils.nextCapturedImagePath()) == null);
        File file = new File(imagePath);

        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void takePictureDefault(){
        while ((imagePath = ImageUtils.nextCapturedImagePath()) == null);
        File file = new File(imagePath);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // If no installed app can take a photo, a lack_camera toast is shown instead of starting
        // the camera.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } else {
            mToast(R.string.lack_camera);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker's returned uri is resolved to a file path through the media DATA
                    // column before cropping; a provider without one gives nothing to crop.
                    Uri uri = data.getData();
                    Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()
                            && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                        imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        Intent intent = new Intent(getActivity(), ClipPhotoActivity.class);
                        // The extra key is the resource id number turned into text, not the string
                        // resource's value, so the crop screen must build its key the same way.
                        intent.putExtra(R.string.activityResultPath + "", imagePath);
                        startActivityForResult(intent, REQUEST_CROP_PHOTO);
                    }
                    // The cursor is closed whether or not a path was found.
                    if (cursor != null) cursor.close();
                }
                break;
            case REQUEST_USER_INFO:
                if (resultCode == Activity.RESULT_OK) {
                    //更新头像、背景图片
                    mAdapter.notifyItemChanged(0);
                }
                break;
            case REQUEST_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), ClipPhotoActivity.class);
                    // The crop screen gets the path chosen before the camera started, since the
                    // camera wrote the image to that file.
                    intent.putExtra(R.string.activityResultPath + "", imagePath);
                    startActivityForResult(intent, REQUEST_CROP_PHOTO);
                }
                break;
            // REQUEST_CROP_PHOTO results go to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
