/*
 * Shows a list of AlbumItem entries as cards with a cover image, title, formatted creation date
 * and optional tag, and opens AlbumDetailActivity with the tapped album's uuid. onCreateViewHolder
 * sizes the cover once per holder and wires a click listener that reads the shared albums list.
 * onBindViewHolder then reuses that stored size as the decode target for the cover. The adapter
 * keeps the list it was given without copying it.
 */
package com.torrenix.xiaoba.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.torrenix.xiaoba.AlbumDetailActivity;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AlbumItem;
import com.torrenix.xiaoba.util.DateUtils;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

	/**
	 * May be null, which getItemCount reports as an empty list.
	 */
	private List<AlbumItem> albums;
	
	public AlbumAdapter(List<AlbumItem> albums){
		this.albums = albums;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.album_item, parent, false);
		// Created once per holder; it reads albums at click time, so it sees the list's contents
		// as they are then rather than at creation.
		ViewHolder.onAlbumClickListener l = new ViewHolder.onAlbumClickListener(){
			@Override
			public void onItemClick(View v, int position) {
				// The position comes from getAdapterPosition(); a tap while an update is pending
				// (NO_POSITION) is ignored by the holder.
				AlbumItem album = albums.get(position);
				Intent intent = new Intent(parent.getContext(), AlbumDetailActivity.class);
				intent.putExtra("uuid", album.getUuid());
				parent.getContext().startActivity(intent);
			}
		};
		ViewHolder vh = new ViewHolder(v, l);
		// Cover width fills the RecyclerView's content width and height keeps a 680:400 ratio. For
		// example, a 1080-pixel parent with 30 pixels of padding on each side gives width 1020 and
		// height 1020*400/680 = 600. The size is fixed from the parent's width at the moment the
		// holder is created.
		ViewGroup.LayoutParams lp = vh.coverIV.getLayoutParams();
		lp.width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
		lp.height = (lp.width * 400) / 680;
		vh.coverIV.setLayoutParams(lp);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AlbumItem albumItem = albums.get(position);
		holder.titleTV.setText(albumItem.getTitle());
		holder.dateTV.setText(DateUtils.albumTimeFormator.format(albumItem.getCreateTime()));
		// The tag is trimmed before the test, so a tag of only spaces hides the tag area just like
		// an empty one. VISIBLE is set again because a recycled holder may have been hidden.
		if (TextUtils.isEmpty(albumItem.getTag().trim())) {
			holder.tagView.setVisibility(View.GONE);
		} else {
			holder.tagView.setVisibility(View.VISIBLE);
			holder.tagTV.setText(albumItem.getTag().trim());
		}
		ViewGroup.LayoutParams lp = holder.coverIV.getLayoutParams();
		// The width and height set in onCreateViewHolder become the decode target.
		Uri uri = Uri.parse(albumItem.getPhoto());
		setImage(holder.coverIV, uri, lp.width, lp.height);
	}

	@Override
	public int getItemCount() {
		return albums == null ? 0 : albums.size();
	}

	private void setImage(SimpleDraweeView mSimpleDraweeView, Uri uri, int dstWidth, int dstHeight) {
		// Resize options let the pipeline downsample the decoded image to about the view's size.
		// Passing the old controller lets a recycled view reuse its existing controller instead of
		// building a new one on each bind.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(dstWidth, dstHeight))
                .build();
		
		PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(mSimpleDraweeView.getController())
				.build();
		mSimpleDraweeView.setController(controller);
    }
	
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public SimpleDraweeView coverIV;
		public TextView titleTV;
		public TextView dateTV;
		public TextView tagTV;
		public View tagView;

		private onAlbumClickListener l;
		
		public ViewHolder(View itemView, onAlbumClickListener l) {
			super(itemView);
			this.coverIV = (SimpleDraweeView) itemView.findViewById(R.id.album_item_cover);
			this.titleTV = (TextView) itemView.findViewById(R.id.album_item_title);
			this.dateTV = (TextView) itemView.findViewById(R.id.album_item_date);
			this.tagTV = (TextView) itemView.findViewById(R.id.album_item_tag);
			this.tagView = itemView.findViewById(R.id.album_item_tag_view);
			this.l = l;
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Reads the position at tap time rather than at bind time, so an item that moved after
			// binding still opens the right album.
			if (this.l != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				l.onItemClick(v, getAdapterPosition());
			}
		}
		
		
		public interface onAlbumClickListener {
			void onItemClick(View v, int position);
		}
	}
}
