/*
 * Holds one user's record. Identity, contact, pharmacy, address, status, role and join time are
 * set in the constructor. A location route and three order counters stay null or zero until their
 * setters run. The class implements Serializable, and its fields are Strings and ints, so a whole
 * record can travel in an Intent extra or a Bundle.
 */
package com.brivodor.app.Dashboard.Users;

import java.io.Serializable;

public class UserModel implements Serializable {
    private int userId;
    private String fullName;
    private String mobile;
    private String email;
    private String profileImage;
    private String pharmacyName;
    private String fullAddress;
    private String status;
    private String role;
    private String joinedAt;
    /**
     * These four fields are not in the constructor, so a reader cannot tell a count of 0 from a
     * count that was never filled in.
     */
    private String googleLocationRoute;
    private int totalOrders;
    private int deliveredOrders;
    private int cancelledOrders;

    public UserModel(int userId, String fullName, String mobile, String email, String profileImage,
                     String pharmacyName, String fullAddress, String status, String role, String joinedAt) {
        this.userId = userId;
        this.fullName = fullName;
        this.mobile = mobile;
        this.email = email;
        this.profileImage = profileImage;
        this.pharmacyName = pharmacyName;
        this.fullAddress = fullAddress;
        this.status = status;
        this.role = role;
        this.joinedAt = joinedAt;
    }

    public int getUserId() { return userId; }
    public String getFullName() { return fullName; }
    public String getMobile() { return mobile; }
    public String getProfileImage() { return profileImage; }
    public String getPharmacyName() { return pharmacyName; }
    public String getFullAddress() { return fullAddress; }
    public String getStatus() { return status; }
    public String getRole() { return role; }
    public String getGoogleLocationRoute() { return googleLocationRoute; }
    public int getTotalOrders() { return totalOrders; }
    public int getDeliveredOrders() { return deliveredOrders; }
    public int getCancelledOrders() { return cancelledOrders; }

    public void setGoogleLocationRoute(String googleLocationRoute) { this.googleLocationRoute = googleLocationRoute; }
    public void setTotalOrders(int totalOrders) { this.totalOrders = totalOrders; }
    public void setDeliveredOrders(int deliveredOrders) { this.deliveredOrders = deliveredOrders; }
    public void setCancelledOrders(int cancelledOrders) { this.cancelledOrders = cancelledOrders; }
}
