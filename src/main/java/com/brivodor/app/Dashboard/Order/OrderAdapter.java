/*
 * Binds a list of orders to RecyclerView cards, showing customer details, charges, weight, payment
 * state, a coloured status badge and one inflated sub-row per ordered item. onBindViewHolder reads
 * the OrderModel at the given position, fills the views cached by OrderViewHolder, and wires every
 * button, switch and row control to the OnOrderActionListener passed at construction. The adapter
 * writes to the model in only two ways: it flips the expanded flag and rebinds the row, and it
 * updates an item's quantity and line total in place before telling the listener. Status, payment,
 * charges, deletions and added items are left to the listener to carry out and reflect back into
 * the list.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.List;
import java.util.Locale;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * Used for inflating layouts and as the Glide request context, so it must stay valid for as
     * long as rows are bound.
     */
    private Context context;
    /**
     * Holds the list reference it is given; getItemCount and onBindViewHolder read it directly, so
     * a caller that changes the list must also notify this adapter.
     */
    private List<OrderModel> orderList;
    /**
     * May be null; every callback site checks it first, so without a listener the controls still
     * react visually but nothing is reported.
     */
    private OnOrderActionListener listener;

    /**
     * Callbacks through which the card asks the host to act on an order; the adapter never
     * persists anything itself, so each method is the only path by which that action takes effect.
     */
    public interface OnOrderActionListener {
        void onOrderClick(OrderModel order);
        void onUpdateStatusClick(OrderModel order, String newStatus);
        void onCancelOrderClick(OrderModel order);
        void onDeleteItemClick(OrderModel order, OrderItemModel item);
        void onUpdateItemQuantity(OrderModel order, OrderItemModel item, int quantity);
        void onUpdatePaymentStatusClick(OrderModel order, int newPaymentStatus);
        void onEditChargesClick(OrderModel order);
        void onViewInvoiceClick(OrderModel order);
        void onAddItemClick(OrderModel order);
    }

    /**
     * All three arguments are stored as given; a null orderList yields an empty adapter through
     * getItemCount.
     */
    public OrderAdapter(Context context, List<OrderModel> orderList, OnOrderActionListener listener) {
        this.context = context;
        this.orderList = orderList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; attaching
        // here would add it twice.
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        // position must be inside orderList; the same OrderModel reference is captured by every
        // listener set below.
        OrderModel order = orderList.get(position);

        // Set Order basic info
        String formattedOrderId = (order.getOrderNumber() != null && !order.getOrderNumber().isEmpty()) ? "#" + order.getOrderNumber() : "#ORDER-" + order.getOrderId();
        // Uses the order number when it is present and non-empty, else builds one from the id; for
        // example number "1001" gives "#1001", while a null or empty number with id 57 gives
        // "#ORDER-57".
        holder.tvOrderNumber.setText(formattedOrderId);
        holder.tvOrderDate.setText(order.getOrderDate());
        holder.tvUserName.setText(order.getUserName() != null ? order.getUserName() : "Guest User");
        // Prefers the account phone and falls back to the shipping phone only when the account
        // phone is null.
        String displayPhone = order.getUserPhone() != null ? order.getUserPhone() : order.getShippingPhone();
        holder.tvUserPhone.setText("📞 " + displayPhone);

        // Shipping Address set kora
        if (holder.tvShippingAddress != null) {
            String shippingAddr = order.getShippingAddress();
            // A blank or whitespace-only address is treated like a missing one and gets the fixed
            // fallback label below.
            if (shippingAddr != null && !shippingAddr.trim().isEmpty()) {
                holder.tvShippingAddress.setText("ঠিকানা: " + shippingAddr);
            } else {
                holder.tvShippingAddress.setText("\u09a0\u09bf\u0995\u09be\u09a8\u09be: \u09a6\u09c7\u0993\u09af\u09bc\u09be \u09b9\u09af\u09bc\u09a8\u09bf");
            }
        }

        // Set dynamic checkout charges info (delivery, COD, payable)
        if (holder.tvOrderDeliveryCharge != null) {
            // Locale.ENGLISH keeps ASCII digits and a dot separator whatever the device locale; a
            // charge of 60 shows as "৳60.00".
            holder.tvOrderDeliveryCharge.setText(String.format(Locale.ENGLISH, "৳%.2f", order.getDeliveryCharge()));
        }
        if (holder.tvOrderCodCharge != null) {
            holder.tvOrderCodCharge.setText(String.format(Locale.ENGLISH, "৳%.2f", order.getCodCharge()));
        }
        if (holder.tvOrderPayableAmount != null) {
            holder.tvOrderPayableAmount.setText(String.format(Locale.ENGLISH, "৳%.2f", order.getPayableAmount()));
        }

        // Set dynamic total weight kg text
        if (holder.tvOrderWeight != null) {
            // Weight is printed with two decimals, so 1.5 becomes "1.50 kg".
            holder.tvOrderWeight.setText(String.format(Locale.ENGLISH, "%.2f kg", order.getTotalWeight()));
        }

        // ✅ Setup Payment SwitchCompat paymentStatus
        if (holder.switchPaymentStatus != null) {
            // The listener is cleared before setChecked because holders are recycled; otherwise
            // the previous binding's listener would fire on this programmatic change and report a
            // payment update for the wrong order.
            holder.switchPaymentStatus.setOnCheckedChangeListener(null);
            // Only a status of exactly 1 counts as paid; any other value shows the switch off.
            boolean isPaid = order.getPaymentStatus() == 1;
            holder.switchPaymentStatus.setChecked(isPaid);
            holder.switchPaymentStatus.setText(isPaid ? "পরিশোধিত (Paid)" : "বাকি (Unpaid)");

            holder.switchPaymentStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                holder.switchPaymentStatus.setText(isChecked ? "পরিশোধিত (Paid)" : "বাকি (Unpaid)");
                if (listener != null) {
                    // Sends 1 for on and 0 for off; the label is changed immediately, but the
                    // model's payment status is not, so the listener must store it.
                    listener.onUpdatePaymentStatusClick(order, isChecked ? 1 : 0);
                }
            });
        }

        // ✅ Setup Edit Charges button
        if (holder.btnEditCharges != null) {
            holder.btnEditCharges.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEditChargesClick(order);
                }
            });
        }

        // Setup status text
        String status = order.getOrderStatus() != null ? order.getOrderStatus().toLowerCase() : "pending";
        holder.tvOrderStatus.setText(status.toUpperCase());

        // ✅ Apply status color codes
        switch (status) {
            case "pending":
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#FEF3C7")); // Warm Soft Yellow
                holder.tvOrderStatus.setTextColor(Color.parseColor("#B45309"));       // Rust Orange Text
                break;
            case "confirmed":
            // Confirmed and processing share one colour pair; any status not listed falls to the
            // grey default.
            case "processing":
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#E0F2FE")); // Crystal Sky Blue
                holder.tvOrderStatus.setTextColor(Color.parseColor("#0369A1"));       // Navy Blue Text
                break;
            case "shipped":
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#F3E8FF")); // Airy Purple
                holder.tvOrderStatus.setTextColor(Color.parseColor("#6B21A8"));       // Deep Plum Text
                break;
            case "delivered":
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#DCFCE7")); // Mint Leaf Green
                holder.tvOrderStatus.setTextColor(Color.parseColor("#15803D"));       // Emerald Green Text
                break;
            case "cancelled":
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#FEE2E2")); // Blush Red
                holder.tvOrderStatus.setTextColor(Color.parseColor("#B91C1C"));       // Ruby Red Text
                break;
            default:
                holder.tvOrderStatus.setBackgroundColor(Color.parseColor("#E2E8F0"));
                holder.tvOrderStatus.setTextColor(Color.parseColor("#475569"));
                break;
        }

        // Load User image from server
        if (order.getUserImage() != null && !order.getUserImage().trim().isEmpty()) {
            // A value that starts with "http" (which covers https) is used as a full URL; anything
            // else is treated as a path under a fixed server base.
            String imgUrl = order.getUserImage().startsWith("http") ? order.getUserImage() : "https://pharmacy-backend.example/app_php/" + order.getUserImage();
            Glide.with(context)
                    .load(imgUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(holder.ivUserAvatar);
        } else {
            // Setting the default image explicitly stops a recycled view from keeping the previous
            // order's avatar.
            holder.ivUserAvatar.setImageResource(R.mipmap.ic_launcher);
        }

        // Handle expanding section visibility
        boolean isExpanded = order.isExpanded();
        holder.llExpandableDetailSection.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        if (isExpanded) {
            holder.btnToggleExpand.setText("সংক্ষিপ্ত বিবরণ দেখুন");
            holder.btnToggleExpand.setIconResource(android.R.drawable.arrow_down_float);
        } else {
            holder.btnToggleExpand.setText("সম্পূর্ণ ডিটেইলস দেখুন");
            holder.btnToggleExpand.setIconResource(android.R.drawable.ic_menu_more);
        }

        // Toggle expand click listener
        holder.btnToggleExpand.setOnClickListener(v -> {
            order.setExpanded(!order.isExpanded());
            // Rebinding the row re-runs this method, which applies the new visibility, label and
            // icon from the flipped flag.
            notifyItemChanged(position);
        });

        // Invoice click listener
        if (holder.btnViewInvoice != null) {
            holder.btnViewInvoice.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onViewInvoiceClick(order);
                }
            });
        }

        // Add Item click listener
        if (holder.btnAddProduct != null) {
            holder.btnAddProduct.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAddItemClick(order);
                }
            });
        }

        // Setup status action buttons
        String nextStatus = "";
        // Status moves one step forward per press: pending to confirmed, confirmed to processing,
        // processing to shipped, shipped to delivered; for example a "Shipped" order shows "Mark
        // Delivered" and targets "delivered".
        if (status.equals("pending")) {
            holder.llStatusActions.setVisibility(View.VISIBLE);
            holder.btnUpdateStatus.setText("Confirm Order");
            nextStatus = "confirmed";
        } else if (status.equals("confirmed")) {
            holder.llStatusActions.setVisibility(View.VISIBLE);
            holder.btnUpdateStatus.setText("Mark Processing");
            nextStatus = "processing";
        } else if (status.equals("processing")) {
            holder.llStatusActions.setVisibility(View.VISIBLE);
            holder.btnUpdateStatus.setText("Mark Shipped");
            nextStatus = "shipped";
        } else if (status.equals("shipped")) {
            holder.llStatusActions.setVisibility(View.VISIBLE);
            holder.btnUpdateStatus.setText("Mark Delivered");
            nextStatus = "delivered";
        } else {
            // Other statuses keep the action row visible with a "Completed" label and no next status
            holder.llStatusActions.setVisibility(View.VISIBLE);
            holder.btnUpdateStatus.setText("Completed");
            // An empty next status makes the update button inert, because its click handler checks
            // for emptiness below.
            nextStatus = "";
        }

        // Clear & bind customer ordered internal items
        holder.llOrderItemsContainer.removeAllViews();
        List<OrderItemModel> items = order.getOrderItems();
        if (items != null && !items.isEmpty()) {
            // The item count from items.size() is formatted into the header text; a null list and
            // an empty list both take the fallback branch at the end.
            holder.tvItemsCountHeader.setText(String.format(Locale.ENGLISH, "অর্ডারকৃত ঔষধসমূহ (%dটি আইটেম):", items.size()));

            for (OrderItemModel item : items) {
                // Each item gets a freshly inflated row, not attached yet, which is added to the
                // container once fully set up.
                View subView = LayoutInflater.from(context).inflate(R.layout.item_order_sub_product, holder.llOrderItemsContainer, false);
                
                TextView tvName = subView.findViewById(R.id.tvSubProductName);
                TextView tvGen = subView.findViewById(R.id.tvSubGenericPack);
                TextView tvQty = subView.findViewById(R.id.tvSubQtyPrice);
                TextView tvTotal = subView.findViewById(R.id.tvSubLineTotal);
                TextView tvQtyText = subView.findViewById(R.id.tvSubQtyText);
                ImageView ivImg = subView.findViewById(R.id.ivProductImg);
                View btnDel = subView.findViewById(R.id.btnDeleteItem);
                MaterialCardView btnPlus = subView.findViewById(R.id.btnSubPlus);
                MaterialCardView btnMinus = subView.findViewById(R.id.btnSubMinus);

                tvName.setText(item.getProductName());
                String gen = item.getGenericName() != null ? item.getGenericName() : "";
                String pack = item.getPackSize() != null ? item.getPackSize() : "";
                // The separator appears only when both parts are non-empty; generic "Paracetamol"
                // with pack "10 tabs" gives "Paracetamol | 10 tabs", and with one of them missing
                // only the other is shown.
                tvGen.setText(gen + (gen.isEmpty() || pack.isEmpty() ? "" : " | ") + pack);
                
                // For quantity 2 at price 12.5 this reads "2 x ৳12.50", with the line total taken
                // from the model rather than recomputed.
                tvQty.setText(String.format(Locale.ENGLISH, "%d x ৳%.2f", item.getQuantity(), item.getPrice()));
                tvTotal.setText(String.format(Locale.ENGLISH, "৳%.2f", item.getLineTotal()));
                
                if (tvQtyText != null) {
                    tvQtyText.setText(String.valueOf(item.getQuantity()));
                }

                // Load sub item product thumbnail image
                if (item.getProductImage() != null && !item.getProductImage().isEmpty()) {
                    String prodImgUrl = item.getProductImage().startsWith("http") ? item.getProductImage() : "https://pharmacy-backend.example/app_php/" + item.getProductImage();
                    Glide.with(context)
                            .load(prodImgUrl)
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .into(ivImg);
                } else {
                    // Resets the thumbnail so a recycled row never shows another product's image.
                    ivImg.setImageResource(android.R.drawable.ic_menu_gallery);
                }

                if (btnDel != null) {
                    btnDel.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onDeleteItemClick(order, item);
                        }
                    });
                }

                if (btnPlus != null) {
                    btnPlus.setOnClickListener(v -> {
                        // Example: quantity 2 at price 12.5 becomes 3, the line total becomes
                        // 37.5, and the row shows "3 x ৳37.50" as total and "3 x ৳12.50" as unit
                        // line.
                        int newQty = item.getQuantity() + 1;
                        item.setQuantity(newQty);
                        item.setLineTotal(item.getPrice() * newQty); // Locally update values immediately
                        if (tvQtyText != null) tvQtyText.setText(String.valueOf(newQty));
                        tvQty.setText(String.format(Locale.ENGLISH, "%d x ৳%.2f", newQty, item.getPrice()));
                        tvTotal.setText(String.format(Locale.ENGLISH, "৳%.2f", item.getLineTotal()));
                        if (listener != null) {
                            // The model is already updated before this call, so the listener
                            // receives the new quantity both as an argument and on the item.
                            listener.onUpdateItemQuantity(order, item, newQty);
                        }
                    });
                }

                if (btnMinus != null) {
                    btnMinus.setOnClickListener(v -> {
                        int newQty = item.getQuantity() - 1;
                        // Going from 1 to 0 does not change the item locally; it only asks the
                        // listener to delete it, and the row keeps showing quantity 1 until the
                        // list is refreshed.
                        if (newQty <= 0) {
                            if (listener != null) {
                                listener.onDeleteItemClick(order, item); // Zero quantity is treated as a delete request
                            }
                        } else {
                            item.setQuantity(newQty);
                            // Line total is recomputed from price times quantity, replacing
                            // whatever total the item had before.
                            item.setLineTotal(item.getPrice() * newQty);
                            if (tvQtyText != null) tvQtyText.setText(String.valueOf(newQty));
                            tvQty.setText(String.format(Locale.ENGLISH, "%d x ৳%.2f", newQty, item.getPrice()));
                            tvTotal.setText(String.format(Locale.ENGLISH, "৳%.2f", item.getLineTotal()));
                            if (listener != null) {
                                listener.onUpdateItemQuantity(order, item, newQty);
                            }
                        }
                    });
                }
                
                // Rows are added in list order, so the on-screen order matches getOrderItems.
                holder.llOrderItemsContainer.addView(subView);
            }
        } else {
            // Fixed fallback text shown when the order has no items.
            holder.tvItemsCountHeader.setText("\u0995\u09cb\u09a8\u09cb \u0994\u09b7\u09a7\u09c7\u09b0 \u09a1\u09be\u099f\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf");
        }

        // Set click events for buttons
        if (holder.btnUpdateStatus != null) {
            // Lambdas need effectively final values, so the computed next status is captured
            // here.
            final String targetStatus = nextStatus;
            // Pressing the button only asks the listener; the badge and label change only after
            // the model is updated and the row rebound.
            holder.btnUpdateStatus.setOnClickListener(v -> {
                if (listener != null && !targetStatus.isEmpty()) {
                    listener.onUpdateStatusClick(order, targetStatus);
                }
            });
        }
        
        if (holder.btnCancelOrder != null) {
            // The cancel button is wired for every status, including orders already delivered or
            // cancelled.
            holder.btnCancelOrder.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancelOrderClick(order);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return orderList != null ? orderList.size() : 0;
    }

    /**
     * Looks up each view once when the row is inflated, so binding does not search the view tree
     * again; fields whose id is absent from the layout stay null, which is why several are
     * null-checked during binding.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrderNumber;
        TextView tvOrderStatus;
        TextView tvOrderDate;
        TextView tvUserName;
        TextView tvUserPhone;
        TextView tvShippingAddress;
        TextView tvItemsCountHeader;
        
        TextView tvOrderDeliveryCharge;
        TextView tvOrderCodCharge;
        TextView tvOrderPayableAmount;
        TextView tvOrderWeight;
        
        MaterialButton btnEditCharges;
        SwitchCompat switchPaymentStatus;
        ImageView ivUserAvatar;
        LinearLayout llOrderItemsContainer;
        LinearLayout llStatusActions;
        LinearLayout llExpandableDetailSection;
        MaterialButton btnViewInvoice;
        MaterialButton btnAddProduct;
        
        MaterialButton btnCancelOrder;
        MaterialButton btnUpdateStatus;
        MaterialButton btnToggleExpand;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrderNumber = itemView.findViewById(R.id.tvOrderNumber);
            tvOrderStatus = itemView.findViewById(R.id.tvOrderStatus);
            tvOrderDate = itemView.findViewById(R.id.tvOrderDate);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvUserPhone = itemView.findViewById(R.id.tvUserPhone);
            tvShippingAddress = itemView.findViewById(R.id.tvShippingAddress);
            tvItemsCountHeader = itemView.findViewById(R.id.tvItemsCountHeader);
            
            tvOrderDeliveryCharge = itemView.findViewById(R.id.tvOrderDeliveryCharge);
            tvOrderCodCharge = itemView.findViewById(R.id.tvOrderCodCharge);
            tvOrderPayableAmount = itemView.findViewById(R.id.tvOrderPayableAmount);
            tvOrderWeight = itemView.findViewById(R.id.tvOrderWeight);
            
            btnEditCharges = itemView.findViewById(R.id.btnEditCharges);
            switchPaymentStatus = itemView.findViewById(R.id.switchPaymentStatus);
            ivUserAvatar = itemView.findViewById(R.id.ivUserAvatar);
            llOrderItemsContainer = itemView.findViewById(R.id.llOrderItemsContainer);
            llStatusActions = itemView.findViewById(R.id.llStatusActions);
            llExpandableDetailSection = itemView.findViewById(R.id.llExpandableDetailSection);
            
            btnCancelOrder = itemView.findViewById(R.id.btnCancelOrder);
            btnUpdateStatus = itemView.findViewById(R.id.btnUpdateStatus);
            btnToggleExpand = itemView.findViewById(R.id.btnToggleExpand);
            btnViewInvoice = itemView.findViewById(R.id.btnViewInvoice);
            btnAddProduct = itemView.findViewById(R.id.btnAddProduct);
        }
    }
}
