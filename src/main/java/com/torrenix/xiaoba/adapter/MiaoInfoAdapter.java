/*
 * Feeds a RecyclerView with one miao profile: position 0 is an avatar row, and each later position
 * is a label/value row whose label is a string resource ID from itemResIDs. getItemViewType picks
 * the row kind from the position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row from the shared MiaoInfoDTO, choosing the value by switching on
 * the row's resource ID. Taps go out through three listeners set after construction; info rows
 * report their index in itemResIDs and their resource ID.
 */
package com.torrenix.xiaoba.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;

import java.io.File;
import java.util.List;

public class MiaoInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the two
     * values must stay distinct.
     */
    private final int VIEW_AVATAR = 0;
    private final int VIEW_INFO = 1;

    /**
     * Read on every bind rather than copied, so rows show the profile's state at the time each row
     * binds.
     */
    private MiaoInfoDTO miaoInfo;
    /**
     * Label resource IDs in row order; entry i appears at position i + 1, and a null list leaves
     * only the avatar row.
     */
    private List<Integer> itemResIDs;
    /**
     * Fires for taps on the avatar image itself, while avatarItemClickListener covers the rest of
     * the avatar row; a null listener leaves that view without a handler.
     */
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener avatarItemClickListener;
    private OnInfoClickListener infoClickListener;

    public MiaoInfoAdapter(MiaoInfoDTO miaoInfo, List<Integer> itemResIDs) {
        this.miaoInfo = miaoInfo;
        this.itemResIDs = itemResIDs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Stays null for any view type other than the two codes, but getItemViewType only ever
        // returns those two.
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
            // A null or empty avatar list clears the image so a recycled holder does not keep an
            // earlier picture.
            if (miaoInfo.getAvatars() != null && miaoInfo.getAvatars().size() > 0) {
                // Only the first avatar is shown.
                AvatarDTO avatarDTO = miaoInfo.getAvatars().get(0);
                // Prefer the remote URL, fall back to the local image file
                if (!TextUtils.isEmpty(avatarDTO.getUrl())) {
                    vh.avatarIV.setImageURI(Uri.parse(avatarDTO.getUrl()));
                }
                else if (!TextUtils.isEmpty(avatarDTO.getImagePath())) {
                    vh.avatarIV.setImageURI(Uri.fromFile(new File(avatarDTO.getImagePath())));
                }
                else {
                    vh.avatarIV.setImageURI((Uri) null);
                }
            }
            else {
                vh.avatarIV.setImageURI((Uri) null);
            }
            // Listeners are assigned again on every bind because holders are reused across
            // positions.
            vh.itemView.setOnClickListener(avatarItemClickListener);
            vh.avatarIV.setOnClickListener(avatarClickListener);
        }
        else if (holder instanceof InfoViewHolder) {
            InfoViewHolder vh = (InfoViewHolder) holder;
            // Shift past the avatar row: position 3 reads itemResIDs.get(2).
            int index = position - 1;
            final int resID = itemResIDs.get(index);
            // A new listener per bind captures this row's index and resID; infoClickListener is
            // read at click time, so one set after binding still receives the tap.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoClickListener != null)
                        infoClickListener.onClick(v, index, resID);
                }
            });
            // The resource ID is the row's label text and also selects which profile field fills
            // the value.
            vh.typeTV.setText(resID);
            switch (resID) {
                case R.string.nickname:
                    vh.contentTV.setText(miaoInfo.getNickname());
                    break;
                case R.string.gender:
                    // Gender code 1 shows miao_male and 2 shows miao_female; 0 and any other code
                    // show the unknown string.
                    switch (miaoInfo.getGender()) {
                        case 0:
                            vh.contentTV.setText(R.string.unknow);
                            break;
                        case 1:
                            vh.contentTV.setText(R.string.miao_male);
                            break;
                        case 2:
                            vh.contentTV.setText(R.string.miao_female);
                            break;
                        default:
                            vh.contentTV.setText(R.string.unknow);
                            break;
                    }
                    break;
                case R.string.age:
                    vh.contentTV.setText(miaoInfo.getAge());
                    break;
                case R.string.breed:
                    vh.contentTV.setText(miaoInfo.getKind());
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
        // One avatar row plus one row per label; three labels give four rows.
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

    /**
     * Looks up the avatar image view once when the holder is created, so binds reuse it.
     */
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
