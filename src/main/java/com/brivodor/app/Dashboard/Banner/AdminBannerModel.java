/*
 * Holds one banner record: id, title, image path, banner type with a target id, status, sort order
 * and a text of target details, all set in the constructor. Status is the only field with a
 * setter, so a status change can be applied to the same object without rebuilding it.
 */
package com.brivodor.app.Dashboard.Banner;

public class AdminBannerModel {
    private int id;
    private String title;
    private String image;
    private String bannerType;
    private int targetId;
    private String status;
    private int sortOrder;
    private String targetDetails;

    public AdminBannerModel(int id, String title, String image, String bannerType, int targetId,
                            String status, int sortOrder, String targetDetails) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.bannerType = bannerType;
        this.targetId = targetId;
        this.status = status;
        this.sortOrder = sortOrder;
        this.targetDetails = targetDetails;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getImage() { return image; }
    public String getBannerType() { return bannerType; }
    public int getTargetId() { return targetId; }
    public String getStatus() { return status; }
    public int getSortOrder() { return sortOrder; }
    public String getTargetDetails() { return targetDetails; }

    public void setStatus(String status) { this.status = status; }
}
