/*
 * Immutable holder for one product record. The constructor copies its eighteen arguments into
 * final fields, and each getter returns one field unchanged. The class does no validation or
 * derivation, so the prices, discount and stock values are exactly what the caller passed in.
 */
package com.brivodor.app.Product;

public class ProductModel {
    private final int id;
    private final int categoryId;
    private final int manufacturerId;
    private final String name;
    private final String productType;
    private final String packSize;
    private final String genericName;
    private final double mrp;
    private final double sellingPrice;
    private final double discountPercentage;
    private final int stockQuantity;
    /**
     * The stock status text and the numeric stock status code are stored independently, and
     * nothing here keeps them consistent with each other or with stockQuantity.
     */
    private final String stockStatus;
    private final int stockStatusCode;
    private final String image;
    /**
     * Category and manufacturer names are each kept as an En and a Bn pair, and either one may be
     * chosen for display.
     */
    private final String categoryNameEn;
    private final String categoryNameBn;
    private final String manufacturerNameEn;
    private final String manufacturerNameBn;
    /**
     * The arguments are positional, and many share a type. Swapping mrp and sellingPrice, or
     * categoryId and manufacturerId, still compiles and silently stores wrong values, so callers
     * must follow this exact order.
     */
    public ProductModel(int id, int categoryId, int manufacturerId, String name, String productType, String packSize, String genericName, double mrp, double sellingPrice, double discountPercentage, int stockQuantity, String stockStatus, int stockStatusCode, String image, String categoryNameEn, String categoryNameBn, String manufacturerNameEn, String manufacturerNameBn) {
        this.id = id;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.name = name;
        this.productType = productType;
        this.packSize = packSize;
        this.genericName = genericName;
        this.mrp = mrp;
        this.sellingPrice = sellingPrice;
        this.discountPercentage = discountPercentage;
        this.stockQuantity = stockQuantity;
        this.stockStatus = stockStatus;
        this.stockStatusCode = stockStatusCode;
        this.image = image;
        this.categoryNameEn = categoryNameEn;
        this.categoryNameBn = categoryNameBn;
        this.manufacturerNameEn = manufacturerNameEn;
        this.manufacturerNameBn = manufacturerNameBn;
    }

    // Getters
    public int getId() { return id; }
    public int getCategoryId() { return categoryId; }
    public int getManufacturerId() { return manufacturerId; }
    public String getName() { return name; }
    public String getProductType() { return productType; }
    public String getPackSize() { return packSize; }
    public String getGenericName() { return genericName; }
    public double getMrp() { return mrp; }
    public double getSellingPrice() { return sellingPrice; }
    public double getDiscountPercentage() { return discountPercentage; }
    public int getStockQuantity() { return stockQuantity; }
    public String getStockStatus() { return stockStatus; }
    public int getStockStatusCode() { return stockStatusCode; }
    public String getImage() { return image; }
    public String getCategoryNameEn() { return categoryNameEn; }
    public String getCategoryNameBn() { return categoryNameBn; }
    public String getManufacturerNameEn() { return manufacturerNameEn; }
    public String getManufacturerNameBn() { return manufacturerNameBn; }


}
