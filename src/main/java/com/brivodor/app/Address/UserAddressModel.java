/*
 * Holds one saved address as parsed from the server response. It has only a constructor and
 * getters, so its values do not change after creation. id is what edit and delete send back to the
 * server. isDefault is an int flag, and the location strings can be empty when the server omitted
 * them.
 */
package com.brivodor.app.Address;

public class UserAddressModel {

    private int id;
    private int userId;
    private String addressType;
    private String receiverName;
    private String receiverPhone;
    private String division;
    private String district;
    private String thana;
    private String customArea;
    /**
     * The value is passed to the edit screen as GPS_ROUTE and is not shown on the card.
     */
    private String googleLocationRoute;
    /**
     * 1 marks the default address; the adapter shows the default badge only for exactly 1.
     */
    private int isDefault;

    public UserAddressModel(int id, int userId, String addressType, String receiverName, String receiverPhone,
                            String division, String district, String thana, String customArea,
                            String googleLocationRoute, int isDefault) {
        this.id = id;
        this.userId = userId;
        this.addressType = addressType;
        this.receiverName = receiverName;
        this.receiverPhone = receiverPhone;
        this.division = division;
        this.district = district;
        this.thana = thana;
        this.customArea = customArea;
        this.googleLocationRoute = googleLocationRoute;
        this.isDefault = isDefault;
    }

    public int getId() { return id; }
    public int getUserId() { return userId; }
    public String getAddressType() { return addressType; }
    public String getReceiverName() { return receiverName; }
    public String getReceiverPhone() { return receiverPhone; }
    public String getDivision() { return division; }
    public String getDistrict() { return district; }
    public String getThana() { return thana; }
    public String getCustomArea() { return customArea; }
    public String getGoogleLocationRoute() { return googleLocationRoute; }
    public int getIsDefault() { return isDefault; }
}
