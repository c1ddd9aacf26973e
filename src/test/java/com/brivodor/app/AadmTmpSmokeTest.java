package com.brivodor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import com.brivodor.app.Dashboard.DashboardActivity;
import com.brivodor.app.Dashboard.Users.UserModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AadmTmpSmokeTest {
    @Test
    public void all() throws Exception {
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        int[] cards = {R.id.cardBanner, R.id.cardAddCategory, R.id.cardAddCompany, R.id.cardAddProduct, R.id.cardNotification,
                R.id.cardPromoCodes, R.id.cardAdminSupport, R.id.cardUsers, R.id.cardOrders, R.id.cardTodayCost, R.id.cardPurchCopy};
        for (int c : cards) {
            d.findViewById(c).performClick();
            Intent i = shadowOf(d).getNextStartedActivity();
            System.out.println("AADM card -> " + i.getComponent().getShortClassName() + " " + i.getStringExtra("TARGET_TYPE"));
            if (!i.getComponent().getClassName().contains("Order")) {
                Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
                TestSupport.idleUntil(() -> true);
                System.out.println("AADM started " + a.getClass().getSimpleName() + " title=" + a.getTitle());
            }
        }
        String[] others = {"Banner.AddBannerActivity", "Category.AddCategoryActivity", "Manufacturer.AddManufacturerActivity",
                "Manufacturer.ManufacturerProductsActivity", "Product.AddProductActivity", "Promo.AddUpdatePromoActivity"};
        for (String o : others) {
            Activity a = Robolectric.buildActivity(Class.forName("com.brivodor.app.Dashboard." + o).asSubclass(Activity.class)).setup().get();
            System.out.println("AADM started " + o);
        }
        UserModel u = new UserModel(5, "A", "0171", "e", "", "Ph", "Dhaka Road 1", "active", "user", "2024");
        u.setGoogleLocationRoute("");
        Intent ui = new Intent().putExtra("USER_MODEL", u);
        Activity ud = Robolectric.buildActivity(com.brivodor.app.Dashboard.Users.UserDetailsActivity.class, ui).setup().get();
        ud.findViewById(R.id.btnOpenGoogleMap).performClick();
        System.out.println("AADM map " + shadowOf(ud).getNextStartedActivity().getData());
        ud.findViewById(R.id.btnMakeSuspended).performClick();
        ud.findViewById(R.id.btnChangeUserRole).performClick();
        int[] items = {R.layout.item_admin_banner, R.layout.item_admin_category, R.layout.layout_category_actions, R.layout.item_admin_manufacturer,
                R.layout.layout_manufacturer_actions, R.layout.item_admin_product, R.layout.layout_admin_product_bottom_sheet,
                R.layout.layout_admin_product_actions, R.layout.item_admin_promo, R.layout.item_admin_support, R.layout.dialog_edit_support,
                R.layout.item_admin_user, R.layout.dialog_admin_note_input, R.layout.item_search_product};
        for (int l : items) assertNotNull(LayoutInflater.from(d).inflate(l, null));
    }
}
