/*
 * Binds user records to admin list rows that show the name, pharmacy, mobile, address and avatar,
 * and passes row taps to the listener. The owning screen fills and filters the list, and this
 * adapter only reads it by position.
 */
package com.brivodor.app.Dashboard.Users;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;

import java.util.List;

public class AdminUserAdapter extends RecyclerView.Adapter<AdminUserAdapter.UserViewHolder> {

    /**
     * This is the same list object that the screen clears and refills during filtering.
     */
    private List<UserModel> userList;
    private Context context;
    private OnUserClickListener listener;

    public interface OnUserClickListener {
        void onUserClick(UserModel user);
    }

    public AdminUserAdapter(Context context, List<UserModel> userList, OnUserClickListener listener) {
        this.context = context;
        this.userList = userList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        UserModel model = userList.get(position);

        holder.tvUserName.setText(model.getFullName());
        holder.tvPharmacyName.setText(model.getPharmacyName());
        holder.tvUserPhone.setText(model.getMobile());
        holder.tvUserAddress.setText(model.getFullAddress());

        // profile_image is treated as a path and appended to the server's app folder address
        // before loading.
        if (model.getProfileImage() != null && !model.getProfileImage().isEmpty()) {
            // Glide shows the launcher icon as a placeholder while the image loads.
            Glide.with(context)
                    .load("https://shop-backend.example/app/app_php/" + model.getProfileImage())
                    .placeholder(R.mipmap.ic_launcher)
                    .into(holder.ivUserAvatar);
        } else {
            // The icon is set explicitly so a recycled row does not keep the previous user's
            // picture when this user has no image.
            holder.ivUserAvatar.setImageResource(R.mipmap.ic_launcher);
        }

        // The lambda captures this position's model, so a tap reports the user being shown even
        // after the row is recycled.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onUserClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView tvUserName, tvPharmacyName, tvUserPhone, tvUserAddress;
        ImageView ivUserAvatar;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvPharmacyName = itemView.findViewById(R.id.tvPharmacyName);
            tvUserPhone = itemView.findViewById(R.id.tvUserPhone);
            tvUserAddress = itemView.findViewById(R.id.tvUserAddress);
            ivUserAvatar = itemView.findViewById(R.id.ivUserAvatar);
        }
    }
}
