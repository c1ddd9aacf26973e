/*
 * Endpoint constants. The account URLs are built by concatenating paths onto BASE_URL, so changing
 * BASE_URL moves them too. Image_url is a separate literal and does not follow.
 */
package com.brivodor.app.utils;

public class ApiConfig {

    // ✅ Base Directories
    public static final String BASE_URL = "https://pharmacy-shop.example/shop/shop_php/";

    public static final String Image_url = "https://pharmacy-shop.example/shop/shop_php/uploads/products/";
    // ✅ Account & Authentication (Account folder er niche)
    public static final String REGISTER_URL = BASE_URL + "Account/register.php";
    public static final String LOGIN_URL = BASE_URL + "Account/login.php";
    public static final String UPDATE_INFO_URL = BASE_URL + "Account/update_user_info.php";
}
