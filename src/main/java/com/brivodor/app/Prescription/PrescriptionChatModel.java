/*
 * Holds one chat message that PrescriptionActivity parses from JSON. PrescriptionAdapter reads it
 * to pick the bubble side, text, image and time. It has no setters.
 */
package com.brivodor.app.Prescription;

public class PrescriptionChatModel {
    private int id;
    /**
     * The adapter matches this against "user", ignoring case; null or any other value shows as an
     * admin bubble.
     */
    private String senderType;
    private String messageText;
    private String imageUrl;
    private String time;

    public PrescriptionChatModel(int id, String senderType, String messageText, String imageUrl, String time) {
        this.id = id;
        this.senderType = senderType;
        this.messageText = messageText;
        this.imageUrl = imageUrl;
        this.time = time;
    }

    public int getId() { return id; }
    public String getSenderType() { return senderType; }
    public String getMessageText() { return messageText; }
    public String getImageUrl() { return imageUrl; }
    public String getTime() { return time; }
}
