/*
 * Immutable holder for one home banner: id, title, image path, banner type string and target id,
 * all set once in the constructor and read through getters.
 */
package com.brivodor.app.Banner;

public class HomeBannerModel {
    private final int id;
    private final String title, image, bannerType;
    private final int targetId;

    public HomeBannerModel(int id, String title, String image, String bannerType, int targetId) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.bannerType = bannerType;
        this.targetId = targetId;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getImage() { return image; }
    public String getBannerType() { return bannerType; }
    public int getTargetId() { return targetId; }
}
