/*
 * Holds one row of a purchase record as PurchaseCopyAdapter shows it: serial number, product
 * details, company, quantity and price fields. The constructor sets every value, and the getters
 * only read them back. Prices and the total are Strings, so they display exactly as supplied, and
 * no arithmetic is done on them here.
 */
package com.brivodor.app.Dashboard.PurchaseCopy;

public class PurchaseItemModel {
    private int slNo;
    private int productId;
    private String productName;
    private String packSize;
    private String genetics;
    private String companyName;
    private String mrp;
    private String sellPrice;
    private String purchasePrice;
    private int quantity;
    /**
     * The total is passed in ready-made; it is not worked out here from quantity and a price.
     */
    private String total;

    /**
     * The four price-like Strings (mrp, sellPrice, purchasePrice, then total after quantity) are
     * positional. Swapping any of them still compiles but shows the wrong figure in the wrong
     * column.
     */
    public PurchaseItemModel(
            int slNo,
            int productId,
            String productName,
            String packSize,
            String genetics,
            String companyName,
            String mrp,
            String sellPrice,
            String purchasePrice,
            int quantity,
            String total
    ) {
        this.slNo = slNo;
        this.productId = productId;
        this.productName = productName;
        this.packSize = packSize;
        this.genetics = genetics;
        this.companyName = companyName;
        this.mrp = mrp;
        this.sellPrice = sellPrice;
        this.purchasePrice = purchasePrice;
        this.quantity = quantity;
        this.total = total;
    }

    public int getSlNo() {
        return slNo;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getPackSize() {
        return packSize;
    }

    public String getGenetics() {
        return genetics;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getMrp() {
        return mrp;
    }

    public String getSellPrice() {
        return sellPrice;
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getTotal() {
        return total;
    }
}
