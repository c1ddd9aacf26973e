/*
 * Lets the user step through years and pick a month, then opens OrderDaysActivity for that month
 * and year. The target type read from the launching intent chooses the toolbar title and is passed
 * on unchanged, so the days screen fetches and routes to the matching data. The year buttons
 * change currentYear and refresh its label. The month click handler reads currentYear at the
 * moment of the tap, so a year change made after the list is built still takes effect.
 */
package com.brivodor.app.Dashboard.Order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivodor.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import java.util.Calendar;
import java.util.Locale;

public class OrderMonthsActivity extends AppCompatActivity {

    private MaterialButton btnPrevYear, btnNextYear;
    private TextView tvSelectedYear;
    private int currentYear;
    /**
     * Stays "orders" unless the launching intent carries a TARGET_TYPE extra.
     */
    private String targetType = "orders"; // "orders", "cost" or "purchase"

    /**
     * Array index 0 to 11 is used as the month index, so the names must stay in calendar order
     * from January to December.
     */
    private final String[] monthsBn = {
            "জানুয়ারি", "ফেব্রুয়ারি", "মার্চ", "এপ্রিল",
            "মে", "জুন", "জুলাই", "আগস্ট",
            "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"
    };

    /**
     * Shows a fixed array, so the row positions never change and equal the array indices.
     */
    private static class MonthAdapter extends RecyclerView.Adapter<MonthAdapter.MonthViewHolder> {
        private final String[] months;
        private final OnMonthClickListener listener;

        interface OnMonthClickListener {
            void onMonthClick(int monthIndex, String monthName);
        }

        public MonthAdapter(String[] months, OnMonthClickListener listener) {
            this.months = months;
            this.listener = listener;
        }

        @NonNull
        @Override
        public MonthViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_month, parent, false);
            return new MonthViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MonthViewHolder holder, int position) {
            holder.tvMonthName.setText(months[position]);
            // The position captured at bind time stays valid because the array never changes.
            holder.itemView.setOnClickListener(v -> listener.onMonthClick(position, months[position]));
        }

        @Override
        public int getItemCount() {
            return months.length;
        }

        static class MonthViewHolder extends RecyclerView.ViewHolder {
            TextView tvMonthName;
            public MonthViewHolder(@NonNull View itemView) {
                super(itemView);
                tvMonthName = itemView.findViewById(R.id.tvMonthName);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_months);

        // Without the extra the field keeps "orders", which selects the orders title and orders
        // data downstream.
        if (getIntent() != null && getIntent().hasExtra("TARGET_TYPE")) {
            targetType = getIntent().getStringExtra("TARGET_TYPE");
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbarMonths);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Anything other than "cost" or "purchase" gets the orders title.
        if ("cost".equals(targetType)) {
            toolbar.setTitle("দৈনিক খরচ মাস নির্বাচন");
        } else if ("purchase".equals(targetType)) {
            toolbar.setTitle("পারচেস কপি মাস নির্বাচন");
        } else {
            toolbar.setTitle("অর্ডার মাস নির্বাচন");
        }

        tvSelectedYear = findViewById(R.id.tvSelectedYear);
        btnPrevYear = findViewById(R.id.btnPrevYear);
        btnNextYear = findViewById(R.id.btnNextYear);

        // Starts at the device's current year.
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        updateYearDisplay();

        // Neither button has a limit, so the user can step to any past or future year.
        btnPrevYear.setOnClickListener(v -> {
            currentYear--;
            updateYearDisplay();
        });

        btnNextYear.setOnClickListener(v -> {
            currentYear++;
            updateYearDisplay();
        });

        RecyclerView rvMonths = findViewById(R.id.rvMonths);
        rvMonths.setLayoutManager(new LinearLayoutManager(this));

        MonthAdapter adapter = new MonthAdapter(monthsBn, (monthIndex, monthName) -> {
            // The 0-based row index becomes the 1-based month that OrderDaysActivity expects, so
            // row 0 sends 1.
            Intent intent = new Intent(this, OrderDaysActivity.class);
            intent.putExtra("SELECTED_MONTH", monthIndex + 1); // 1-12
            // Read when the row is tapped, so it reflects any earlier presses of the year buttons.
            intent.putExtra("SELECTED_YEAR", currentYear);
            intent.putExtra("SELECTED_MONTH_NAME", monthName);
            intent.putExtra("TARGET_TYPE", targetType);
            startActivity(intent);
        });

        rvMonths.setAdapter(adapter);
    }

    private void updateYearDisplay() {
        // Locale.US keeps ASCII digits whatever the device locale, for example "2025".
        tvSelectedYear.setText(String.format(Locale.US, "%d", currentYear));
    }
}
