/*
 * Builds a settings screen as a single RecyclerView list of five row kinds in fixed order: a user
 * summary at position 0, one row per entry in miaoInfos, an add-miao row, one row per string in
 * settingItems, and a logout button last. getItemViewType and getItemCount derive these ranges
 * from the list sizes, onCreateViewHolder inflates the layout for each kind, and onBindViewHolder
 * fills rows, turning the adapter position back into an index in the matching list. All three rely
 * on the same offsets, so a new row kind has to be added to each of them. Click and long-click
 * callbacks are set after construction and read when an event fires.
 */
package com.torrenix.xiaoba.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.torrenix.xiaoba.R;
import com.torrenix.xiaoba.dto.AvatarDTO;
import com.torrenix.xiaoba.dto.MiaoInfoDTO;
import com.torrenix.xiaoba.dto.UserInfoDTO;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes; getItemViewType returns them and onCreateViewHolder switches on them.
     */
    private final int VIEW_USER_INFO = 0;
    private final int VIEW_MIAO_INFO = 1;
    private final int VIEW_ADD_MIAO = 2;
    private final int VIEW_SETTING_ITEM = 3;
    private final int VIEW_LOGOUT_BUTTON = 4;

    /**
     * Dereferenced whenever row 0 binds, so it must be non-null by then.
     */
    private UserInfoDTO userInfo;
    /**
     * Occupies positions 1 to n, where n is its size; the size methods treat null as empty.
     */
    private List<MiaoInfoDTO> miaoInfos;
    /**
     * Occupies the positions after the add-miao row; the size methods treat null as empty.
     */
    private List<String> settingItems;
    private View.OnClickListener userInfoClickListener;
    private OnMiaoInfoClickListener miaoInfoClickListener;
    private View.OnClickListener addMiaoClickListener;
    private OnSettingItemClickListener settingItemClickListener;
    private View.OnClickListener logoutBtnClickListener;
    /**
     * The value this callback returns becomes the row's onLongClick result.
     */
    private OnMiaoInfoLongClickListener miaoInfoLongClickListener;

    public SettingAdapter(UserInfoDTO userInfo, List<MiaoInfoDTO> miaoInfos, List<String> settingItems) {
        this.userInfo = userInfo;
        this.miaoInfos = miaoInfos;
        this.settingItems = settingItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Stays null for any view type other than the five codes, none of which getItemViewType
        // leaves out.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case VIEW_USER_INFO:
                view = inflater.inflate(R.layout.setting_user_item, parent, false);
                viewHolder = new UserViewHolder(view);
                break;
            case VIEW_MIAO_INFO:
                view = inflater.inflate(R.layout.setting_miao_item, parent, false);
                viewHolder = new MiaoViewHolder(view);
                break;
            case VIEW_ADD_MIAO:
                view = inflater.inflate(R.layout.setting_add_miao_item, parent, false);
                viewHolder = new AddMiaoViewHolder(view);
                break;
            case VIEW_SETTING_ITEM:
                view = inflater.inflate(R.layout.setting_item, parent, false);
                viewHolder = new SettingViewHolder(view);
                break;
            case VIEW_LOGOUT_BUTTON:
                view = inflater.inflate(R.layout.setting_logout_button, parent, false);
                viewHolder = new LogoutBtnViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            UserViewHolder vh = (UserViewHolder) holder;
            // The first avatar's URL is parsed; a null or empty list clears the image so a
            // recycled holder shows none.
            if (userInfo.getAvatarDTOs() != null && userInfo.getAvatarDTOs().size() > 0) {
                vh.avatarIV.setImageURI(Uri.parse(userInfo.getAvatarDTOs().get(0).getUrl()));
            }
            else {
                vh.avatarIV.setImageURI((Uri) null);
            }
            vh.nicknameTV.setText(userInfo.getNickname());
            // Counts are turned into strings first, because an int passed straight to setText is
            // read as a string resource ID.
            vh.bubbleCntTV.setText(Integer.toString(userInfo.getBcount()));
            vh.commentCntTV.setText(Integer.toString(userInfo.getCcount()));
            vh.photoCntTV.setText(Integer.toString(userInfo.getPcount()));
            vh.itemView.setOnClickListener(userInfoClickListener);
        }
        else if (holder instanceof MiaoViewHolder) {
            MiaoViewHolder vh = (MiaoViewHolder) holder;
            // Miao rows start at position 1, so position 1 maps to miaoInfos index 0.
            final int index = position - 1;
            final MiaoInfoDTO miaoInfo = miaoInfos.get(position - 1);
            // Index and UUID are captured as finals so the listeners below report the values from
            // this bind.
            final String miaoUUID = miaoInfo.getUuid();
            if (miaoInfo.getAvatars() != null && miaoInfo.getAvatars().size() > 0) {
                // An avatar without a URL yet shows none.
                vh.avatarIV.setImageURI(miaoInfo.getAvatars().get(0).getUrl());
            }
            else {
                vh.avatarIV.setImageURI((Uri) null);
            }
            vh.nicknameTV.setText(miaoInfo.getNickname());
            vh.breedTV.setText(miaoInfo.getKind());
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (miaoInfoClickListener != null)
                        miaoInfoClickListener.onClick(v, index, miaoUUID);
                }
            });
            // Returning false when no long-click callback is set tells the view the event was not
            // handled.
            vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (miaoInfoLongClickListener != null) {
                        return miaoInfoLongClickListener.onLongClick(v, index, miaoUUID);
                    }
                    return false;
                }
            });
        }
        else if (holder instanceof AddMiaoViewHolder) {
            AddMiaoViewHolder vh = (AddMiaoViewHolder) holder;
            // The add row has nothing to fill, only its click handler.
            vh.itemView.setOnClickListener(addMiaoClickListener);
        }
        else if (holder instanceof SettingViewHolder) {
            // With two miao rows, the add row sits at position 3, and position 4 gives index 4 - 1
            // - 2 - 1 = 0, the first setting item.
            SettingViewHolder vh = (SettingViewHolder) holder;
            // Skip the user row, the miao rows and the "add miao" row
            final int index = position - 1 - (miaoInfos == null? 0: miaoInfos.size()) - 1;
            // An index at or past the list size leaves the row's text and listener as they were.
            if (index < settingItems.size()) {
                final String itemName = settingItems.get(index);
                vh.itemTV.setText(itemName);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (settingItemClickListener != null)
                            settingItemClickListener.onClick(v, index, itemName);
                    }
                });
            }
        }
        else if (holder instanceof LogoutBtnViewHolder) {
            LogoutBtnViewHolder vh = (LogoutBtnViewHolder) holder;
            // The listener goes on the Button, which is the whole row view.
            vh.logoutBtn.setOnClickListener(logoutBtnClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_USER_INFO;
        }
        else {
            // A null miao list counts as zero miao rows.
            int miaoCount = miaoInfos == null? 0: miaoInfos.size();
            // Positions 1 through miaoCount are miao rows.
            if (miaoCount > 0 && position <= miaoCount) {
                return VIEW_MIAO_INFO;
            }
            else if (position == miaoCount + 1) {
                return VIEW_ADD_MIAO;
            }
            else {
                int itemCount = settingItems == null? 0: settingItems.size();
                // Setting rows run from miaoCount + 2 to miaoCount + 1 + itemCount; with 2 miao
                // and 3 items that is positions 4 to 6. Any later position is the logout button,
                // which getItemCount puts last (position 7 here).
                if (itemCount > 0 && position < miaoCount + 1 + 1 + itemCount) {
                    return VIEW_SETTING_ITEM;
                }
                else {
                    return VIEW_LOGOUT_BUTTON;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // User row + miao rows + add row + setting rows + logout row; with both lists empty or
        // null this is 3.
        return 1 + (miaoInfos == null? 0: miaoInfos.size()) + 1 + (settingItems == null? 0: settingItems.size()) + 1;
    }

    public View.OnClickListener getUserInfoClickListener() {
        return userInfoClickListener;
    }

    public void setUserInfoClickListener(View.OnClickListener userInfoClickListener) {
        this.userInfoClickListener = userInfoClickListener;
    }

    public OnMiaoInfoClickListener getMiaoInfoClickListener() {
        return miaoInfoClickListener;
    }

    public void setMiaoInfoClickListener(OnMiaoInfoClickListener miaoInfoClickListener) {
        this.miaoInfoClickListener = miaoInfoClickListener;
    }

    public View.OnClickListener getAddMiaoClickListener() {
        return addMiaoClickListener;
    }

    public void setAddMiaoClickListener(View.OnClickListener addMiaoClickListener) {
        this.addMiaoClickListener = addMiaoClickListener;
    }

    public OnSettingItemClickListener getSettingItemClickListener() {
        return settingItemClickListener;
    }

    public void setSettingItemClickListener(OnSettingItemClickListener settingItemClickListener) {
        this.settingItemClickListener = settingItemClickListener;
    }

    public View.OnClickListener getLogoutBtnClickListener() {
        return logoutBtnClickListener;
    }

    public void setLogoutBtnClickListener(View.OnClickListener logoutBtnClickListener) {
        this.logoutBtnClickListener = logoutBtnClickListener;
    }

    public OnMiaoInfoLongClickListener getMiaoInfoLongClickListener() {
        return miaoInfoLongClickListener;
    }

    public void setMiaoInfoLongClickListener(OnMiaoInfoLongClickListener miaoInfoLongClickListener) {
        this.miaoInfoLongClickListener = miaoInfoLongClickListener;
    }

    /**
     * Caches the avatar, nickname and three count views when the holder is created, so binds reuse
     * them.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarIV;
        public TextView nicknameTV;
        public TextView bubbleCntTV;
        public TextView commentCntTV;
        public TextView photoCntTV;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarIV = (SimpleDraweeView) itemView.findViewById(R.id.setting_avatar);
            nicknameTV = (TextView) itemView.findViewById(R.id.setting_nickname);
            bubbleCntTV = (TextView) itemView.findViewById(R.id.setting_bubble_cnt);
            commentCntTV = (TextView) itemView.findViewById(R.id.setting_comment_cnt);
            photoCntTV = (TextView) itemView.findViewById(R.id.setting_photo_cnt);
        }
    }

    public static class MiaoViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatarIV;
        public TextView nicknameTV;
        public TextView breedTV;

        public MiaoViewHolder(View itemView) {
            super(itemView);
            avatarIV = (SimpleDraweeView) itemView.findViewById(R.id.setting_miao_avatar);
            nicknameTV = (TextView) itemView.findViewById(R.id.setting_miao_nickname);
            breedTV = (TextView) itemView.findViewById(R.id.setting_miao_breed);
        }
    }

    /**
     * Has no child views to cache; only the row itself takes clicks.
     */
    public static class AddMiaoViewHolder extends RecyclerView.ViewHolder {

        public AddMiaoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        public TextView itemTV;

        public SettingViewHolder(View itemView) {
            super(itemView);
            itemTV = (TextView) itemView.findViewById(R.id.setting_item_text);
        }
    }

    public static class LogoutBtnViewHolder extends RecyclerView.ViewHolder {
        public Button logoutBtn;

        public LogoutBtnViewHolder(View itemView) {
            super(itemView);
            // The inflated logout layout's root is cast straight to Button, so that root must be a
            // Button or the cast throws ClassCastException.
            logoutBtn = (Button) itemView;
        }
    }

    /**
     * index is the miao's position in miaoInfos and uuid is its getUuid value.
     */
    public interface OnMiaoInfoClickListener {
        void onClick(View view, int index, String uuid);
    }

    /**
     * Return true to consume the long click.
     */
    public interface OnMiaoInfoLongClickListener {
        boolean onLongClick(View view, int index, String uuid);
    }

    /**
     * index is the item's position in settingItems and item is its text.
     */
    public interface OnSettingItemClickListener {
        void onClick(View view, int index, String item);
    }
}
