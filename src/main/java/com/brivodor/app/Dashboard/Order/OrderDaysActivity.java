/*
 * Shows every day of one month as a row marked by whether the server has records for it, and opens
 * a detail screen for the tapped day. onCreate reads the month, year, month name and target type
 * from the launching intent, then fetchActiveDatesForMonth posts the month and year to a backend
 * script chosen by target type and fills activeDates from the reply. Whether the reply parses,
 * fails to parse, or the request errors, generateDaysListForMonth then builds the rows from
 * whatever activeDates holds, so the list still appears with unmarked days when the fetch fails. A
 * tapped row passes its date as FILTER_DATE to the cost, purchase or orders screen, again chosen
 * by target type.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.brivodor.app.Dashboard.DailyCost.TodaysCostActivity;
import com.brivodor.app.Dashboard.PurchaseCopy.PurchaseCopyActivity;
import com.brivodor.app.R;
import com.brivodor.app.utils.VolleySingleton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDaysActivity extends AppCompatActivity {

    /**
     * selectedMonth is 1-based (1 to 12), as sent by the months screen, and is shifted to 0-based
     * only when handed to Calendar.
     */
    private int selectedMonth, selectedYear;
    private String selectedMonthName;
    private RecyclerView rvDays;
    private ProgressBar progressBarDays;
    /**
     * "cost" and "purchase" select their own script and detail screen; any other value is handled
     * as orders in both places.
     */
    private String targetType = "orders";
    /**
     * A day is marked only when its generated "year-MM-dd" string matches an entry here exactly.
     * The fetch callback fills the set before the list is built, and nothing clears it.
     */
    private Set<String> activeDates = new HashSet<>();

    /**
     * One row: the formatted date string and whether the server listed that date.
     */
    private static class DayModel {
        String date;
        boolean hasData;
        public DayModel(String date, boolean hasData) {
            this.date = date;
            this.hasData = hasData;
        }
    }

    /**
     * The row list is built once per call to generateDaysListForMonth and never changed
     * afterwards; taps are forwarded to the listener with the row's model.
     */
    private static class DayAdapter extends RecyclerView.Adapter<DayAdapter.DayViewHolder> {
        private final List<DayModel> list;
        private final OnDayClickListener listener;

        interface OnDayClickListener {
            void onDayClick(DayModel model);
        }

        public DayAdapter(List<DayModel> list, OnDayClickListener listener) {
            this.list = list;
            this.listener = listener;
        }

        @NonNull
        @Override
        public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_day, parent, false);
            return new DayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
            DayModel model = list.get(position);
            holder.tvDate.setText("তারিখ: " + model.date);

            // Both branches set the text, the text colour and the card background, so a recycled
            // view that last showed the other state never keeps its old colours.
            if (model.hasData) {
                holder.tvStatus.setText("রেকর্ড রয়েছে");
                holder.tvStatus.setTextColor(Color.parseColor("#15803D")); // Green
                holder.cardContainer.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                holder.tvStatus.setText("কোনো রেকর্ড নেই");
                holder.tvStatus.setTextColor(Color.parseColor("#DC2626")); // Red
                holder.cardContainer.setCardBackgroundColor(Color.parseColor("#FEF2F2")); // Light Red background
            }

            // The listener is set again on every bind, so a recycled holder always reports the
            // model of the row it now shows.
            holder.itemView.setOnClickListener(v -> listener.onDayClick(model));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class DayViewHolder extends RecyclerView.ViewHolder {
            TextView tvDate, tvStatus;
            MaterialCardView cardContainer;

            public DayViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDate = itemView.findViewById(R.id.tvDayDate);
                tvStatus = itemView.findViewById(R.id.tvDayStatus);
                cardContainer = itemView.findViewById(R.id.cardDayContainer);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_days);

        // Falls back to month 1 and the current year when the extras are absent.
        selectedMonth = getIntent().getIntExtra("SELECTED_MONTH", 1);
        selectedYear = getIntent().getIntExtra("SELECTED_YEAR", Calendar.getInstance().get(Calendar.YEAR));
        selectedMonthName = getIntent().getStringExtra("SELECTED_MONTH_NAME");
        targetType = getIntent().getStringExtra("TARGET_TYPE");
        // getStringExtra returns null when the extra is missing, which would overwrite the field's
        // default, so the default is restored here.
        if (targetType == null) targetType = "orders";

        MaterialToolbar toolbar = findViewById(R.id.toolbarDays);
        setSupportActionBar(toolbar);
        toolbar.setTitle(selectedMonthName + " " + selectedYear + " - দিন নির্বাচন");
        toolbar.setNavigationOnClickListener(v -> finish());

        rvDays = findViewById(R.id.rvDays);
        progressBarDays = findViewById(R.id.progressBarDays);

        rvDays.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is attached only after the request finishes, so the list stays empty while
        // the progress bar shows.
        fetchActiveDatesForMonth();
    }

    private void fetchActiveDatesForMonth() {
        progressBarDays.setVisibility(View.VISIBLE);

        // For example, targetType "purchase" selects the Product script, and any value other than
        // "cost" or "purchase" selects the Order script.
        String fileName = "cost".equals(targetType) ? "DailyCost/get_cost_dates_admin.php" :
                          "purchase".equals(targetType) ? "Product/get_purchase_dates_admin.php" :
                          "Order/get_order_dates_admin.php";

        String url = "https://shop-backend.example/Backend/Backend_php/" + fileName;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    progressBarDays.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        // When success is false no dates are added, and the list below is built
                        // with every day unmarked.
                        if (json.getBoolean("success")) {
                            JSONArray array = null;
                            // The keys are tried in a fixed order, and the first one present is
                            // used whatever targetType is.
                            if (json.has("cost_dates")) array = json.getJSONArray("cost_dates");
                            else if (json.has("purchase_dates")) array = json.getJSONArray("purchase_dates");
                            else if (json.has("order_dates")) array = json.getJSONArray("order_dates");

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    String d = array.optString(i);
                                    // Empty entries are skipped so they cannot match any generated
                                    // date.
                                    if (d != null && !d.isEmpty()) {
                                        activeDates.add(d);
                                    }
                                }
                            }
                        }
                        // Runs inside the try after the set is filled, so the rows show their
                        // marks.
                        generateDaysListForMonth();

                    } catch (JSONException e) {
                        // On a parse failure the list is still built, keeping any dates collected
                        // before the failure.
                        e.printStackTrace();
                        // Failover: general list
                        generateDaysListForMonth();
                    }
                },
                error -> {
                    progressBarDays.setVisibility(View.GONE);
                    // On a network or server error the list is built with only what activeDates
                    // already held.
                    generateDaysListForMonth();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secure_token", "YOUR_SECURE_TOKEN");
                // Sent as the 1-based month number, for example "6" for June.
                params.put("month", String.valueOf(selectedMonth));
                params.put("year", String.valueOf(selectedYear));
                return params;
            }
        };

        // Volley delivers both callbacks on the main thread, so they may touch the views directly.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private void generateDaysListForMonth() {
        List<DayModel> daysList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the minus one. Day 1 is set so getActualMaximum gives
        // that month's length, for example 29 for a leap-year February.
        calendar.set(selectedYear, selectedMonth - 1, 1);

        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Let's limit days up to today if this is the current month/year
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Only the current month is cut at today: on day 15 of it, 15 rows are listed instead of
        // 30 or 31.
        if (selectedYear == currentYear && (selectedMonth - 1) == currentMonth) {
            maxDays = currentDay;
        }

        // Counts down so the latest day comes first; with maxDays 30 and month 6 the rows run from
        // the string ending "-06-30" to the one ending "-06-01".
        for (int i = maxDays; i >= 1; i--) {
            // Locale.US keeps ASCII digits whatever the device locale, so the strings can match
            // the server's dates. %02d pads month and day, so month 3, day 7 ends in "-03-07".
            String formattedDate = String.format(Locale.US, "%d-%02d-%02d", selectedYear, selectedMonth, i);
            boolean hasData = activeDates.contains(formattedDate);
            daysList.add(new DayModel(formattedDate, hasData));
        }

        // Routes on targetType the same way the fetch did, so the detail screen matches the data
        // used to mark the days.
        DayAdapter adapter = new DayAdapter(daysList, model -> {
            if ("cost".equals(targetType)) {
                Intent intent = new Intent(this, TodaysCostActivity.class);
                intent.putExtra("FILTER_DATE", model.date);
                startActivity(intent);
            } else if ("purchase".equals(targetType)) {
                Intent intent = new Intent(this, PurchaseCopyActivity.class);
                intent.putExtra("FILTER_DATE", model.date);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, AdminOrdersActivity.class);
                intent.putExtra("FILTER_DATE", model.date);
                startActivity(intent);
            }
        });
        rvDays.setAdapter(adapter);
    }
}
