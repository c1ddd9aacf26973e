/*
 * Holds one order line: the line and product ids, display texts and image, the unit price, and the
 * quantity and line total. The quantity and line total are the only mutable fields. setQuantity
 * does not recompute the total, so a caller must set both. For example, a price of 12.5 with the
 * quantity raised from 2 to 3 needs setLineTotal(37.5).
 */
package com.brivodor.app.Dashboard.Order;

/**
 * One line of an admin order. Quantity and line total change locally when the admin taps +/-.
 */
public class OrderItemModel {
    private int itemId;
    private int productId;
    private String productName;
    private String genericName;
    private String packSize;
    private String productImage;
    private double price;
    private int quantity;
    private double lineTotal;

    public OrderItemModel(int itemId, int productId, String productName, String genericName, String packSize,
                          String productImage, double mrp, double price, int quantity, double lineTotal) {
        this.itemId = itemId;
        this.productId = productId;
        this.productName = productName;
        this.genericName = genericName;
        this.packSize = packSize;
        this.productImage = productImage;
        this.price = price;
        this.quantity = quantity;
        this.lineTotal = lineTotal;
    }

    public int getItemId() { return itemId; }
    public int getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getGenericName() { return genericName; }
    public String getPackSize() { return packSize; }
    public String getProductImage() { return productImage; }
    public double getPrice() { return price; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public double getLineTotal() { return lineTotal; }
    public void setLineTotal(double lineTotal) { this.lineTotal = lineTotal; }
}
