/*
 * Holds one promo code's settings as an admin sees them: reward, order bounds, expiry, usage caps,
 * usage count, status and target user. The constructor sets every value, and the getters only read
 * them back, since the class has no setters. It implements Serializable so Java serialization can
 * write a whole promo in one step.
 */
package com.brivodor.app.Dashboard.Promo;

import java.io.Serializable;

public class AdminPromoModel implements Serializable {

    private int id;
    private String code;
    private String type;
    private double rewardValue;
    private double minOrderAmount;
    private double maxDiscountAmount;
    /**
     * The expiry is kept as an unparsed String, so its format is whatever the code building the
     * model supplied.
     */
    private String expiryDate;
    private int usageLimitPerUser;
    private int totalUsageLimit;
    /**
     * This is exposed through getUsedCount, not a getter that matches the field name.
     */
    private int used_count;
    private String status;
    /** The one user the promo is for; 0 means everyone. */
    private int userId;

    /**
     * Every argument is positional, and several same-typed ones sit next to each other
     * (maxDiscountAmount after minOrderAmount, totalUsageLimit after usageLimitPerUser, then
     * used_count). Swapping two of them still compiles but silently stores wrong values, so keep
     * the caller's order in step with this signature.
     */
    public AdminPromoModel(
            int id,
            String code,
            String type,
            double rewardValue,
            double minOrderAmount,
            double maxDiscountAmount,
            String expiryDate,
            int usageLimitPerUser,
            int totalUsageLimit,
            int used_count,
            String status,
            int userId
    ) {
        this.id = id;
        this.code = code;
        this.type = type;
        this.rewardValue = rewardValue;
        this.minOrderAmount = minOrderAmount;
        this.maxDiscountAmount = maxDiscountAmount;
        this.expiryDate = expiryDate;
        this.usageLimitPerUser = usageLimitPerUser;
        this.totalUsageLimit = totalUsageLimit;
        this.used_count = used_count;
        this.status = status;
        this.userId = userId;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public double getRewardValue() {
        return rewardValue;
    }

    public double getMinOrderAmount() {
        return minOrderAmount;
    }

    public double getMaxDiscountAmount() {
        return maxDiscountAmount;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public int getUsageLimitPerUser() {
        return usageLimitPerUser;
    }

    public int getTotalUsageLimit() {
        return totalUsageLimit;
    }

    public int getUsedCount() {
        return used_count;
    }

    public String getStatus() {
        return status;
    }

    public int getUserId() {
        return userId;
    }
}
