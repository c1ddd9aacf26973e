/*
 * Holds one prescription record, with its image path, customer and admin notes, status code and
 * title, and creation time.
 */
package com.brivodor.app.Prescription;

/**
 * All fields are set once in the constructor and exposed only through getters, so an instance does
 * not change after it is built.
 */
public class PrescriptionModel {
    private int id;
    private String imageUrl;
    private String customerNote;
    private String adminNote;
    private String status;
    private String statusTitle;
    private String createdAt;

    public PrescriptionModel(int id, String imageUrl, String customerNote, String adminNote, String status, String statusTitle, String createdAt) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.customerNote = customerNote;
        this.adminNote = adminNote;
        this.status = status;
        this.statusTitle = statusTitle;
        this.createdAt = createdAt;
    }

    public int getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getCustomerNote() { return customerNote; }
    public String getAdminNote() { return adminNote; }
    public String getStatus() { return status; }
    public String getStatusTitle() { return statusTitle; }
    public String getCreatedAt() { return createdAt; }
}
