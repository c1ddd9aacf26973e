package com.brivodor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brivodor.app.Dashboard.Banner.AdminBannerAdapter;
import com.brivodor.app.Dashboard.Banner.AdminBannerModel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AadmTmpBannerTest {
    @Test
    public void secondDelete() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setTheme(R.style.Theme_Essential);
        List<AdminBannerModel> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) list.add(new AdminBannerModel(i, "B" + i, "x", "none", 0, "active", i, ""));
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new LinearLayoutManager(a));
        List<Integer> got = new ArrayList<>();
        AdminBannerAdapter[] ad = new AdminBannerAdapter[1];
        ad[0] = new AdminBannerAdapter(a, list, new AdminBannerAdapter.OnBannerActionListener() {
            public void onStatusChanged(AdminBannerModel b, boolean x, Runnable r) {}
            public void onEditClick(AdminBannerModel b) {}
            public void onDeleteClick(AdminBannerModel b, int pos) { got.add(pos); list.remove(pos); ad[0].notifyItemRemoved(pos); }
        });
        rv.setAdapter(ad[0]);
        a.setContentView(rv);
        rv.measure(1000, 4000); rv.layout(0, 0, 1000, 4000);
        click(rv, 1);
        for (int k = 0; k < 10; k++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); rv.measure(1000, 4000); rv.layout(0, 0, 1000, 4000); }
        click(rv, 1);
        System.out.println("AADM got " + got + " left " + list.get(0).getTitle() + "," + (list.size() > 1 ? list.get(1).getTitle() : "-"));
        assertEquals(List.of(1, 1), got);
    }

    private void click(RecyclerView rv, int pos) {
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btnAdminBannerDelete).performClick();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
