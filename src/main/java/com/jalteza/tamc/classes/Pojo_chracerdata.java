/*
 * Pairs a name with a list of child entries, and both can be replaced after construction. The list
 * reference is stored and returned as is, not copied.
 */
package com.jalteza.tamc.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Pojo_chracerdata implements Serializable {
    String Name;
    /**
     * Serializing this object succeeds only if every element in the list is serializable too.
     */
    ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child;

    public Pojo_chracerdata(String name, ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child) {
        Name = name;
        this.arrayListPojo_Character_Child = arrayListPojo_Character_Child;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ArrayList<Pojo_charaterchild> getArrayListPojo_Character_Child() {
        return arrayListPojo_Character_Child;
    }

    public void setArrayListPojo_Character_Child(ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child) {
        this.arrayListPojo_Character_Child = arrayListPojo_Character_Child;
    }
}
