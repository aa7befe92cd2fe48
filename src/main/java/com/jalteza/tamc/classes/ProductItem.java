/*
 * Plain mutable holder of a product item's fields, read and written directly; timestamp may be
 * null.
 */
package com.jalteza.tamc.classes;

public class ProductItem {
    public String idItem;
    public String idStream;
    public String title;
    public String subtitle;
    public String extra1;
    public String content;
    public String attachments;
    public Long timestamp;
    public String pictureTh;
}
