/*
 * Holds one attachment record as six string fields, each with a getter and a setter. Because every
 * field is a String, default Java serialization can write and restore the whole object with no
 * custom hooks.
 */
package com.jalteza.tamc.classes;

import java.io.Serializable;

public class Attatchment implements Serializable
{
    String idAttachment;
    String path;
    String caption;
    String idItemsAttachments;
    String Productitems_idProductItems;
    String Attachments_idAttachments;

    /**
     * Stores the arguments as given, with no checks, so any field may be null.
     */
    public Attatchment(String idAttachment, String path, String caption, String idItemsAttachments, String productitems_idProductItems, String attachments_idAttachments) {
        this.idAttachment = idAttachment;
        this.path = path;
        this.caption = caption;
        this.idItemsAttachments = idItemsAttachments;
        // No "this." is needed here because these field names start with an uppercase letter and
        // the parameters with a lowercase one; if a parameter were renamed to match its field,
        // this line would assign the parameter to itself and leave the field unset.
        Productitems_idProductItems = productitems_idProductItems;
        Attachments_idAttachments = attachments_idAttachments;
    }

    public String getIdAttachment() {
        return idAttachment;
    }

    public void setIdAttachment(String idAttachment) {
        this.idAttachment = idAttachment;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getIdItemsAttachments() {
        return idItemsAttachments;
    }

    public void setIdItemsAttachments(String idItemsAttachments) {
        this.idItemsAttachments = idItemsAttachments;
    }

    public String getProductitems_idProductItems() {
        return Productitems_idProductItems;
    }

    public void setProductitems_idProductItems(String productitems_idProductItems) {
        Productitems_idProductItems = productitems_idProductItems;
    }

    public String getAttachments_idAttachments() {
        return Attachments_idAttachments;
    }

    public void setAttachments_idAttachments(String attachments_idAttachments) {
        Attachments_idAttachments = attachments_idAttachments;
    }
}
