/*
 * Shows an album's detail rows and its comments in one list, first from the local LitePal cache
 * and then, when the album's reload flag is 1, from the server. Worker runnables run through
 * MiaoUtils.execute, wait for a login token, and retry failed requests every 500 ms while the
 * activity lives. They hand new lists to the UI thread, which replaces the shared details and
 * comments lists the adapter reads. A server fetch also rewrites the cache, and it follows a
 * successful send or delete, while a like only shows a toast. The comment panel is opened by the
 * comment button or a comment tap, and closed by back, home, a tap on the panel or a finished
 * send.
 */
package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrenix.xiaoba.adapter.AlbumDetailAdapter;
import com.torrenix.xiaoba.dao.AlbumDAO;
import com.torrenix.xiaoba.dto.AlbumDetailDTO;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.network.TopicUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Receives clicks from its own panel and send button and, through the three listener arguments
 * given to the adapter, from the like button, the comment button and the comment rows.
 */
public class AlbumDetailActivity extends BaseActivity implements
        View.OnClickListener,
        AlbumDetailAdapter.CommentViewHolder.OnCommentItemClickListener {
    private View loadingView;
    /**
     * Copied from the matching AlbumItem in checkParams; a value of 1 makes onCreate fetch from
     * the server after the cache load.
     */
    private int toReload;
    private String uuid;
    private RelativeLayout commentLayout;
    private EditText commentET;
    /**
     * Uuid of the comment being answered, or null for a top-level comment; a comment tap sets it,
     * the comment button clears it, and sendComment passes it on as the reply uuid.
     */
    private String replyUUID;
    /**
     * Set on the UI thread when a send starts and cleared by the worker once the server accepts
     * it; volatile because both threads read it, and while it is true a further send only shows a
     * toast.
     */
    private volatile boolean isSending;
    /**
     * Passed to the adapter by reference, so they are only changed inside runOnUiThread blocks
     * that end with notifyDataSetChanged.
     */
    private final List<AlbumDetailDTO> details = new ArrayList<AlbumDetailDTO>();
    private final List<CommentDTO> comments = new ArrayList<CommentDTO>();
    private AlbumDetailAdapter mAdapter;
    private AlbumDetailAdapter.OnCommentLongClickListener commentLongClickListener =
            new AlbumDetailAdapter.OnCommentLongClickListener() {
                @Override
                public boolean onLongClick(View v, int position, String commentUUID) {
                    // Only the author may delete: the comment's user uuid must equal the stored
                    // user uuid, otherwise a toast is shown and no dialog opens.
                    CommentDTO comment = comments.get(position);
                    if (!comment.getUuuid().equals(SettingUtils.getUserUUID(AlbumDetailActivity.this))) {
                        mToast(R.string.insufficient_privileges_to_delete);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlbumDetailActivity.this);
                        builder.setTitle(R.string.delete);
                        builder.setMessage("对此条评论的相关回复也会一并删除。确认删除？");
                        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs off the UI thread and refreshes the list only when
                                // the server reports success.
                                MiaoUtils.execute(new DeleteComment(comment.getUuid()));
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    }
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a valid album uuid the activity closes before the layout is set, so none of the
        // view fields below are initialised.
        if (!checkParams()) {
            finish();
            return;
        }

        setContentView(R.layout.album_detail);
        loadingView = findViewById(R.id.album_detail_loading);
        RecyclerView detailRV = (RecyclerView) findViewById(R.id.album_detail);
        detailRV.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new AlbumDetailAdapter(this, details, comments, this, this, this);
        mAdapter.setCommentLongClickListener(commentLongClickListener);
        detailRV.setAdapter(mAdapter);

        commentLayout = (RelativeLayout) findViewById(R.id.album_detail_comment_layout);
        commentLayout.setOnClickListener(this);
        commentET = (EditText) findViewById(R.id.album_comment_et);

        ImageView sendBtn = (ImageView) findViewById(R.id.album_detail_send_btn);
        sendBtn.setOnClickListener(this);

        // Both runnables run in order on one worker, so the cached rows are posted to the UI
        // before any server result, and the server is asked only when the album is flagged for
        // reload.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                new loadDetailRunnable().run();
                if (toReload == 1) {
                    new getDetailRunnable().run();
                }
            }
        });
    }

    /**
     * Valid only when the intent carries a non-empty uuid that matches an album the application
     * already holds; on a match it also sets the action bar title and copies the album's reload
     * flag. For example, a uuid extra absent from getAlbums() gives false.
     */
    private boolean checkParams() {
        boolean isValid = true;
        Intent intent = getIntent();
        if (intent == null) {
            isValid = false;
            Log.e(LOG_TAG, "非法启动Activity");
        } else {
            if (!intent.hasExtra("uuid")) {
                isValid = false;
                Log.e(LOG_TAG, "缺少参数：专题uuid");
            } else {
                uuid = intent.getStringExtra("uuid");
                if (TextUtils.isEmpty(uuid)) {
                    isValid = false;
                    Log.e(LOG_TAG, "缺少参数：专题uuid");
                } else {
                    // Reset to false so that only a match in the loop below makes the result
                    // valid.
                    isValid = false;
                    List<AlbumItem> albums = ((MiaoApplication) getApplication()).getAlbums();
                    for (AlbumItem album : albums) {
                        if (album.getUuid().equals(uuid)) {
                            isValid = true;
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setTitle(album.getTitle());
                            }
                            toReload = album.getToReload();
                            break;
                        }
                    }
                }
            }
        }
        return isValid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_detail_comment_layout:
                hideCommentLayout();
                break;
            case R.id.album_detail_send_btn:
                sendComment();
                break;
            case R.id.album_detail_like_btn:
                likeTopic();
                break;
            case R.id.album_detail_comment_btn:
                // Clearing replyUUID makes the next send a top-level comment rather than a reply
                // left over from an earlier comment tap.
                replyUUID = null;
                showCommentLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Back first closes an open comment panel and is consumed; onBackPressed and the home item
        // below follow the same rule.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && commentLayout.getVisibility() == View.VISIBLE) {
            hideCommentLayout();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (commentLayout.getVisibility() == View.VISIBLE) {
            hideCommentLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home && commentLayout.getVisibility() == View.VISIBLE) {
            hideCommentLayout();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The text is cleared and the default hint restored on every open. The reply path sets its
     * own hint after calling this.
     */
    private void showCommentLayout() {
        commentET.setText("");
        commentET.setHint(R.string.enter_comment);
        commentLayout.setVisibility(View.VISIBLE);
        commentET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentET, 0);
    }

    private void hideCommentLayout() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the edit text's window token before the panel is removed.
        imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
        commentLayout.setVisibility(View.GONE);
    }

    /**
     * Waits for a login token, then repeats the like request every 500 ms until the server answers
     * with error code 0 or the activity is destroyed; a toast appears only when the answer's arg1
     * is above zero.
     */
    private void likeTopic() {
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                // The token may still be empty when the screen opens, so this polls every 500 ms;
                // isRunning ends the wait once onDestroy has run.
                while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!isRunning) {
                    return;
                }
                BaseResult result;
                do {
                    result = TopicUtils.likeTopic(loginResult.getToken(), uuid);
                    if (result == null || result.getErrorCode() != 0) {
                        Log.e(
                                LOG_TAG,
                                "上传数据失败：" +
                                        (result == null ? "网络超时" : result.getMsg()));
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while ((result == null || result.getErrorCode() != 0) && isRunning);

                if (!isRunning) {
                    return;
                }

                if (result != null && result.arg1 > 0) {
                    mToast(R.string.like_success);
                }
            }
        });
    }

    /**
     * Rejects a send while one is in flight or when the text is empty. Otherwise it sets isSending
     * and builds the comment on a worker, retries every 500 ms until it is accepted, then hides
     * the panel and reloads the list from the server.
     */
    private void sendComment() {
        if (isSending) {
            mToast(R.string.sending);
        } else if (TextUtils.isEmpty(commentET.getText())) {
            mToast(R.string.enter_comment);
        } else {
            isSending = true;
            MiaoUtils.execute(new Runnable() {
                @Override
                public void run() {
                    while (TextUtils.isEmpty(loginResult.getToken()) && isRunning && isSending) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isRunning || !isSending) {
                        return;
                    }

                    CommentDTO comment = new CommentDTO();
                    comment.setForeignUUID(uuid);
                    // The text is read when the worker reaches this point, after the token wait,
                    // not when the button was pressed.
                    comment.setContent(commentET.getText().toString());
                    comment.setReplyuuid(replyUUID);

                    BaseResult result;
                    do {
                        result = TopicUtils.addTopicComment(loginResult.getToken(), comment);
                        if (result == null || result.getErrorCode() != 0) {
                            Log.e(
                                    LOG_TAG,
                                    "上传数据失败：" +
                                            (result == null ? "网络超时" : result.getMsg()));

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } while ((result == null || result.getErrorCode() != 0) && isRunning);

                    if (!isRunning) {
                        return;
                    }

                    // Reached only after success; if the activity is destroyed first, the method
                    // returns above without clearing the flag.
                    isSending = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCommentLayout();
                        }
                    });

                    // Runs on this same worker, so the reload starts only after the server has
                    // accepted the comment.
                    new getDetailRunnable().run();
                }
            });
        }
    }

    @Override
    public void onClick(View v, int position) {
        // Adapter positions put the detail rows first and one more position before the comments.
        // With 3 detail rows, a tap at position 5 gives comments index 5 - 1 - 3 = 1.
        CommentDTO comment = comments.get(position - 1 - details.size());
        replyUUID = comment.getUuid();
        showCommentLayout();
        // The reply hint is set after showCommentLayout, which resets the hint to the default.
        commentET.setHint("回复@" + comment.getNickname());
    }

    /**
     * Waits for a token, then makes a single delete request with no retry. A failure is logged and
     * toasted with the server message or a timeout note, and a success reloads the list from the
     * server.
     */
    private class DeleteComment implements Runnable {
        private String commentUUID;

        public DeleteComment(String commentUUID) {
            this.commentUUID = commentUUID;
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
            if (!isRunning) {
                return;
            }

            BaseResult result = DiscoverUtils.deleteComment(loginResult.getToken(), commentUUID);
            if (result == null || result.getErrorCode() != 0) {
                Log.e(
                        LOG_TAG,
                        "请求操作失败：" +
                                (result == null ? "网络超时" : result.getMsg()));
                mToast("请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
            } else {
                new getDetailRunnable().run();
            }
        }
    }

    /**
     * Fetches the album detail from the server, retrying every 500 ms until error code 0 or
     * destruction, then shows the result and replaces the cache. It runs after the initial cache
     * load when the album is flagged, and after a comment is sent or deleted.
     */
    private class getDetailRunnable implements Runnable {
        @Override
        public void run() {
            while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!isRunning) {
                return;
            }

            BaseResult result;
            do {
                result = TopicUtils.getTopicDetail(loginResult.getToken(), uuid);
                if (result == null || result.getErrorCode() != 0) {
                    Log.e(
                            LOG_TAG,
                            "获取数据失败：" +
                                    (result == null ? "网络超时" : result.getMsg()));

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while ((result == null || result.getErrorCode() != 0) && isRunning);

            // Returns without touching the list or the cache when the loop ended on a failure or
            // either list is absent, so one list is never replaced without the other.
            if (result == null || result.getDataList() == null || result.getDataList2() == null) {
                return;
            }

            // getDataList is taken to hold the detail rows and getDataList2 the comments.
            final List<AlbumDetailDTO> dataList =
                    (List<AlbumDetailDTO>) result.getDataList();
            final List<CommentDTO> dataList2 = (List<CommentDTO>) result.getDataList2();
            // The lists are swapped on the UI thread, where the adapter reads them, and the
            // adapter is notified only after both lists are replaced.
            if (isRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        details.clear();
                        details.addAll(dataList);
                        comments.clear();
                        comments.addAll(dataList2);
                        mAdapter.notifyDataSetChanged();
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }

            // The cached detail rows and comments are deleted and rewritten, each tagged with the
            // album uuid, so comments the server no longer returns are dropped.
            AlbumDAO.removeAlbumDetails(uuid);
            // Comment type 1 marks album comments in the shared comment table; the new rows below
            // get the same type and album uuid, so the next refresh deletes them too.
            DataSupport.deleteAll(CommentDTO.class, "commenttype = ? AND foreignuuid = ? ", "1", uuid);
            for (AlbumDetailDTO detail : dataList) {
                detail.setUuid(uuid);
            }
            // Only the UI update above checks isRunning, so the cache is still rewritten when the
            // activity is destroyed after a successful fetch.
            DataSupport.saveAll(dataList);

            for (CommentDTO comment : dataList2) {
                comment.setCommentType(1);
                comment.setForeignUUID(uuid);
            }
            DataSupport.saveAll(dataList2);

            // Clearing the flag both in memory and in the database means later opens of this album
            // skip the server fetch in onCreate.
            List<AlbumItem> albums = ((MiaoApplication) getApplication()).getAlbums();
            for (AlbumItem album : albums) {
                if (album.getUuid().equals(uuid)) {
                    album.setToReload(0);
                    ContentValues cv = new ContentValues();
                    cv.put("toreload", 0);
                    DataSupport.update(AlbumItem.class, cv, album.getId());
                    break;
                }
            }
        }
    }

    /**
     * Reads the cached rows and comments for this album; when both are empty nothing is posted and
     * the loading view stays visible until a server fetch succeeds.
     */
    private class loadDetailRunnable implements Runnable {
        @Override
        public void run() {
            final List<AlbumDetailDTO> detailsDB = AlbumDAO.getAlbumDetails(uuid);
            final List<CommentDTO> commentsDB = AlbumDAO.getAlbumComments(uuid);
            if (detailsDB.size() == 0 && commentsDB.size() == 0) {
                return;
            }
            if (!isRunning) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    details.clear();
                    details.addAll(detailsDB);
                    comments.clear();
                    comments.addAll(commentsDB);
                    mAdapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }
}
