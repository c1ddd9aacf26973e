/*
 * Admin screen that lists support contacts from the server and lets an admin edit them or switch
 * them active and inactive. onCreate wires the RecyclerView to an AdminSupportAdapter that shares
 * supportList, and fetchSupportContactsFromServer then refills that list and notifies the adapter.
 * A flipped row switch and a saved edit dialog both go through updateSupportOnServer, which posts
 * the whole record and then refetches, so the rows are rebuilt from the server's data after a
 * change. Every request goes through the app-wide Volley queue and shows the progress indicator
 * while it is pending.
 */
package com.brivodor.app.Dashboard.Support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminSupportActivity extends AppCompatActivity {
    private RecyclerView rvAdminSupport;
    private CircularProgressIndicator progressBar;
    /**
     * The adapter holds this same list object, and it is only cleared and refilled in place, so
     * assigning a new list here would leave the adapter showing stale rows.
     */
    private List<SupportModel> supportList = new ArrayList<>();
    private AdminSupportAdapter adapter;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_support);

        MaterialToolbar toolbar = findViewById(R.id.toolbarAdminSupport);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        rvAdminSupport = findViewById(R.id.rvAdminSupport);
        progressBar = findViewById(R.id.progressBarAdminSupport);
        rvAdminSupport.setLayoutManager(new LinearLayoutManager(this));

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // The switch callback resends every stored field of the model with only the status
        // changed, because the update endpoint takes a complete record; checked maps to "active"
        // and unchecked to "inactive".
        adapter = new AdminSupportAdapter(this, supportList, new AdminSupportAdapter.OnSupportListener() {
            @Override
            public void onStatusChanged(SupportModel model, boolean isActive) {
                updateSupportOnServer(model.getId(), model.getTitle(), model.getWhatsappNumber(),
                        model.getPhoneNumber(), model.getFacebookUrl(), model.getEmail(),
                        isActive ? "active" : "inactive");
            }

            @Override
            public void onItemClick(SupportModel model) {
                showEditDialog(model);
            }
        });
        rvAdminSupport.setAdapter(adapter);

        // Loads the first contents, and the list stays empty until the response arrives.
        fetchSupportContactsFromServer();
    }

    private void fetchSupportContactsFromServer() {
        // The null checks let the screen still work with a layout that has no progress view.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://shop-backend.example/app/app_php/Support/get_all_support_contacts.php";

        // Both callbacks hide the indicator first, so it clears whether the body parses or not.
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // When success is false nothing changes: the old rows stay and no message is
                // shown.
                if (jsonResponse.getBoolean("success")) {
                    JSONArray array = jsonResponse.getJSONArray("contacts");
                    // The list is cleared before the loop so a refetch replaces the rows instead
                    // of appending, and an empty contacts array leaves the list empty.
                    supportList.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // getInt and getString throw when a key is absent, which jumps to the
                        // catch and skips the notify below.
                        SupportModel contact = new SupportModel(obj.getInt("id"), obj.getString("title"),
                                obj.getString("whatsapp_number"), obj.getString("phone_number"),
                                obj.getString("facebook_url"), obj.getString("email"), obj.getString("status"));
                        supportList.add(contact);
                    }
                    adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }, error -> {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "নেটওয়ার্ক এরর!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void showEditDialog(SupportModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // It is inflated with a null parent because the dialog supplies its own container.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_support, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        TextInputEditText etTitle = dialogView.findViewById(R.id.etEditTitle),
                etWhatsapp = dialogView.findViewById(R.id.etEditWhatsapp),
                etPhone = dialogView.findViewById(R.id.etEditPhone),
                etFacebook = dialogView.findViewById(R.id.etEditFacebook),
                etEmail = dialogView.findViewById(R.id.etEditEmail);
        MaterialButton btnSave = dialogView.findViewById(R.id.btnSaveSupport);

        etTitle.setText(model.getTitle());
        etWhatsapp.setText(model.getWhatsappNumber());
        etPhone.setText(model.getPhoneNumber());
        etFacebook.setText(model.getFacebookUrl());
        etEmail.setText(model.getEmail());

        // Values are trimmed, so a field holding only spaces is sent as an empty string, and no
        // field is checked for being empty.
        btnSave.setOnClickListener(view -> {
            String title = etTitle.getText().toString().trim();
            String whatsappNumber = etWhatsapp.getText().toString().trim();
            String phoneNumber = etPhone.getText().toString().trim();
            String facebookUrl = etFacebook.getText().toString().trim();
            String email = etEmail.getText().toString().trim();

            // The dialog is dismissed before the request so it closes at once, and the result
            // arrives later as a toast and a refetch.
            dialog.dismiss();
            // The model's current status is passed unchanged, so editing the text fields never
            // alters the status.
            updateSupportOnServer(model.getId(), title, whatsappNumber, phoneNumber, facebookUrl, email, model.getStatus());
        });
        dialog.show();
    }

    /**
     * Posts one full contact record. Any response, whether success or not, triggers a refetch, so
     * the rows and switches show what the server holds.
     */
    private void updateSupportOnServer(int id, String title, String whatsappNumber, String phoneNumber,
                                       String facebookUrl, String email, String status) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://shop-backend.example/app/app_php/Support/update_support_admin.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // It shows the server's message field, or a fixed text when the field is absent.
                Toast.makeText(this, jsonResponse.optString("message", "সফল হয়েছে!"), Toast.LENGTH_SHORT).show();
                fetchSupportContactsFromServer();
            } catch (JSONException ex) {
                ex.printStackTrace();
                // A body that is not JSON still counts as a reply, so the list is refetched to
                // match the server.
                Toast.makeText(this, "আপডেট ফেইল হয়েছে!", Toast.LENGTH_SHORT).show();
                fetchSupportContactsFromServer();
            }
        }, error -> {
            // A network error only shows a toast and does not refetch, so a switch the admin
            // flipped keeps its new position until the next load.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "আপডেট ফেইল হয়েছে!", Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                params.put("id", String.valueOf(id));
                params.put("title", title);
                params.put("whatsapp_number", whatsappNumber);
                params.put("phone_number", phoneNumber);
                params.put("facebook_url", facebookUrl);
                params.put("email", email);
                params.put("status", status);
                return params;
            }
        };
        requestQueue.add(request);
    }
}
