/*
 * Immutable record of one manufacturer: every field is final and set once in the constructor, and
 * there are only getters. Both names are kept so that ManufacturerAdapter can choose one by device
 * language. Slug and description are stored but not read by ManufacturerAdapter.
 */
package com.brivodor.app.Manufacturer;

public class ManufacturerModel {
    private final int id;
    private final String nameEn;
    private final String nameBn;
    private final String slug;
    private final String image;
    private final String originCountry;
    private final String description;
    /**
     * A count supplied by the caller. Nothing here checks it against any product list.
     */
    private final int productCount;

    public ManufacturerModel(int id, String nameEn, String nameBn, String slug, String image, String originCountry, String description, int productCount) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameBn = nameBn;
        this.slug = slug;
        this.image = image;
        this.originCountry = originCountry;
        this.description = description;
        this.productCount = productCount;
    }

    public int getId() { return id; }
    public String getNameEn() { return nameEn; }
    public String getNameBn() { return nameBn; }
    public String getSlug() { return slug; }
    public String getImage() { return image; }
    public String getOriginCountry() { return originCountry; }
    public String getDescription() { return description; }

    public int getProductCount() { return productCount; }
}
