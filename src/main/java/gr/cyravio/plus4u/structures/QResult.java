/*
 * Bean holding one result's string fields plus a category flag and a link id, read and written
 * only through getter and setter pairs.
 */
package gr.cyravio.plus4u.structures;

public class QResult {

    public QResult() {
    }

    /**
     * Unlike the string fields of the other classes here, these start as null, so a getter called
     * before its setter returns null rather than an empty string.
     */
    private String qData;
    private String qValue;
    private String qCategory;
    private String qDeveloper;
    private String qPrice;
    private String qPriceOld;
    /**
     * Defaults to false; its getter is named isCategory while its setter is setIsCategory.
     */
    private boolean isCategory = false;
    private String linkid;

    public String getqData() {
        return qData;
    }

    public void setqData(String qData) {
        this.qData = qData;
    }

    public String getqValue() {
        return qValue;
    }

    public void setqValue(String qValue) {
        this.qValue = qValue;
    }

    public String getqPrice() {
        return qPrice;
    }

    public void setqPrice(String qPrice) {
        this.qPrice = qPrice;
    }

    public String getqPriceOld() {
        return qPriceOld;
    }

    public void setqPriceOld(String qPriceOld) {
        this.qPriceOld = qPriceOld;
    }

    public String getqCategory() {
        return qCategory;
    }

    public void setqCategory(String qCategory) {
        this.qCategory = qCategory;
    }

    public String getqDeveloper() {
        return qDeveloper;
    }

    public void setqDeveloper(String qDeveloper) {
        this.qDeveloper = qDeveloper;
    }

    public boolean isCategory() {
        return isCategory;
    }

    /**
     * Setters store the argument as given, with no null or format check.
     */
    public void setIsCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    public String getLinkid() {
        return linkid;
    }

    public void setLinkid(String linkid) {
        this.linkid = linkid;
    }
}
