package com.cyvirex.promolab;

/**
 * One promo entry. itemvalue is both the store identifier and the input to the rating lookup. Any
 * field may be null; the adapter ignores failures per field.
 */
public class KPPromoItem {
    private String titledialog; // app name
    private String actiondialog; // action dialog label
    private String itemvalue; // package name used to open app in store
    private String imglink;  // first link of icon in cross promo
    private String bigimglink;  // used for full screen ad
    private String download_text;  // download text
    private String desc_text;  // ad text(description)
    private String location_text; // specific location of the ad
    private String carrier_text; // specific carrier obtaining or non obtaining of the advert.

    public KPPromoItem(String _titledialog, String _actiondialog, String _itemvalue,
                       String _imglink, String _bigimglink, String _download_text, String _desc_text, String _location_text, String _carrier_text) {
        this.titledialog = _titledialog;
        this.actiondialog = _actiondialog;
        this.itemvalue = _itemvalue;
        this.imglink = _imglink;
        this.bigimglink = _bigimglink;
        this.download_text = _download_text;
        this.desc_text = _desc_text;
        this.location_text = _location_text;
        this.carrier_text = _carrier_text;
    }

    public String getActiondialog() {
        return actiondialog;
    }

    /**
     * Getter casing differs from the field name bigimglink.
     */
    public String getBigImglink() {
        return bigimglink;
    }

    public String getCarrier_text() {
        return carrier_text;
    }

    public String getDesc_text() {
        return desc_text;
    }

    public String getDownload_text() {
        return download_text;
    }

    public String getImglink() {
        return imglink;
    }

    public String getItemvalue() {
        return itemvalue;
    }

    public String getLocation_text() {
        return location_text;
    }

    public String getTitledialog() {
        return titledialog;
    }
}
