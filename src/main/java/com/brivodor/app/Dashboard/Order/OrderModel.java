/*
 * Holds one order in memory: identifiers, status, payment details, the price breakdown, shipping
 * details, the customer's details, the item list and a display flag. Every field except the flag
 * is set through the constructor. Afterwards only the status, payment status, delivery and COD
 * charges, payable amount, weight, item list and flag can change, and each setter changes only its
 * own field. Setting a charge, for example, does not recompute payableAmount, so callers must keep
 * related amounts consistent themselves.
 */
package com.brivodor.app.Dashboard.Order;

import java.util.List;

public class OrderModel {
    private int orderId;
    private String orderNumber;
    private int userId;
    private int addressId;
    private String orderStatus;
    private String paymentMethod;
    /**
     * An int code whose meanings are not defined in this class; it is stored as given.
     */
    private int paymentStatus;
    private double subtotalMrp;
    private double productDiscount;
    private String promoCode;
    private double promoDiscount;
    private double deliveryCharge;
    private double codCharge;
    /**
     * Stored as passed in, not derived from subtotalMrp, the discounts or the charges.
     */
    private double payableAmount;
    private double totalWeight;
    private String shippingName;
    private String shippingPhone;
    private String shippingAddress;
    /**
     * Kept as the raw string passed in; no parsing or format check happens here.
     */
    private String orderDate;

    // User info
    private String userName;
    private String userEmail;
    private String userPhone;
    private String userImage;

    // Items count and items list
    private int totalItemsCount;
    /**
     * The list reference is stored without a copy, so changes the caller makes to that list show
     * up here.
     */
    private List<OrderItemModel> orderItems;

    /**
     * Not a constructor argument: every order starts collapsed, and only setExpanded changes it.
     */
    private boolean isExpanded = false;

    /**
     * Arguments are positional, and several neighbouring ones share a type (runs of doubles and
     * Strings), so passing two in the wrong order still compiles and silently swaps their values.
     */
    public OrderModel(int orderId, String orderNumber, int userId, int addressId, String orderStatus,
                      String paymentMethod, int paymentStatus, double subtotalMrp, double productDiscount,
                      String promoCode, double promoDiscount, double deliveryCharge, double codCharge,
                      double payableAmount, double totalWeight, String shippingName, String shippingPhone,
                      String shippingAddress, String orderDate, String userName, String userEmail,
                      String userPhone, String userImage, int totalItemsCount, List<OrderItemModel> orderItems) {
        this.orderId = orderId;
        this.orderNumber = orderNumber;
        this.userId = userId;
        this.addressId = addressId;
        this.orderStatus = orderStatus;
        this.paymentMethod = paymentMethod;
        this.paymentStatus = paymentStatus;
        this.subtotalMrp = subtotalMrp;
        this.productDiscount = productDiscount;
        this.promoCode = promoCode;
        this.promoDiscount = promoDiscount;
        this.deliveryCharge = deliveryCharge;
        this.codCharge = codCharge;
        this.payableAmount = payableAmount;
        this.totalWeight = totalWeight;
        this.shippingName = shippingName;
        this.shippingPhone = shippingPhone;
        this.shippingAddress = shippingAddress;
        this.orderDate = orderDate;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPhone = userPhone;
        this.userImage = userImage;
        this.totalItemsCount = totalItemsCount;
        this.orderItems = orderItems;
    }

    public int getOrderId() { return orderId; }
    public String getOrderNumber() { return orderNumber; }
    public int getUserId() { return userId; }
    public int getAddressId() { return addressId; }
    public String getOrderStatus() { return orderStatus; }
    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }
    public String getPaymentMethod() { return paymentMethod; }
    public int getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(int paymentStatus) { this.paymentStatus = paymentStatus; }
    public double getSubtotalMrp() { return subtotalMrp; }
    public double getProductDiscount() { return productDiscount; }
    public String getPromoCode() { return promoCode; }
    public double getPromoDiscount() { return promoDiscount; }
    public double getDeliveryCharge() { return deliveryCharge; }
    public void setDeliveryCharge(double deliveryCharge) { this.deliveryCharge = deliveryCharge; }
    public double getCodCharge() { return codCharge; }
    public void setCodCharge(double codCharge) { this.codCharge = codCharge; }
    public double getPayableAmount() { return payableAmount; }
    /**
     * Changes only this field; the charges and discounts stay as they were.
     */
    public void setPayableAmount(double payableAmount) { this.payableAmount = payableAmount; }
    public double getTotalWeight() { return totalWeight; }
    public void setTotalWeight(double totalWeight) { this.totalWeight = totalWeight; }
    public String getShippingName() { return shippingName; }
    public String getShippingPhone() { return shippingPhone; }
    public String getShippingAddress() { return shippingAddress; }
    public String getOrderDate() { return orderDate; }
    public String getUserName() { return userName; }
    public String getUserEmail() { return userEmail; }
    public String getUserPhone() { return userPhone; }
    public String getUserImage() { return userImage; }
    public int getTotalItemsCount() { return totalItemsCount; }
    public List<OrderItemModel> getOrderItems() { return orderItems; }
    /**
     * Replaces the list reference; totalItemsCount keeps its old value.
     */
    public void setOrderItems(List<OrderItemModel> orderItems) { this.orderItems = orderItems; }

    public boolean isExpanded() { return isExpanded; }
    /**
     * Display state only; nothing else in this class reads it.
     */
    public void setExpanded(boolean expanded) { isExpanded = expanded; }
}
