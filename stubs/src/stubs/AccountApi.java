/*
 * Imitates the app's account, profile, support, prescription-chat, notification, promo and admin
 * endpoints by registering a handler for each path with StubServer; register() seeds the admin
 * user and one active support contact from stubs/admin.properties before routing. Each handler
 * reads form fields from Req, looks rows up in Db by id or mobile, and changes fields on the
 * returned row without a separate save step. Replies come from CatalogueApi's ok and fail helpers,
 * except the push-notification handler, which builds its own error flag and message. Promo checks
 * in promoRefusal apply both to listing a user's promos and to applying a code.
 */
package stubs;

import static stubs.CatalogueApi.fail;
import static stubs.CatalogueApi.now;
import static stubs.CatalogueApi.ok;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Login/register contract (the app's login screens use ApiConfig.LOGIN_URL / REGISTER_URL):
 *   Account/register.php (full_name, mobile, password) -> {success:true, message, user_id}; a taken mobile or
 *     a missing field -> {success:false, message}. New users: role "user", status "active", is_info_completed false.
 *   Account/login.php (mobile, password) -> {success:true, message,
 *     user:{user_id, full_name, mobile, role, is_info_completed (boolean), status}};
 *     unknown mobile or wrong password -> {success:false, message}.
 */
final class AccountApi {
    private static final String[] PROFILE_KEYS = {"full_name", "pharmacy_name", "drug_license_number", "mobile",
            "email", "division", "district", "thana", "custom_area", "google_location_route", "profile_image"};

    private AccountApi() {}

    static void register() throws Exception {
        seed();
        StubServer.route("Account/register.php", AccountApi::registerUser);
        StubServer.route("Account/login.php", AccountApi::login);
        StubServer.route("Account/update_user_info.php", AccountApi::updateUserInfo);
        StubServer.route("Account/check_user_status.php", AccountApi::checkUserStatus);
        StubServer.route("Account/get_active_notice.php", AccountApi::activeNotice);
        StubServer.route("Account/update_fcm_token.php", AccountApi::updateFcmToken);
        StubServer.route("Account/update_user_profile.php", AccountApi::updateUserProfile);
        StubServer.route("Account/delete_user_account.php", AccountApi::deleteAccount);
        StubServer.route("Profile/get_profile_details.php", AccountApi::profileDetails);
        StubServer.route("Support/get_support_contact.php", AccountApi::supportContact);
        StubServer.route("Support/get_all_support_contacts.php", r -> ok(null).put("contacts", new JSONArray(Db.all("support_contacts"))));
        StubServer.route("Support/update_support_admin.php", AccountApi::updateSupport);
        StubServer.route("Prescription/get_prescription_chats.php", AccountApi::chats);
        StubServer.route("Prescription/send_chat_message.php", AccountApi::sendChat);
        StubServer.route("Firebase/send_custom_notification.php", AccountApi::customNotification);
        StubServer.route("Firebase/send_push_notification.php", AccountApi::pushNotice);
        StubServer.route("Firebase/send_admin_order_alert.php", AccountApi::adminOrderAlert);
        StubServer.route("Promo/get_user_promos.php", AccountApi::userPromos);
        StubServer.route("Promo/apply_promo.php", AccountApi::applyPromo);
        StubServer.route("Promo/get_all_promos_admin.php", r -> ok(null).put("promos", new JSONArray(Db.all("promos"))));
        StubServer.route("Promo/get_all_users_for_admin.php", AccountApi::usersForPromo);
        StubServer.route("Promo/manage_promo.php", AccountApi::managePromo);
        StubServer.route("Admin/get_all_users_admin.php", AccountApi::allUsersAdmin);
        StubServer.route("Admin/update_user_role.php", AccountApi::updateRole);
        StubServer.route("Admin/update_user_status_admin.php", AccountApi::updateStatus);
    }

    private static void seed() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("stubs/admin.properties")) {
            p.load(in);
        }
        JSONObject admin = newUser(p.getProperty("full_name"), p.getProperty("mobile"), p.getProperty("password"));
        admin.put("role", p.getProperty("role", "super_admin")).put("is_info_completed", true);
        Db.insert("users", admin);
        Db.insert("support_contacts", new JSONObject().put("title", p.getProperty("support_title"))
                .put("whatsapp_number", p.getProperty("support_whatsapp")).put("phone_number", p.getProperty("support_phone"))
                .put("facebook_url", p.getProperty("support_facebook")).put("email", p.getProperty("support_email"))
                .put("status", "active"));
    }

    static synchronized void promoUsed(String code, int userId) {
        try {
            JSONObject promo = promoByCode(code);
            if (promo == null) return;
            promo.put("used_count", promo.getInt("used_count") + 1);
            Db.insert("promo_usage", new JSONObject().put("promo_id", promo.getInt("id")).put("user_id", userId));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject user(Req r) throws Exception {
        return Db.get("users", r.intParam("user_id", 0));
    }

    private static JSONObject userByMobile(String mobile) throws Exception {
        for (JSONObject u : Db.all("users")) if (u.getString("mobile").equals(mobile)) return u;
        return null;
    }

    private static JSONObject newUser(String fullName, String mobile, String password) throws Exception {
        JSONObject u = new JSONObject();
        for (String k : PROFILE_KEYS) u.put(k, "");
        return u.put("full_name", fullName).put("mobile", mobile).put("password", password).put("role", "user")
                .put("status", "active").put("admin_note", "").put("fcm_token", "").put("created_at", now())
                .put("is_info_completed", false);
    }

    private static void copy(Req r, JSONObject row, String... keys) throws Exception {
        for (String k : keys) if (r.param(k) != null) row.put(k, r.param(k));
    }

    private static String saveBase64(String folder, String base64) throws Exception {
        return Db.saveImage(folder, Base64.getMimeDecoder().decode(base64), "jpg");
    }

    private static synchronized JSONObject registerUser(Req r) throws Exception {
        String name = r.param("full_name"), mobile = r.param("mobile"), password = r.param("password");
        if (blank(name) || blank(mobile) || blank(password)) return fail("নাম, মোবাইল ও পাসওয়ার্ড দিন");
        if (userByMobile(mobile.trim()) != null) return fail("এই মোবাইল নম্বরে আগেই অ্যাকাউন্ট আছে");
        JSONObject u = Db.insert("users", newUser(name.trim(), mobile.trim(), password));
        return ok("রেজিস্ট্রেশন সফল হয়েছে").put("user_id", u.getInt("id"));
    }

    private static JSONObject login(Req r) throws Exception {
        JSONObject u = userByMobile(String.valueOf(r.param("mobile")).trim());
        if (u == null || !u.getString("password").equals(r.param("password"))) return fail("মোবাইল নম্বর বা পাসওয়ার্ড ভুল");
        return ok("লগইন সফল হয়েছে").put("user", new JSONObject().put("user_id", u.getInt("id"))
                .put("full_name", u.getString("full_name")).put("mobile", u.getString("mobile"))
                .put("role", u.getString("role")).put("is_info_completed", u.getBoolean("is_info_completed"))
                .put("status", u.getString("status")));
    }

    private static JSONObject updateUserInfo(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return fail("ইউজার পাওয়া যায়নি");
        copy(r, u, "pharmacy_name", "drug_license_number", "division", "district", "thana", "custom_area", "google_location_route");
        if (!blank(r.param("profile_image"))) u.put("profile_image", saveBase64("profile", r.param("profile_image")));
        u.put("is_info_completed", true);
        return ok("তথ্য সংরক্ষণ করা হয়েছে");
    }

    private static JSONObject checkUserStatus(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return fail("ইউজার পাওয়া যায়নি");
        return ok(null).put("status", u.getString("status")).put("admin_note", u.getString("admin_note"));
    }

    private static JSONObject activeNotice(Req r) throws Exception {
        JSONObject latest = null;
        for (JSONObject n : Db.all("notices")) if (n.getInt("user_id") == 0) latest = n;
        if (latest == null) return fail("কোনো নোটিশ নেই");
        return ok(null).put("notice", latest);
    }

    private static JSONObject updateFcmToken(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return fail("ইউজার পাওয়া যায়নি");
        copy(r, u, "fcm_token");
        return ok("টোকেন আপডেট হয়েছে");
    }

    private static synchronized JSONObject updateUserProfile(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return fail("ইউজার পাওয়া যায়নি");
        JSONObject other = blank(r.param("mobile")) ? null : userByMobile(r.param("mobile").trim());
        if (other != null && other != u) return fail("এই মোবাইল নম্বর অন্য অ্যাকাউন্টে আছে");
        copy(r, u, "full_name", "pharmacy_name", "drug_license_number", "mobile", "email", "division", "district",
                "thana", "custom_area", "google_location_route");
        if (!blank(r.param("profile_image"))) u.put("profile_image", saveBase64("profile", r.param("profile_image")));
        return ok("প্রোফাইল আপডেট হয়েছে").put("profile_image", u.getString("profile_image"));
    }

    private static JSONObject deleteAccount(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null || !u.getString("password").equals(r.param("password"))) return fail("পাসওয়ার্ড সঠিক নয়");
        u.put("mobile", "DEL_" + u.getString("mobile")).put("fcm_token", "");
        return ok("আপনার অ্যাকাউন্ট ডিলিট করা হয়েছে");
    }

    private static String addressText(JSONObject a) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[] {"custom_area", "thana", "district", "division"}) {
            String v = a.optString(k, "");
            if (!v.isEmpty()) sb.append(sb.length() > 0 ? ", " : "").append(v);
        }
        return sb.toString();
    }

    private static JSONObject orderStats(int userId) throws Exception {
        int total = 0, pending = 0, delivered = 0, cancelled = 0;
        for (JSONObject o : Db.all("orders")) {
            if (o.optInt("user_id") != userId) continue;
            String s = o.optString("order_status").toLowerCase();
            total++;
            if (s.equals("pending")) pending++;
            if (s.equals("delivered")) delivered++;
            if (s.equals("cancelled")) cancelled++;
        }
        return new JSONObject().put("total", total).put("pending", pending).put("delivered", delivered).put("cancelled", cancelled);
    }

    private static JSONObject profileDetails(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null) return fail("ইউজার পাওয়া যায়নি");
        JSONObject profile = new JSONObject();
        for (String k : PROFILE_KEYS) profile.put(k, u.getString(k));
        for (JSONObject a : Db.all("addresses")) {
            if (a.optInt("user_id") == u.getInt("id") && a.optInt("is_default") == 1) {
                profile.put("address_summary", new JSONObject().put("full_text", addressText(a)));
            }
        }
        JSONObject st = orderStats(u.getInt("id"));
        profile.put("stats_summary", new JSONObject().put("pending_count", st.getInt("pending"))
                .put("success_count", st.getInt("delivered")).put("cancelled_count", st.getInt("cancelled")));
        return ok(null).put("user_profile", profile);
    }

    private static JSONObject supportContact(Req r) throws Exception {
        for (JSONObject c : Db.all("support_contacts")) if (c.getString("status").equals("active")) return ok(null).put("contact", c);
        return fail("কোনো সাপোর্ট কন্টাক্ট নেই");
    }

    private static JSONObject updateSupport(Req r) throws Exception {
        JSONObject c = Db.get("support_contacts", r.intParam("id", 0));
        if (c == null) return fail("কন্টাক্ট পাওয়া যায়নি");
        copy(r, c, "title", "whatsapp_number", "phone_number", "facebook_url", "email", "status");
        return ok("আপডেট সফল হয়েছে!");
    }

    private static JSONObject chats(Req r) throws Exception {
        JSONArray list = new JSONArray();
        int uid = r.intParam("user_id", 0);
        for (JSONObject m : Db.all("prescription_chats")) if (m.getInt("user_id") == uid) list.put(m);
        return ok(null).put("messages", list);
    }

    private static JSONObject sendChat(Req r) throws Exception {
        if (user(r) == null) return fail("ইউজার পাওয়া যায়নি");
        String text = r.param("message_text") == null ? "" : r.param("message_text");
        String image = blank(r.param("message_image")) ? "" : saveBase64("prescriptions", r.param("message_image"));
        if (text.trim().isEmpty() && image.isEmpty()) return fail("মেসেজ খালি");
        Db.insert("prescription_chats", new JSONObject().put("user_id", r.intParam("user_id", 0))
                .put("sender_type", r.param("sender_type") == null ? "user" : r.param("sender_type"))
                .put("message_text", text).put("image_url", image).put("time", now()));
        return ok("মেসেজ পাঠানো হয়েছে");
    }

    private static JSONObject customNotification(Req r) throws Exception {
        Db.insert("notifications", new JSONObject().put("user_id", r.intParam("user_id", 0))
                .put("title", String.valueOf(r.param("title"))).put("body", String.valueOf(r.param("message")))
                .put("created_at", now()));
        return ok("নোটিফিকেশন পাঠানো হয়েছে");
    }

    private static JSONObject pushNotice(Req r) throws Exception {
        if (blank(r.param("title")) || blank(r.param("message"))) {
            return new JSONObject().put("error", true).put("message", "শিরোনাম ও বার্তা দিন");
        }
        byte[] img = r.file("image");
        String url = img == null || img.length == 0 ? "" : "https://backend.example/" + Db.saveImage("notices", img, "jpg");
        Db.insert("notices", new JSONObject().put("user_id", r.intParam("user_id", 0)).put("title", r.param("title"))
                .put("message", r.param("message")).put("image_url", url).put("created_at", now()));
        return new JSONObject().put("error", false).put("message", "নোটিশ পাঠানো হয়েছে");
    }

    private static JSONObject adminOrderAlert(Req r) throws Exception {
        Db.insert("admin_alerts", new JSONObject().put("order_id", r.intParam("order_id", 0))
                .put("payable_amount", r.doubleParam("payable_amount", 0)).put("created_at", now()));
        return ok("অ্যাডমিনকে জানানো হয়েছে");
    }

    private static JSONObject promoByCode(String code) throws Exception {
        for (JSONObject p : Db.all("promos")) if (p.getString("code").equalsIgnoreCase(code == null ? "" : code.trim())) return p;
        return null;
    }

    private static int usesBy(JSONObject promo, int userId) throws Exception {
        int n = 0;
        for (JSONObject u : Db.all("promo_usage")) if (u.getInt("promo_id") == promo.getInt("id") && u.getInt("user_id") == userId) n++;
        return n;
    }

    /** Why the user cannot use the promo now, or null if they can. */
    private static String promoRefusal(JSONObject p, int userId) throws Exception {
        if (!p.getString("status").equals("active")) return "এই প্রোমো কোডটি সক্রিয় নয়";
        if (LocalDate.parse(p.getString("expiry_date")).isBefore(LocalDate.now())) return "এই প্রোমো কোডের মেয়াদ শেষ";
        if (p.getInt("user_id") != 0 && p.getInt("user_id") != userId) return "এই প্রোমো কোডটি আপনার জন্য নয়";
        if (p.getInt("total_usage_limit") > 0 && p.getInt("used_count") >= p.getInt("total_usage_limit")) return "এই প্রোমো কোডের ব্যবহার সীমা শেষ";
        if (p.getInt("usage_limit_per_user") > 0 && usesBy(p, userId) >= p.getInt("usage_limit_per_user")) return "আপনি এই প্রোমো কোডটি ইতিমধ্যে ব্যবহার করেছেন";
        return null;
    }

    private static JSONObject userPromos(Req r) throws Exception {
        JSONArray list = new JSONArray();
        int uid = r.intParam("user_id", 0);
        for (JSONObject p : Db.all("promos")) if (promoRefusal(p, uid) == null) list.put(p);
        return ok(null).put("promos", list);
    }

    private static JSONObject applyPromo(Req r) throws Exception {
        JSONObject p = promoByCode(r.param("promo_code"));
        if (p == null) return fail("প্রোমো কোডটি সঠিক নয়");
        String refusal = promoRefusal(p, r.intParam("user_id", 0));
        if (refusal != null) return fail(refusal);
        double bill = r.doubleParam("current_bill", 0);
        if (bill < p.getDouble("min_order_amount")) return fail("ন্যূনতম অর্ডার ৳" + p.getDouble("min_order_amount") + " হতে হবে");
        double discount = p.getString("type").equals("fixed") ? p.getDouble("reward_value") : bill * p.getDouble("reward_value") / 100;
        if (p.getDouble("max_discount_amount") > 0) discount = Math.min(discount, p.getDouble("max_discount_amount"));
        discount = Math.round(Math.min(discount, bill) * 100) / 100.0;
        return ok("প্রোমো কোড প্রয়োগ হয়েছে: ৳" + discount + " ছাড়").put("discount_amount", discount);
    }

    private static JSONObject usersForPromo(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject u : Db.all("users")) {
            list.put(new JSONObject().put("id", u.getInt("id")).put("full_name", u.getString("full_name")).put("mobile", u.getString("mobile")));
        }
        return ok(null).put("users", list);
    }

    private static synchronized JSONObject managePromo(Req r) throws Exception {
        String action = String.valueOf(r.param("action"));
        if (action.equals("delete")) {
            return Db.delete("promos", r.intParam("id", 0)) ? ok("প্রোমো ডিলিট হয়েছে") : fail("প্রোমো পাওয়া যায়নি");
        }
        JSONObject p = action.equals("update") ? Db.get("promos", r.intParam("id", 0)) : new JSONObject().put("used_count", 0);
        if (p == null || !(action.equals("insert") || action.equals("update"))) return fail("প্রোমো পাওয়া যায়নি");
        String code = String.valueOf(r.param("code")).trim();
        JSONObject same = promoByCode(code);
        if (blank(r.param("code")) || same != null && same != p) return fail("এই কোডটি খালি বা আগেই আছে");
        try {
            LocalDate.parse(String.valueOf(r.param("expiry_date")));
        } catch (RuntimeException e) {
            return fail("মেয়াদের তারিখ yyyy-MM-dd হতে হবে");
        }
        p.put("code", code).put("type", r.param("type")).put("reward_value", r.doubleParam("reward_value", 0))
                .put("min_order_amount", r.doubleParam("min_order_amount", 0))
                .put("max_discount_amount", r.doubleParam("max_discount_amount", 0)).put("expiry_date", r.param("expiry_date"))
                .put("usage_limit_per_user", r.intParam("usage_limit_per_user", 0))
                .put("total_usage_limit", r.intParam("total_usage_limit", 0))
                .put("status", r.param("status")).put("user_id", r.intParam("user_id", 0));
        if (action.equals("insert")) Db.insert("promos", p);
        return ok(action.equals("insert") ? "প্রোমো যোগ হয়েছে" : "প্রোমো আপডেট হয়েছে");
    }

    private static JSONObject allUsersAdmin(Req r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject u : Db.all("users")) {
            JSONObject st = orderStats(u.getInt("id"));
            list.put(new JSONObject().put("user_id", u.getInt("id")).put("full_name", u.getString("full_name"))
                    .put("mobile", u.getString("mobile")).put("email", u.getString("email"))
                    .put("profile_image", u.getString("profile_image")).put("pharmacy_name", u.getString("pharmacy_name"))
                    .put("full_address", addressText(u)).put("status", u.getString("status")).put("role", u.getString("role"))
                    .put("joined_at", u.getString("created_at")).put("google_location_route", u.getString("google_location_route"))
                    .put("order_stats", new JSONObject().put("total_orders", st.getInt("total"))
                            .put("delivered_orders", st.getInt("delivered")).put("cancelled_orders", st.getInt("cancelled"))));
        }
        return ok(null).put("users", list);
    }

    private static JSONObject updateRole(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null || blank(r.param("new_role"))) return fail("ইউজার বা রোল পাওয়া যায়নি");
        u.put("role", r.param("new_role"));
        return ok("রোল আপডেট হয়েছে");
    }

    private static JSONObject updateStatus(Req r) throws Exception {
        JSONObject u = user(r);
        if (u == null || blank(r.param("status"))) return fail("ইউজার বা স্ট্যাটাস পাওয়া যায়নি");
        u.put("status", r.param("status")).put("admin_note", r.param("admin_note") == null ? "" : r.param("admin_note"));
        return ok("স্ট্যাটাস আপডেট হয়েছে");
    }
}
