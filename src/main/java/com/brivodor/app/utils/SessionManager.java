package com.brivodor.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {
    // SharedPreferences ফাইলের নাম
    private static final String PREF_NAME = "EssentialUserSession";
    // প্রাইভেট মোড (শুধুমাত্র আপনার অ্যাপ এই ডাটা দেখতে পারবে)
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
    // কি-গুলো (Keys) যা ডাটা সেভ করার জন্য ব্যবহৃত হয়
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_ID = "userId";
    public static final String KEY_NAME = "userName";
    public static final String KEY_MOBILE = "userMobile";
    public static final String KEY_INFO_COMPLETED = "isInfoCompleted";

    // ✅ প্রোফাইল ফিল্ডগুলোর জন্য কি-গুলো
    public static final String KEY_FULL_NAME = "fullName";
    public static final String KEY_PHARMACY_NAME = "pharmacyName";
    public static final String KEY_DRUG_LICENSE = "drugLicenseNumber";
    public static final String KEY_EMAIL = "userEmail";
    public static final String KEY_DIVISION = "userDivision";
    public static final String KEY_DISTRICT = "userDistrict";
    public static final String KEY_THANA = "userThana";
    public static final String KEY_CUSTOM_AREA = "customArea";
    public static final String KEY_GOOGLE_ROUTE = "googleLocationRoute";
    public static final String KEY_PROFILE_IMAGE = "profileImage";

    // ✅ পূর্ণাঙ্গ লিখিত ঠিকানার কি (Full Address Text Key)
    public static final String KEY_FULL_ADDRESS_TEXT = "fullAddressText";
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private Context _context;
    public SessionManager(Context context) {
        this._context = context;
        // ডাটা স্টোর করার শেয়ার্ড প্রেফারেন্স ইনিশিয়ালাইজ করা হচ্ছে
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    // ✅ লগইন সেশন তৈরি বা তথ্য আপডেট করার মেথড
    public void createLoginSession(long userId, String userName, String userMobile, boolean isCompleted) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putLong(KEY_ID, userId);
        editor.putString(KEY_NAME, userName);
        editor.putString(KEY_MOBILE, userMobile);
        editor.putBoolean(KEY_INFO_COMPLETED, isCompleted); // প্রোফাইল সম্পন্ন হয়েছে কি না তার স্ট্যাটাস
        editor.apply(); // ডাটা ব্যাকগ্রাউন্ডে সেভ করে
    }

    // ✅ প্রোফাইল তথ্য সম্পন্ন হয়েছে কি না তার স্ট্যাটাস সেট করার মেথড
    public void setInfoCompleted(boolean isCompleted) {
        editor.putBoolean(KEY_INFO_COMPLETED, isCompleted);
        editor.apply();
    }

    // ✅ শেয়ারড প্রেফারেন্স থেকে ইউজারের বেসিক তথ্য ফেরত আনার মেথড
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        user.put(KEY_ID, String.valueOf(pref.getLong(KEY_ID, -1L))); // ✅ long থেকে String এ কনভার্ট
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_MOBILE, pref.getString(KEY_MOBILE, null));
        return user;
    }

    // ✅ সহজ করে ইউজারের আইডি জানার জন্য হেল্পার মেথড
    public long getUserId() {
        return pref.getLong(KEY_ID, -1L);
    }

    // ✅ ইউজার ক্যাশে লগইন করা আছে কি না তা চেক করার মেথড
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    // ✅ ইউজারের প্রোফাইল তথ্য সম্পন্ন আছে কি না তা চেক করার মেথড
    public boolean isProfileInfoCompleted() {
        return pref.getBoolean(KEY_INFO_COMPLETED, false);
    }

    // ✅ লগআউট করার মেথড
    public void logoutUser(Class<?> nextActivity) {
        editor.clear(); // সব সেশন ডেটা মুছে ফেলা হচ্ছে
        editor.apply();
        Intent i = new Intent(_context, nextActivity); // প্রদত্ত অ্যাক্টিভিটিতে পাঠাবে
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        _context.startActivity(i);
    }

    // =================================================================================
    // ✅ প্রোফাইলের সমস্ত ডাটা সেভ করার একক মেথড
    // =================================================================================
    public void saveFullUserProfile(String fullName, String pharmacyName, String drugLicense,
                                    String mobile, String email, String division,
                                    String district, String thana, String customArea,
                                    String googleRoute, String profileImage, String fullAddressText) {

        editor.putString(KEY_FULL_NAME, fullName);
        editor.putString(KEY_NAME, fullName);
        editor.putString(KEY_PHARMACY_NAME, pharmacyName);
        editor.putString(KEY_DRUG_LICENSE, drugLicense);
        editor.putString(KEY_MOBILE, mobile);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_DIVISION, division);
        editor.putString(KEY_DISTRICT, district);
        editor.putString(KEY_THANA, thana);
        editor.putString(KEY_CUSTOM_AREA, customArea);
        editor.putString(KEY_GOOGLE_ROUTE, googleRoute);
        editor.putString(KEY_PROFILE_IMAGE, profileImage);

        // ✅ যেখানে পূর্ণ লিখিত অ্যাড্রেসটি সেভ করছি
        editor.putString(KEY_FULL_ADDRESS_TEXT, fullAddressText);

        editor.apply(); // সব তথ্য একসাথে সেভ করা হচ্ছে
    }


    // =================================================================================
    // ✅ প্রোফাইল ফিল্ডগুলোর ডাটা জানার জন্য গেটার (Getter) মেথডসমূহ
    // =================================================================================
    public String getFullName() { return pref.getString(KEY_FULL_NAME, pref.getString(KEY_NAME, "")); }
    public String getPharmacyName() { return pref.getString(KEY_PHARMACY_NAME, ""); }
    public String getDrugLicense() { return pref.getString(KEY_DRUG_LICENSE, ""); }
    public String getMobile() { return pref.getString(KEY_MOBILE, ""); }
    public String getEmail() { return pref.getString(KEY_EMAIL, ""); }
    public String getDivision() { return pref.getString(KEY_DIVISION, ""); }
    public String getDistrict() { return pref.getString(KEY_DISTRICT, ""); }
    public String getThana() { return pref.getString(KEY_THANA, ""); }
    public String getCustomArea() { return pref.getString(KEY_CUSTOM_AREA, ""); }
    public String getGoogleRoute() { return pref.getString(KEY_GOOGLE_ROUTE, ""); }
    public String getProfileImage() { return pref.getString(KEY_PROFILE_IMAGE, ""); }

    // ✅ দোকানের পূর্ণাঙ্গ লিখিত ঠিকানাটি ফিরিয়ে আনার গেটার
    public String getFullAddressText() { return pref.getString(KEY_FULL_ADDRESS_TEXT, "\u09a0\u09bf\u0995\u09be\u09a8\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf"); }
}
