package com.brivodor.app.Dashboard.Manufacturer;

/**
 * One manufacturer as sent by the server. Status and isFeatured have setters, so the toggles
 * update a row in place; priority has one, as only the admin list reads it.
 */
public class ManufacturerModel {
    private int id;
    private String nameEn, nameBn, slug, image, originCountry, description, status;
    /**
     * 1 means featured; the UI treats any other value as not featured.
     */
    private int isFeatured;
    /** The list order the admin gives; read from the admin list, empty elsewhere. */
    private String priority = "";

    // সার্ভার থেকে আসা প্রোডাক্ট কাউন্টসমূহ
    private int totalProducts, activeProducts, inactiveProducts, inStockProducts;

    /**
     * For callers without product counts; all four counts start at 0.
     */
    public ManufacturerModel(int id, String nameEn, String nameBn, String slug, String image, String originCountry, String description, String status, int isFeatured) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameBn = nameBn;
        this.slug = slug;
        this.image = image;
        this.originCountry = originCountry;
        this.description = description;
        this.status = status;
        this.isFeatured = isFeatured;
        // ডিফল্ট মান
        this.totalProducts = 0;
        this.activeProducts = 0;
        this.inactiveProducts = 0;
        this.inStockProducts = 0;
    }

    // প্রোডাক্ট কাউন্টসহ কনস্ট্রাক্টর
    public ManufacturerModel(int id, String nameEn, String nameBn, String slug, String image, String originCountry, String description, String status, int isFeatured, int totalProducts, int activeProducts, int inactiveProducts, int inStockProducts) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameBn = nameBn;
        this.slug = slug;
        this.image = image;
        this.originCountry = originCountry;
        this.description = description;
        this.status = status;
        this.isFeatured = isFeatured;
        this.totalProducts = totalProducts;
        this.activeProducts = activeProducts;
        this.inactiveProducts = inactiveProducts;
        this.inStockProducts = inStockProducts;
    }

    public int getId() { return id; }
    public String getNameEn() { return nameEn; }
    public String getNameBn() { return nameBn; }
    public String getSlug() { return slug; }
    public String getImage() { return image; }
    public String getOriginCountry() { return originCountry; }
    public String getDescription() { return description; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getIsFeatured() { return isFeatured; }
    public void setIsFeatured(int isFeatured) { this.isFeatured = isFeatured; }
    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }

    // প্রোডাক্ট কাউন্ট গেটারসমূহ
    public int getTotalProducts() { return totalProducts; }
    public int getActiveProducts() { return activeProducts; }
    public int getInactiveProducts() { return inactiveProducts; }
    public int getInStockProducts() { return inStockProducts; }
}
