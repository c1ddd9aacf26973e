/*
 * Holds one product line of a tracked order as parsed from the tracking response, with read access
 * through getters. Values are stored exactly as passed, with no checks. mrp and offerPrice are
 * per-unit amounts that TrackProductAdapter multiplies by quantity.
 */
package com.brivodor.app.Order;

public class TrackProductModel {

    /**
     * No setters exist, so an instance keeps its constructor values for its whole life.
     */
    private int itemDbId;
    private int productId;
    private int categoryId;
    private int manufacturerId;
    private String productName;
    private String genericName;
    /**
     * May be null or empty, and the adapter hides the pack size view in both cases.
     */
    private String packSize;
    private String productImage;
    private double mrp;
    private double offerPrice;
    /**
     * A whole-number percent. The adapter shows the discount badge and struck-through MRP only
     * when it is above zero.
     */
    private int discountPercent;
    private int quantity;

    public TrackProductModel(int itemDbId, int productId, int categoryId, int manufacturerId,
                             String productName, String genericName, String packSize,
                             String productImage, double mrp, double offerPrice,
                             int discountPercent, int quantity) {
        this.itemDbId = itemDbId;
        this.productId = productId;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.productName = productName;
        this.genericName = genericName;
        this.packSize = packSize;
        this.productImage = productImage;
        this.mrp = mrp;
        this.offerPrice = offerPrice;
        this.discountPercent = discountPercent;
        this.quantity = quantity;
    }

    public int getItemDbId() {
        return itemDbId;
    }

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getProductName() {
        return productName;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getPackSize() {
        return packSize;
    }

    public String getProductImage() {
        return productImage;
    }

    public double getMrp() {
        return mrp;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public int getDiscountPercent() {
        return discountPercent;
    }

    public int getQuantity() {
        return quantity;
    }
}
