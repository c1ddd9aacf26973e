/*
 * Shows the signed-in staff member's name from SessionManager and the role stored at login in
 * EssentialPrefs, then wires each card to open one screen. openOnClick is the single place these
 * intents are built. A non-null target type is added as the TARGET_TYPE extra, which lets the
 * orders, cost and purchase cards open OrderMonthsActivity with "orders", "cost" and "purchase".
 */
package com.brivodor.app.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivodor.app.Dashboard.Banner.AdminBannerActivity;
import com.brivodor.app.Dashboard.Category.CategoryListActivity;
import com.brivodor.app.Dashboard.Manufacturer.ManufacturerListActivity;
import com.brivodor.app.Dashboard.Notification.AdminSendNoticeActivity;
import com.brivodor.app.Dashboard.Order.OrderMonthsActivity;
import com.brivodor.app.Dashboard.Product.AdminProductListActivity;
import com.brivodor.app.Dashboard.Promo.AdminPromoActivity;
import com.brivodor.app.Dashboard.Support.AdminSupportActivity;
import com.brivodor.app.Dashboard.Users.AdminUsersActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.LocaleManager;
import com.brivodor.app.utils.SessionManager;

/**
 * The staff hub: each card opens one admin screen. The order cards share OrderMonthsActivity and
 * differ only in TARGET_TYPE.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        TextView tvAdminName = findViewById(R.id.tvAdminName);
        TextView tvAdminRole = findViewById(R.id.tvAdminRole);
        tvAdminName.setText(new SessionManager(this).getFullName());
        // Falls back to "user" when no role was stored; the stored text is shown as it is, not as
        // a translated label.
        tvAdminRole.setText(getSharedPreferences("EssentialPrefs", MODE_PRIVATE).getString("user_role", "user"));

        openOnClick(R.id.cardBanner, AdminBannerActivity.class, null);
        openOnClick(R.id.cardAddCategory, CategoryListActivity.class, null);
        openOnClick(R.id.cardAddCompany, ManufacturerListActivity.class, null);
        openOnClick(R.id.cardAddProduct, AdminProductListActivity.class, null);
        openOnClick(R.id.cardNotification, AdminSendNoticeActivity.class, null);
        openOnClick(R.id.cardPromoCodes, AdminPromoActivity.class, null);
        openOnClick(R.id.cardAdminSupport, AdminSupportActivity.class, null);
        openOnClick(R.id.cardUsers, AdminUsersActivity.class, null);
        openOnClick(R.id.cardOrders, OrderMonthsActivity.class, "orders");
        openOnClick(R.id.cardTodayCost, OrderMonthsActivity.class, "cost");
        openOnClick(R.id.cardPurchCopy, OrderMonthsActivity.class, "purchase");
    }

    /**
     * Each id must name a view in this layout, or setOnClickListener throws NullPointerException.
     * Targets start on top of this hub, so Back returns here.
     */
    private void openOnClick(int cardId, Class<?> target, String targetType) {
        findViewById(cardId).setOnClickListener(v -> {
            Intent intent = new Intent(this, target);
            // A null type adds no extra at all, so the receiving screen gets null from
            // getStringExtra rather than an empty string.
            if (targetType != null) intent.putExtra("TARGET_TYPE", targetType);
            startActivity(intent);
        });
    }
}
