/*
 * Turns each saved address into a card showing the receiver, a coloured type badge, a default
 * marker and a joined location line, and wires three actions onto every card. Tapping the card
 * forwards the address to the listener. The edit icon opens AddAddressActivity in edit mode,
 * prefilled with every field. The delete icon asks for confirmation, then posts a delete request
 * to the server. On success, the item is removed from the caller's own list instance and the
 * listener is told, so the host can reload.
 */
package com.brivodor.app.Address;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.utils.VolleySingleton;
import com.brivodor.app.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAddressAdapter extends RecyclerView.Adapter<UserAddressAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list, stored without copying. A successful delete removes items from it
     * directly.
     */
    private final List<UserAddressModel> addressList;
    private final OnAddressActionListener actionListener;

    /**
     * onAddressSelected fires on a card tap. onAddressDeleted fires only after the server reports
     * success for a delete.
     */
    public interface OnAddressActionListener {
        void onAddressSelected(UserAddressModel address);
        void onAddressDeleted(int addressId);
    }

    public UserAddressAdapter(Context context, List<UserAddressModel> addressList, OnAddressActionListener actionListener) {
        this.context = context;
        this.addressList = addressList;
        this.actionListener = actionListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_address_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Skip holders that are no longer bound to an adapter position
        final int currentPosition = holder.getBindingAdapterPosition();
        // NO_POSITION means the holder is not tied to an adapter row at this moment, so nothing is
        // bound.
        if (currentPosition == RecyclerView.NO_POSITION) return;

        // Used by every listener below and also captured as the delete position.
        final UserAddressModel address = addressList.get(currentPosition);

        if (address == null) return;

        holder.tvItemReceiverName.setText(address.getReceiverName());
        holder.tvItemReceiverPhone.setText(address.getReceiverPhone());

        // 🔥 SMART COLORED BADGE LOGIC
        String typeUpper = address.getAddressType().toUpperCase();
        // Uppercasing means "home", "Home" and "HOME" all match the same badge.
        holder.tvItemAddressType.setText(typeUpper);

        // HOME and OFFICE each get their own background and text colour pair. Any other type, for
        // example "WORK", falls through to the third pair.
        if (typeUpper.equals("HOME")) {
            holder.cardAddressTypeBadge.setCardBackgroundColor(Color.parseColor("#E8F5E9"));
            holder.tvItemAddressType.setTextColor(Color.parseColor("#2E7D32"));
        } else if (typeUpper.equals("OFFICE")) {
            holder.cardAddressTypeBadge.setCardBackgroundColor(Color.parseColor("#E1F5FE"));
            holder.tvItemAddressType.setTextColor(Color.parseColor("#002D62"));
        } else {
            // Other (Diffrent Color)
            holder.cardAddressTypeBadge.setCardBackgroundColor(Color.parseColor("#FFF3E0"));
            holder.tvItemAddressType.setTextColor(Color.parseColor("#E65100"));
        }

        // Default Indicator Logic
        if (address.getIsDefault() == 1) {
            // Both branches set visibility because holders are recycled. Without the GONE branch,
            // a reused card could keep the badge from an earlier row.
            holder.cardDefaultBadge.setVisibility(View.VISIBLE);
        } else {
            holder.cardDefaultBadge.setVisibility(View.GONE);
        }

        // Formatting Area & Thana & District
        StringBuilder fullDetails = new StringBuilder();
        // Null or empty parts are skipped, and every part except division is followed by ", ". For
        // example, area "A", thana "", district "D" and division "V" give "A, D, V".
        if (address.getCustomArea() != null && !address.getCustomArea().isEmpty()) {
            fullDetails.append(address.getCustomArea()).append(", ");
        }
        if (address.getThana() != null && !address.getThana().isEmpty()) {
            fullDetails.append(address.getThana()).append(", ");
        }
        if (address.getDistrict() != null && !address.getDistrict().isEmpty()) {
            fullDetails.append(address.getDistrict()).append(", ");
        }
        if (address.getDivision() != null && !address.getDivision().isEmpty()) {
            fullDetails.append(address.getDivision());
        }

        holder.tvItemFullAddressDetails.setText(fullDetails.toString());

        // Card Click Listener
        holder.itemView.setOnClickListener(v -> {
            // The click listener is replaced on every bind, so a recycled card always reports its
            // current address.
            if (actionListener != null) {
                actionListener.onAddressSelected(address);
            }
        });

        // 🔥 Edit Address Logic (Routes to AddAddressActivity with Edit Mode)
        holder.ivEditAddress.setOnClickListener(v -> {
            // The context is the host activity passed to the constructor, so the edit screen is
            // started on the same task.
            Intent intent = new Intent(context, AddAddressActivity.class);
            intent.putExtra("IS_EDIT_MODE", true);
            intent.putExtra("ADDRESS_ID", address.getId());
            intent.putExtra("ADDRESS_TYPE", address.getAddressType());
            intent.putExtra("RECEIVER_NAME", address.getReceiverName());
            intent.putExtra("RECEIVER_PHONE", address.getReceiverPhone());
            intent.putExtra("DIVISION", address.getDivision());
            intent.putExtra("DISTRICT", address.getDistrict());
            intent.putExtra("THANA", address.getThana());
            intent.putExtra("CUSTOM_AREA", address.getCustomArea());
            intent.putExtra("GPS_ROUTE", address.getGoogleLocationRoute());
            // The default flag is passed as an int, not a boolean.
            intent.putExtra("IS_DEFAULT", address.getIsDefault());
            context.startActivity(intent);
        });

        // Delete confirmation dialog
        holder.ivDeleteAddress.setOnClickListener(v -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle(context.getString(R.string.dialog_delete_address_title));
            builder.setMessage(context.getString(R.string.dialog_delete_address_msg));
            // The dialog is not cancelable, so only the Yes or No button closes it.
            builder.setCancelable(false);

            builder.setPositiveButton(context.getString(R.string.dialog_btn_yes_delete), (dialog, which) -> {
                // Passes the position captured at bind time, which is used for the local removal
                // after the server confirms.
                executeDeleteRequestFromServer(address.getId(), address.getUserId(), currentPosition);
            });

            builder.setNegativeButton(context.getString(R.string.dialog_btn_no_stay), (dialog, which) -> {
                dialog.dismiss();
            });

            builder.create().show();
        });
    }

    // Direct background server delete trigger method
    private void executeDeleteRequestFromServer(int addressId, int userId, int position) {
        // Sends the delete as a POST form; the form fields are built in getParams below.
        String url = "https://backend.example/app/app_php/Address/delete_user_address.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        JSONObject apiRes = new JSONObject(response);

                        // Show the server message as a toast
                        String serverMessage = apiRes.optString("message", "");
                        if (!serverMessage.isEmpty()) {
                            Toast.makeText(context, serverMessage, Toast.LENGTH_SHORT).show();
                        }

                        if (apiRes.getBoolean("success")) {
                            // 1. UI Sync: RecyclerView se item safely uda dein
                            if (position >= 0 && position < addressList.size()) {
                                addressList.remove(position);
                                notifyItemRemoved(position);
                                // Rebinding the rows from the removed position onward refreshes
                                // the position each later holder captured at bind time.
                                notifyItemRangeChanged(position, addressList.size());
                            }

                            // 2. Parent refresh action trigger
                            if (actionListener != null) {
                                // The host uses this to fetch the full list from the server again.
                                actionListener.onAddressDeleted(addressId);
                            }
                        }
                    } catch (JSONException e) {
                        // An unparseable response only prints a stack trace; the row stays in
                        // place.
                        e.printStackTrace();
                    }
                },

                error -> Log.e("Adapter_Log", "Delete Network Silent Error: " + (error != null ? error.toString() : "Unknown"))
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // The address to remove, plus the user id stored with that address.
                params.put("address_id", String.valueOf(addressId));
                params.put("user_id", String.valueOf(userId));
                return params;
            }
        };

        // Uses the same singleton request queue as the activity.
        VolleySingleton.getInstance(context).getRequestQueue().add(stringRequest);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return addressList != null ? addressList.size() : 0;
    }

    /**
     * Each card's child views are looked up once here, not on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemAddressType, tvItemReceiverName, tvItemReceiverPhone, tvItemFullAddressDetails;
        MaterialCardView cardAddressTypeBadge, cardDefaultBadge;
        ImageView ivEditAddress, ivDeleteAddress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItemAddressType = itemView.findViewById(R.id.tvItemAddressType);
            tvItemReceiverName = itemView.findViewById(R.id.tvItemReceiverName);
            tvItemReceiverPhone = itemView.findViewById(R.id.tvItemReceiverPhone);
            tvItemFullAddressDetails = itemView.findViewById(R.id.tvItemFullAddressDetails);

            cardAddressTypeBadge = itemView.findViewById(R.id.cardAddressTypeBadge);
            cardDefaultBadge = itemView.findViewById(R.id.cardDefaultBadge);

            ivEditAddress = itemView.findViewById(R.id.ivEditAddress);
            ivDeleteAddress = itemView.findViewById(R.id.ivDeleteAddress);
        }
    }
}
