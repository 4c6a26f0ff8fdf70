/*
 * Feeds a list of CommentDTO into an AbsListView and always reports at least one row. With a null
 * or empty list, that single row is a blank spacer as tall as the more button plus its bottom
 * margin. Comment rows are inflated with a ViewHolder stored as the view tag, and reused when
 * convertView carries such a tag. A reply is rendered as HTML with the replied nickname in blue,
 * and the last comment gets a different background on trickyView2.
 */
package com.torrenix.xiaoba.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.CommentDTO;

import java.util.List;

public class DiscoverCommentAdapter extends BaseAdapter {
    private List<CommentDTO> comments;

    public DiscoverCommentAdapter(List<CommentDTO> comments) {
        this.comments = comments;
    }

    @Override
    public int getCount() {
        int commentCount = comments == null ? 0 : comments.size();
        // One row is reported even with no comments, so that getView can return the spacer.
        if (commentCount == 0) {
            commentCount = 1;
        }
        return commentCount;
    }

    @Override
    public Object getItem(int position) {
        int commentCount = comments == null ? 0 : comments.size();
        // The spacer row has no backing item, so it yields null.
        return commentCount == 0 ? null : comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow the list order rather than identifying a
        // comment.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int commentCount = comments == null ? 0 : comments.size();
        View itemView;

        // The spacer is built fresh and never reuses convertView, and a recycled spacer (it has no
        // tag) is not reused for a comment row, since the two have different layouts.
        if (commentCount == 0) {
            // no comments: a blank view taking the space of the more button and its bottom margin

            Context context = parent.getContext();
            Resources resources = context.getResources();

            itemView = new View(context);

            int moreBtnSize = resources.getDimensionPixelSize(R.dimen.detail_button_bubble_diameter);
            int moreBtnMarginBottom = resources.getDimensionPixelSize(R.dimen.discover_detail_more_btn_margin_bottom);

            // Spacer height is the button diameter plus its bottom margin, e.g. 120px + 30px =
            // 150px; AbsListView.LayoutParams are used because the row sits in a list view.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    moreBtnSize+moreBtnMarginBottom);
            itemView.setLayoutParams(lp);
        } else {
            ViewHolder vh = null;
            // A convertView without a tag is a spacer, so a fresh comment layout is inflated
            // instead of reusing it.
            if (convertView == null || convertView.getTag() == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item,
                        parent, false);
                vh = new ViewHolder();
                vh.avatarIV = (SimpleDraweeView)itemView.findViewById(R.id.comment_avatar);
                vh.nicknameTV = (TextView)itemView.findViewById(R.id.comment_nickname);
                vh.contentTV = (TextView)itemView.findViewById(R.id.comment_content);
                vh.trickyView2 = itemView.findViewById(R.id.comment_tricky_view2);
                itemView.setTag(vh);
            } else {
                itemView = convertView;
                vh = (ViewHolder)itemView.getTag();
            }

            CommentDTO comment = comments.get(position);
            // Clearing with a null URI keeps a recycled row from showing the previous commenter's
            // avatar.
            if (TextUtils.isEmpty(comment.getAvatar())) {
                vh.avatarIV.setImageURI((Uri) null);
            } else {
                vh.avatarIV.setImageURI(Uri.parse(comment.getAvatar()));
            }

            vh.nicknameTV.setText(comment.getNickname());
            if (TextUtils.isEmpty(comment.getReplyuuid())) {
                // Concatenating with "" turns a null content into the text "null" instead of
                // passing null to setText.
                vh.contentTV.setText("" + comment.getContent());
            } else {
                // The nickname and content are HTML-escaped before being embedded, so markup in
                // user text shows literally under Html.fromHtml; String.valueOf turns null values
                // into "null".
                String html = "回复<font color=\"#0000ff\">@"
                        + TextUtils.htmlEncode(String.valueOf(comment.getReplyNickname())) + "</font>: "
                        + TextUtils.htmlEncode(String.valueOf(comment.getContent()));
                vh.contentTV.setText(Html.fromHtml(html));
            }

            // Only the final comment gets the transparent-to-orange background, and every other
            // row is reset to the normal one because rows are recycled.
            if (position == comments.size() - 1) {
                vh.trickyView2.setBackgroundResource(R.drawable.bg_transparent_to_orange);
            } else {
                vh.trickyView2.setBackgroundResource(R.drawable.comment_item_bg);
            }
        }

        return itemView;
    }

    /**
     * Cached child views of a comment row, stored as its tag; the presence of this tag is what
     * tells a comment row from a spacer.
     */
    private class ViewHolder {
        public SimpleDraweeView avatarIV;
        public TextView nicknameTV;
        public TextView contentTV;
        public View trickyView2;
    }
}
