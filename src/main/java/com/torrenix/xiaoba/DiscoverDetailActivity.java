package com.torrenix.xiaoba;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.adapter.BubbleAdapter;
import com.torrenix.xiaoba.adapter.DiscoverCommentAdapter;
import com.torrenix.xiaoba.dao.DiscoverDAO;
import com.torrenix.xiaoba.dto.BaseResult;
import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.CommentDTO;
import com.torrenix.xiaoba.dto.DiscoverDTO;
import com.torrenix.xiaoba.dto.Size;
import com.torrenix.xiaoba.network.DiscoverUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Shows one photo with its bubbles, one page each laid over the photo, and the comments of the
 * bubble on show. The stored detail shows first; FoundDetail.py is fetched when the item is
 * flagged for it (toreloaddetail 1) or nothing is stored, and the answer is stored. A bubble can
 * be liked and commented on, a comment replied to; one's own comments and bubbles are deleted by
 * a long press. Any change is handed back as RESULT_OK with the puuid.
 */
public class DiscoverDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_ADD_BUBBLE = 1;
    private String puuid;
    private DiscoverDTO discover;
    private int displayWidth, displayHeight;
    private View loadingView;
    private ListView commentLV;
    private SimpleDraweeView photoIV;
    private ViewPager bubblePager;
    private View morePanel;
    private RelativeLayout commentLayout;
    private EditText commentET;
    /**
     * The bubble the comment box writes to, and the comment it replies to (null for none).
     */
    private String commentBUUID;
    private String replyUUID;
    private volatile boolean isSending;
    private final List<BubbleDTO> bubbles = new ArrayList<BubbleDTO>();
    private final List<CommentDTO> comments = new ArrayList<CommentDTO>();
    private DiscoverCommentAdapter commentAdapter;

    private BubbleAdapter.OnCommentBtnClickListener commentBtnClickListener =
            new BubbleAdapter.OnCommentBtnClickListener() {
                @Override
                public void onClick(String uuid) {
                    commentBUUID = uuid;
                    replyUUID = null;
                    showCommentLayout(getString(R.string.enter_comment));
                }
            };

    /**
     * Only the bubble's author gets the delete dialog. Everyone else gets a toast.
     */
    private BubbleAdapter.OnBubbleLongClickListener bubbleLongClickListener =
            new BubbleAdapter.OnBubbleLongClickListener() {
                @Override
                public boolean onLongClick(View v, int position, String uuid) {
                    if (!bubbles.get(position).getUuuid().equals(SettingUtils.getUserUUID(DiscoverDetailActivity.this))) {
                        mToast(R.string.insufficient_privileges_to_delete);
                    } else {
                        confirmDelete("此旁白的评论也会一并删除。确认删除？", new DeleteRunnable(uuid, null));
                    }
                    return true;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        puuid = getIntent().getStringExtra("puuid");
        if (TextUtils.isEmpty(puuid)) {
            Log.e(LOG_TAG, "缺少参数：发现项图片uuid");
            finish();
            return;
        }

        setContentView(R.layout.discover_detail);
        loadingView = findViewById(R.id.discover_detail_loading);
        photoIV = (SimpleDraweeView) findViewById(R.id.discover_detail_image);
        bubblePager = (ViewPager) findViewById(R.id.discover_detail_bubbles);
        bubblePager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showComments();
            }
        });

        // The photo and its bubble pages scroll with the comments as the list's header.
        View header = findViewById(R.id.discover_detail_header);
        ((ViewGroup) header.getParent()).removeView(header);
        commentLV = (ListView) findViewById(R.id.discover_detail_list);
        commentLV.addHeaderView(header, null, false);
        commentAdapter = new DiscoverCommentAdapter(comments);
        commentLV.setAdapter(commentAdapter);
        commentLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommentDTO comment = getComment(position);
                if (comment != null) {
                    commentBUUID = comment.getForeignUUID();
                    replyUUID = comment.getUuid();
                    showCommentLayout("回复@" + comment.getNickname());
                }
            }
        });
        commentLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                CommentDTO comment = getComment(position);
                if (comment == null) {
                    return false;
                }
                if (!comment.getUuuid().equals(SettingUtils.getUserUUID(DiscoverDetailActivity.this))) {
                    mToast(R.string.insufficient_privileges_to_delete);
                } else {
                    confirmDelete("对此条评论的相关回复也会一并删除。确认删除？",
                            new DeleteRunnable(comment.getForeignUUID(), comment.getUuid()));
                }
                return true;
            }
        });

        morePanel = findViewById(R.id.discover_detail_more_panel);
        findViewById(R.id.discover_detail_more_btn).setOnClickListener(this);
        findViewById(R.id.discover_detail_like_btn).setOnClickListener(this);
        findViewById(R.id.discover_detail_add_btn).setOnClickListener(this);

        commentLayout = (RelativeLayout) findViewById(R.id.discover_detail_comment_layout);
        commentLayout.setOnClickListener(this);
        commentET = (EditText) findViewById(R.id.discover_detail_comment_et);
        findViewById(R.id.discover_detail_send_btn).setOnClickListener(this);

        // The stored detail shows first; the server is asked when the item is flagged for it or
        // nothing is stored.
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                DiscoverDTO stored = loadDetail();
                if (stored == null || stored.getToReloadDetail() == 1) {
                    new getDetailRunnable().run();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.discover_detail_more_btn:
                morePanel.setVisibility(morePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.discover_detail_like_btn:
                likeBubble();
                break;
            case R.id.discover_detail_add_btn:
                Intent intent = new Intent(this, AddBubbleActivity.class);
                intent.putExtra("puuid", puuid);
                startActivityForResult(intent, REQUEST_ADD_BUBBLE);
                break;
            case R.id.discover_detail_comment_layout:
                hideCommentLayout();
                break;
            case R.id.discover_detail_send_btn:
                sendComment();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_BUBBLE && resultCode == RESULT_OK) {
            setChanged();
            MiaoUtils.execute(new getDetailRunnable());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // BACK closes an open comment box instead of leaving the screen.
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
     * The caller gets RESULT_OK with the puuid, so it redraws the item.
     */
    private void setChanged() {
        Intent data = new Intent();
        data.putExtra("puuid", puuid);
        setResult(RESULT_OK, data);
    }

    /**
     * Maps a list position to the comment shown there; null for the header and the spacer row.
     */
    private CommentDTO getComment(int position) {
        int index = position - commentLV.getHeaderViewsCount();
        return index >= 0 && index < comments.size() ? comments.get(index) : null;
    }

    private void confirmDelete(String message, final Runnable deleteRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MiaoUtils.execute(deleteRunnable);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showCommentLayout(String hint) {
        commentET.setText("");
        commentET.setHint(hint);
        commentLayout.setVisibility(View.VISIBLE);
        commentET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(commentET, 0);
    }

    private void hideCommentLayout() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
        commentLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread. The photo fills the screen's width at its own aspect ratio; that
     * display size goes on the item in the shared list, where AddBubbleActivity reads it.
     */
    private void showDetail(DiscoverDTO stored, List<BubbleDTO> storedBubbles) {
        discover = stored;
        displayWidth = getResources().getDisplayMetrics().widthPixels;
        displayHeight = displayWidth * discover.getHeight() / discover.getWidth();
        for (DiscoverDTO item : ((MiaoApplication) getApplication()).getDiscovers()) {
            if (puuid.equals(item.getPuuid())) {
                item.setDisplayWidth(displayWidth);
                item.setDisplayHeight(displayHeight);
            }
        }

        ViewGroup.LayoutParams params = photoIV.getLayoutParams();
        params.height = displayHeight;
        photoIV.setLayoutParams(params);
        if (!TextUtils.isEmpty(discover.getPhotoURL())) {
            photoIV.setImageURI(Uri.parse(discover.getPhotoURL()));
        } else if (!TextUtils.isEmpty(discover.getThumbURL())) {
            photoIV.setImageURI(Uri.parse(discover.getThumbURL()));
        }
        // A page is the photo's area, where the bubble sits, and the author's bar below it.
        params = bubblePager.getLayoutParams();
        params.height = displayHeight + getResources().getDimensionPixelSize(R.dimen.discover_detail_bubble_bar_height);
        bubblePager.setLayoutParams(params);

        // The page on show stays on its bubble wherever the fresh order (newest first) puts it.
        int current = bubblePager.getCurrentItem();
        String shownUUID = current < bubbles.size() ? bubbles.get(current).getUuid() : null;
        bubbles.clear();
        bubbles.addAll(storedBubbles);
        for (int i = 0; i < bubbles.size(); i++) {
            if (bubbles.get(i).getUuid().equals(shownUUID)) {
                current = i;
            }
        }
        showBubbles(current);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the bubble pages, showing the given page and its comments.
     */
    private void showBubbles(int current) {
        bubblePager.setAdapter(new BubbleAdapter(new Size(discover.getWidth(), discover.getHeight()),
                new Size(displayWidth, displayHeight), bubbles, commentBtnClickListener, bubbleLongClickListener));
        bubblePager.setCurrentItem(current, false);
        showComments();
    }

    private void showComments() {
        comments.clear();
        if (bubbles.size() > 0 && bubbles.get(bubblePager.getCurrentItem()).getCommentDTOs() != null) {
            comments.addAll(bubbles.get(bubblePager.getCurrentItem()).getCommentDTOs());
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the item, its bubbles and each bubble's comments from the store and shows them.
     *
     * @return the stored item, null when nothing is stored
     */
    private DiscoverDTO loadDetail() {
        final DiscoverDTO stored = DiscoverDAO.getDiscover(puuid);
        // A row the feed has only listed (its page not fetched yet) has no size and waits for the
        // fetch.
        if (stored == null || stored.getWidth() == 0 || !isRunning) {
            return stored;
        }
        final List<BubbleDTO> storedBubbles = DiscoverDAO.getDiscoverBubbles(puuid);
        for (BubbleDTO bubble : storedBubbles) {
            bubble.setCommentDTOs(DiscoverDAO.getBubbleComments(bubble.getUuid()));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDetail(stored, storedBubbles);
            }
        });
        return stored;
    }

    private void waitForToken() {
        // Checks every 500 ms and gives up once the screen is destroyed.
        while (TextUtils.isEmpty(loginResult.getToken()) && isRunning) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void likeBubble() {
        if (bubbles.size() == 0) {
            return;
        }
        final BubbleDTO bubble = bubbles.get(bubblePager.getCurrentItem());
        MiaoUtils.execute(new Runnable() {
            @Override
            public void run() {
                waitForToken();
                if (!isRunning) {
                    return;
                }
                BaseResult result;
                // Retried every 500 ms until it succeeds or the screen is destroyed.
                do {
                    result = DiscoverUtils.like(loginResult.getToken(), bubble.getUuid());
                    if (result == null || result.getErrorCode() != 0) {
                        Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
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

                // arg1 is the bubble's like count now: it is stored and the pages redrawn.
                final int gcount = result.arg1;
                ContentValues cv = new ContentValues();
                cv.put("gcount", gcount);
                cv.put("isliked", true);
                DataSupport.update(BubbleDTO.class, cv, bubble.getId());
                setChanged();
                mToast(R.string.like_success);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bubble.setGcount(gcount);
                        bubble.setLiked(true);
                        showBubbles(bubblePager.getCurrentItem());
                    }
                });
            }
        });
    }

    private void sendComment() {
        // isSending blocks a second send while one is in flight.
        if (isSending) {
            mToast(R.string.sending);
        } else if (TextUtils.isEmpty(commentET.getText())) {
            mToast(R.string.enter_comment);
        } else {
            isSending = true;
            final CommentDTO comment = new CommentDTO();
            comment.setPuuid(puuid);
            comment.setBuuid(commentBUUID);
            comment.setContent(commentET.getText().toString());
            comment.setReplyuuid(replyUUID);
            MiaoUtils.execute(new Runnable() {
                @Override
                public void run() {
                    waitForToken();
                    if (!isRunning) {
                        return;
                    }

                    BaseResult result;
                    do {
                        result = DiscoverUtils.addComment(loginResult.getToken(), comment);
                        if (result == null || result.getErrorCode() != 0) {
                            Log.e(LOG_TAG, "上传数据失败：" + (result == null ? "网络超时" : result.getMsg()));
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

                    isSending = false;
                    setChanged();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideCommentLayout();
                        }
                    });
                    new getDetailRunnable().run();
                }
            });
        }
    }

    /**
     * Deletes a bubble (commentUUID null) or one comment of it. Like the album screen it does not
     * retry: a failure is logged and shown as a toast. On success the stored rows go and the
     * detail is fetched again, so replies the server removed go too.
     */
    private class DeleteRunnable implements Runnable {
        private String bubbleUUID;
        private String commentUUID;

        public DeleteRunnable(String bubbleUUID, String commentUUID) {
            this.bubbleUUID = bubbleUUID;
            this.commentUUID = commentUUID;
        }

        @Override
        public void run() {
            waitForToken();
            if (!isRunning) {
                return;
            }

            BaseResult result = commentUUID == null
                    ? DiscoverUtils.deleteBubble(loginResult.getToken(), bubbleUUID)
                    : DiscoverUtils.deleteComment(loginResult.getToken(), commentUUID);
            if (result == null || result.getErrorCode() != 0) {
                Log.e(LOG_TAG, "请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
                mToast("请求操作失败：" + (result == null ? "网络超时" : result.getMsg()));
            } else {
                if (commentUUID == null) {
                    DiscoverDAO.removeBubble(bubbleUUID);
                    DiscoverDAO.removeAllBubbleComments(bubbleUUID);
                } else {
                    DiscoverDAO.removeBubbleComment(bubbleUUID, commentUUID);
                }
                setChanged();
                new getDetailRunnable().run();
            }
        }
    }

    /**
     * Fetches the detail, retrying until success, and stores it: the bubbles, each bubble's
     * comments, then the item with toreloaddetail cleared. The shared list's item is swapped for
     * the fresh one, and the stored detail is shown again.
     */
    private class getDetailRunnable implements Runnable {
        @Override
        public void run() {
            waitForToken();
            if (!isRunning) {
                return;
            }

            BaseResult result;
            do {
                result = DiscoverUtils.fetchDiscoverDetail(loginResult.getToken(), puuid);
                if (result == null || result.getErrorCode() != 0) {
                    Log.e(LOG_TAG, "获取数据失败：" + (result == null ? "网络超时" : result.getMsg()));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while ((result == null || result.getErrorCode() != 0) && isRunning);
            if (result == null || result.getErrorCode() != 0) {
                return;
            }

            DiscoverDTO data = (DiscoverDTO) result.getData();
            // Bubbles first: a bubble gone takes its stored comments with it.
            DiscoverDAO.incrementUpdateBubbles(puuid, data.getBubbles());
            if (data.getBubbles() != null) {
                for (BubbleDTO bubble : data.getBubbles()) {
                    List<CommentDTO> bubbleComments = new ArrayList<CommentDTO>();
                    if (data.getComments() != null) {
                        for (CommentDTO comment : data.getComments()) {
                            if (bubble.getUuid().equals(comment.getBuuid())) {
                                bubbleComments.add(comment);
                            }
                        }
                    }
                    DiscoverDAO.incrementUpdateBubbleComments(bubble.getUuid(), bubbleComments);
                }
            }

            data.setPuuid(puuid);
            data.setToReloadDetail(0);
            DiscoverDTO stored = DiscoverDAO.getDiscover(puuid);
            if (stored == null) {
                data.save();
            } else {
                // The fresh copy keeps the stored row's id, as the feed does.
                data.setId(stored.getId());
                DiscoverDAO.updateDiscover(puuid, data);
            }

            List<DiscoverDTO> discovers = ((MiaoApplication) getApplication()).getDiscovers();
            for (int i = 0; i < discovers.size(); i++) {
                if (puuid.equals(discovers.get(i).getPuuid())) {
                    // The shown size stays on the item, where AddBubbleActivity reads it.
                    data.setDisplayWidth(displayWidth);
                    data.setDisplayHeight(displayHeight);
                    discovers.set(i, data);
                    break;
                }
            }
            setChanged();
            loadDetail();
        }
    }
}
