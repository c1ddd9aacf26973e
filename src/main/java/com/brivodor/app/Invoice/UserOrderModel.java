/*
 * Holds one order as the card adapter needs it: scalar header fields plus a list of
 * InvoiceProductModel lines. All of them are set in the constructor and exposed only through
 * getters.
 */
package com.brivodor.app.Invoice;

import java.util.List;

public class UserOrderModel {
    private int orderId;
    private String orderStatus;
    private String paymentMethod;
    private boolean isPaid;
    private double subtotalMrp;
    private double deliveryCharge;
    /**
     * deliveryCharge and codCharge are kept separate here. UserOrderAdapter adds them together for
     * display.
     */
    private double codCharge;
    /**
     * Stored as supplied. It is not derived from subtotalMrp and the charges.
     */
    private double payableAmount;
    /**
     * UserOrderAdapter parses this as yyyy-MM-dd HH:mm:ss and shows any other text as it is.
     */
    private String orderTime;


    /**
     * Stored by reference and handed straight to InvoiceProductAdapter, whose getItemCount calls
     * size() on it, so it must not be null.
     */
    private List<InvoiceProductModel> invoiceProducts;

    public UserOrderModel(int orderId, String orderStatus, String paymentMethod, boolean isPaid,
                          double subtotalMrp, double deliveryCharge, double codCharge,
                          double payableAmount, String orderTime, List<InvoiceProductModel> invoiceProducts) {
        this.orderId = orderId;
        this.orderStatus = orderStatus;
        this.paymentMethod = paymentMethod;
        this.isPaid = isPaid;
        this.subtotalMrp = subtotalMrp;
        this.deliveryCharge = deliveryCharge;
        this.codCharge = codCharge;
        this.payableAmount = payableAmount;
        this.orderTime = orderTime;
        this.invoiceProducts = invoiceProducts;
    }

    public int getOrderId() { return orderId; }
    public String getOrderStatus() { return orderStatus; }
    public String getPaymentMethod() { return paymentMethod; }
    public boolean isPaid() { return isPaid; }
    public double getSubtotalMrp() { return subtotalMrp; }
    public double getDeliveryCharge() { return deliveryCharge; }
    public double getCodCharge() { return codCharge; }
    public double getPayableAmount() { return payableAmount; }
    public String getOrderTime() { return orderTime; }
    public List<InvoiceProductModel> getInvoiceProducts() { return invoiceProducts; }
}
