/*
 * Lays out one album's detail page in a single RecyclerView: the album's content entries first,
 * then one row of like and comment buttons, then one row per comment. Positions are split by the
 * size of details. Below it, the entry's own type picks a text or image row; exactly at it is the
 * button row; above it is comment index position - detailSize - 1. getItemCount, getItemViewType
 * and onBindViewHolder each recompute detailSize the same way, so the three must stay in step. The
 * comment long-click listener is set separately through its setter.
 */
package com.torrenix.xiaoba.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AlbumDetailDTO;
import com.torrenix.xiaoba.dto.CommentDTO;

import java.util.List;

public class AlbumDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	/**
	 * Used only to read the image margin dimensions when creating image rows.
	 */
	private Context mContext;
	private List<AlbumDetailDTO> details;
	private List<CommentDTO> comments;
	private View.OnClickListener likeBtnListener;
	private View.OnClickListener commentBtnListener;
	private CommentViewHolder.OnCommentItemClickListener commentItemListener;
	/**
	 * Not a constructor argument; it stays null until setCommentLongClickListener is called, and
	 * until then long presses are not consumed.
	 */
	private OnCommentLongClickListener commentLongClickListener;
	
	public AlbumDetailAdapter(Context context, List<AlbumDetailDTO> details,
			List<CommentDTO> comments, View.OnClickListener likeBtnListener, View.OnClickListener commentBtnListener,
			CommentViewHolder.OnCommentItemClickListener commentItemListener) {
		this.mContext = context;
		this.details = details;
		this.comments = comments;
		this.likeBtnListener = likeBtnListener;
		this.commentBtnListener = commentBtnListener;
		this.commentItemListener = commentItemListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
		// View types are 0 text, 1 image, 2 buttons and 3 comment. Any other type falls back to
		// the text layout, which onBindViewHolder then fills as text.
		if (viewType == 0) {
			View v = inflater.inflate(R.layout.album_detail_text, parent, false);
			holder = new TextViewHolder(v);
		} else if (viewType == 1){
			View v = inflater.inflate(R.layout.album_detail_image, parent, false);
			ImageViewHolder imageHolder = new ImageViewHolder(v);
			holder = imageHolder;
			// Image width is the parent's content width minus the two album detail margins, fixed
			// at creation; the height is set per item at bind time.
			ViewGroup.LayoutParams lp = imageHolder.imageView.getLayoutParams();
			int ml = mContext.getResources().getDimensionPixelSize(R.dimen.album_detail_marginleft);
			int mr = mContext.getResources().getDimensionPixelSize(R.dimen.album_detail_marginright);
			lp.width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - ml - mr;
			imageHolder.imageView.setLayoutParams(lp);
		} else if (viewType == 2) {
			View v = inflater.inflate(R.layout.album_detail_buttons, parent, false);
			holder = new ButtonViewHolder(v, likeBtnListener, commentBtnListener);
		} else if (viewType == 3) {
			View v = inflater.inflate(R.layout.comment_item, parent, false);
			holder = new CommentViewHolder(v, commentItemListener);
		} else {
			View v = inflater.inflate(R.layout.album_detail_text, parent, false);
			holder = new TextViewHolder(v);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int detailSize = details == null ? 0 : details.size();
		if (position < detailSize) {
			AlbumDetailDTO detailDTO = details.get(position);
			// Binding checks the holder class rather than the detail type, so a detail with an
			// unknown type is shown as text. Text content is prefixed with two full-width spaces.
			if (holder instanceof TextViewHolder) {
				((TextViewHolder) holder).textView.setText("　　" + detailDTO.getContent());
			} else if(holder instanceof ImageViewHolder) {
				ImageViewHolder vh = (ImageViewHolder) holder;
				SimpleDraweeView imageView = vh.imageView;
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();
				// Height keeps the source aspect ratio using integer division; for example, width
				// 1000 for an 800x600 image gives 1000*600/800 = 750.
				lp.height = (lp.width * detailDTO.getHeight()) / detailDTO.getWidth();
				imageView.setLayoutParams(lp);
				Uri uri = Uri.parse(detailDTO.getContent());
				setImage(imageView, uri, lp.width, lp.height);
			}
		} else if (position == detailSize){
			ButtonViewHolder vh = (ButtonViewHolder) holder;
			// The divider under the buttons shows only when at least one comment follows.
			if (comments == null || comments.size() == 0) {
				vh.divider.setVisibility(View.GONE);
			} else {
				vh.divider.setVisibility(View.VISIBLE);
			}
		} else {
			CommentViewHolder vh = (CommentViewHolder) holder;
			// Example: with 3 details, positions 0-2 are details, 3 is the button row, and
			// position 4 maps to comment index 0.
			int index = position - detailSize - 1;
			CommentDTO comment = comments.get(index);
			// The first comment's top strip and the last comment's bottom strip get the
			// transparent-to-orange background, while inner edges use the plain comment
			// background. A lone comment gets both ends.
			if (position == detailSize + 1) {
				vh.trickyView1.setBackgroundResource(R.drawable.bg_transparent_to_orange);
			} else {
				vh.trickyView1.setBackgroundResource(R.drawable.comment_item_bg);
			}
			if (position == getItemCount() - 1) {
				vh.trickyView2.setBackgroundResource(R.drawable.bg_transparent_to_orange);
			} else {
				vh.trickyView2.setBackgroundResource(R.drawable.comment_item_bg);
			}
			Uri uri = Uri.parse(comment.getAvatar());
			vh.avatarIV.setImageURI(uri);
			vh.nicknameTV.setText(comment.getNickname());
			// A comment with a reply target shows a fixed prefix and the replied-to nickname in
			// blue, rendered through Html.fromHtml; otherwise the content is shown as plain text.
			if (TextUtils.isEmpty(comment.getReplyuuid())) {
				vh.contentTV.setText(comment.getContent());
			} else {
				String html = "回复<font color=\"#0000ff\">@" + comment.getReplyNickname() + "</font>: " + comment.getContent();
				vh.contentTV.setText(Html.fromHtml(html));
			}
			// The listener gets the index in comments, which the activity uses directly.
			vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return commentLongClickListener != null
							&& commentLongClickListener.onLongClick(v, index, comment.getUuid());
				}
			});
		}
	}

	@Override
	public int getItemCount() {
		int detailSize = details == null ? 0 : details.size();
		// Adds one item for the button row, so the count is at least 1 even with no details and no
		// comments; for example, 3 details and 2 comments give 6.
		return detailSize + 1 + (comments == null ? 0 : comments.size());
	}
	
	@Override
	public int getItemViewType(int position) {
		int detailSize = details == null ? 0 : details.size();
		// Detail rows return the DTO's own type unchanged; the button row is always 2 and every
		// comment row is 3.
		return position < detailSize ? details.get(position).getType() : 
			(position == detailSize ? 2 : 3);
	}
	
	public static class TextViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;
		public TextViewHolder(View v){
			super(v);
			// The inflated layout's root must itself be the TextView.
			this.textView = (TextView) v;
		}
	}
	
	public static class ImageViewHolder extends RecyclerView.ViewHolder {
		private SimpleDraweeView imageView;
		public ImageViewHolder(View itemView) {
			super(itemView);
			// The inflated layout's root must itself be the SimpleDraweeView.
			this.imageView = (SimpleDraweeView) itemView;
		}
	}
	
	public static class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		
		public ImageButton likeBtn;
		public ImageButton commentBtn;
		public View divider;
		
		private View.OnClickListener
			likeListener, 
			commentListener;
		
		public ButtonViewHolder(View itemView, View.OnClickListener likeListener,
				View.OnClickListener commentListener) {
			super(itemView);
			this.likeListener = likeListener;
			this.commentListener = commentListener;
			likeBtn = (ImageButton) itemView.findViewById(R.id.album_detail_like_btn);
			likeBtn.setOnClickListener(this);
			commentBtn = (ImageButton) itemView.findViewById(R.id.album_detail_comment_btn);
			commentBtn.setOnClickListener(this);
			divider = itemView.findViewById(R.id.album_detail_divider);
		}
		@Override
		public void onClick(View v) {
			// Both buttons share this holder as their click listener and are told apart by id; a
			// null listener makes its button do nothing.
			switch (v.getId()) {
			case R.id.album_detail_like_btn:
				if (likeListener != null) {
					likeListener.onClick(v);
				}
				break;
			case R.id.album_detail_comment_btn:
				if (commentListener != null) {
					commentListener.onClick(v);
				}
				break;
			}
		}
	}
	
	public static class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private OnCommentItemClickListener l;
		public SimpleDraweeView avatarIV;
		public TextView nicknameTV;
		public TextView contentTV;
		public View trickyView1;
		public View trickyView2;
		
		public CommentViewHolder(View itemView, OnCommentItemClickListener l) {
			super(itemView);
			this.l = l;
			itemView.setOnClickListener(this);
			avatarIV = (SimpleDraweeView) itemView.findViewById(R.id.comment_avatar);
			nicknameTV = (TextView) itemView.findViewById(R.id.comment_nickname);
			contentTV = (TextView) itemView.findViewById(R.id.comment_content);
			trickyView1 = itemView.findViewById(R.id.comment_tricky_view1);
			trickyView2 = itemView.findViewById(R.id.comment_tricky_view2);
		}
		
		@Override
		public void onClick(View v) {
			// Passes the adapter position, not the comment index, so the receiver must subtract
			// the detail count plus one to reach comments. The long-click listener, by contrast,
			// gets the index directly.
			if (l != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				l.onClick(v, getAdapterPosition());
			}
		}
		
		public interface OnCommentItemClickListener {
			void onClick(View v, int position);
		}

	}
	
	/**
	 * Decodes the image resized to the view's target size and passes the view's current controller
	 * so it can be reused.
	 */
	private void setImage(SimpleDraweeView mSimpleDraweeView, Uri uri, int dstWidth, int dstHeight) {
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(dstWidth, dstHeight))
                .build();
		
		PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(mSimpleDraweeView
                .getController())
				.build();
		mSimpleDraweeView.setController(controller);
    }
	

	public OnCommentLongClickListener getCommentLongClickListener() {
		return commentLongClickListener;
	}

	public void setCommentLongClickListener(OnCommentLongClickListener commentLongClickListener) {
		this.commentLongClickListener = commentLongClickListener;
	}

	public interface OnCommentLongClickListener {
		boolean onLongClick(View v, int position, String uuid);
	}
	
}
