/*
 * Feeds a RecyclerView with a user profile: position 0 is an avatar row, and each later position
 * is a label/value row keyed by a string resource ID from itemResIDs. getItemViewType separates
 * the two kinds, onCreateViewHolder inflates their layouts, and onBindViewHolder fills each row
 * from the shared UserInfoDTO by switching on its resource ID. The top margin of each info row
 * comes from two dimension values read once in the constructor, so the Resources argument is used
 * only there. Taps go out through three listeners set after construction.
 */
package com.torrenix.xiaoba.adapter;

import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;

import java.util.List;

public class UserInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int VIEW_AVATAR = 0;
    private final int VIEW_INFO = 1;

    /**
     * Read on every bind, so rows show the user's state at the time each row binds.
     */
    private UserInfoDTO userInfo;
    /**
     * Label resource IDs in row order; entry i appears at position i + 1, and a null list leaves
     * only the avatar row.
     */
    private List<Integer> itemResIDs;
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener avatarItemClickListener;
    private OnInfoClickListener infoClickListener;
    /**
     * Top margins in pixels for info rows: normalSpacing by default, largeSpacing for the gender
     * row.
     */
    private int normalSpacing;
    private int largeSpacing;

    public UserInfoAdapter(Resources resources, UserInfoDTO userInfo, List<Integer> itemResIDs) {
        this.userInfo = userInfo;
        this.itemResIDs = itemResIDs;
        // Converted to whole pixels once here, so binds reuse the stored values.
        normalSpacing = resources.getDimensionPixelSize(R.dimen.setting_item_spacing_normal);
        largeSpacing = resources.getDimensionPixelSize(R.dimen.setting_item_spacing_large);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_AVATAR:
                view = inflater.inflate(R.layout.user_info_avatar_item, parent, false);
                viewHolder = new AvatarViewHolder(view);
                break;
            case VIEW_INFO:
                view = inflater.inflate(R.layout.user_info_item, parent, false);
                viewHolder = new InfoViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AvatarViewHolder) {
            AvatarViewHolder vh = (AvatarViewHolder) holder;
            // The first avatar's URL is shown; a null or empty list clears the image so a recycled
            // holder shows none.
            if (userInfo.getAvatarDTOs() != null && userInfo.getAvatarDTOs().size() > 0) {
                vh.avatarIV.setImageURI(Uri.parse(userInfo.getAvatarDTOs().get(0).getUrl()));
            }
            else {
                vh.avatarIV.setImageURI((Uri) null);
            }
            vh.itemView.setOnClickListener(avatarItemClickListener);
            vh.avatarIV.setOnClickListener(avatarClickListener);
        }
        else if (holder instanceof InfoViewHolder) {
            InfoViewHolder vh = (InfoViewHolder) holder;
            // Position 1 maps to itemResIDs index 0.
            final int index = position - 1;
            final int resID = itemResIDs.get(index);
            // The row's layout params must be MarginLayoutParams, or this cast throws.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh.itemView.getLayoutParams();
            // The margin is reset to normal on every bind because a recycled holder may still
            // carry the large margin from a gender row.
            params.topMargin = normalSpacing;
            vh.itemView.setLayoutParams(params);
            // Captures this row's index and resID; infoClickListener is read at click time, so one
            // set after binding still receives the tap.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoClickListener != null)
                        infoClickListener.onClick(v, index, resID);
                }
            });
            vh.typeTV.setText(resID);
            switch (resID) {
                case R.string.level:
                    // Level is an int, so it is turned into text first; passed straight to setText
                    // it would be read as a resource ID.
                    vh.contentTV.setText(Integer.toString(userInfo.getLevel()));
                    break;
                case R.string.gender:
                    // Gender code 1 shows male and 2 shows female; 0 and any other code show the
                    // unknown string.
                    switch (userInfo.getGender()) {
                        case 0:
                            vh.contentTV.setText(R.string.unknow);
                            break;
                        case 1:
                            vh.contentTV.setText(R.string.male);
                            break;
                        case 2:
                            vh.contentTV.setText(R.string.female);
                            break;
                        default:
                            vh.contentTV.setText(R.string.unknow);
                            break;
                    }
                    // The gender row is set apart from the rows above it
                    params.topMargin = largeSpacing;
                    vh.itemView.setLayoutParams(params);
                    break;
                case R.string.location:
                    vh.contentTV.setText(userInfo.getLocation());
                    break;
                case R.string.nickname:
                    vh.contentTV.setText(userInfo.getNickname());
                    break;
                // A resource ID with no case here shows the unknown string instead of leaving a
                // recycled row's old value.
                default:
                    vh.contentTV.setText(R.string.unknow);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the avatar row; every other position is an info row.
        return position == 0? VIEW_AVATAR: VIEW_INFO;
    }

    @Override
    public int getItemCount() {
        // One avatar row plus one row per label; four labels give five rows.
        return 1 + (itemResIDs == null? 0: itemResIDs.size());
    }

    public View.OnClickListener getAvatarItemClickListener() {
        return avatarItemClickListener;
    }

    public void setAvatarItemClickListener(View.OnClickListener avatarItemClickListener) {
        this.avatarItemClickListener = avatarItemClickListener;
    }

    public View.OnClickListener getAvatarClickListener() {
        return avatarClickListener;
    }

    public void setAvatarClickListener(View.OnClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    public OnInfoClickListener getInfoClickListener() {
        return infoClickListener;
    }

    public void setInfoClickListener(OnInfoClickListener infoClickListener) {
        this.infoClickListener = infoClickListener;
    }

    public static class AvatarViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarIV;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatarIV = (SimpleDraweeView) itemView.findViewById(R.id.user_avatar);
        }
    }

    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        public TextView typeTV;
        public TextView contentTV;

        public InfoViewHolder(View itemView) {
            super(itemView);
            typeTV = (TextView) itemView.findViewById(R.id.user_info_item_type);
            contentTV = (TextView) itemView.findViewById(R.id.user_info_item_content);
        }
    }

    /**
     * Callback for info-row taps; index is the row's position in itemResIDs and resID its label
     * resource.
     */
    public interface OnInfoClickListener {
        void onClick(View view, int index, int resID);
    }
}
