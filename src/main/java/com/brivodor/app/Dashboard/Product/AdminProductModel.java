/*
 * Holds one product row as parsed from the admin products response: identifiers, names, pricing,
 * stock, listing flags, timestamps and localized category and manufacturer names. Every field is
 * final and set only by the constructor, and there are getters but no setters, so an instance
 * never changes after creation. That lets the same object sit in both the master and filtered
 * lists of the list screen without copying.
 */
package com.brivodor.app.Dashboard.Product;

public class AdminProductModel {

    private final int id;
    private final int categoryId;
    private final int manufacturerId;
    private final String name;
    private final String packSize;
    private final String genericName;
    /**
     * Falls back to "Tablet" when the response omits product_type.
     */
    private final String productType;
    /**
     * Prices and percentages are stored exactly as received; nothing here derives discount or
     * margin from them.
     */
    private final double mrp;
    private final double purchasePrice;
    private final double sellingPrice;
    private final double discountPercentage;
    private final double profitMarginPercentage;
    private final int stockQuantity;
    private final int lowStockAlertLimit;
    /**
     * Kept alongside stockStatusCode as received; neither value is computed from stockQuantity or
     * lowStockAlertLimit here.
     */
    private final String stockStatus;
    private final int stockStatusCode;
    private final String slug;
    private final String image;
    /**
     * Held as the raw integer read with getInt rather than converted to a boolean.
     */
    private final int isFeatured;
    private final String status;
    /**
     * Timestamps remain unparsed server strings; no date handling happens in this class.
     */
    private final String createdAt;
    private final String updatedAt;
    /**
     * The four localized names fall back to "N/A" when missing from the response.
     */
    private final String categoryNameEn;
    private final String categoryNameBn;
    private final String manufacturerNameEn;
    private final String manufacturerNameBn;

    /**
     * Takes 26 positional arguments with long runs of the same type, such as five doubles in a
     * row, so arguments swapped at a call site still compile and silently store values in the
     * wrong fields.
     */
    public AdminProductModel(int id, int categoryId, int manufacturerId, String name, String packSize, 
                             String genericName, String productType,
                             double mrp, double purchasePrice, double sellingPrice, 
                             double discountPercentage, double profitMarginPercentage, 
                             int stockQuantity, int lowStockAlertLimit, 
                             String stockStatus, int stockStatusCode, String slug, 
                             String image, int isFeatured, String status, 
                             String createdAt, String updatedAt, 
                             String categoryNameEn, String categoryNameBn, 
                             String manufacturerNameEn, String manufacturerNameBn) {
        
        this.id = id;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.name = name;
        this.packSize = packSize;
        this.genericName = genericName;
        this.productType = productType;
        this.mrp = mrp;
        this.purchasePrice = purchasePrice;
        this.sellingPrice = sellingPrice;
        this.discountPercentage = discountPercentage;
        this.profitMarginPercentage = profitMarginPercentage;
        this.stockQuantity = stockQuantity;
        this.lowStockAlertLimit = lowStockAlertLimit;
        this.stockStatus = stockStatus;
        this.stockStatusCode = stockStatusCode;
        this.slug = slug;
        this.image = image;
        this.isFeatured = isFeatured;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.categoryNameEn = categoryNameEn;
        this.categoryNameBn = categoryNameBn;
        this.manufacturerNameEn = manufacturerNameEn;
        this.manufacturerNameBn = manufacturerNameBn;
    }

    // Getters
    public int getId() { return id; }
    public int getCategoryId() { return categoryId; }
    public int getManufacturerId() { return manufacturerId; }
    /**
     * The list screen lowercases this and the generic name while searching, so both must be
     * non-null.
     */
    public String getName() { return name; }
    public String getPackSize() { return packSize; }
    public String getGenericName() { return genericName; }
    public String getProductType() { return productType; }
    public double getMrp() { return mrp; }
    public double getPurchasePrice() { return purchasePrice; }
    public double getSellingPrice() { return sellingPrice; }
    public double getDiscountPercentage() { return discountPercentage; }
    public double getProfitMarginPercentage() { return profitMarginPercentage; }
    public int getStockQuantity() { return stockQuantity; }
    public int getLowStockAlertLimit() { return lowStockAlertLimit; }
    public String getStockStatus() { return stockStatus; }
    public int getStockStatusCode() { return stockStatusCode; }
    public String getSlug() { return slug; }
    public String getImage() { return image; }
    public int getIsFeatured() { return isFeatured; }
    public String getStatus() { return status; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }
    public String getCategoryNameEn() { return categoryNameEn; }
    public String getCategoryNameBn() { return categoryNameBn; }
    public String getManufacturerNameEn() { return manufacturerNameEn; }
    public String getManufacturerNameBn() { return manufacturerNameBn; }
}
