/*
 * Holds one category as read from the admin list. The id, names, slug and image path are fixed at
 * construction, while status ("active"/"inactive") and the featured flag (1/0) change when the
 * adapter gets the server to confirm a toggle.
 */
package com.brivodor.app.Dashboard.Category;

public class CategoryModel {
    private final int id;
    private final String nameEn;
    private final String nameBn;
    private final String slug;
    private final String image;
    private String status; // active or inactive
    private int isFeatured; // 1 or 0

    public CategoryModel(int id, String nameEn, String nameBn, String slug, String image, String status, int isFeatured) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameBn = nameBn;
        this.slug = slug;
        this.image = image;
        this.status = status;
        this.isFeatured = isFeatured;
    }

    public CategoryModel(int id, String nameEn, String nameBn, String slug, String image) {
        // Uses the same defaults the list loader applies when the status or featured keys are
        // missing from the JSON.
        this(id, nameEn, nameBn, slug, image, "active", 0);
    }

    public int getId() {
        return id;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameBn() {
        return nameBn;
    }

    public String getSlug() {
        return slug;
    }

    public String getImage() {
        return image;
    }

    public String getStatus() {
        return status;
    }

    public int getIsFeatured() {
        return isFeatured;
    }

    // ডাটা পরিবর্তনের ট্র্যাপ
    public void setStatus(String status) {
        // No check is done here: any string is stored, and the adapter treats anything other than
        // a case-insensitive "active" as inactive.
        this.status = status;
    }

    public void setIsFeatured(int isFeatured) {
        this.isFeatured = isFeatured;
    }
}
