/*
 * Holds a video attachment: the six string fields of the plain attachment record, plus a JSON
 * array and a subtitle path, each with a getter and a setter. Default serialization writes the
 * string fields. The private writeObject and readObject hooks then write the JSON array after them
 * as text and rebuild it when reading, so the two hooks must keep the same order.
 */
package com.jalteza.tamc.classes;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class AttatchmentVideo implements Serializable
{

       String idAttachment;
      String path;
    String caption;
    String idItemsAttachments;
    String Productitems_idProductItems;
    String Attachments_idAttachments;
    /**
     * JSONArray is not Serializable; writeObject and readObject carry it as its JSON text.
     */
    transient JSONArray JsonArrayAttatchments;
    String subtitlepath;

    public AttatchmentVideo(String idAttachment, String path, String caption, String idItemsAttachments, String productitems_idProductItems, String attachments_idAttachments, JSONArray jsonArrayAttatchments,String subtitlepath) {
        this.idAttachment = idAttachment;
        this.path = path;
        this.caption = caption;
        this.idItemsAttachments = idItemsAttachments;
        Productitems_idProductItems = productitems_idProductItems;
        Attachments_idAttachments = attachments_idAttachments;
        // Keeps the caller's array reference rather than a copy, so later changes to that array
        // show through the getter.
        this.JsonArrayAttatchments = jsonArrayAttatchments;
        this.subtitlepath = subtitlepath;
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

    public JSONArray getJsonArrayAttatchments() {
        return JsonArrayAttatchments;
    }

    public void setJsonArrayAttatchments(JSONArray jsonArrayAttatchments) {
        JsonArrayAttatchments = jsonArrayAttatchments;
    }

    public String getSubtitlepath() {
        return subtitlepath;
    }

    public void setSubtitlepath(String subtitlepath) {
        this.subtitlepath = subtitlepath;
    }

    /**
     * Java serialization calls this instead of plain default writing; defaultWriteObject must come
     * first so the regular fields come before the extra object that readObject expects.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null array is written as a null object, so readObject can tell it apart from an empty
        // array, which is written as "[]".
        out.writeObject(JsonArrayAttatchments == null ? null : JsonArrayAttatchments.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads exactly one extra object to match the single write in writeObject; the cast
        // assumes it is a String or null.
        String json = (String) in.readObject();
        try {
            // Text that does not parse as a JSON array is reported as InvalidObjectException, the
            // IOException subtype used for bad stream contents.
            JsonArrayAttatchments = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
