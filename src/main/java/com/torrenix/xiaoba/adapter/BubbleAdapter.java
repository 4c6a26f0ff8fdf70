/*
 * Pages through a list of speech bubbles; each page shows the speaker's avatar, nickname, like
 * count, a comment button and the bubble text placed over an image. instantiateItem inflates and
 * fills a page, scales the bubble's rectangle from image pixels to display pixels, adds the page
 * to the container and records its text view in bubbleMap. destroyItem removes both again, so
 * getBubbleView only finds text views of pages the pager currently holds. Comment taps report the
 * bubble's uuid, and long presses on the text report its position and uuid.
 */
package com.torrenix.xiaoba.adapter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.BubbleDTO;
import com.torrenix.xiaoba.dto.Size;
import com.torrenix.xiaoba.util.MiaoUtils;

import java.util.HashMap;
import java.util.List;

public class BubbleAdapter	extends PagerAdapter{

	private final List<BubbleDTO> bubbles;
	@SuppressLint("UseSparseArrays")
	private final HashMap<Integer, TextView> bubbleMap = new HashMap<Integer, TextView>();
	/**
	 * imageSize is the coordinate space of bubble positions and displaySize the space they are
	 * drawn in; imageSize's width and height are divisors when scaling.
	 */
	private Size imageSize;
	private Size displaySize;
	private OnCommentBtnClickListener commentBtnClickListener;
	private OnBubbleLongClickListener bubbleLongClickListener;
	/**
	 * Pixel size of the avatar decode target; it is -1 until first read from resources.
	 */
	private int avatarSize = -1;
	
	public BubbleAdapter(Size imageSize, Size displaySize, 
			List<BubbleDTO> bubbles, OnCommentBtnClickListener commentBtnClickListener,
			OnBubbleLongClickListener bubbleLongClickListener) {
		this.imageSize = imageSize;
		this.displaySize = displaySize;
		this.bubbles = bubbles;
		this.commentBtnClickListener = commentBtnClickListener;
		this.setBubbleLongClickListener(bubbleLongClickListener);
	}
	
	@Override
	public int getCount() {
		return this.bubbles == null ? 0 : this.bubbles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.bubble_render, container, false);
		final BubbleDTO bubble = bubbles.get(position);
		Resources resources = container.getContext().getResources();
		
		View bottomView = view.findViewById(R.id.bottom_gap);
		// The bottom gap gets the comment background only when the bubble has comments; otherwise
		// it is transparent.
		if (bubble.getCommentDTOs() != null && bubble.getCommentDTOs().size() > 0) {
			bottomView.setBackgroundResource(R.drawable.comment_item_bg_normal);
		} else {
			bottomView.setBackgroundColor(resources.getColor(android.R.color.transparent));
		}
		
		SimpleDraweeView avatarIV = (SimpleDraweeView) view.findViewById(R.id.bubble_voicer_avatar);
		
		// An empty avatar URL sets a null URI, so no image is requested.
		if (TextUtils.isEmpty(bubble.getAvatar())) {
			avatarIV.setImageURI((Uri) null);
		} else {
			if (avatarSize == -1) {
				avatarSize = resources.getDimensionPixelSize(R.dimen.discover_bubble_avatar_size);
			}
			setImage(avatarIV, Uri.parse(bubble.getAvatar()), avatarSize, avatarSize);
		}
		
		TextView nicknameTV = (TextView) view.findViewById(R.id.bubble_voicer_name);
		nicknameTV.setText(bubble.getNickname());
		
		TextView likeTV = (TextView) view.findViewById(R.id.bubble_like);
		likeTV.setText(Integer.toString(bubble.getGcount()));
		
		TextView commentTV = (TextView) view.findViewById(R.id.bubble_comment_btn);
		commentTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commentBtnClickListener != null) {
					commentBtnClickListener.onClick(bubble.getUuid());
				}
			}
		});
		
		TextView bubbleTV = (TextView) view.findViewById(R.id.bubble_content);
		bubbleTV.setText(bubble.getContent());
		bubbleTV.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return bubbleLongClickListener != null
						&& bubbleLongClickListener.onLongClick(v, position, bubble.getUuid());
			}
		});
		// checkBubbleRes keeps both indexes inside the style table. Index 0 in either, or an
		// out-of-range value, leaves the layout's default background.
		if (checkBubbleRes(bubble.getStyle(), bubble.getDirection())) {
			bubbleTV.setBackgroundResource(MiaoUtils.bubbleStyleResId[bubble.getStyle()][bubble.getDirection()]);
		}
		
		// position holds left, top, right and bottom in image pixels. For example, image 1000x800,
		// display 500x400 and position 100,200,300,400 give left 50, top 100, right 150 and bottom
		// 200. That makes the text view 100x100 with margins of 50 left and 100 top; integer
		// division truncates.
		int imageLeft = bubble.getPosition()[0];
		int imageTop = bubble.getPosition()[1];
		int imageRight = bubble.getPosition()[2];
		int imageBottom = bubble.getPosition()[3];
		int displayLeft = (displaySize.width * imageLeft) / imageSize.width;
		int displayTop = (displaySize.height * imageTop) / imageSize.height;
		int displayRight = (displaySize.width * imageRight) / imageSize.width;
		int displayBottom = (displaySize.height * imageBottom) / imageSize.height;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleTV.getLayoutParams();
		params.width = displayRight - displayLeft;
		params.height = displayBottom - displayTop;
		params.topMargin = displayTop;
		params.leftMargin = displayLeft;
		bubbleTV.setLayoutParams(params);
		
		// PagerAdapter leaves attaching the page to instantiateItem, so it must be added to the
		// container here.
		container.addView(view);
		bubbleMap.put(position, bubbleTV);
		return view;
	}
	
	@Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Dropping the entry keeps getBubbleView from returning a view that is no longer attached.
        bubbleMap.remove(position);
    }
	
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
	
	private boolean checkBubbleRes(int style, int direction) {
		return style > 0 && style < MiaoUtils.bubbleStyleResId.length 
				&& direction > 0 && direction < MiaoUtils.bubbleStyleResId[style].length;
	}

	public interface OnCommentBtnClickListener {
		void onClick(String uuid);
	}
	
	/**
	 * Returns null for positions whose page is not currently instantiated.
	 */
	public TextView getBubbleView(int position){
		return this.bubbleMap.get(position);
	}

	public OnBubbleLongClickListener getBubbleLongClickListener() {
		return bubbleLongClickListener;
	}

	public void setBubbleLongClickListener(OnBubbleLongClickListener bubbleLongClickListener) {
		this.bubbleLongClickListener = bubbleLongClickListener;
	}
	
	public interface OnBubbleLongClickListener{
		boolean onLongClick(View v, int position, String uuid);
	}
	
}
