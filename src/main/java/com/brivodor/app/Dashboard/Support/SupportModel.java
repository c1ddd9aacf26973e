/*
 * Holds one support contact entry: title, WhatsApp and phone numbers, Facebook URL, email and
 * status. All are set in the constructor and exposed only through getters, so a changed contact
 * needs a new object.
 */
package com.brivodor.app.Dashboard.Support;

public class SupportModel {
    private int id;
    private String title;
    private String whatsappNumber;
    private String phoneNumber;
    private String facebookUrl;
    private String email;
    private String status;

    public SupportModel(int id, String title, String whatsappNumber, String phoneNumber,
                        String facebookUrl, String email, String status) {
        this.id = id;
        this.title = title;
        this.whatsappNumber = whatsappNumber;
        this.phoneNumber = phoneNumber;
        this.facebookUrl = facebookUrl;
        this.email = email;
        this.status = status;
    }

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getWhatsappNumber() { return whatsappNumber; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getFacebookUrl() { return facebookUrl; }
    public String getEmail() { return email; }
    public String getStatus() { return status; }
}
