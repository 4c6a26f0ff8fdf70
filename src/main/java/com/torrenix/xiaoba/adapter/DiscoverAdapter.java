/*
 * Binds a list of DiscoverDTO items into a RecyclerView as half-width cards whose height follows
 * each photo's aspect ratio. onCreateViewHolder measures the parent to fix the card width, stores
 * it in itemWidth and caches the small avatar size. onBindViewHolder then reads an item under a
 * lock on the list, sizes the card from itemWidth, and loads the photo and avatar through
 * setImage, which asks Fresco to decode at the target size. Taps and long presses go to optional
 * listeners, set through the accessors, with the bound position and the item's puuid.
 */
package com.torrenix.xiaoba.adapter;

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
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.DiscoverDTO;

import java.util.List;

public class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {
    private List<DiscoverDTO> discovers;
    /**
     * Card width from the latest onCreateViewHolder, used by onBindViewHolder to scale heights; it
     * stays 0 until a holder has been created.
     */
    private int itemWidth;

    /**
     * -1 means the avatar pixel size has not been read yet; it is loaded from resources once, on
     * the first onCreateViewHolder.
     */
    private int avatarSize = -1;

    private OnDiscoverClickListener discoverClickListener;
    private OnDiscoverLongClickListener discoverLongClickListener;

    public DiscoverAdapter(List<DiscoverDTO> discovers) {
        this.discovers = discovers;
    }

    @Override
    public DiscoverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.discover_main_item, parent, false);
        if (avatarSize == -1) {
            avatarSize = parent.getContext().getResources().
                    getDimensionPixelSize(R.dimen.user_avatar_small_size);
        }
        int itemSpacing = parent.getContext().getResources().getDimensionPixelSize(R.dimen.discover_item_spacing);
        // Two columns share the parent width minus one spacing, e.g. a 1080px parent with 24px
        // spacing gives (1080 - 24) / 2 = 528px per card.
        int itemWidth = (parent.getWidth() - itemSpacing) / 2;

        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.width = itemWidth;

        // record the item width
        this.itemWidth = itemWidth;
        v.setLayoutParams(params);
        return new DiscoverViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DiscoverViewHolder holder, final int position) {
        final DiscoverDTO discover;

        // Locking on the list keeps the size check and the get together for any writer that also
        // synchronizes on it; a position past the end leaves the holder unbound.
        synchronized (discovers) {
            if (position >= discovers.size())
                return;
            discover = discovers.get(position);
        }

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // The height keeps the image's aspect ratio at card width, e.g. itemWidth 528 and a
        // 1200x900 image give 528 * 900 / 1200 = 396px; without positive dimensions the holder
        // keeps its current height, which on a recycled view is the previous item's.
        if (discover.getWidth() > 0 && discover.getHeight() > 0) {
            params.height = itemWidth * discover.getHeight() / discover.getWidth();
            holder.itemView.setLayoutParams(params);
        }

        // set image url
        if (!TextUtils.isEmpty(discover.getPhotoURL())) {
            setImage(holder.imageIV, Uri.parse(discover.getPhotoURL()), params.width, params.height);
        } else if (!TextUtils.isEmpty(discover.getThumbURL())) {
            setImage(holder.imageIV, Uri.parse(discover.getThumbURL()), params.width, params.height);
        } else {
            holder.imageIV.setImageURI((Uri) null);
        }

        // set avatar url
        if (!TextUtils.isEmpty(discover.getAvatarURL())) {
            setImage(holder.avatarIV, Uri.parse(discover.getAvatarURL()), avatarSize, avatarSize);
        } else {
            holder.avatarIV.setImageURI((Uri) null);
        }

        holder.titleTV.setText(discover.getTitle());
        holder.nicknameTV.setText(discover.getNickname());
        holder.likeTV.setText(Integer.toString(discover.getGallcount()));

        // The listener captures the position and item at bind time but reads the listener field at
        // tap time, so a listener set later still receives taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discoverClickListener != null) {
                    discoverClickListener.onClick(v, position, discover.getPuuid());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Without a long-click listener the press is reported as not handled.
                return discoverLongClickListener != null
                        && discoverLongClickListener.onLongClick(v, position, discover.getPuuid());
            }
        });
    }

    /**
     * Builds a Fresco request that downsamples to dstWidth x dstHeight and passes the view's
     * current controller as the old one, so the builder can reuse it for the new request.
     */
    private void setImage(SimpleDraweeView mSimpleDraweeView, Uri uri, int dstWidth, int dstHeight) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(dstWidth, dstHeight))
                .build();
        PipelineDraweeController controller = (PipelineDraweeController)Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(mSimpleDraweeView.getController())
                .build();

        mSimpleDraweeView.setController(controller);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (discovers == null) ? 0 : discovers.size();
    }

    /**
     * Keeps the five child views of a card, looked up once per inflated layout.
     */
    public static class DiscoverViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView imageIV;
        public TextView titleTV;
        public SimpleDraweeView avatarIV;
        public TextView nicknameTV;
        public TextView likeTV;

        public DiscoverViewHolder(View itemView) {
            super(itemView);
            imageIV = (SimpleDraweeView)itemView.findViewById(R.id.discover_item_image);
            titleTV = (TextView)itemView.findViewById(R.id.discover_item_title);
            avatarIV = (SimpleDraweeView)itemView.findViewById(R.id.discover_item_avatar);
            nicknameTV = (TextView)itemView.findViewById(R.id.discover_item_nickname);
            likeTV = (TextView)itemView.findViewById(R.id.discover_item_like);
        }
    }

    public OnDiscoverClickListener getDiscoverClickListener() {
        return discoverClickListener;
    }

    public void setDiscoverClickListener(OnDiscoverClickListener discoverClickListener) {
        this.discoverClickListener = discoverClickListener;
    }

    public OnDiscoverLongClickListener getDiscoverLongClickListener() {
        return discoverLongClickListener;
    }

    public void setDiscoverLongClickListener(OnDiscoverLongClickListener discoverLongClickListener) {
        this.discoverLongClickListener = discoverLongClickListener;
    }

    /**
     * Receives the tapped view, the position captured at bind time and the item's puuid.
     */
    public interface OnDiscoverClickListener {
        public void onClick(View v, int position, String puuid);
    }

    /**
     * The returned value becomes the long-click result, so true consumes the event.
     */
    public interface OnDiscoverLongClickListener {
        public boolean onLongClick(View v, int position, String puuid);
    }
}
