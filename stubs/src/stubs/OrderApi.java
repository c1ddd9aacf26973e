package stubs;

import static stubs.CatalogueApi.fail;
import static stubs.CatalogueApi.ok;
import static stubs.CatalogueApi.on;
import static stubs.CatalogueApi.round2;
import static stubs.CatalogueApi.rows;
import static stubs.CatalogueApi.str;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in address, order, daily cost and purchase copy endpoints. */
final class OrderApi {
    static final List<String> STATUSES = List.of("pending", "confirmed", "processing", "shipped", "delivered", "cancelled");
    private static final String[] ADDRESS_FIELDS = {"address_type", "receiver_name", "receiver_phone", "division", "district", "thana",
        "custom_area", "google_location_route"};
    private static final String[] SENT_TOTALS = {"subtotal_mrp", "product_discount", "promo_discount", "delivery_charge", "cod_charge",
        "payable_amount", "total_weight"};
    private static final Comparator<JSONObject> NEWEST_FIRST = Comparator
            .comparing((JSONObject o) -> o.optString("created_at")).thenComparingInt(o -> o.optInt("id")).reversed();

    private OrderApi() {}

    static void register() {
        registerAddresses();
        on("Order/place_order.php", OrderApi::placeOrder);
        on("Order/get_user_orders.php", r -> {
            int user = r.intParam("user_id", 0);
            JSONArray list = new JSONArray();
            for (JSONObject o : CatalogueApi.sorted(rows("orders", o -> o.optInt("user_id") == user), NEWEST_FIRST)) {
                list.put(orderJson(o).put("invoice_products", items(o.getInt("id"))));
            }
            return new JSONObject().put("success", true).put("orders_data", list);
        });
        on("Order/track_order.php", r -> {
            JSONObject o = Db.get("orders", r.intParam("order_id", 0));
            if (o == null) return fail("অর্ডার পাওয়া যায়নি");
            JSONObject shipping = new JSONObject().put("receiver_name", o.optString("shipping_name"))
                    .put("receiver_phone", o.optString("shipping_phone")).put("full_address", o.optString("shipping_address"));
            return new JSONObject().put("success", true).put("order_summary", orderJson(o).put("shipping_address", shipping))
                    .put("products_list", items(o.getInt("id")));
        });
        registerAdminOrders();
        registerCosts();
    }

    private static void registerAddresses() {
        on("Address/get_user_all_addresses.php", r -> {
            int user = r.intParam("user_id", 0);
            return CatalogueApi.list("addresses", rows("addresses", a -> a.optInt("user_id") == user));
        });
        on("Address/insert_user_address.php", r -> saveAddress(r, new JSONObject().put("user_id", r.intParam("user_id", 0))));
        on("Address/update_user_address.php", r -> saveAddress(r, Db.get("addresses", r.intParam("address_id", 0))));
        on("Address/delete_user_address.php", r -> {
            JSONObject a = Db.get("addresses", r.intParam("address_id", 0));
            if (a == null || a.optInt("user_id") != r.intParam("user_id", 0)) return fail("ঠিকানা পাওয়া যায়নি");
            Db.delete("addresses", a.getInt("id"));
            return ok("ঠিকানা মুছে ফেলা হয়েছে");
        });
        on("Address/get_default_address.php", r -> {
            int user = r.intParam("user_id", 0);
            List<JSONObject> found = rows("addresses", a -> a.optInt("user_id") == user && a.optInt("is_default") == 1);
            return found.isEmpty() ? fail("কোনো ডিফল্ট ঠিকানা নেই") : new JSONObject().put("success", true).put("address", found.get(0));
        });
    }

    private static JSONObject saveAddress(Req r, JSONObject a) throws JSONException {
        int user = r.intParam("user_id", 0);
        if (a == null || a.optInt("user_id") != user) return fail("ঠিকানা পাওয়া যায়নি");
        for (String k : new String[] {"receiver_name", "receiver_phone", "division", "district", "thana"}) {
            if (str(r, k).isEmpty()) return fail("ঠিকানার সব তথ্য দিন");
        }
        for (String k : ADDRESS_FIELDS) a.put(k, str(r, k));
        boolean isDefault = r.intParam("is_default", 0) == 1;
        if (isDefault) for (JSONObject o : rows("addresses", o -> o.optInt("user_id") == user)) o.put("is_default", 0);
        a.put("is_default", isDefault ? 1 : 0);
        if (!a.has("id")) {
            Db.insert("addresses", a);
            return ok("ঠিকানা সংরক্ষিত হয়েছে");
        }
        return ok("ঠিকানা আপডেট হয়েছে");
    }

