/*
 * Shows one user's profile, order counts and location, and lets an admin change that user's status
 * or role on the server. onCreate reads a serialized UserModel from the launching Intent and
 * closes the screen if it is missing; initViewsAndData then fills the views and wires the buttons.
 * The Active and Suspend buttons open a note dialog that posts the new status. The Change Role
 * button opens a single-choice dialog that posts the new role. Both posts go through the shared
 * Volley queue, and a reported success closes the screen.
 */
package com.brivodor.app.Dashboard.Users;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the Intent extra and read by every later handler, including the
     * getParams overrides that run when Volley sends a request.
     */
    private UserModel userModel;
    private TextView tvUserCurrentRole;
    private MaterialButton btnActive, btnSuspend, btnChangeRole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        MaterialToolbar toolbar = findViewById(R.id.toolbarUserDetails);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        // A missing "USER_MODEL" extra, or one that deserializes to null, leaves userModel null,
        // and the else branch below then shows a toast and finishes.
        if (getIntent() != null && getIntent().hasExtra("USER_MODEL")) {
            userModel = (UserModel) getIntent().getSerializableExtra("USER_MODEL");
        }

        if (userModel != null) {
            initViewsAndData();
        } else {
            Toast.makeText(this, "ইউজার ডাটা পাওয়া যায়নি!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initViewsAndData() {
        ShapeableImageView ivAvatar = findViewById(R.id.ivDetailAvatar);
        TextView tvName = findViewById(R.id.tvDetailName);
        TextView tvPharmacy = findViewById(R.id.tvDetailPharmacy);
        TextView tvPhone = findViewById(R.id.tvDetailPhone);
        TextView tvFullAddress = findViewById(R.id.tvDetailFullAddress);

        TextView tvTotalOrders = findViewById(R.id.tvTotalOrders);
        TextView tvDeliveredOrders = findViewById(R.id.tvDeliveredOrders);
        TextView tvCancelledOrders = findViewById(R.id.tvCancelledOrders);

        MaterialButton btnOpenMap = findViewById(R.id.btnOpenGoogleMap);

        // অ্যাডমিন বাটন ভিউ ম্যাপ করা হলো
        btnActive = findViewById(R.id.btnMakeActive);
        btnSuspend = findViewById(R.id.btnMakeSuspended);
        btnChangeRole = findViewById(R.id.btnChangeUserRole);

        // Treats the grandparent of the Active button as the admin-controls container, but only
        // when its direct parent is a View; otherwise this is null and the visibility changes
        // below are skipped.
        View llAdminButtonsContainer = (btnActive.getParent() instanceof View) ? (View) btnActive.getParent().getParent() : null;

        // ডাটা সেট করা
        tvName.setText(userModel.getFullName());
        tvPharmacy.setText("ফার্মেসি: " + userModel.getPharmacyName());
        tvPhone.setText("মোবাইল: " + userModel.getMobile());
        tvFullAddress.setText(userModel.getFullAddress());

        tvTotalOrders.setText("মোট অর্ডার\n" + userModel.getTotalOrders());
        tvDeliveredOrders.setText("ডেলিভার্ড\n" + userModel.getDeliveredOrders());
        tvCancelledOrders.setText("ক্যান্সেলড\n" + userModel.getCancelledOrders());

        // The avatar is loaded only for a non-empty image name; otherwise the layout's own image
        // stays, and Glide shows the launcher icon as a placeholder while loading.
        if (userModel.getProfileImage() != null && !userModel.getProfileImage().isEmpty()) {
            String imageUrl = "https://backend.example/app_php/uploads/products/" + userModel.getProfileImage();
            Glide.with(this).load(imageUrl).placeholder(R.mipmap.ic_launcher).into(ivAvatar);
        }

        // A null status becomes "" so the comparison below cannot fail, and lowercasing means
        // "ACTIVE" or "Active" also count as active.
        String currentStatus = userModel.getStatus() != null ? userModel.getStatus().toLowerCase() : "";

        // ডিলিট ইউজার ভ্যালিডেশন
        if (userModel.getMobile() != null && userModel.getMobile().startsWith("DEL_")) {
            if (llAdminButtonsContainer != null) {
                llAdminButtonsContainer.setVisibility(View.GONE);
            }
        } else {
            if (llAdminButtonsContainer != null) {
                llAdminButtonsContainer.setVisibility(View.VISIBLE);
            }
            // Only one of the two status buttons is shown: Suspend for an active user, and Active
            // for any other status, including an empty one.
            if (currentStatus.equals("active")) {
                btnActive.setVisibility(View.GONE);
                btnSuspend.setVisibility(View.VISIBLE);
            } else {
                btnActive.setVisibility(View.VISIBLE);
                btnSuspend.setVisibility(View.GONE);
            }
        }

        // ☁️ চেঞ্জ রোল বাটন ক্লিক ইভেন্ট
        if (btnChangeRole != null) {
            btnChangeRole.setOnClickListener(v -> showRoleSelectionDialog());
        }

        // A stored location route is opened directly as a URI; without one, the full address is
        // URL-encoded into a Google Maps search query, so "12 Main Rd" becomes "12%20Main%20Rd".
        btnOpenMap.setOnClickListener(v -> {
            String locationRoute = userModel.getGoogleLocationRoute();
            if (locationRoute != null && !locationRoute.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(locationRoute)));
            } else {
                String query = "https://maps.google.co.in/maps?q=" + Uri.encode(userModel.getFullAddress());
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(query)));
            }
        });

        // একটিভ বাটন ক্লিক
        btnActive.setOnClickListener(v -> showAdminNoteDialog("active"));

        // সাসপেন্ডেড বাটন ক্লিক
        btnSuspend.setOnClickListener(v -> showAdminNoteDialog("suspended"));
    }

    // =========================================================================
    //           ★ ☁️ USER ROLE SELECTION DIALOG ★
    // =========================================================================
    private void showRoleSelectionDialog() {
        // This array and staffRolesLabel are parallel: the dialog shows labels, but the tapped
        // index is read from this array, so both must keep the same order and length.
        final String[] staffRoles = {
                "super_admin",
                "sales_admin",
                "inventory_admin",
                "marketing_admin",
                "customer_support",
                "user"
        };

        final String[] staffRolesLabel = {
                "সুপার অ্যাডমিন (Super Admin)",
                "সেলস অ্যাডমিন (Sales Admin)",
                "ইনভেন্টরি অ্যাডমিন (Inventory Admin)",
                "মার্কেটিং অ্যাডমিন (Marketing Admin)",
                "কাস্টমার সাপোর্ট (Customer Support)",
                "সাধারণ ইউজার (User)"
        };

        String currentRole = userModel.getRole() != null ? userModel.getRole() : "user";
        // Index 5 is "user", so a null role, or one matching no entry, preselects the plain user
        // item; for example, "Sales_Admin" matches index 1 because the comparison ignores case.
        int checkedItem = 5; // Default user index
        for (int i = 0; i < staffRoles.length; i++) {
            if (staffRoles[i].equalsIgnoreCase(currentRole)) {
                checkedItem = i;
                break;
            }
        }

        new AlertDialog.Builder(this)
                .setTitle("ইউজারের নতুন রোল বা পদবি নির্ধারণ করুন")
                .setSingleChoiceItems(staffRolesLabel, checkedItem, (dialog, which) -> {
                    String selectedRole = staffRoles[which];
                    dialog.dismiss();
                    updateUserRoleOnServer(selectedRole);
                })
                .setNegativeButton("বাতিল", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void updateUserRoleOnServer(String newRole) {
        String url = "https://backend.example/app_php/Admin/update_user_role.php";

        // On success the toast is shown and the screen finishes; on failure the server's "message"
        // is shown, or a default text if it has none. A body that is not JSON, or lacks "success",
        // is only printed to the log, so the user sees nothing.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    Toast.makeText(this, "রোল সফলভাবে আপডেট করা হয়েছে!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, json.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userModel.getUserId()));
                params.put("new_role", newRole);
                return params;
            }
        };
        // The request goes through the app-wide queue; Volley delivers the listener callbacks on
        // the main thread, which is why they can show toasts and call finish directly.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    // --- ডায়ালগ দেখানোর ফাংশন ---
    private void showAdminNoteDialog(final String actionStatus) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The layout is inflated without a parent because the AlertDialog supplies its own
        // container once setView attaches it.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_admin_note_input, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
        TextInputEditText etNote = dialogView.findViewById(R.id.etAdminNoteInput);
        MaterialButton btnSubmit = dialogView.findViewById(R.id.btnSubmitNote);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelNote);

        tvTitle.setText("ইউজারকে " + actionStatus.toUpperCase() + " করার কারণ লিখুন:");

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnSubmit.setOnClickListener(v -> {
            // The note is trimmed but not checked, so an empty note is still submitted.
            String adminNote = etNote.getText().toString().trim();
            dialog.dismiss();
            updateUserStatusOnServer(actionStatus, adminNote);
        });
        dialog.show();
    }

    // --- ★ ডাটাবেস আপডেট ★ ---
    private void updateUserStatusOnServer(String status, String adminNote) {
        String url = "https://backend.example/app_php/Admin/update_user_status_admin.php";

        // Mirrors the role update: success shows the uppercased status and finishes, a server
        // failure shows its message, and a JSON error is only logged.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    Toast.makeText(this, "ইউজার সফলভাবে '" + status.toUpperCase() + "' করা হয়েছে!", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, json.optString("message", "আপডেট ফেইল হয়েছে!"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> Toast.makeText(this, "সার্ভার কানেকশন এরর!", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("user_id", String.valueOf(userModel.getUserId()));
                params.put("status", status);
                // The trimmed note from the dialog is sent as-is with the status, and it may be
                // empty.
                params.put("admin_note", adminNote);
                return params;
            }
        };
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }
}
