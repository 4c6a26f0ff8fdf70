/*
 * Shows a user's footprint timeline in a RecyclerView. Position 0 is a header with the user's
 * avatar, a blurred copy of it as background, the nickname and three counts. Each later position p
 * shows one date and its footprints, read from times and categorizedFps at index p - 1, so the two
 * lists must be parallel and the same length. A timeline row fills its left column with
 * alternating foot placeholder images to match the height of its image grid, and hands the day's
 * footprints to a new ImageAdapter. Image taps reach OnFootprintImageClickListener with the
 * footprint's puuid, and header taps reach the View.OnClickListener passed in.
 */
package com.torrenix.xiaoba.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.FootprintDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;
import com.torrenix.xiaoba.util.DateUtils;
import com.torrenix.xiaoba.util.ImageUtils;
import com.torrenix.xiaoba.util.MiaoUtils;
import com.torrenix.xiaoba.view.NoScrollGridView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter for footprints list
 *
 * The first column is time, the second is a 3 image-column GridView
 */
public class FootprintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null, in which case the header row is left unbound.
     */
    private UserInfoDTO userInfo;
    /**
     * One date per timeline row; times.get(i) labels categorizedFps.get(i), and its size sets the
     * number of rows.
     */
    private List<Date> times;
    private List<List<FootprintDTO>> categorizedFps;

    private int avatarSize;
    /**
     * Pixel edge of a grid thumbnail, used by ImageAdapter as the decode size.
     */
    private int imageSize;

    private View.OnClickListener userInfoClickListener;
    private OnFootprintImageClickListener footprintImageClickListener;

    public FootprintAdapter(Context context, UserInfoDTO userInfo, List<Date> times,
            List<List<FootprintDTO>> categorizedFps, View.OnClickListener userInfoClickListener,
            OnFootprintImageClickListener footprintImageClickListener) {
        this.userInfo = userInfo;
        this.times = times;
        this.categorizedFps = categorizedFps;
        this.userInfoClickListener = userInfoClickListener;
        this.footprintImageClickListener = footprintImageClickListener;

        // Both sizes are resolved once, from the context passed at construction.
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.footprint_image_size);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.user_avatar_big_size);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 is only ever position 0 (see getItemViewType), the header; every other
        // position is a timeline row.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footprint_header,
                    parent, false);
            holder = new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.footprint_item,
                    parent, false);
            holder = new TimelineViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder && userInfo != null) {
            final HeaderViewHolder vh = (HeaderViewHolder)holder;

            // avatar image
            if (userInfo.getAvatarDTOs() != null && userInfo.getAvatarDTOs().size() != 0) {
                String url = userInfo.getAvatarDTOs().get(0).getUrl();
                Uri uri = Uri.parse(url);

                // blur the avatar into the header background
                Postprocessor blurPostprocessor = new BasePostprocessor() {
                    @Override
                    public String getName() {
                        return "blurPostprocessor";
                    }

                    @Override
                    public void process(Bitmap bitmap) {
                        final Context context = vh.avatarIV.getContext();
                        int dstWidth = context.getResources().getDisplayMetrics().widthPixels;
                        int dstHeight = context.getResources().getDimensionPixelSize(R.dimen.footprint_header_height);
                        final Bitmap scaledBm = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, false);

                        MiaoUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                final Bitmap bm = ImageUtils.fastblur(context, scaledBm, 8);
                                Handler handler = new Handler(context.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        vh.bgIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        vh.bgIV.setImageBitmap(bm);
                                    }
                                });
                            }
                        });
                    }
                };

                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setPostprocessor(blurPostprocessor)
                        .setResizeOptions(new ResizeOptions(avatarSize * 2, avatarSize * 2))
                        .build();
                PipelineDraweeController controller = (PipelineDraweeController)Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(vh.avatarIV.getController())
                        .build();
                vh.avatarIV.setController(controller);
            }

            vh.nicknameTV.setText(userInfo.getNickname());
            vh.bubbleCntTV.setText(Integer.toString(userInfo.getBcount()));
            vh.commentCntTV.setText(Integer.toString(userInfo.getCcount()));
            vh.photoCntTV.setText(Integer.toString(userInfo.getPcount()));

            // The whole header acts as one tap target for the user-info listener.
            vh.itemView.setOnClickListener(userInfoClickListener);
        } else if (holder instanceof TimelineViewHolder){
            TimelineViewHolder vh = (TimelineViewHolder)holder;

            // timetable
            List<FootprintDTO> footprints = categorizedFps.get(position - 1);
            Calendar time = Calendar.getInstance();
            time.setTime(times.get(position - 1));
            vh.dayTV.setText(Integer.toString(time.get(Calendar.DAY_OF_MONTH)));
            vh.monthTV.setText(DateUtils.getMonthCN(time));

            Context context = vh.dayTV.getContext();
            // images
            vh.leftLayout.removeViews(6, vh.leftLayout.getChildCount() - 6);
            int imageNum = footprints.size();
            // Ceiling of imageNum / 3: 7 images give 2 + 1 = 3 rows, and 0 images give 0 rows.
            int rows = imageNum / 3 + (imageNum % 3 == 0 ? 0 : 1);
            Resources resources = context.getResources();
            // Same dimension as the imageSize field, read again from the row's context.
            int imageSize = resources.getDimensionPixelSize(R.dimen.footprint_image_size);
            int imageSpace = resources.getDimensionPixelSize(R.dimen.footprint_image_spacing);
            int fpSize = resources.getDimensionPixelSize(R.dimen.footprint_left_image_size);
            // Counts how many fpSize cells fit the grid's height plus half a cell, minus the six
            // kept children. With imageSize 200, spacing 10, fpSize 50 and 2 rows: (400 + 10 + 75)
            // / 50 = 9, minus 6 = 3. With 0 rows: (0 - 10 + 75) / 50 = 1, minus 6 = -5, so nothing
            // is added.
            int numOfFPImage = (imageSize * rows + (rows - 1) * imageSpace + fpSize * 3 / 2) / fpSize - 6;
            if (numOfFPImage > 0) {
                // Odd counts are rounded up to even, so left and right prints come in pairs; 3
                // becomes 4.
                if (numOfFPImage % 2 != 0) {
                    numOfFPImage += 1;
                }

                for (int i = 0; i < numOfFPImage; i++) {
                    SimpleDraweeView imageView = new SimpleDraweeView(context);
                    GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(resources);
                    // Even indices get the left-foot drawable and odd ones the right, so the
                    // column alternates.
                    if ((i&1) == 0) {
                        builder.setPlaceholderImage(resources.getDrawable(R.drawable.foot_left_gra), ScalingUtils.ScaleType.CENTER_INSIDE);
                    } else {
                        builder.setPlaceholderImage(resources.getDrawable(R.drawable.foot_right_gra), ScalingUtils.ScaleType.CENTER_INSIDE);
                    }
                    imageView.setHierarchy(builder.build());
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(fpSize, fpSize);
                    vh.leftLayout.addView(imageView, params);
                }
            }
            // Each bind creates a new grid adapter over this day's footprints.
            ImageAdapter imageAdapter = new ImageAdapter(footprints);
            vh.imageGV.setAdapter(imageAdapter);
        }
    }

    @Override
    public int getItemCount() {
        // One header plus one row per date, so a null times still yields the header alone.
        return (times == null ? 0 : times.size()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * Loads uri into the view decoded at dstWidth x dstHeight, passing the view's current
     * controller to the builder as the old one; ImageAdapter uses it for thumbnails.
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

    /**
     * Holder for one dated row, with its left placeholder column and image grid.
     */
    public static class TimelineViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout leftLayout;
        public TextView dayTV;
        public TextView monthTV;
        public NoScrollGridView imageGV;

        public TimelineViewHolder(View itemView) {
            super(itemView);
            leftLayout = (LinearLayout)itemView.findViewById(R.id.footprint_item_left_part);
            dayTV = (TextView)itemView.findViewById(R.id.footprint_item_day_tv);
            monthTV = (TextView)itemView.findViewById(R.id.footprint_item_month_tv);
            imageGV = (NoScrollGridView)itemView.findViewById(R.id.footprint_item_image_gv);
        }
    }

    /**
     * Holder for the header: the blurred background, avatar, nickname and the three counters.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView bgIV;
        public SimpleDraweeView avatarIV;
        public TextView nicknameTV;
        public TextView bubbleCntTV;
        public TextView commentCntTV;
        public TextView photoCntTV;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            bgIV = (ImageView)itemView.findViewById(R.id.fp_header_bg);
            avatarIV = (SimpleDraweeView)itemView.findViewById(R.id.fp_header_avatar);
            nicknameTV = (TextView)itemView.findViewById(R.id.fp_header_nickname);
            bubbleCntTV = (TextView)itemView.findViewById(R.id.fp_header_bubble_cnt);
            commentCntTV = (TextView)itemView.findViewById(R.id.fp_header_comment_cnt);
            photoCntTV = (TextView)itemView.findViewById(R.id.fp_header_photo_cnt);
        }
    }

    /**
     * Non-static so grid cells can reach the outer imageSize, setImage and
     * footprintImageClickListener.
     */
    private class ImageAdapter extends BaseAdapter {
        private List<FootprintDTO> fps;

        public ImageAdapter(List<FootprintDTO> fps) {
            this.fps = fps;
        }

        @Override
        public int getCount() {
            return fps.size();
        }

        @Override
        public Object getItem(int position) {
            return fps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView;
            ImageViewHolder vh;
            // Only a null convertView inflates a new cell; otherwise the tagged holder is reused.
            if (convertView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footprint_image_item,
                        parent, false);
                vh = new ImageViewHolder();
                vh.imageIV = (SimpleDraweeView)itemView.findViewById(R.id.fp_item_image);
                vh.bubbleIV = (ImageView)itemView.findViewById(R.id.fp_item_bubble);
                vh.likeIV = (ImageView)itemView.findViewById(R.id.fp_item_like);
                vh.photoIV = (ImageView)itemView.findViewById(R.id.fp_item_photo);

                itemView.setTag(vh);
            } else {
                itemView = convertView;
                vh = (ImageViewHolder)itemView.getTag();
            }

            final FootprintDTO fp = fps.get(position);

            // The listener is replaced on every bind so a recycled cell reports its current
            // footprint; a null outer listener makes the tap do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (footprintImageClickListener != null) {
                        footprintImageClickListener.onClick(fp.getPuuid());
                    }
                }
            });

            // Each thumbnail is requested as an imageSize square.
            setImage(vh.imageIV, Uri.parse(fp.getThumbURL()), imageSize, imageSize);
            // Each of the three flags picks an orange icon when set and a white one otherwise, and
            // setting both cases resets recycled cells.
            if (fp.isBubble()) {
                vh.bubbleIV.setImageResource(R.drawable.min_bubble_ora);
            } else {
                vh.bubbleIV.setImageResource(R.drawable.min_bubble_whi);
            }

            if (fp.isGood()) {
                vh.likeIV.setImageResource(R.drawable.min_fish_ora);
            } else {
                vh.likeIV.setImageResource(R.drawable.min_fish_whi);
            }

            if (fp.isPhoto()) {
                vh.photoIV.setImageResource(R.drawable.min_camera_ora);
            } else {
                vh.photoIV.setImageResource(R.drawable.min_camera_whi);
            }

            return itemView;
        }

        /**
         * Cached child views of one grid cell, stored as its tag.
         */
        private class ImageViewHolder {
            public SimpleDraweeView imageIV;
            public ImageView bubbleIV;
            public ImageView likeIV;
            public ImageView photoIV;
        }
    }

    /**
     * Receives the puuid of the tapped footprint image.
     */
    public interface OnFootprintImageClickListener {
        public void onClick(String puuid);
    }
}