    private static JSONObject placeOrder(Req r) throws Exception {
        int user = r.intParam("user_id", 0);
        JSONObject address = Db.get("addresses", r.intParam("address_id", 0));
        if (address == null || address.optInt("user_id") != user) return fail("ডেলিভারি ঠিকানা পাওয়া যায়নি");
        List<JSONObject> cart = new ArrayList<>();
        for (JSONObject c : rows("cart", c -> c.optInt("user_id") == user)) {
            JSONObject p = Db.get("products", c.optInt("product_id"));
            if (p != null && CatalogueApi.visible(p) && p.optInt("stock_quantity") > 0) cart.add(c);
        }
        if (cart.isEmpty()) return fail("কার্ট খালি");
        String placedAt = str(r, "order_placed_at");
        String full = String.join(", ", List.of(address.optString("custom_area"), address.optString("thana"),
                address.optString("district"), address.optString("division"))).replaceAll("^(, )+", "");
        JSONObject o = new JSONObject().put("user_id", user).put("address_id", address.getInt("id")).put("order_status", "pending")
                .put("payment_method", str(r, "payment_method").isEmpty() ? "COD" : str(r, "payment_method")).put("payment_status", 0)
                .put("promo_code", str(r, "promo_code")).put("shipping_name", address.optString("receiver_name"))
                .put("shipping_phone", address.optString("receiver_phone")).put("shipping_address", full)
                .put("created_at", placedAt.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? placedAt : CatalogueApi.now());
        for (String k : SENT_TOTALS) o.put(k, r.doubleParam(k, 0));
        int id = Db.insert("orders", o).getInt("id");
        for (JSONObject c : cart) {
            addItem(id, Db.get("products", c.optInt("product_id")), c.optInt("quantity"));
            Db.delete("cart", c.getInt("id"));
        }
        if (!o.optString("promo_code").isEmpty()) AccountApi.promoUsed(o.optString("promo_code"), user);
        return ok("অর্ডার সফলভাবে গৃহীত হয়েছে").put("order_id", id);
    }

    private static void addItem(int orderId, JSONObject p, int qty) throws JSONException {
        JSONObject item = new JSONObject().put("order_id", orderId).put("product_id", p.getInt("id"))
                .put("category_id", p.optInt("category_id")).put("manufacturer_id", p.optInt("manufacturer_id"))
                .put("product_name", p.optString("name")).put("generic_name", p.optString("generic_name"))
                .put("pack_size", p.optString("pack_size")).put("product_image", p.optString("image"))
                .put("mrp", p.optDouble("mrp", 0)).put("price", p.optDouble("selling_price", 0)).put("quantity", qty);
        JSONObject m = Db.get("manufacturers", p.optInt("manufacturer_id"));
        if (m != null) item.put("company", m.optString("name_en"));
        Db.insert("order_items", item);
    }

    private static List<JSONObject> itemRows(int orderId) {
        return rows("order_items", i -> i.optInt("order_id") == orderId);
    }

    private static JSONArray items(int orderId) throws JSONException {
        JSONArray list = new JSONArray();
        int sl = 0;
        for (JSONObject i : itemRows(orderId)) {
            double mrp = i.optDouble("mrp", 0), price = i.optDouble("price", 0), total = round2(price * i.optInt("quantity"));
            double discount = mrp > 0 ? Math.round((mrp - price) / mrp * 10000) / 10000.0 : 0;
            String image = i.optString("product_image");
            list.put(new JSONObject(i.toString()).put("item_id", i.getInt("id")).put("item_db_id", i.getInt("id")).put("sl_no", ++sl)
                    .put("product_image", image.isEmpty() ? "" : CatalogueApi.MEDIA + image).put("offer_price", price)
                    .put("discount", discount).put("discount_percent", (int) Math.round(discount * 100))
                    .put("line_total", total).put("total_value", total));
        }
        return list;
    }

