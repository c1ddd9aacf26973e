/*
 * Holds one product returned by a product search: ids, name, generic name, type, pack size, image
 * path and two prices. The constructor sets every value, and the getters only read them back.
 * SearchProductAdapter uses the name, generic name, pack size, image and selling price to build
 * each result row.
 */
package com.brivodor.app.Dashboard.SearchProduct;

public class SearchProductModel {

    private int id;
    private int categoryId;
    private int manufacturerId;
    private String name;
    private String genericName;
    private String productType;
    private String packSize;
    /**
     * The image may be null, blank, a full http(s) URL or a relative path, and
     * SearchProductAdapter handles each case.
     */
    private String image;
    private double mrp;
    /**
     * This is the price the search row shows, formatted to two decimals. mrp is stored separately
     * and is not shown there.
     */
    private double sellingPrice;

    /**
     * The three int ids lead the parameter list, and mrp comes before sellingPrice. Swapping
     * same-typed arguments still compiles but stores wrong ids or prices, so keep callers in this
     * order.
     */
    public SearchProductModel(int id, int categoryId, int manufacturerId, String name,
                              String genericName, String productType, String packSize,
                              String image, double mrp, double sellingPrice) {
        this.id = id;
        this.categoryId = categoryId;
        this.manufacturerId = manufacturerId;
        this.name = name;
        this.genericName = genericName;
        this.productType = productType;
        this.packSize = packSize;
        this.image = image;
        this.mrp = mrp;
        this.sellingPrice = sellingPrice;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public String getName() {
        return name;
    }

    public String getGenericName() {
        return genericName;
    }

    public String getProductType() {
        return productType;
    }

    public String getPackSize() {
        return packSize;
    }

    public String getImage() {
        return image;
    }

    public double getMrp() {
        return mrp;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }
}
