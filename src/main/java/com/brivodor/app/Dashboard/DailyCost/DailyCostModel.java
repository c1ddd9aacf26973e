/*
 * Holds one product's row in the daily cost list. Its catalogue fields are fixed in the
 * constructor, while the purchase rate, total and price status can be rewritten by the rate
 * dialog. The rate and total are kept as strings, so readers must parse them and must handle empty
 * or non-numeric values.
 */
package com.brivodor.app.Dashboard.DailyCost;

public class DailyCostModel {
    private int productId;
    private String productName;
    private String packSize;
    private String genetics;
    private String companyName;
    private double mrp;
    private double sellPrice;
    private int quantity;
    private double previousPrice;

    /**
     * An empty or null rate means no rate has been entered, and the adapter then shows the row as
     * unpriced.
     */
    private String purchasePrice;
    private String totalBdt;
    /**
     * Compared case-insensitively against higher, lower and equal when the card is coloured;
     * anything else is treated as neutral.
     */
    private String priceStatus;

    public DailyCostModel(int productId, String productName, String packSize, String genetics,
                          String companyName, double mrp, double sellPrice, int quantity,
                          double previousPrice, String purchasePrice, String totalBdt, String priceStatus) {
        this.productId = productId;
        this.productName = productName;
        this.packSize = packSize;
        this.genetics = genetics;
        this.companyName = companyName;
        this.mrp = mrp;
        this.sellPrice = sellPrice;
        this.quantity = quantity;
        this.previousPrice = previousPrice;
        this.purchasePrice = purchasePrice;
        this.totalBdt = totalBdt;
        // A null status becomes "equal", so a row that has a rate but no status is shown as equal,
        // not neutral.
        this.priceStatus = priceStatus != null ? priceStatus : "equal";
    }

    public int getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getPackSize() { return packSize; }
    public String getGenetics() { return genetics; }
    public String getCompanyName() { return companyName; }
    public double getMrp() { return mrp; }
    public double getSellPrice() { return sellPrice; }
    /**
     * Multiplied by the entered rate to derive totalBdt.
     */
    public int getQuantity() { return quantity; }
    public double getPreviousPrice() { return previousPrice; }
    public String getPurchasePrice() { return purchasePrice; }
    public void setPurchasePrice(String purchasePrice) { this.purchasePrice = purchasePrice; }
    public String getTotalBdt() { return totalBdt; }
    public void setTotalBdt(String totalBdt) { this.totalBdt = totalBdt; }
    public String getPriceStatus() { return priceStatus; }
    public void setPriceStatus(String priceStatus) { this.priceStatus = priceStatus; }
}