    private static JSONObject orderJson(JSONObject o) throws JSONException {
        return new JSONObject(o.toString()).put("order_id", o.getInt("id")).put("is_paid", o.optInt("payment_status") == 1)
                .put("order_time", o.optString("created_at")).put("order_date", o.optString("created_at"));
    }

    private static void recompute(JSONObject o) throws JSONException {
        double mrp = 0, sell = 0;
        for (JSONObject i : itemRows(o.getInt("id"))) {
            mrp += i.optDouble("mrp", 0) * i.optInt("quantity");
            sell += i.optDouble("price", 0) * i.optInt("quantity");
        }
        o.put("subtotal_mrp", round2(mrp)).put("product_discount", round2(mrp - sell)).put("payable_amount",
                round2(sell - o.optDouble("promo_discount", 0) + o.optDouble("delivery_charge", 0) + o.optDouble("cod_charge", 0)));
    }

    private static void registerAdminOrders() {
        on("Order/get_orders_admin.php", r -> {
            String status = str(r, "status"), date = str(r, "date");
            List<JSONObject> found = CatalogueApi.sorted(rows("orders", o -> o.optString("created_at").startsWith(date)
                    && (status.isEmpty() || status.equals("all") || status.equals(o.optString("order_status")))), NEWEST_FIRST);
            JSONArray list = new JSONArray();
            for (JSONObject o : CatalogueApi.page(found, Math.max(1, r.intParam("page", 1)), Math.max(1, r.intParam("limit", 50)))) {
                JSONArray items = items(o.getInt("id"));
                JSONObject j = orderJson(o).put("order_items", items).put("total_items_count", items.length());
                JSONObject u = Db.get("users", o.optInt("user_id"));
                if (u != null) {
                    j.put("user_name", u.optString("full_name")).put("user_phone", u.optString("mobile"))
                            .put("user_email", u.optString("email")).put("user_image", u.optString("profile_image"));
                }
                list.put(j);
            }
            return new JSONObject().put("success", true).put("orders", list);
        });
        on("Order/update_order_status_admin.php", r -> {
            JSONObject o = Db.get("orders", r.intParam("order_id", 0));
            if (o == null) return fail("অর্ডার পাওয়া যায়নি");
            if (!STATUSES.contains(str(r, "order_status"))) return fail("অজানা স্ট্যাটাস");
            o.put("order_status", str(r, "order_status"));
            return ok("স্ট্যাটাস আপডেট হয়েছে");
        });
        on("Order/update_payment_status_admin.php", r -> {
            JSONObject o = Db.get("orders", r.intParam("order_id", 0));
            if (o == null) return fail("অর্ডার পাওয়া যায়নি");
            o.put("payment_status", r.intParam("payment_status", 0) == 1 ? 1 : 0);
            return ok("পেমেন্ট স্ট্যাটাস আপডেট হয়েছে");
        });
        on("Order/update_order_charges.php", r -> {
            JSONObject o = Db.get("orders", r.intParam("order_id", 0));
            if (o == null) return fail("অর্ডার পাওয়া যায়নি");
            for (String k : new String[] {"delivery_charge", "cod_charge", "total_weight"}) o.put(k, r.doubleParam(k, o.optDouble(k, 0)));
            recompute(o);
            return ok("চার্জ আপডেট হয়েছে").put("updated_order", orderJson(o));
        });
        on("Order/modify_order_items.php", OrderApi::modifyItems);
        on("Order/search_products_admin.php", r -> CatalogueApi.list("products",
                CatalogueApi.products(CatalogueApi.sorted(rows("products", p -> true), Comparator.comparing(p -> p.optString("name").toLowerCase())))));
    }

