/*
 * Plain holder for one promo row, which MyPromosActivity builds from server JSON. Everything after
 * the id, including the expiry date and the minimum order, is kept as the raw string received. The
 * constructor is the only place the fields are assigned, and no parsing is done.
 */
package com.brivodor.app.PromoCode;

import java.io.Serializable;

public class PromoModel implements Serializable {
    private int id;
    private String code;
    private String type;
    private String expiryDate;
    private String minOrder;

    public PromoModel(int id, String code, String type, String expiryDate, String minOrder) {
        this.id = id;
        this.code = code;
        this.type = type;
        this.expiryDate = expiryDate;
        this.minOrder = minOrder;
    }

    public int getId() { return id; }
    public String getCode() { return code; }
    public String getType() { return type; }
    public String getExpiryDate() { return expiryDate; }
    public String getMinOrder() { return minOrder; }
}