    private static JSONObject modifyItems(Req r) throws JSONException {
        JSONObject o = Db.get("orders", r.intParam("order_id", 0));
        if (o == null) return fail("অর্ডার পাওয়া যায়নি");
        int id = o.getInt("id");
        String action = str(r, "action");
        if (action.equals("delete")) {
            JSONObject item = Db.get("order_items", r.intParam("order_item_id", 0));
            if (item == null || item.optInt("order_id") != id) return fail("আইটেম পাওয়া যায়নি");
            Db.delete("order_items", item.getInt("id"));
        } else if (action.equals("add_or_update")) {
            int product = r.intParam("product_id", 0), qty = r.intParam("quantity", 0);
            if (qty < 1) return fail("সঠিক পরিমাণ দিন");
            List<JSONObject> same = rows("order_items", i -> i.optInt("order_id") == id && i.optInt("product_id") == product);
            if (!same.isEmpty()) {
                same.get(0).put("quantity", qty);
            } else {
                JSONObject p = Db.get("products", product);
                if (p == null) return fail("প্রোডাক্ট পাওয়া যায়নি");
                addItem(id, p, qty);
            }
        } else {
            return fail("অজানা অ্যাকশন");
        }
        recompute(o);
        return ok(action.equals("delete") ? "আইটেম মুছে ফেলা হয়েছে" : "অর্ডার আপডেট হয়েছে").put("updated_order", orderJson(o));
    }

    private static void registerCosts() {
        on("Order/get_order_dates_admin.php", r -> dates(r, "order_dates", "orders", "created_at"));
        on("DailyCost/get_cost_dates_admin.php", r -> dates(r, "cost_dates", "daily_costs", "cost_date"));
        on("Product/get_purchase_dates_admin.php", r -> dates(r, "purchase_dates", "daily_costs", "cost_date"));
        on("DailyCost/get_todays_purchase_items.php", OrderApi::purchaseItems);
        on("DailyCost/save_daily_costs.php", r -> {
            JSONObject body = new JSONObject(r.body());
            String date = body.optString("cost_date");
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) return fail("তারিখ পাওয়া যায়নি");
            JSONObject record = costRecord(date);
            if (record == null) record = Db.insert("daily_costs", new JSONObject().put("cost_date", date));
            JSONArray products = body.optJSONArray("products");
            record.put("given_cash", body.optString("given_cash")).put("transport_cost", body.optString("transport_cost"))
                    .put("other_cost", body.optString("other_cost")).put("medicine_total", body.optDouble("medicine_total", 0))
                    .put("products", products == null ? new JSONArray() : products);
            return ok("খরচ সেভ হয়েছে");
        });
        on("Product/get_purchase_copy.php", r -> {
            String start = str(r, "start_date"), end = str(r, "end_date");
            Map<Integer, JSONObject> byProduct = new LinkedHashMap<>();
            List<JSONObject> records = CatalogueApi.sorted(rows("daily_costs", c -> inRange(c.optString("cost_date"), start, end)),
                    Comparator.comparing(c -> c.optString("cost_date")));
            for (JSONObject record : records) {
                JSONArray products = record.getJSONArray("products");
                for (int k = 0; k < products.length(); k++) {
                    JSONObject s = products.getJSONObject(k);
                    JSONObject row = byProduct.get(s.optInt("product_id"));
                    if (row == null) byProduct.put(s.optInt("product_id"), row = new JSONObject(s.toString()).put("quantity", 0).put("total_bdt", 0));
                    row.put("quantity", row.optInt("quantity") + s.optInt("quantity")).put("total_bdt", row.optDouble("total_bdt") + s.optDouble("total_bdt", 0));
                }
            }
            JSONArray list = new JSONArray();
            int sl = 0;
            for (JSONObject s : byProduct.values()) {
                int qty = s.optInt("quantity");
                double total = s.optDouble("total_bdt");
                list.put(new JSONObject().put("sl_no", ++sl).put("product_id", s.optInt("product_id"))
                        .put("product_name", s.optString("product_name")).put("pack_size", s.optString("pack_size"))
                        .put("genetics", s.optString("genetics")).put("company_name", s.optString("company_name"))
                        .put("mrp", money(s.optDouble("mrp", 0))).put("sell_price", money(s.optDouble("sell_price", 0)))
                        .put("purchase_price", money(qty > 0 ? total / qty : 0)).put("quantity", qty).put("total", money(total)));
            }
            return new JSONObject().put("success", true).put("purchase_items", list);
        });
    }

    private static JSONObject purchaseItems(Req r) throws JSONException {
        String start = str(r, "start_date").isEmpty() ? str(r, "date") : str(r, "start_date");
        String end = str(r, "end_date").isEmpty() ? start : str(r, "end_date");
        Map<Integer, JSONObject> byProduct = new LinkedHashMap<>();
        for (JSONObject o : rows("orders", o -> inRange(o.optString("created_at"), start, end) && !"cancelled".equals(o.optString("order_status")))) {
            for (JSONObject i : itemRows(o.getInt("id"))) {
                int product = i.optInt("product_id");
                JSONObject row = byProduct.get(product);
                if (row == null) {
                    row = new JSONObject().put("product_id", product).put("product_name", i.optString("product_name"))
                            .put("pack_size", i.optString("pack_size")).put("genetics", i.optString("generic_name"))
                            .put("company_name", i.optString("company", "N/A")).put("mrp", i.optDouble("mrp", 0))
                            .put("sell_price", i.optDouble("price", 0)).put("quantity", 0).put("previous_price", previousPrice(product, start));
                    byProduct.put(product, row);
                }
                row.put("quantity", row.optInt("quantity") + i.optInt("quantity"));
            }
        }
        JSONObject res = new JSONObject().put("success", true).put("formatted_date", dateLabel(start, end));
        JSONObject saved = costRecord(start);
        if (saved != null) {
            res.put("summary", new JSONObject().put("given_cash", saved.optString("given_cash"))
                    .put("transport_cost", saved.optString("transport_cost")).put("other_cost", saved.optString("other_cost")));
            JSONArray products = saved.getJSONArray("products");
            for (int k = 0; k < products.length(); k++) {
                JSONObject s = products.getJSONObject(k), row = byProduct.get(s.optInt("product_id"));
                if (row == null || !s.has("purchase_price")) continue;
                double price = s.optDouble("purchase_price", 0);
                row.put("purchase_price", s.optString("purchase_price")).put("total_bdt", money(price * row.optInt("quantity")))
                        .put("price_status", s.optString("price_status", "equal"));
            }
        }
        return res.put("data", new JSONArray(byProduct.values()));
    }

    private static double previousPrice(int product, String before) throws JSONException {
        List<JSONObject> records = CatalogueApi.sorted(rows("daily_costs", c -> c.optString("cost_date").compareTo(before) < 0),
                Comparator.comparing((JSONObject c) -> c.optString("cost_date")).reversed());
        for (JSONObject record : records) {
            JSONArray products = record.getJSONArray("products");
            for (int k = 0; k < products.length(); k++) {
                JSONObject s = products.getJSONObject(k);
                if (s.optInt("product_id") == product && s.has("purchase_price")) return s.optDouble("purchase_price", 0);
            }
        }
        return 0;
    }

    private static JSONObject costRecord(String date) {
        List<JSONObject> found = rows("daily_costs", c -> c.optString("cost_date").equals(date));
        return found.isEmpty() ? null : found.get(0);
    }

    private static JSONObject dates(Req r, String key, String table, String field) throws JSONException {
        String prefix = String.format(Locale.US, "%04d-%02d-", r.intParam("year", 0), r.intParam("month", 0));
        TreeSet<String> days = new TreeSet<>();
        for (JSONObject o : Db.all(table)) if (o.optString(field).startsWith(prefix)) days.add(o.optString(field).substring(0, 10));
        return new JSONObject().put("success", true).put(key, new JSONArray(days));
    }

    private static boolean inRange(String timestamp, String start, String end) {
        String day = timestamp.length() >= 10 ? timestamp.substring(0, 10) : timestamp;
        return day.compareTo(start) >= 0 && day.compareTo(end) <= 0;
    }

    private static String dateLabel(String start, String end) {
        DateTimeFormatter out = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
        String a = LocalDate.parse(start).format(out);
        return start.equals(end) ? a : a + " থেকে " + LocalDate.parse(end).format(out);
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
